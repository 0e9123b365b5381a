/*
 * Shows the list of cached entries and plays a selected entry through the LifecapBinder service.
 * It also walks the user through picking a time range and saving it. The package's listener and
 * receiver classes read and write this fragment's package-private fields directly: selection,
 * state, grabStart, grabEnd, seekBar and progressDialog. setState maps each CacheState onto the
 * visible controls, FlagSaveClickListener moves GRAB to SAVE once both range ends are chosen, and
 * tryLeave steps back one state at a time. Two local broadcast receivers, registered in onStart
 * and unregistered in onStop, feed playback progress and save results back into the view. The
 * service must be supplied through newInstance before the lifecycle callbacks run, because
 * onResume and onStop call it without a null check.
 */
package nortabex.lifecap.ui.cache;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.ui.PagerHost;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheFragment extends Fragment {

    /**
     * Built in onCreate with the pattern "dd MMM HH:mm:ss" in the configuration locale; used only
     * for the activity title.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Set in onAttach by casting the context; it stays null when the cast fails, because onAttach
     * only logs the error.
     */
    PagerHost host;
    LifecapBinder cacheService;
    /**
     * The current list load; startLoading, resetView, onStop and tryLeave each cancel it before
     * doing anything else.
     */
    private CacheLoadTask loadTask;

    private MenuItem deleteMenuItem;

    /**
     * The packed color int written as a decimal string, inserted into the font tags of the
     * highlighted time labels.
     */
    String highlightColor;
    ImageButton playButton;
    private ImageButton flagSaveButton;
    private TextView flagSaveLabel;
    private TextView saveLink;
    ListView listView;
    CacheListAdapter adapter;
    ProgressBar progressBar;
    TextView emptyView;
    private TextView emptyLabel;
    private TextView nothingSelectedView;
    TextView fromView;
    TextView toView;
    private LinearLayout grabPanel;
    SeekBar seekBar;
    /**
     * Changed only inside setState; starts UNDEFINED until the first setState call.
     */
    CacheState state = CacheState.UNDEFINED;
    /**
     * Playback positions taken from selection.getPosition(), where null means not chosen yet. Both
     * null means the start is being picked; a start with no end means the end is being picked;
     * both set means the range is complete.
     */
    Long grabStart = null;
    Long grabEnd = null;
    /**
     * Created by the save actions and dismissed by SaveStatusReceiver or onPause.
     */
    ProgressDialog progressDialog;

    PlaybackState selection = new PlaybackState();
    private BroadcastReceiver playingReceiver;
    private BroadcastReceiver savingReceiver;

    /**
     * Set by cancelLoading and cleared by resetView.
     */
    AtomicBoolean cancelRequested = new AtomicBoolean(false);
    boolean restartOnResume = false;

    /**
     * Set by tryLeave in the idle states and cleared in onResume; while it is true, onStop does
     * not resume service playback.
     */
    private Boolean skipOnResume = false;

    public static CacheFragment newInstance(LifecapBinder cacheService) {
        CacheFragment instance = new CacheFragment();
        instance.setService(cacheService);
        return instance;
    }

    /**
     * Cancels any running load with interruption, then runs a new CacheLoadTask on AsyncTask's
     * thread pool rather than the default serial executor.
     */
    public void startLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new CacheLoadTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setService(LifecapBinder cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (PagerHost) context;
        } catch (Exception e) {
            Lifecap.logError(e);
        }
    }

    /**
     * Hides the list and empty view behind the spinner and stops any playback. It also clears the
     * cancel flag and returns the controls to their initial look through setState(UNDEFINED).
     */
    public void resetView() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        if (selection.isPlaying()) {
            stopPlayback();
        }
        cancelRequested.set(false);
        setState(CacheState.UNDEFINED);
    }

    /**
     * True before an adapter exists or when it has no entries; the playback and flag controls use
     * this to decide between active and "off" icons.
     */
    public boolean isEmpty() {
        return adapter == null || adapter.getEntries().size() == 0;
    }

    public void cancelLoading() {
        cancelRequested.set(true);
    }

    public void requestRestart() {
        restartOnResume = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        highlightColor = String.valueOf(ContextCompat.getColor(getContext(), R.color.blue_transparent));
        dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", getResources().getConfiguration().locale);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container means the view would not be attached anywhere, so nothing is inflated.
        if (container == null) {
            return null;
        }

        // Created here but registered only in onStart, so both receivers exist by the time
        // registration happens.
        playingReceiver = new PlaybackProgressReceiver(this);
        savingReceiver = new SaveStatusReceiver(this);

        View view = inflater.inflate(R.layout.fragment_cache, container, false);

        playButton = (ImageButton) view.findViewById(R.id.playButton);
        playButton.setOnClickListener(new PlayClickListener(this));

        flagSaveButton = (ImageButton) view.findViewById(R.id.flag_save_button);
        flagSaveButton.setOnClickListener(new FlagSaveClickListener(this));
        flagSaveLabel = (TextView) view.findViewById(R.id.flag_save_label);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new CacheItemClickListener(this));

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyView = (TextView) view.findViewById(R.id.empty);
        nothingSelectedView = (TextView) view.findViewById(R.id.nothing_selected);
        emptyLabel = (TextView) view.findViewById(R.id.empty_label);
        fromView = (TextView) view.findViewById(R.id.from);
        toView = (TextView) view.findViewById(R.id.to);
        saveLink = (TextView) view.findViewById(R.id.save_fragment);
        // Wraps the layout's own text in <u> so the save label reads as a link.
        saveLink.setText(Html.fromHtml("<u>" + saveLink.getText() + "</u>"));
        saveLink.setOnClickListener(new SaveLinkClickListener(this));
        grabPanel = (LinearLayout) view.findViewById(R.id.grab_panel);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        // 3000 steps; the seek listener and the progress receiver both scale byte offsets against
        // getMax(), so changing this changes only the resolution.
        seekBar.setMax(3000);
        seekBar.setOnSeekBarChangeListener(new CacheSeekBarListener(this));

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }

    public void showSaveDialog()
    {
        new SaveDialogHelper(getActivity())
            .saveWholeFragment(new SaveAllAction(this));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_cache, menu);
        deleteMenuItem = menu.findItem(R.id.menu_delete_cache);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // deleteMenuItem is assigned in onCreateOptionsMenu, which runs before this; the delete
        // action is shown only when the list has rows.
        deleteMenuItem.setVisible(adapter != null && adapter.getCount() > 0);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing on an empty list. While playing, it stops playback and shows
     * Lifecap.showRecordingError; otherwise it starts playback.
     */
    final void togglePlayback() {
        if (!isEmpty()) {
            if (selection.isPlaying()) {
                stopPlayback();
                Lifecap.showRecordingError(getActivity());
            }
            else {
                startPlayback();
            }
        }
    }

    /**
     * Clears the service playback and the playing flag; the icon becomes the active play button
     * when entries exist and the "off" one otherwise.
     */
    final void stopPlayback() {
        cacheService.stopPlaybackCache();
        selection.setPlaying(false);
        if (!isEmpty()) {
            playButton.setImageResource(R.drawable.btn_play);
        }
        else
        {
            playButton.setImageResource(R.drawable.btn_play_off);
        }
    }

    public void showClearDialog() {
        new CacheClearDialog(getActivity())
                .confirmAndClear(new ClearCacheAction(this));
    }

    /**
     * Does nothing without a service or a ready selection. Only NOTHING_SELECTED is moved to
     * LISTEN, so playing during GRAB or SAVE keeps the chosen range. Playback starts at
     * selection.getPosition(), which is why the seek listener reuses this to resume after a drag.
     */
    final void startPlayback() {
        if (cacheService != null && selection.isReady()) {
            if (state == CacheState.NOTHING_SELECTED) {
                setState(CacheState.LISTEN);
            }

            seekBar.setEnabled(true);
            selection.setPlaying(true);
            cacheService.playCache(selection.getEntry(), selection.getPosition());
            playButton.setImageResource(R.drawable.btn_pause);
        }
    }

    /**
     * Sets the title from the selection's timestamp. In GRAB, the highlighted "from" label follows
     * playback while no start is chosen, and the "to" label follows it while only the start is
     * chosen. Once both ends are set, neither label changes here.
     */
    final void updateTimeLabels() {
        if (!isEmpty()) {
            Long timestamp = selection.getTimestamp();
            if (timestamp != null) {
                getActivity().setTitle(dateFormat.format(timestamp));

                if (state == CacheState.GRAB) {
                    if (grabStart == null && grabEnd == null) {
                        fromView.setText(Html.fromHtml(this.getString(R.string.from)
                                + ": <font color='" + highlightColor + "'>"
                                + Lifecap.getTimeFormat().format(timestamp)
                                + "</font>"));
                    }
                    if (grabStart != null && grabEnd == null) {
                        toView.setText(Html.fromHtml(this.getString(R.string.to)
                                + ": <font color='" + highlightColor + "'>"
                                + Lifecap.getTimeFormat().format(timestamp)
                                + "</font>"));
                    }
                }
            }
        }
    }

    /**
     * Every case stores a state and toggles the panels. UNDEFINED stores EMPTY but keeps the empty
     * label hidden, whereas EMPTY shows it. LISTEN and SAVE leave the play button and seek bar as
     * they are. GRAB is ignored when the selection has no timestamp, leaving state unchanged.
     */
    void setState(CacheState newState) {
        switch (newState) {
            case UNDEFINED:
                state = CacheState.EMPTY;
                grabPanel.setVisibility(View.GONE);
                flagSaveButton.setVisibility(View.GONE);
                saveLink.setVisibility(View.GONE);
                nothingSelectedView.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.btn_play_off);
                seekBar.setProgress(0);
                seekBar.setEnabled(false);
                getActivity().setTitle(getString(R.string.app_name));
            break;
            case EMPTY:
                state = CacheState.EMPTY;
                grabPanel.setVisibility(View.GONE);
                flagSaveButton.setVisibility(View.GONE);
                saveLink.setVisibility(View.GONE);
                nothingSelectedView.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.btn_play_off);
                seekBar.setProgress(0);
                seekBar.setEnabled(false);
                getActivity().setTitle(getString(R.string.app_name));
            break;
            case NOTHING_SELECTED:
                state = CacheState.NOTHING_SELECTED;
                grabPanel.setVisibility(View.GONE);
                flagSaveButton.setVisibility(View.GONE);
                saveLink.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.GONE);
                nothingSelectedView.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.btn_play_off);
                seekBar.setProgress(0);
                seekBar.setEnabled(false);
                getActivity().setTitle(getString(R.string.app_name));
            break;
            case LISTEN:
                state = CacheState.LISTEN;
                grabPanel.setVisibility(View.GONE);
                flagSaveButton.setVisibility(View.GONE);
                flagSaveButton.setImageResource(R.drawable.btn_save);
                nothingSelectedView.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.GONE);
                saveLink.setVisibility(View.VISIBLE);
                flagSaveButton.setVisibility(View.VISIBLE);
                break;
            case SAVE:
                state = CacheState.SAVE;
                flagSaveButton.setVisibility(View.GONE);
                flagSaveButton.setImageResource(R.drawable.btn_save);
                nothingSelectedView.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.GONE);
                flagSaveButton.setVisibility(View.VISIBLE);
            break;
            case GRAB:
                if (selection.getTimestamp() != null) {
                    state = CacheState.GRAB;
                    saveLink.setVisibility(View.GONE);
                    flagSaveButton.setVisibility(View.GONE);
                    nothingSelectedView.setVisibility(View.GONE);
                    emptyLabel.setVisibility(View.GONE);

                    if (!isEmpty()) {
                        flagSaveButton.setImageResource(R.drawable.btn_flag);
                    } else {
                        flagSaveButton.setImageResource(R.drawable.btn_flag_off);
                    }

                    grabPanel.setVisibility(View.VISIBLE);
                    flagSaveButton.setVisibility(View.VISIBLE);

                    // Both ends set means GRAB was re-entered from SAVE through tryLeave. The
                    // start is kept, "to" is redrawn at the current time, and the end is cleared
                    // so the next flag press picks a new one. Any other entry starts a fresh range
                    // at the current time.
                    if (grabStart != null && grabEnd != null) {
                        toView.setText(Html.fromHtml(this.getString(R.string.to)
                                + ": <font color='" + highlightColor + "'>"
                                + Lifecap.getTimeFormat().format(selection.getTimestamp())
                                + "</font>"));
                        grabEnd = null;
                    } else {
                        fromView.setText(Html.fromHtml(this.getString(R.string.from)
                                + ": <font color='" + highlightColor + "'>"
                                + Lifecap.getTimeFormat().format(selection.getTimestamp())
                                + "</font>"));
                        toView.setText( this.getString(R.string.to) + ":");
                        grabStart = null;
                        grabEnd = null;
                    }
                }
                break;
            default:
                break;
        }
        // The label mirrors the button's final visibility, so each case only has to set the
        // button.
        flagSaveLabel.setVisibility(flagSaveButton.getVisibility());
    }

    @Override
    public void onResume() {
        super.onResume();

        skipOnResume = false;

        // Paired with resumePlayingCache in onStop.
        cacheService.pausePlayingCache();

        boolean recording = cacheService.isRecordingActive();

        // Playback that was running while the fragment was stopped is rebased from the session.
        // The controls are rewound and the list reloaded.
        if (selection.isPlaying() && !recording) {
            selection.refresh(cacheService.getSession());
            playButton.setImageResource(R.drawable.btn_play);
            seekBar.setProgress(0);
            startLoading();
        }

        // While recording, only the labels are refreshed. Otherwise the list reloads when the
        // pager shows page 2; if the block above already started a load, startLoading cancels that
        // one first.
        if (recording) {
            updateTimeLabels();
        }
        else
        if (host.isCurrentPage(2)) {
            startLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action strings must match what the service broadcasts; the receivers stay registered
        // only between onStart and onStop.
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(playingReceiver,
            new IntentFilter("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(savingReceiver,
                        new IntentFilter("nortabex.lifecap.recorder.CacheFile.SAVING_BROADCAST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(savingReceiver);
        // skipOnResume, set by tryLeave, keeps a leave from resuming service playback here.
        if (selection.isPlaying() && !skipOnResume) {
            cacheService.resumePlayingCache();
        }
    }

    // Returns true when the fragment consumed the leave request by stepping back a state.
    public Boolean tryLeave() {
        Boolean needRestart = false;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // In the four idle states the leave is not consumed, and playback is not resumed in
        // onStop.
        if (state == CacheState.LISTEN || state == CacheState.NOTHING_SELECTED
                || state == CacheState.EMPTY || state == CacheState.UNDEFINED) {
            skipOnResume = true;
        } else {
            needRestart = true;
        }

        // GRAB steps back one end at a time. With no ends chosen, it falls back to LISTEN. With
        // only a start, the start is cleared and "from" tracks playback again. With both ends,
        // only the end is cleared. The checks run in order on fields the earlier ones change, so
        // clearing the start keeps the last block from also running.
        if (state == CacheState.GRAB) {
            if (grabStart == null && grabEnd == null) {
                setState(CacheState.LISTEN);
            }
            if (grabStart != null && grabEnd == null && selection.getTimestamp() != null) {
                fromView.setText(Html.fromHtml(this.getString(R.string.from)
                        + ": <font color='" + highlightColor + "'>"
                        + Lifecap.getTimeFormat().format(selection.getTimestamp())
                        + "</font>"));
                grabStart = null;
                toView.setText(this.getString(R.string.to) + ":");

            }
            if (grabStart != null && grabEnd != null && selection.getTimestamp() != null) {
                toView.setText(Html.fromHtml(this.getString(R.string.to)
                        + ": <font color='" + highlightColor + "'>"
                        + Lifecap.getTimeFormat().format(selection.getTimestamp())
                        + "</font>"));
                grabEnd = null;
            }
        }

        // SAVE returns to GRAB, whose both-ends branch in setState drops grabEnd.
        if (state == CacheState.SAVE) {
            setState(CacheState.GRAB);
        }

        return needRestart;
    }
}
