/*
 * Queries the billing service in the background for in-app purchases and reports whether the
 * unlimited cache time item is owned. The result has three states: true if the item is owned;
 * false if it is not owned or the response is unusable; null if the call threw. A null result
 * shows a billing error and changes no settings.
 */
package nortabex.lifecap.ui;

import android.os.AsyncTask;
import android.os.Bundle;

import nortabex.lifecap.Lifecap;

import java.util.ArrayList;

class PurchaseCheckTask extends AsyncTask<Void, Void, Boolean> {
    final MainActivity activity;

    PurchaseCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(Lifecap.UNLIMITED_CACHE_TIME_KEY);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Uses API version 3 for in-app items with a null continuation token, so a single page
            // of results is read.
            Bundle skuDetails = activity.billingService.getPurchases(3,
                    activity.getPackageName(),"inapp", null);

            int response = skuDetails.getInt("RESPONSE_CODE");
            // A code of 0 is success; any other code skips to the final return false.
            if (response == 0) {
                ArrayList<String> purchases = skuDetails.getStringArrayList(
                        "INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = skuDetails.getStringArrayList(
                        "INAPP_PURCHASE_DATA_LIST");
                if(purchaseDataList == null || purchases == null) {
                    return false;
                }
                // The item and data lists are read as parallel lists, and the loop returns at the
                // first matching item.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = purchases.get(i);
                    if(sku.equals(Lifecap.UNLIMITED_CACHE_TIME_KEY)) {
                        return sku.equals(Lifecap.UNLIMITED_CACHE_TIME_KEY);
                    }
                }
                return false;
            }
        } catch(Exception e) {
            Lifecap.logError(e);
            return null;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(result == null) {
            Lifecap.showBillingError(activity);
        } else {
            // The ownership result is passed to setPaused; when the item is not owned, paid
            // settings are reset and the paid feature flag is cleared.
            Lifecap.setPaused(result);
            if(!result){
                Lifecap.getPreferences().resetPaidSettings();
                Lifecap.getPreferences().setPaidFeature(false);
            }
        }
    }
}
