/*
 * Loads the saved record list off the UI thread, then fills the fragment's list and status views
 * with it. The background step fetches the records, then waits until the fragment reports that
 * playback has stopped or this task is cancelled. The UI step skips every view update if the
 * fragment is detached, the task was cancelled or no list came back.
 */
package nortabex.lifecap.ui.export;

import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.util.ArrayList;

/**
 * Loads list of saved records from cache
 */
class RecordListLoadTask extends AsyncTask<Void, Integer, ArrayList> {

    final SavedFragment fragment;

    RecordListLoadTask(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        return loadRecords(params);
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        showRecords(result);
    }

    protected ArrayList loadRecords(Void... params) { // runs in background thread
        ArrayList files = Lifecap.getSavedRecords();
        while (!fragment.playbackStopped.get() && !isCancelled()); // waiting until playback stopped or the load is cancelled
        return files;
    }

    protected void showRecords(ArrayList files) { // runs in UI thread
        if (!fragment.isAdded() || isCancelled() || files == null) return;
        fragment.progressView.setVisibility(View.GONE);
        fragment.getActivity().setTitle(fragment.getString(R.string.app_name));
        // An empty list hides the list view and shows the empty view. The adapter is still created
        // and set below.
        if (files.size() == 0) {
            fragment.listView.setVisibility(View.GONE);
            fragment.emptyView.setVisibility(View.VISIBLE);
            fragment.playingNowView.setText(fragment.getString(R.string.nothing_to_play));
        } else {
            fragment.playingNowView.setText(fragment.getString(R.string.select_record));
        }
        fragment.adapter = new RecordAdapter(fragment, fragment.getActivity(), files);
        fragment.listView.setAdapter(fragment.adapter);
        fragment.listView.setVisibility(View.VISIBLE);
        // When a record is already playing, the list selection is synced to it and the record's
        // name replaces the prompt, shown in blue with the play icon on the control button.
        if (fragment.playingFile != null) {
            fragment.syncSelection();
            fragment.playingNowView.setTextColor(
                    ContextCompat.getColor(fragment.getActivity(), R.color.blue));
            fragment.playingNowView.setText(Lifecap.getRecordName(fragment.playingFile));
            fragment.controlButton.setImageResource(R.drawable.btn_play);
        }
        fragment.playingNowView.setVisibility(View.VISIBLE);
        // Asks the activity to rebuild its options menu once the list has been shown.
        fragment.getActivity().invalidateOptionsMenu();
    }
}
