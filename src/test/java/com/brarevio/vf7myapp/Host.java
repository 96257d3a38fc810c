package com.brarevio.vf7myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the example: runs the services that the app starts and
 * records what it broadcasts.
 */
public final class Host {
    private Host() {
    }

    /**
     * Delivers what is posted to the main thread and runs each service the app started, in turn,
     * until none is left. Returns the names of the services that ran.
     */
    public static List<String> runStartedServices() throws ClassNotFoundException {
        List<String> ran = new ArrayList<>();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return ran;
            }
            String name = next.getComponent().getClassName();
            // Keeps only the simple class name.
            ran.add(name.substring(name.lastIndexOf('.') + 1));
            Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
                    .create().handleIntent().destroy();
        }
    }

    /**
     * Records every local broadcast with one of the actions, in the order it is delivered.
     */
    public static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without CATEGORY_DEFAULT in the filter, broadcasts carrying that category would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The actions of the recorded broadcasts, without their common prefix.
     */
    public static List<String> actions(List<Intent> received) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            // The text after the last dot; an action without a dot comes back whole.
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return result;
    }
}
