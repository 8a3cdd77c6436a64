/*
 * Broadcasts a connection on/off flag to every registered listener. The listeners are held as weak
 * keys, so a registrant has to keep its own reference or it can be dropped and miss later calls.
 */
package jp.dradeto.dradeto.helpers;

import java.util.WeakHashMap;

public class NetworkConnectionChangedSender {
    public static interface NetworkConnectionChangedListener {
        public void onNetworkConnectionChanged(boolean hasNetworkConnection);
    }

    private final WeakHashMap<NetworkConnectionChangedListener, Void> mObjects = new WeakHashMap<NetworkConnectionChangedListener, Void>();

    public void notifyNetworkConnectionChanged(boolean hasNetworkConnection) {
        for(NetworkConnectionChangedListener listener : mObjects.keySet()) {
            listener.onNetworkConnectionChanged(hasNetworkConnection);
        }
    }

    public void register(NetworkConnectionChangedListener object) {
        // The map serves as a set: only the keys matter, and registering the same listener twice
        // keeps one entry.
        mObjects.put(object, null);
    }
}
