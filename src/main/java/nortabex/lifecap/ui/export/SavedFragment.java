/*
 * Lists saved recordings, plays them through the LifecapBinder service and offers delete, export,
 * rename and share actions. Small listener classes in this package share its package-visible
 * fields. The dialog listeners edit the adapter's list, playingFile and selectedFile, while
 * PlaybackReceiver and the seek bar listener keep the bar and pendingPosition in step with the
 * player. A file becomes current through playFile, which loads its pauses and sample rate so
 * updatePosition can turn a byte position into a wall-clock title. The receiver is registered in
 * onResume and unregistered in onDestroy.
 */
package nortabex.lifecap.ui.export;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.cache.model.Pause;
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.service.bitrate.BufferSizes;
import nortabex.lifecap.ui.PagerHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SavedFragment extends Fragment {

    /**
     * Pager interaction
     */
    PagerHost host;

    /**
     * Lifecap service
     */
    LifecapBinder player;

    /**
     * Framework
     */
    RecordAdapter adapter;
    /**
     * Latest record list load; starting a new one or onStop cancels the previous one.
     */
    private RecordListLoadTask refreshTask;
    private ExportTask exportTask;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver playbackReceiver;

    /**
     * UI
     */
    ImageButton controlButton;
    TextView playingNowView;
    SeekBar seekBar;
    ListView listView;
    View progressView;
    TextView emptyView;
    ProgressDialog progressDialog;
    /**
     * Each dialog listener is created once with the fragment and serves both buttons of its
     * dialog.
     */
    private DialogInterface.OnClickListener exportDialogListener = new ExportDialogListener(this);
    private DialogInterface.OnClickListener deleteDialogListener = new DeleteDialogListener(this);
    private DialogInterface.OnClickListener deleteAllDialogListener = new DeleteAllDialogListener(this);

    private MenuItem clearMenuItem;

    /**
     * State
     */
    File playingFile = null;
    /**
     * Record targeted by the context menu, read later by the delete, export, rename and share
     * actions; several dialog buttons reset it to null.
     */
    File selectedFile = null;
    /**
     * Row label text captured together with selectedFile; the rename dialog treats typing this
     * same text as no change.
     */
    String selectedLabel = null;
    /**
     * Buffer size for the current file's sample rate, computed in playFile; seek positions are
     * aligned with it.
     */
    int frameSize;
    /**
     * Byte offset the play button resumes from; updated by playback broadcasts and by seeking
     * while paused.
     */
    long pendingPosition = 0;
    private int sampleRate;
    AtomicBoolean playbackStopped = new AtomicBoolean(false);
    /**
     * True while the user drags the seek bar; PlaybackReceiver then leaves the bar alone.
     */
    AtomicBoolean seeking = new AtomicBoolean(false);
    /**
     * When true, onPause stops playback instead of showing the playing notification; onResume
     * clears it.
     */
    private Boolean skipResume = false;

    /**
     * Time and indexes
     */
    private ArrayList<Pause> pauses;
    /**
     * Day, month and time format used in dialog messages for unnamed records.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Factory
     */
    public static SavedFragment newInstance(LifecapBinder player) {
        SavedFragment fragment = new SavedFragment();
        fragment.setPlayer(player);
        return fragment;
    }

    /**
     * Framework
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("dd MMM HH:mm", getResources().getConfiguration().locale);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to show a view, so nothing is inflated.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_saved, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new SavedItemClickListener(this));

        controlButton = (ImageButton) view.findViewById(R.id.controlButton);
        // A view rebuilt while a file is loaded shows the play icon at once.
        if (playingFile != null)
            controlButton.setImageResource(R.drawable.btn_play);
        progressView = view.findViewById(R.id.progress);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        // The bar runs from 0 to 3000; PlaybackReceiver and SeekBarChangeListener scale between
        // this range and the file's byte length.
        seekBar.setMax(3000);
        playingNowView = (TextView) view.findViewById(R.id.playing_now);
        emptyView = (TextView) view.findViewById(R.id.empty);

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
        controlButton.setOnClickListener(new PlayButtonClickListener(this));

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        playbackReceiver = new PlaybackReceiver(this);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_saved, menu);
        clearMenuItem = menu.findItem(R.id.menu_saved_clear);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // clearMenuItem was found in onCreateOptionsMenu; the clear-all item is shown only when
        // the list has records.
        clearMenuItem.setVisible(adapter != null && adapter.getCount() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * UI
     */
    public void startRefreshTask() {
        // A cancelled AsyncTask does not run onPostExecute, so only the newest load delivers its
        // result.
        if (refreshTask != null)
            refreshTask.cancel(true);
        refreshTask = new RecordListLoadTask(this);
        //noinspection unchecked
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Puts the screen into its loading state: spinner shown, list and labels hidden, and player
     * controls reset and disabled.
     */
    public void resetPlayer() {
        if (refreshTask != null)
            refreshTask.cancel(true);

        playingNowView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // stopPlayback runs before playingFile is cleared because it does nothing without a loaded
        // file.
        stopPlayback();
        playbackStopped.set(false);
        playingFile = null;

        playingNowView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_transparent));
        playingNowView.setText("");
        controlButton.setImageResource(R.drawable.btn_play_off);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
    }

    /**
     * Shows the wall-clock time of a byte offset in the current file as the activity title, or,
     * with no file loaded, the app name and a prompt. The offset is converted with the sample rate
     * saved by playFile, added to the record's start time and shifted by the pauses loaded there,
     * so playFile must have run for the current file.
     */
    void updatePosition(long delta) {
        if (playingFile != null) {
            if (delta == 0)
                seekBar.setProgress(0);

            Long start = Lifecap.getDatabase().getStartTime(playingFile);
            if (start != null) {
                long nextFrame = start;
                if (delta > 0)
                    nextFrame = start + Lifecap.bytesToMillis(delta, sampleRate);
                getActivity().setTitle(Lifecap.getDateFormat().format(Lifecap.applyTimeShifts(nextFrame, pauses)));
            }

        } else {
            getActivity().setTitle(getString(R.string.app_name));
            playingNowView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_transparent));

            // With no records left, the empty view replaces the list.
            if (adapter.getRecords().size() > 0) {
                playingNowView.setText(getString(R.string.select_record));
            } else {
                playingNowView.setText(getString(R.string.nothing_to_play));
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            seekBar.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement PagerHost; otherwise the cast failure is logged
            // and host stays null.
            host = (PagerHost) context;
        } catch (Exception e) {
            Lifecap.logError(e);
        }
    }

    public void skipNextResume() {
        skipResume = true;
    }

    public void setPlaybackStopped() {
        playbackStopped.set(true);
    }

    /**
     * Checks the playing file's row, whose index can change after a sort, or unchecks the current
     * row when nothing is loaded, then refreshes the title for pendingPosition.
     */
    final void syncSelection() {
        if (playingFile != null)
            listView.setItemChecked(adapter.getRecords().indexOf(playingFile), true);
        else
            listView.setItemChecked(listView.getCheckedItemPosition(), false);
        updatePosition(pendingPosition);
    }

    /**
     * Makes file the current record and starts the player at position bytes.
     */
    void playFile(File file, long position) {
        if (!seekBar.isEnabled())
            seekBar.setEnabled(true);
        // Switching to a different File object stops the old playback and resets the bar first.
        if (playingFile != file && playingFile != null) {
            player.stopPlayingSaved();
            seekBar.setProgress(0);
        }
        // Pauses are reloaded only for a different path, while sample rate and frame size are
        // refreshed on every call.
        if (!file.equals(playingFile))
            pauses = Lifecap.getDatabase().getPauses(file);
        playingFile = file;
        sampleRate = Lifecap.getDatabase().getSampleRate(file);
        frameSize = BufferSizes.computeBufferSize(sampleRate);
        controlButton.setImageResource(R.drawable.btn_pause);
        playingNowView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
        playingNowView.setText(Lifecap.getRecordName(playingFile));
        player.playSaved(playingFile, position);
    }

    /**
     * Does nothing without a player or a loaded file; the file stays loaded so the play button can
     * resume it.
     */
    final void stopPlayback() {
        if (player != null && playingFile != null) {
            player.stopPlayingSaved();
            controlButton.setImageResource(R.drawable.btn_play);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshTask != null)
            refreshTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any export progress dialog and cancels a running export before the receiver is
        // unregistered.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (exportTask != null && !exportTask.isCancelled())
            exportTask.cancel(true);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
    }

    /**
     * Control actions
     */
    public void setPlayingFile(File file) {
        // Loads a file without starting it, so playback will begin from byte 0.
        playingFile = file;
        pendingPosition = 0;
    }

    private void setPlayer(LifecapBinder player) {
        this.player = player;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // selectedFile and selectedLabel are captured here because the menu actions and their
        // dialogs read them later.
        selectedFile = (File) listView.getItemAtPosition(info.position);
        selectedLabel = ((TextView) info.targetView.findViewById(R.id.label)).getText().toString();
        menu.setHeaderTitle(getString(R.string.actions_for, selectedLabel));
        // String resource ids double as menu item ids and are matched in onContextItemSelected.
        menu.add(Menu.NONE, R.string.delete, 0, R.string.delete);
        menu.add(Menu.NONE, R.string.export, 1, R.string.export);
        menu.add(Menu.NONE, R.string.rename, 2, R.string.rename);
        menu.add(Menu.NONE, R.string.share, 3, R.string.share);
    }

    public void startExport() {
        exportTask = new ExportTask(this);
        //noinspection unchecked
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.delete) {
            showDeleteDialog();
        } else if (item.getItemId() == R.string.rename) {
            showRenameDialog();
        } else if (item.getItemId() == R.string.share) {
            shareRecord();
        } else if (item.getItemId() == R.string.export) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Placeholder-named records are described by their start time, or by the label itself
            // when no start time is stored.
            String label = selectedLabel.trim().equals(getString(R.string.no_name)) ? null : selectedLabel;
            Long start = Lifecap.getDatabase().getStartTime(selectedFile);
            if (label == null)
                label = start == null ? selectedLabel : dateFormat.format(start);
            builder.setTitle(R.string.export).setMessage(getString(R.string.confirm_export, label))
                    .setPositiveButton(R.string.ok, exportDialogListener)
                    .setNegativeButton(R.string.cancel, exportDialogListener)
                    .show();
        }
        // Every context item is reported as handled.
        return true;
    }

    private void shareRecord() {
        Intent share = new Intent(Intent.ACTION_SEND);
        // The record is shared as a file URI with a WAV MIME type.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
        share.setType("audio/x-wav");
        startActivity(Intent.createChooser(share, getString(R.string.share_choose)));
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        EditText text = new EditText(getActivity());
        text.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setTitle(getString(R.string.rename_title, selectedLabel));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setPadding(40, 40, 40, 40);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        builder.setView(layout);

        // Named records prefill the field with their label; placeholder-named ones start empty.
        if (!selectedLabel.contains(getString(R.string.no_name)))
            text.append(selectedLabel);

        builder.setPositiveButton(R.string.ok, new RenameDialogListener(this, text));
        builder.setNegativeButton(R.string.cancel, new RenameCancelListener(this));
        builder.show();
    }

    private void showDeleteDialog() {
        if (selectedFile != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String label = selectedLabel.trim().equals(getString(R.string.no_name)) ? null : selectedLabel;
            Long start = Lifecap.getDatabase().getStartTime(selectedFile);
            if (label == null)
                label = start == null ? selectedLabel : dateFormat.format(start);
            builder.setTitle(R.string.delete_record).setMessage(getString(R.string.confirm_file, label))
                    .setPositiveButton(R.string.ok, deleteDialogListener)
                    .setNegativeButton(R.string.cancel, deleteDialogListener).show();
        }
    }

    public void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_all).setTitle(R.string.delete_all_files)
                .setPositiveButton(R.string.ok, deleteAllDialogListener)
                .setNegativeButton(R.string.cancel, deleteAllDialogListener).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means repeated resumes never leave the receiver registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver,
                new IntentFilter("nortabex.lifecap.recorder.CacheFile.PLAYING_SAVED_BROADCAST"));
        skipResume = false;
        // Returning while a saved record plays hides the background playing notification.
        if (player.isPlayingSaved()) {
            player.hidePlayingNotification();
            controlButton.setImageResource(R.drawable.btn_pause);
        } else if(playingFile != null) {
            controlButton.setImageResource(R.drawable.btn_play);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback continues in the background with a notification unless skipNextResume was
        // called or nothing is playing; otherwise it stops.
        if (!skipResume && player.isPlayingSaved() && playingFile != null)
            player.showPlayingNotification();
        else
            stopPlayback();
    }

}
