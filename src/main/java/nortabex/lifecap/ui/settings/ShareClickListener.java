package nortabex.lifecap.ui.settings;

import android.content.Intent;
import android.preference.Preference;

import nortabex.lifecap.R;

class ShareClickListener implements Preference.OnPreferenceClickListener {

    final LifecapServiceConnection connection;

    ShareClickListener(LifecapServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                + connection.activity.getPackageName());
        connection.activity.startActivity(Intent.createChooser(share, connection.activity.getString(R.string.share_choose)));
        return true;
    }
}
