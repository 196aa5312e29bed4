/*
 * Tracks whether the default network has internet access and reports changes to a listener on the
 * main handler. start() re-registers a default-network callback and seeds its state from the
 * active network. Each callback posts its work to the main handler and does nothing if its epoch
 * is stale. stop() bumps the epoch and unregisters, so callbacks already queued from an old
 * registration do nothing.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

final class NetworkWatch {
  interface Listener { void changed(boolean online); }

  private final ConnectivityManager manager;
  private final Handler main;
  private final Listener listener;
  private ConnectivityManager.NetworkCallback callback;
  private boolean available = true;
  private Network current;
  // Epochs let callbacks from an earlier registration be ignored.
  private int generation;

  NetworkWatch(Context context, Handler main, Listener listener) {
    manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.main = main;
    this.listener = listener;
  }

  boolean start() {
    // Without a connectivity service, the watcher reports online and never notifies.
    if (manager == null) return true;
    stop();
    // The epoch is captured per registration, and the stop() just above has already advanced
    // generation, so earlier callbacks count as stale.
    final int epoch = ++generation;
    try {
      current = manager.getActiveNetwork();
      available = current != null;
      callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
          // The capability is read on the callback thread, but all state changes happen inside the
          // posted block on the main handler.
          boolean ready = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
          main.post(() -> {
            if (epoch != generation) return;
            // A switch to a different network notifies even if readiness is unchanged, for example
            // when moving between two networks that both have internet.
            boolean changed = !network.equals(current) || ready != available;
            current = network;
            available = ready;
            if (changed) listener.changed(ready);
          });
        }

        @Override public void onLost(Network network) {
          main.post(() -> {
            if (epoch != generation) return;
            // Losing a network other than the current one is ignored, because the default has
            // already moved on.
            if (network.equals(current)) {
              current = null;
              if (available) {
                available = false;
                listener.changed(false);
              }
            }
          });
        }
      };
      manager.registerDefaultNetworkCallback(callback);
    } catch (RuntimeException ignored) {
      callback = null;
      // If the platform service cannot be observed, assume the network is available.
      available = true;
    }
    // The initial result is true whenever an active network exists, whatever its capabilities.
    return available;
  }

  void stop() {
    generation++;
    if (manager != null && callback != null) {
      try { manager.unregisterNetworkCallback(callback); }
      catch (RuntimeException ignored) { }
    }
    callback = null;
    current = null;
  }
}
