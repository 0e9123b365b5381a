/*
 * Hosts a three-page ViewPager (saved records at 0, recorder at 1, cache at 2) and shows a
 * no-storage message instead whenever external storage is not mounted. onCreate starts the
 * recorder service, binds to it only if the start succeeded, and binds the billing service. The
 * connection callbacks, page listener and storage receiver are separate classes that write into
 * this activity's package-private fields. The adapter is installed only after the recorder service
 * connects and creates fragments lazily, so the fragment fields can be null until then. Menu, back
 * and permission handling act on the page that currentPage records.
 */
package nortabex.lifecap.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.service.LifecapService;
import nortabex.lifecap.ui.cache.CacheFragment;
import nortabex.lifecap.ui.dialog.RecorderFragment;
import nortabex.lifecap.ui.export.SavedFragment;
import nortabex.lifecap.ui.settings.SettingsActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements PagerHost {

    /**
     * Set and cleared by BillingConnection; a non-null value tells onDestroy to unbind.
     */
    IInAppBillingService billingService;
    ViewPager pager;
    CacheFragment cacheFragment;
    SavedFragment savedFragment;
    RecorderFragment recorderFragment;
    TextView noStorageView;
    private ServiceConnection billingConnection = new BillingConnection(this);
    /**
     * Set by RecorderConnection and passed into each fragment the adapter creates.
     */
    LifecapBinder recorderService = null;
    private BroadcastReceiver storageReceiver = new StorageReceiver(this);
    private ServiceConnection recorderConnection = new RecorderConnection(this);
    /**
     * Selected page index, updated by PageListener; it starts at 1 because the adapter opens on
     * the recorder page.
     */
    int currentPage = 1;
    /**
     * False while the pager is dragging or settling and true once it is idle; PageListener sets it
     * and PagerHost.isPagerEnabled exposes it.
     */
    AtomicBoolean pagerEnabled = new AtomicBoolean(true);

    @Override
    public boolean isPagerEnabled() {
        return pagerEnabled.get();
    }

    @Override
    public boolean isCurrentPage(int pageNumber) {
        return currentPage == pageNumber;
    }

    @Override
    public void showSaved(File toPlay) {
        // The file is handed to the saved page before switching to page 0, so the page already has
        // it when it is shown.
        savedFragment.setPlayingFile(toPlay);
        pager.setCurrentItem(0);
    }

    @Override
    public void openCache() {
        // The cache page is asked to restart before the pager moves to page 2.
        cacheFragment.requestRestart();
        pager.setCurrentItem(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume because storage can be unmounted while the activity is not in
        // front.
        if(!Lifecap.isStorageMounted()) {
            pager.setVisibility(View.GONE);
            noStorageView.setVisibility(View.VISIBLE);
            Lifecap.logMessage("No ext storage screen at "
                    + Environment.getExternalStorageState());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setNavigationBarColor exists only from API 21, so the call is guarded by the version
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_almost));
        }
        if(getSupportActionBar() != null)
            getSupportActionBar().setElevation(0.f);
        noStorageView = (TextView) findViewById(R.id.no_storage);
        pager = (ViewPager) findViewById(R.id.pager);
        // With only three pages, a limit of 3 keeps every page attached while the user swipes
        // between them.
        pager.setOffscreenPageLimit(3);
        if(Lifecap.isStorageMounted()) {
            Intent bindIntent = new Intent(this, LifecapService.class);
            bindIntent.putExtra("i", 0);
            // startService returns null when the service cannot be found; in that case the
            // no-storage view is shown instead of binding.
            ComponentName started = startService(bindIntent);
            if(started != null) {
                //bind only to started service
                bindService(new Intent(this, LifecapService.class), recorderConnection ,Context.BIND_IMPORTANT);
            } else {
                Lifecap.logMessage("No ext storage screen at "
                        + Environment.getExternalStorageState());
                noStorageView.setVisibility(View.VISIBLE);
            }
            // setPackage makes the billing intent explicit, which bindService requires from API
            // 21; PurchaseCheckTask runs once this binding connects.
            Intent payIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            payIntent.setPackage("com.android.vending");
            bindService(payIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } else {
            Lifecap.logMessage("No ext storage screen at "
                    + Environment.getExternalStorageState());
            noStorageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recorderService is non-null only while the recorder connection is live, so it decides
        // whether there is a binding to release.
        if(recorderService != null) {
            unbindService(recorderConnection);
            recorderService = null;
        }
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Registered on the application context here and unregistered in onStop, so the two calls
        // must stay paired.
        getApplicationContext().registerReceiver(storageReceiver, filter);
        if(!Lifecap.isStorageMounted()) {
            Lifecap.logMessage("No ext storage screen at "
                    + Environment.getExternalStorageState());
            pager.setVisibility(View.GONE);
            noStorageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApplicationContext().unregisterReceiver(storageReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens from any page and returns true; on page 0 the delete-all item is checked
        // first, and then control falls through to the cache page's items.
        if (item.getItemId() == R.id.menu_settings) {
            openSettings();
        } else {
            switch(currentPage) {
                case 0:
                    switch (item.getItemId()) {
                        case R.id.menu_saved_clear:
                            savedFragment.showDeleteAllDialog();
                            return true;
                        default:
                            break;
                    }
                    //the saved page also checks the cache page items
                case 2:
                    switch (item.getItemId()) {
                        case R.id.menu_delete_cache:
                            cacheFragment.showClearDialog();
                            return true;
                        default:
                            break;
                    }
                    // Items not handled on pages 0 and 2, and every item on page 1, go to the
                    // superclass.
                    return super.onOptionsItemSelected(item);
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void openSettings() {
        if(Lifecap.isStorageMounted()) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onBackPressed() {
        // On the cache page, tryLeave returning true consumes the back press and keeps the
        // activity open; otherwise default back handling runs, after the saved page is told to
        // skip its next resume if it is showing.
        if(currentPage != 2 || !cacheFragment.tryLeave()) {
            if (currentPage == 0) {
                savedFragment.skipNextResume();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 21 to 25 stand for export, recording, phone, microphone and screen; each
        // one reruns its action when granted, or shows an explanation dialog when denied or
        // cancelled, which gives an empty result array.
        switch (requestCode) {
            case 21: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savedFragment.startExport();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.permission_storage_title)
                            .setMessage(R.string.permission_storage_text)
                            .setPositiveButton(R.string.ok, null).show();
                }
                break;
            }
            case 22: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recorderFragment.toggleRecording();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.permission_mic_title)
                            .setMessage(R.string.permission_mic_text)
                            .setPositiveButton(R.string.ok, null).show();
                }
                break;
            }
            case 23: {
                // This code needs both of its requested permissions granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    recorderFragment.togglePhone();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.permission_event_title)
                            .setMessage(R.string.permission_phone_text)
                            .setPositiveButton(R.string.ok, null).show();
                }
                break;
            }
            case 24: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recorderFragment.toggleMicrophone();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.permission_event_title)
                            .setMessage(R.string.permission_mic_text)
                            .setPositiveButton(R.string.ok, null).show();
                }
                break;
            }
            case 25: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recorderFragment.toggleScreen();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.permission_event_title)
                            .setMessage(R.string.permission_mic_text)
                            .setPositiveButton(R.string.ok, null).show();
                }
                break;
            }
        }
    }
}
