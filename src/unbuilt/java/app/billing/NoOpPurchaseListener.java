/*
 * Purchase-update callback that ignores every result and purchase list; BillingModule gives one to
 * each client it builds.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

import listeners.PurchasesUpdateListener;

class NoOpPurchaseListener implements PurchasesUpdateListener {

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.e_2 result, List<Purchase> purchases) {
    }
}
