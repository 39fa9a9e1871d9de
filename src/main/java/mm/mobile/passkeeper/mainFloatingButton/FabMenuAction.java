/*
 * The three actions FabMenu.onAction dispatches to its item listeners.
 */
package mm.mobile.passkeeper.mainFloatingButton;

public enum FabMenuAction {
    FAB_MENU_ACTION_OPEN,
    FAB_MENU_ACTION_CLOSE,
    FAB_MENU_ACTION_OPENED,
}
