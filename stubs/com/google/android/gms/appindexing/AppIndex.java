// Stand-in for Google Play services' App Indexing, which no registry here serves.
// Starting and ending an action does nothing beyond checking that the client is connected.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = new Object();

    public static final class AppIndexApi {

        /**
         * The real call returns a PendingResult, not a boolean.
         */
        public static boolean start(GoogleApiClient client, Action action) {
            return client.isConnected();
        }

        public static boolean end(GoogleApiClient client, Action action) {
            return client.isConnected();
        }
    }
}
