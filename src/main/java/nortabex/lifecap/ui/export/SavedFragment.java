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
import android.support.v4.a.s;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.a.t;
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
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.service.bitrate.BufferSizes;
import nortabex.lifecap.ui.PagerHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SavedFragment extends s {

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
    private RecordListLoadTask refreshTask;
    private ExportTask exportTask;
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
    private DialogInterface.OnClickListener exportDialogListener = new ExportDialogListener(this);
    private DialogInterface.OnClickListener deleteDialogListener = new DeleteDialogListener(this);
    private DialogInterface.OnClickListener deleteAllDialogListener = new DeleteAllDialogListener(this);

    private MenuItem clearMenuItem;

    /**
     * State
     */
    File playingFile = null;
    File selectedFile = null;
    String selectedLabel = null;
    int frameSize;
    long pendingPosition = 0;
    private int sampleRate;
    AtomicBoolean playbackStopped = new AtomicBoolean(false);
    AtomicBoolean seeking = new AtomicBoolean(false);
    private Boolean skipResume = false;

    /**
     * Time and indexes
     */
    private ArrayList frameTable;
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
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        dateFormat = new SimpleDateFormat("dd MMM HH:mm", d().getConfiguration().locale);
    }

    @Override
    public View a(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_saved, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new SavedItemClickListener(this));

        controlButton = (ImageButton) view.findViewById(R.id.controlButton);
        if (playingFile != null)
            controlButton.setImageResource(R.drawable.btn_play);
        progressView = view.findViewById(R.id.progress);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        seekBar.setMax(3000);
        playingNowView = (TextView) view.findViewById(R.id.playing_now);
        emptyView = (TextView) view.findViewById(R.id.empty);

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
        controlButton.setOnClickListener(new PlayButtonClickListener(this));

        a(listView);

        playbackReceiver = new PlaybackReceiver(this);

        b(true);

        return view;
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_saved, menu);
        clearMenuItem = menu.findItem(R.id.menu_saved_clear);
    }

    @Override
    public void a(Menu menu) {
        clearMenuItem.setVisible(adapter != null && adapter.getCount() > 0);
        super.a(menu);
    }

    /**
     * UI
     */
    public void startRefreshTask() {
        if (refreshTask != null)
            refreshTask.cancel(true);
        refreshTask = new RecordListLoadTask(this);
        //noinspection unchecked
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void resetPlayer() {
        if (refreshTask != null)
            refreshTask.cancel(true);

        playingNowView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        stopPlayback();
        playbackStopped.set(false);
        playingFile = null;

        playingNowView.setTextColor(ContextCompat.b(c(), R.color.blue_transparent));
        playingNowView.setText("");
        controlButton.setImageResource(R.drawable.btn_play_off);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
    }

    void updatePosition(long delta) {
        if (playingFile != null) {
            if (delta == 0)
                seekBar.setProgress(0);

            Long start = Lifecap.getCacheManager().getStartTime(playingFile);
            if (start != null) {
                long nextFrame = start;
                if (delta > 0)
                    nextFrame = start + Lifecap.bytesToMillis(delta, sampleRate);
                c().setTitle(Lifecap.getDateFormat().format(Lifecap.applyTimeShifts(nextFrame, frameTable)));
            }

        } else {
            c().setTitle(a(R.string.app_name));
            playingNowView.setTextColor(ContextCompat.b(c(), R.color.blue_transparent));

            if (adapter.getRecords().size() > 0) {
                playingNowView.setText(a(R.string.select_record));
            } else {
                playingNowView.setText(a(R.string.nothing_to_play));
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            seekBar.setEnabled(false);
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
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

    final void syncSelection() {
        if (playingFile != null)
            listView.setItemChecked(adapter.getRecords().indexOf(playingFile), true);
        else
            listView.setItemChecked(listView.getCheckedItemPosition(), false);
        updatePosition(pendingPosition);
    }

    void playFile(File file, long pm) {
        if (!seekBar.isEnabled())
            seekBar.setEnabled(true);
        if (playingFile != file && playingFile != null) {
            player.clearCache();
            seekBar.setProgress(0);
        }
        if (!file.equals(playingFile))
            frameTable = Lifecap.getCacheManager().getFrameTable(file);
        playingFile = file;
        sampleRate = Lifecap.getCacheManager().getSampleRate(file);
        frameSize = BufferSizes.computeBufferSize(sampleRate);
        controlButton.setImageResource(R.drawable.btn_pause);
        playingNowView.setTextColor(ContextCompat.b(c(), R.color.blue));
        playingNowView.setText(Lifecap.getRecordName(playingFile));
        player.cacheFile(playingFile, pm);
    }

    final void stopPlayback() {
        if (player != null && playingFile != null) {
            player.clearCache();
            controlButton.setImageResource(R.drawable.btn_play);
        }
    }

    @Override
    public void m() {
        super.m();
        if (refreshTask != null)
            refreshTask.cancel(true);
    }

    @Override
    public void q() {
        super.q();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (exportTask != null && !exportTask.isCancelled())
            exportTask.cancel(true);
        LocalBroadcastManager.getInstance(c()).unregisterReceiver(playbackReceiver);
    }

    /**
     * Control actions
     */
    public void setPlayingFile(File file) {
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
        selectedFile = (File) listView.getItemAtPosition(info.position);
        selectedLabel = ((TextView) info.targetView.findViewById(R.id.label)).getText().toString();
        menu.setHeaderTitle(a(R.string.actions_for, selectedLabel));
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
    public boolean b(MenuItem item) {
        if (item.getItemId() == R.string.delete) {
            showDeleteDialog();
        } else if (item.getItemId() == R.string.rename) {
            showRenameDialog();
        } else if (item.getItemId() == R.string.share) {
            shareRecord();
        } else if (item.getItemId() == R.string.export) {
            t builder = new t(c());
            String label = selectedLabel.trim().equals(a(R.string.no_name)) ? null : selectedLabel;
            if (label == null)
                label = dateFormat.format(Lifecap.getCacheManager().getStartTime(selectedFile));
            builder.a(R.string.export).b(a(R.string.confirm_export, label))
                    .a(R.string.ok, exportDialogListener)
                    .b(R.string.cancel, exportDialogListener)
                    .c();
        }
        return true;
    }

    private void shareRecord() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
        share.setType("audio/x-wav");
        a(Intent.createChooser(share, a(R.string.share_choose)));
    }

    private void showRenameDialog() {
        t builder = new t(c());
        EditText text = new EditText(c());
        text.setTextColor(ContextCompat.b(c(), android.R.color.white));
        text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.a(a(R.string.rename_title, selectedLabel));
        LinearLayout layout = new LinearLayout(c());
        layout.setPadding(40, 40, 40, 40);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        builder.b(layout);

        if (!selectedLabel.contains(a(R.string.no_name)))
            text.append(selectedLabel);

        builder.a(R.string.ok, new RenameDialogListener(this, text));
        builder.b(R.string.cancel, new RenameCancelListener(this));
        builder.c();
    }

    private void showDeleteDialog() {
        if (selectedFile != null) {
            t builder = new t(c());
            String label = selectedLabel.trim().equals(a(R.string.no_name)) ? null : selectedLabel;
            if (label == null)
                label = dateFormat.format(Lifecap.getCacheManager().getStartTime(selectedFile));
            builder.a(R.string.delete_record).b(a(R.string.confirm_file, label))
                    .a(R.string.ok, deleteDialogListener)
                    .b(R.string.cancel, deleteDialogListener).c();
        }
    }

    public void showDeleteAllDialog() {
        t builder = new t(c());
        builder.b(R.string.confirm_delete_all).a(R.string.delete_all_files)
                .a(R.string.ok, deleteAllDialogListener)
                .b(R.string.cancel, deleteAllDialogListener).c();
    }

    @Override
    public void k() {
        super.k();
        LocalBroadcastManager.getInstance(c()).registerReceiver(playbackReceiver,
                new IntentFilter("nortabex.lifecap.recorder.CacheFile.PLAYING_SAVED_BROADCAST"));
        skipResume = false;
        if (player.isCacheActive()) {
            player.pausePlayingSaved();
            controlButton.setImageResource(R.drawable.btn_pause);
        } else if(playingFile != null) {
            controlButton.setImageResource(R.drawable.btn_play);
        }
    }

    @Override
    public void l() {
        super.l();
        if (!skipResume && player.isCacheActive() && playingFile != null)
            player.resumePlayingSaved();
        else
            stopPlayback();
    }

}
