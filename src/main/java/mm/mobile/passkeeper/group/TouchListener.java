/*
 * Callback TouchDialog fires once per touch event, without event details.
 */
package mm.mobile.passkeeper.group;

interface TouchListener {

    void onTouch();
}
