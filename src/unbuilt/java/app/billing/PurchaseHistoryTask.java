/*
 * Receives one SKU type's purchase history and turns it into BillingInfo records keyed by SKU. It
 * passes them, with purchaseStorage and storage, to billingConfig.f().a(...), which returns a map
 * of updated records. If that map is non-empty, SKU details are fetched through a SkuDetailsTask
 * whose callback saves the history afterwards; otherwise the history is saved straight away.
 * Response handling runs on the UI executor, and the task untracks itself from the shared
 * TaskCounter once handling ends.
 */
package app.billing;

import app.billing2.BillingHistoryState;
import app.billing2.BillingInfo;
import app.billing2.SafeTask;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.f_2;
import com.yandex.metrica.impl.ob.i_2;
import com.yandex.metrica.impl.ob.p_2;
import com.yandex.metrica.impl.ob.q_2;
import com.yandex.metrica.impl.ob.s_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import listeners.HistoryResponseListener;

class PurchaseHistoryTask implements HistoryResponseListener {

    private final p_2 purchaseStorage;
    private final Executor uiExecutor;
    private final Executor workerExecutor;
    private final com.android.billingclient.api.b_2 billingClient;
    private final q_2 billingConfig;
    private final String skuType;
    private final TaskCounter taskCounter;
    private final BillingHistoryState historyState;

    PurchaseHistoryTask(p_2 purchaseStorage,
                        Executor uiExecutor,
                        Executor workerExecutor,
                        com.android.billingclient.api.b_2 billingClient,
                        q_2 billingConfig,
                        String skuType,
                        TaskCounter taskCounter,
                        BillingHistoryState historyState) {
        this.purchaseStorage = purchaseStorage;
        this.uiExecutor = uiExecutor;
        this.workerExecutor = workerExecutor;
        this.billingClient = billingClient;
        this.billingConfig = billingConfig;
        this.skuType = skuType;
        this.taskCounter = taskCounter;
        this.historyState = historyState;
    }


    /**
     * Keyed by SKU, so a history of [A, B, A'] yields {A: A', B}, and only the later record for a
     * repeated SKU stays. Each BillingInfo gets the type passed through i_2.c, the SKU, d() and
     * c() from the record, and 0 as its last argument.
     */
    private Map<String, BillingInfo> buildHistoryMap(List<PurchaseHistoryRecord> purchaseHistoryList) {
        final HashMap<String, BillingInfo> historyMap = new HashMap<String, BillingInfo>();
        for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryList) {
            final BillingInfo purchaseRecord = new BillingInfo(
                    i_2.c(skuType),
                    purchaseHistoryRecord.getSku(),
                    purchaseHistoryRecord.d(),
                    purchaseHistoryRecord.c(),
                    0
            );

            historyMap.put(purchaseRecord.sku, purchaseRecord);
        }
        return historyMap;
    }


    private void handlePurchases(final com.android.billingclient.api.e_2 result, List<PurchaseHistoryRecord> purchaseHistoryList) {
        // A non-zero result.b() or a null list drops the response without saving anything; the
        // caller still untracks the task.
        if ((result.b() == 0) && (purchaseHistoryList != null)) {

            final Map<String, BillingInfo> historyMap = buildHistoryMap(purchaseHistoryList);
            // The keys of the returned map are the SKUs whose details get queried and which
            // updateRecords stamps with the current time.
            final Map<String, BillingInfo> updatedMap = billingConfig.f().a(purchaseStorage, historyMap, billingConfig.e());

            // With nothing returned there is no details query, so the records are saved at once,
            // carrying over only the send times already in storage.
            if (updatedMap.isEmpty()) {
                updateRecords(historyMap, updatedMap);
            } else {
                // Saving is deferred into the callback, which SkuDetailsTask calls only after a
                // details response with result.b() of 0 and a non-empty list; otherwise the
                // history for this type is not saved.
                querySkuDetails(updatedMap, new Callable<Void>() {
                    @Override
                    public Void call() {
                        updateRecords(historyMap, updatedMap);
                        return null;
                    }
                });
            }
        }
    }

    private void querySkuDetails(Map<String, BillingInfo> updatedRecords, Callable<Void> callback) {
        // The parameters carry this task's SKU type and a list copy of the updated map's keys, so
        // keys {x, y} become a two-element list in the map's iteration order.
        final f_2.a_2 paramsBuilder = f_2.c().c(skuType);
        final Set<String> skuSet = updatedRecords.keySet();

        final f_2 params = paramsBuilder.b(new ArrayList<String>(skuSet)).a();

        final SkuDetailsTask task = new SkuDetailsTask(
                skuType,
                uiExecutor,
                billingClient,
                billingConfig,
                callback,
                updatedRecords,
                taskCounter
        );

        // Registered on the UI executor, like every other track call, before the worker can send
        // the request.
        taskCounter.track(task);

        workerExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                // Same check as for the history query: when billingClient.c() is false the details
                // task is untracked on the UI executor and the callback never runs.
                if (billingClient.c()) {
                    billingClient.i(params, task);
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

    @Override
    public void onPurchaseHistoryResponse(final com.android.billingclient.api.e_2 result, final List<PurchaseHistoryRecord> purchaseHistoryList) {
        uiExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                handlePurchases(result, purchaseHistoryList);
                // Runs after handlePurchases, so when a details query has been started the counter
                // still holds it and does not empty here.
                taskCounter.untrack(PurchaseHistoryTask.this);
            }
        });
    }

    protected void updateRecords(Map<String, BillingInfo> historyMap, Map<String, BillingInfo> updatedRecords) {
        // The same storage object that was passed to billingConfig.f().a(...) before.
        final s_2 storage = billingConfig.e();

        // One timestamp shared by all records updated in this pass.
        final long sendTime = System.currentTimeMillis();

        // Freshly updated records get the current time; the rest keep the stored send time.
        for (final BillingInfo billingInfo : historyMap.values()) {
            // Example: history {A, B}, updated {A}, storage holding B with sendTime 500, so A gets
            // the current time and B gets 500; a SKU found in neither keeps the sendTime it
            // already had.
            if (updatedRecords.containsKey(billingInfo.sku)) {
                billingInfo.sendTime = sendTime;
            } else {
                final BillingInfo alreadyMap = storage.a(billingInfo.sku);
                if (alreadyMap != null) {
                    billingInfo.sendTime = alreadyMap.sendTime;
                }
            }
        }

        // Writes the whole history map, not only the updated records.
        storage.a(historyMap);

        // Only the "inapp" pass calls storage.b(), and only when storage.a() is false; the "subs"
        // pass never does.
        if (!storage.a() && "inapp".equals(skuType)) {
            storage.b();
        }
    }
}
