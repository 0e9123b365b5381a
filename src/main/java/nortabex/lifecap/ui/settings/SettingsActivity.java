/*
 * A settings screen built on PreferenceActivity, with an AppCompatDelegate supplying the action
 * bar, menu inflater and content view. On create it binds the in-app billing service and starts
 * and binds the recording service. LifecapServiceConnection adds the preferences once the
 * recording service connects. Purchases go through requestPurchase. onActivityResult checks the
 * returned purchase, records it with Lifecap.setPaused(true), removes the buy entry and notifies
 * any waiting preference. A receiver for media removed, mounted and unmounted broadcasts is
 * registered between onStart and onStop.
 */
package nortabex.lifecap.ui.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.service.LifecapService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for settings screen
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * The bound billing interface, set and cleared by BillingServiceConnection. While it is null,
     * no purchase can start.
     */
    IInAppBillingService billingService;
    /**
     * The recording service binder, set by LifecapServiceConnection. isRecording and getCacheSize
     * require it to be non-null.
     */
    LifecapBinder service = null;
    Preference buyPreference;
    private AppCompatDelegate delegate;
    /**
     * The preference waiting for a purchase result. It is cleared after every result that carries
     * the purchase request code.
     */
    private PurchaseConfirmListener pendingCallback;
    private ServiceConnection billingConnection = new BillingServiceConnection(this);
    private ServiceConnection lifecapConnection = new LifecapServiceConnection(this);
    private BroadcastReceiver mediaReceiver = new SettingsFinishReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The delegate hooks run before super.onCreate, because AppCompat needs its view factory
        // installed first.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Binds to the Play Store billing service by its action and package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, billingConnection, BIND_AUTO_CREATE);
        Intent serviceIntent = new Intent(SettingsActivity.this, LifecapService.class);
        serviceIntent.putExtra("i", 0);
        // Binds only when startService returns a component. A null return skips binding, so the
        // preferences are never built.
        if ((this.startService(serviceIntent)) != null){
            bindService(new Intent(SettingsActivity.this, LifecapService.class),
                    lifecapConnection, BIND_IMPORTANT);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
        this.getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        this.getActionBarCompat().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Requires the recording service connection: service must be non-null here, and the same holds
     * for getCacheSize.
     */
    public boolean isRecording() {

        return service.isRecordingActive();
    }

    public long getCacheSize() {

        return service.getCacheLength();
    }

    /**
     * Requests a purchase from Google Play.
     * Do nothing if google play is not connected.
     * @param listener - interface to catch result of user interaction
     */
    public void requestPurchase(PurchaseConfirmListener listener) {

        if (billingService != null) {
            // A null listener keeps any earlier pending callback.
            if (listener != null) {
                pendingCallback = listener;
            }
            try {
                // Requests a buy intent from billing API version 3 for the unlimited cache item.
                // The license key is passed as the developer payload, which onActivityResult later
                // checks.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, this.getPackageName(),
                        Lifecap.UNLIMITED_CACHE_TIME_KEY, "inapp", Lifecap.getLicenseKey());
                PendingIntent proceedIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // A bundle without BUY_INTENT shows a billing error instead of launching the
                // purchase flow.
                if (proceedIntent != null) {
                    startIntentSenderForResult(proceedIntent.getIntentSender(),
                            Lifecap.REQUEST_CODE,
                            new Intent(), 0, 0, 0);
                }
                else {
                    Lifecap.showBillingError(this);
                }
            }
            catch (Exception e) {
                Lifecap.showBillingError(this);
                Lifecap.logError(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen whenever it resumes without mounted storage.
        if (!Lifecap.isStorageMounted()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Registered on the application context, so onStop must unregister from the same context.
        getApplicationContext().registerReceiver(this.mediaReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
        getApplicationContext().unregisterReceiver(this.mediaReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Lifecap.REQUEST_CODE) {
            // In billing, response code 0 means OK, and a missing extra also reads as 0.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            if (resultCode == RESULT_OK &&  responseCode == 0) {
                String rawData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    JSONObject purchaseObject = new JSONObject(rawData);
                    String productId = purchaseObject.getString("productId");
                    String payload = purchaseObject.getString("developerPayload");
                    // Counts the purchase only if it is the expected product and its payload is
                    // accepted by Lifecap.isValidLicense. Only then is the flag set, the buy entry
                    // removed and the waiting preference told.
                    if (productId.equals(Lifecap.UNLIMITED_CACHE_TIME_KEY)
                            && Lifecap.isValidLicense(payload)) {
                        Lifecap.setPaused(true);
                        Preference recordingCategory = findPreference("rec_category");
                        ((PreferenceCategory) recordingCategory).removePreference(buyPreference);
                        if (pendingCallback != null) {
                            pendingCallback.onConfirmed(true);
                        }
                    }
                }
                catch (JSONException e) {
                    Lifecap.logError(e);
                    Lifecap.showBillingError(this);
                }
            }
            // Cleared for every result with this request code, including failures, so a failed
            // purchase never notifies the pending preference.
            pendingCallback = null;
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public ActionBar getActionBarCompat() {

        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {

        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResId) {

        this.getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {

        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        this.getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {

        this.getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {

        super.onTitleChanged(title, color);
        this.getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Each connection is unbound only while its field is set.
        if (billingService != null) {
            unbindService(billingConnection);
        }
        if (service != null) {
            unbindService(lifecapConnection);
            service = null;
        }
        this.getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    /**
     * The delegate is created on first use, which is the first call in onCreate, before
     * super.onCreate.
     */
    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }

        return this.delegate;
    }

}
