// Stand-in for Google Play services' App Indexing Action, which no registry here serves.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    private Action() {
    }

    public static Action newAction(String type, String name, Uri webUri, Uri appUri) {
        // Discards its arguments; Play services keeps them.
        return new Action();
    }
}
