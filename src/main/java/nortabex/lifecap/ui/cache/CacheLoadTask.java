package nortabex.lifecap.ui.cache;

import android.os.AsyncTask;
import android.view.View;

import nortabex.lifecap.R;
import nortabex.lifecap.service.bitrate.BitrateCalculator;

import java.util.ArrayList;

/**
 * Builds the cache fragment list off the main thread, then installs it in the owning fragment's
 * list view on the main thread.
 */
class CacheLoadTask extends AsyncTask<Void, Void, ArrayList> {
    final CacheFragment owner;

    CacheLoadTask(CacheFragment ownerFragment) {
        this.owner = ownerFragment;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        return loadEntries(params);
    }

    @Override
    protected void onPostExecute(ArrayList arrayCacheEntry) {
        showEntries(arrayCacheEntry);
    }


    protected ArrayList loadEntries(Void... params) {
        // Recording is flushed first so the list includes what has been written so far.
        // Overwritten fragments are discarded only when there are any fragments.
        owner.cacheService.flushRecording();
        if (owner.cacheService.getFragmentCount() > 0) {
            owner.cacheService.discardOverwrittenFragments();
        }
        final ArrayList<
                nortabex.lifecap.cache.model.CacheFragment> sessionFiles =
                owner.cacheService.getFragments();
        final ArrayList<
                nortabex.lifecap.cache.model.CacheFragment> fragmentArrayList =
                new ArrayList<>();

        if (sessionFiles.size() > 0) {
            final BitrateCalculator bitrateCalculator = owner.cacheService.getSession();
            // Walk from the newest entry and merge consecutive proceeding fragments into one
            for (int i = sessionFiles.size() - 1; i >= 0; i--) {
                final nortabex.lifecap.cache.model.
                        CacheFragment cacheFragment = sessionFiles.get(i);
                // A proceeding fragment absorbs the bytes of every older fragment up to and
                // including the first one that isn't proceeding, or index 0. Stop time, sample
                // rate and type come from the newest fragment; the offset comes from the oldest.
                // Example: 30 bytes at index 0 (not proceeding), 50 at index 1 and 100 at index 2
                // (both proceeding) give one 180-byte entry at index 0's offset.
                if (cacheFragment.isProceed()) {
                    int bytes = cacheFragment.getByteLength(bitrateCalculator);
                    long stopTime = cacheFragment.getStopTime();
                    int sampleRate = cacheFragment.getSampleRate();
                    int type = cacheFragment.getType();
                    i--;
                    while (i >= 0) {
                        final nortabex.lifecap.cache.model.
                                CacheFragment next = sessionFiles.get(i);
                        bytes += next.getByteLength(bitrateCalculator);
                        if (i > 0 && next.isProceed()) {
                            i--;
                        } else {
                            break;
                        }
                    }
                    // When the proceeding fragment is the oldest one, the decrement above leaves i
                    // at -1. Resetting i to 0 reads that fragment's own offset, and the outer loop
                    // then ends.
                    if (i < 0) {
                        i = 0;
                    }
                    final long position = sessionFiles.get(i).getOffset(bitrateCalculator);
                    final nortabex.lifecap.cache.model.
                            CacheFragment merged = new nortabex.lifecap.cache.model.
                            CacheFragment(bytes, stopTime, position, sampleRate, type, false, false);
                    fragmentArrayList.add(merged);
                } else {
                    fragmentArrayList.add(cacheFragment);
                }
            }
        }
        while (!owner.cancelRequested.get() && !isCancelled()) {
        }
        return fragmentArrayList;
    }

    protected void showEntries(ArrayList entries) {
        // Results are dropped when the task was cancelled or the fragment is detached.
        if (owner.isAdded() && !isCancelled()) {
            owner.adapter = new CacheListAdapter(owner.getContext(), owner.cacheService, entries);
            owner.progressBar.setVisibility(View.GONE);
            owner.listView.setAdapter(owner.adapter);
            if (entries.size() > 0) {
                owner.emptyView.setVisibility(View.GONE);
                owner.listView.setVisibility(View.VISIBLE);
                // The list is built newest first, so position 0 is the newest entry. After a
                // restart it is selected, loaded and rewound to its start.
                if (owner.restartOnResume) {
                    owner.restartOnResume = false;
                    owner.listView.setItemChecked(0, true);
                    owner.selection.load((nortabex.lifecap.cache.model.
                            CacheFragment) 
                                    owner.adapter.getItem(0), owner.cacheService.getSession());
                    owner.seekBar.setProgress(0);
                    owner.updateTimeLabels();
                    owner.setState(CacheState.LISTEN);
                    owner.seekBar.setEnabled(true);
                    owner.playButton.setImageResource(R.drawable.btn_play);
                } else {
                    owner.setState(CacheState.NOTHING_SELECTED);
                }
            } else {
                owner.setState(CacheState.EMPTY);
                owner.emptyView.setVisibility(View.VISIBLE);
            }
            // Rebuilds the options menu for the new list state.
            owner.getActivity().invalidateOptionsMenu();
        }
    }
}
