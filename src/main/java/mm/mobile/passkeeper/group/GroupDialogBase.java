/*
 * Holds the context and listener dispatcher shared by group dialogs; subclasses assign both.
 */
package mm.mobile.passkeeper.group;

import android.content.Context;

abstract class GroupDialogBase {

    protected Context context;
    ListenerDispatcher listener;
}
