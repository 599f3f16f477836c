/*
 * Keeps the set of billing tasks still waiting for a response. When untrack leaves the set empty,
 * it posts a CounterDecrementTask to the handler, which by default runs on the main looper and
 * calls b() on the shared client.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.b_2;

import java.util.HashSet;
import java.util.Set;

class TaskCounter {

    private final Handler handler;

    final b_2 billingClient;
    private final Set<Object> pendingTasks;

    TaskCounter(b_2 billingClient) {
        this(billingClient, new Handler(Looper.getMainLooper()));
    }

    TaskCounter(b_2 billingClient, Handler handler) {
        this.billingClient = billingClient;
        this.pendingTasks = new HashSet<Object>();
        this.handler = handler;
    }

    void track(Object task) {
        pendingTasks.add(task);
    }

    void untrack(Object task) {
        pendingTasks.remove(task);
        if (pendingTasks.size() == 0) {
            handler.post(new CounterDecrementTask(this));
        }
    }
}
