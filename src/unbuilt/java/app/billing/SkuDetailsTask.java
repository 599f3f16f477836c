/*
 * Turns a SKU details response into BillingRecord objects, hands them to billingConfig.d(), then
 * runs the callback that saves the purchase history. For each returned SKU it joins three sources:
 * the details, the history BillingInfo under the same SKU, and the current purchase for that SKU
 * from queryPurchases. Details without a matching history record are skipped. Handling runs on the
 * UI executor, and the task then untracks itself from the shared TaskCounter.
 */
package app.billing;

import app.billing2.BillingInfo;
import app.billing2.BillingRecord;
import app.billing2.ProductType;
import app.billing2.SafeTask;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.yandex.metrica.impl.ob.i_2;
import com.yandex.metrica.impl.ob.q_2;
import com.yandex.metrica.impl.ob.v3_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import listeners.DetailsResponseListener;

class SkuDetailsTask implements DetailsResponseListener {

    private final String skuType;
    private final Executor uiExecutor;
    private final com.android.billingclient.api.b_2 billingClient;
    private final q_2 billingConfig;
    private final Callable<Void> callback;
    private final Map<String, BillingInfo> purchaseRecords;
    private final TaskCounter taskCounter;

    SkuDetailsTask(String skuType,
                   Executor uiExecutor,
                   com.android.billingclient.api.b_2 billingClient,
                   q_2 billingConfig,
                   Callable<Void> callback,
                   Map<String, BillingInfo> purchaseRecords,
                   TaskCounter taskCounter) {
        this.skuType = skuType;
        this.uiExecutor = uiExecutor;
        this.billingClient = billingClient;
        this.billingConfig = billingConfig;
        this.callback = callback;
        this.purchaseRecords = purchaseRecords;
        this.taskCounter = taskCounter;
    }

    /**
     * Returns b() only when a() is an empty string, else 0; the same a() check also picks the
     * value in getSkuType and getIntroCycles.
     */
    private long getPriceAmountMicros(SkuDetails skuDetails) {
        return skuDetails.a().isEmpty() ? skuDetails.b() : 0;
    }

    private BillingRecord createRecord(SkuDetails skuDetails,
                                       BillingInfo purchaseRecord,
                                       Purchase purchase) {
        // The third argument is fixed at 1. When no current purchase matches, the purchase fields
        // fall back to "", false and "{}", while the token and time always come from the history
        // record.
        return new BillingRecord(
                i_2.c(skuDetails.j()),
                skuDetails.h(),
                1,
                skuDetails.f(),
                skuDetails.g(),
                getPriceAmountMicros(skuDetails),
                getSkuType(skuDetails),
                getIntroCycles(skuDetails),
                ProductType.parse(skuDetails.i()),
                purchase != null ? purchase.f() : "",
                purchaseRecord.purchaseToken,
                purchaseRecord.purchaseTime,
                purchase != null ? purchase.i() : false,
                purchase != null ? purchase.a() : "{}"
        );
    }


    private Map<String, Purchase> queryPurchasesMap() {
        final HashMap<String, Purchase> purchaseByInAppMap = new HashMap<String, Purchase>();

        // A synchronous query for this task's SKU type, run inside processSkuDetails on the UI
        // executor.
        final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
        final List<Purchase> purchases = purchasesResult.getPurchasesList();

        // A non-zero code or a null list yields an empty map, so every record then gets the
        // fallback purchase fields; for a repeated SKU the last purchase is kept.
        if (purchasesResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                purchaseByInAppMap.put(purchase.getSku(), purchase);
            }
        }
        return purchaseByInAppMap;
    }


    private void processSkuDetails(final com.android.billingclient.api.e_2 result, final List<SkuDetails> skuDetailsList) throws Exception {
        // A failed or empty response reports no records and skips the callback, so the history for
        // this type stays unsaved.
        if (result.b() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {

            final Map<String, Purchase> purchaseByInAppMap = queryPurchasesMap();

            final List<BillingRecord> billingDataList = new ArrayList<BillingRecord>();

            for (final SkuDetails skuDetails : skuDetailsList) {
                // Both lookups use h() as the SKU key, matching the keys of the history map and
                // the purchase map.
                final BillingInfo purchaseRecord = purchaseRecords.get(skuDetails.h());
                final Purchase purchase = purchaseByInAppMap.get(skuDetails.h());

                if (purchaseRecord != null) {
                    billingDataList.add(createRecord(skuDetails, purchaseRecord, purchase));
                }
            }

            ((v3_2) billingConfig.d()).a(billingDataList);
            // Runs only after d() has received the list, so the history is saved after the records
            // are handed over.
            callback.call();
        }
    }

    @Override
    public void onSkuDetailsResponse(final com.android.billingclient.api.e_2 result, final List<SkuDetails> skuDetailsList) {
        uiExecutor.execute(new SafeTask() {
            @Override
            public void execute() throws Exception {
                processSkuDetails(result, skuDetailsList);
                // Untracked after the callback has run, so the counter cannot empty before this
                // type's history is saved.
                taskCounter.untrack(SkuDetailsTask.this);
            }
        });
    }

    /**
     * Cases: when a() is non-empty the result is 1. When a() is empty it is c(). If c() throws,
     * the result is getIntroductoryPriceCycles called by reflection and parsed as an integer, or 0
     * when that value is null, the call fails or the text is not a number.
     */
    private int getIntroCycles(SkuDetails skuDetails) {
        if (skuDetails.a().isEmpty()) {
            try {
                return skuDetails.c();
            } catch (Throwable direct) {
                // Falls back to a reflective lookup when the direct accessor fails.
                try {
                    String cycles = (String) skuDetails.getClass().getMethod("getIntroductoryPriceCycles").invoke(skuDetails);
                    if (cycles != null) {
                        return Integer.parseInt(cycles);
                    }
                } catch (Throwable ignored) {
                }
                return 0;
            }
        } else {
            return 1;
        }
    }

    private ProductType getSkuType(SkuDetails skuDetails) {
        // Parses a() when it is non-empty, otherwise d().
        return ProductType.parse(skuDetails.a().isEmpty() ? skuDetails.d() : skuDetails.a());
    }
}
