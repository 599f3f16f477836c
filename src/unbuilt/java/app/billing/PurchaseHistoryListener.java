/*
 * Reacts to the billing client's setup callback by starting one purchase-history query per SKU
 * type, "inapp" and "subs". The callback moves to the UI executor, and each query is then sent
 * from the worker executor, with its answer going to a PurchaseHistoryTask. Every query is
 * registered with the shared TaskCounter before it is sent. It is removed again if it cannot be
 * sent, so the counter only empties once each query that was sent has been handled.
 */
package app.billing;

import app.billing2.BillingHistoryState;
import app.billing2.SafeTask;

import com.yandex.metrica.impl.ob.p_2;
import com.yandex.metrica.impl.ob.q_2;

import java.util.Arrays;
import java.util.concurrent.Executor;

import listeners.SetupListener;

class PurchaseHistoryListener implements SetupListener {

    private final p_2 purchaseStorage;
    private final Executor uiExecutor;
    private final Executor workerExecutor;
    private final com.android.billingclient.api.b_2 billingClient;
    private final q_2 billingConfig;
    private final TaskCounter taskCounter;

    PurchaseHistoryListener(p_2 purchaseStorage,
                            Executor uiExecutor,
                            Executor workerExecutor,
                            com.android.billingclient.api.b_2 billingClient,
                            q_2 billingConfig,
                            TaskCounter taskCounter) {
        this.purchaseStorage = purchaseStorage;
        this.uiExecutor = uiExecutor;
        this.workerExecutor = workerExecutor;
        this.billingClient = billingClient;
        this.billingConfig = billingConfig;
        this.taskCounter = taskCounter;
    }


    private void queryPurchaseHistory(final com.android.billingclient.api.e_2 result) {
        // Nothing is queried unless result.b() is 0; any other value starts no query and tracks
        // nothing.
        if (result.b() == 0) {
            for (final String type : Arrays.asList("inapp", "subs")) {
                // Each type gets its own task and its own BillingHistoryState, while the client,
                // executors and counter are shared by both.
                final PurchaseHistoryTask task = new PurchaseHistoryTask(
                        purchaseStorage,
                        uiExecutor,
                        workerExecutor,
                        billingClient,
                        billingConfig,
                        type,
                        taskCounter,
                        new BillingHistoryState()
                );

                // Tracked on this thread before the worker task is queued, so the task is counted
                // before its response can untrack it.
                taskCounter.track(task);

                workerExecutor.execute(new SafeTask() {
                    @Override
                    public void execute() {
                        // When billingClient.c() is false the query is not sent, and the task is
                        // untracked on the UI executor so the counter is not left waiting on it.
                        if (billingClient.c()) {
                            billingClient.f(type, task);
                        } else {
                            uiExecutor.execute(new SafeTask() {
                                @Override
                                public void execute() {
                                    taskCounter.untrack(task);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBillingSetupFinished(final com.android.billingclient.api.e_2 result) {
        uiExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                queryPurchaseHistory(result);
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
}
