// Stand-in for the Play Store's billing service: it answers unpaid (no purchases, no buy intent).
// Only a test's own call to markBought makes it answer bought; then it lists the product and
// hands out a buy intent whose result carries the purchase and the payload it was sent.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StoreStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final ArrayList<String> bought = new ArrayList<>();
    private String lastPayload;

    public StoreStandIn(Context context) {
        this.context = context;
    }

    public void markBought(String sku) {
        bought.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(bought));
        ArrayList<String> data = new ArrayList<>();
        for (String sku : bought) {
            data.add(purchaseData(sku, null));
        }
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        lastPayload = developerPayload;
        if (bought.contains(sku)) {
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW), 0));
        } else {
            result.putInt("RESPONSE_CODE", 1);
        }
        return result;
    }

    // the result the store hands back to the activity once a bought product's buy intent ran
    public Intent purchaseResult(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, lastPayload));
    }

    private String purchaseData(String sku, String payload) {
        try {
            return new JSONObject().put("productId", sku).put("developerPayload", payload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
