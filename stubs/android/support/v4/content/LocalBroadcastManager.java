// Stand-in for the support library's LocalBroadcastManager (android.support.v4), which no registry
// here serves: in-process broadcasts to the receivers registered with it, delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(appContext.getMainLooper());
    }

    /** One instance per application, as the process holds one application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Unlike the support library, which keeps its first instance for the life of the process,
        // this stub makes a new, empty instance whenever a different application context asks.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Returns true when at least one receiver matches; they get the intent on the main thread. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < receivers.size(); i++) {
                // Because resolve is false, only a type set on the intent counts. The support
                // library also resolves the type of a content URI through the content resolver.
                if (filters.get(i).match(appContext.getContentResolver(), intent, false, TAG) >= 0) {
                    matching.add(receivers.get(i));
                }
            }
        }
        for (final BroadcastReceiver receiver : matching) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalBroadcastManager.this) {
                        if (!receivers.contains(receiver)) {
                            return;
                        }
                    }
                    receiver.onReceive(appContext, intent);
                }
            });
        }
        return !matching.isEmpty();
    }
}
