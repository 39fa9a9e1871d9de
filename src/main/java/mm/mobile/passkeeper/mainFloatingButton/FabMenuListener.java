/*
 * Callbacks FabMenu sends to each menu item: show, hide and opened.
 */
package mm.mobile.passkeeper.mainFloatingButton;

interface FabMenuListener {
    void show();
    void hide();
    void onOpened();
}
