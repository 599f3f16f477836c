/*
 * Wires a context, two executors and several collaborators into one object that starts a
 * purchase-history sync and also hands those collaborators back through its accessors. Calling b()
 * queues work on the worker executor that builds a billing client and passes it a
 * PurchaseHistoryListener. That listener receives this module as its q_2 view and a fresh
 * TaskCounter bound to the same client. The listener set through a(p_2) is read once, when b() is
 * called.
 */
package app.billing;

import android.content.Context;

import app.billing2.SafeTask;

import com.yandex.metrica.impl.ob.p_2;
import com.yandex.metrica.impl.ob.q_2;
import com.yandex.metrica.impl.ob.r_2;
import com.yandex.metrica.impl.ob.s_2;
import com.yandex.metrica.impl.ob.t_2;
import com.yandex.metrica.impl.ob.v_2;

import java.util.concurrent.Executor;

public class BillingModule implements r_2, q_2 {

    private final t_2 tracker;
    private final Executor uiExecutor;
    private final Executor workerExecutor;
    private final Context context;
    private final s_2 storage;
    private p_2 listener;
    private final v_2 config;

    public BillingModule(Context context,
                         Executor uiExecutor,
                         Executor workerExecutor,
                         s_2 storage,
                         v_2 config,
                         t_2 tracker) {

        this.context = context;
        this.uiExecutor = uiExecutor;
        this.workerExecutor = workerExecutor;
        this.storage = storage;
        this.config = config;
        this.tracker = tracker;
    }

    @Override
    public Executor a() {
        return uiExecutor;
    }

    @Override
    synchronized public void a(p_2 listener) {
        this.listener = listener;
    }

    @Override
    public void b() {
        // Copied into a local so the worker task uses the listener seen at this moment, even if
        // a(p_2) replaces it before the task runs.
        final p_2 currentListener = listener;
        if (currentListener != null) {
            workerExecutor.execute(new SafeTask() {
                @Override
                public void execute() {
                    // A new client is built on every call to b(), with a NoOpPurchaseListener
                    // given to the builder's c(...), so purchase updates delivered to that
                    // listener are discarded.
                    final com.android.billingclient.api.b_2 billingClient = com.android.billingclient.api.b_2.e(context)
                            .c(new NoOpPurchaseListener())
                            .b()
                            .a();
                    // The same client instance goes into the listener and its TaskCounter, so
                    // every query and the final b() call on the counter act on this one client.
                    billingClient.j(new PurchaseHistoryListener(
                            currentListener,
                            uiExecutor,
                            workerExecutor,
                            billingClient,
                            BillingModule.this,
                            new TaskCounter(billingClient)
                    ));
                }
            });
        }
    }

    @Override
    public Executor c() {
        return workerExecutor;
    }

    @Override
    public t_2 d() {
        return tracker;
    }

    @Override
    public s_2 e() {
        return storage;
    }

    @Override
    public v_2 f() {
        return config;
    }
}
