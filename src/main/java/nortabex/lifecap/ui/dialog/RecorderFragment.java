package nortabex.lifecap.ui.dialog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.Preferences;
import nortabex.lifecap.R;
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.ui.PagerHost;

public class RecorderFragment extends Fragment implements View.OnClickListener, PhoneSwitcherCallback, AlarmSavedCallback {

    private LifecapBinder recorder;
    private PagerHost host;
    private TextView timeView;
    private Button recordButton, screenButton, microphoneButton, phoneButton, alarmButton;
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    };

    public static RecorderFragment newInstance(LifecapBinder recorder) {
        RecorderFragment fragment = new RecorderFragment();
        fragment.recorder = recorder;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (PagerHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        timeView = (TextView) view.findViewById(R.id.recorded_time);
        recordButton = (Button) view.findViewById(R.id.record_button);
        screenButton = (Button) view.findViewById(R.id.screen_event);
        microphoneButton = (Button) view.findViewById(R.id.microphone_event);
        phoneButton = (Button) view.findViewById(R.id.phone_event);
        alarmButton = (Button) view.findViewById(R.id.alarm_event);
        recordButton.setOnClickListener(this);
        screenButton.setOnClickListener(this);
        microphoneButton.setOnClickListener(this);
        phoneButton.setOnClickListener(new PhoneSwitcherDialog(getActivity(), this));
        alarmButton.setOnClickListener(new AlarmDialog(getActivity(), this));
        view.findViewById(R.id.open_cache).setOnClickListener(this);
        refreshUi();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver,
                new IntentFilter("example.lifecap.RECORDING_STATE"));
        refreshUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_cache) {
            host.openCache();
        } else if (v == recordButton) {
            askAudio(22);
        } else if (v == screenButton) {
            askAudio(25);
        } else if (v == microphoneButton) {
            askAudio(24);
        }
    }

    // runs the toggle of the request code at once when the microphone is granted, else asks for it
    private void askAudio(int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        } else if (requestCode == 22) {
            toggleRecording();
        } else if (requestCode == 25) {
            toggleScreen();
        } else {
            toggleMicrophone();
        }
    }

    @Override
    public void onConfirm() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            togglePhone();
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, 23);
        }
    }

    @Override
    public void onSaved() {
        boolean enabled = !Lifecap.getPreferences().isAlarmEnabled();
        Lifecap.getPreferences().setAlarmEnabled(enabled);
        if (enabled) {
            Lifecap.getAlarmScheduler().scheduleAlarm();
        } else {
            Lifecap.getAlarmScheduler().cancelAlarm();
        }
        refreshUi();
    }

    public void toggleRecording() {
        if (recorder.isRecordingActive()) {
            recorder.stopRecording(0);
            Lifecap.getPreferences().setRecordingEnabled(false);
        } else {
            Lifecap.getPreferences().setRecordingEnabled(recorder.startRecording(0));
        }
        refreshUi();
    }

    public void toggleScreen() {
        Preferences preferences = Lifecap.getPreferences();
        preferences.setScreenEnabled(!preferences.isScreenEnabled());
        refreshUi();
    }

    public void toggleMicrophone() {
        Preferences preferences = Lifecap.getPreferences();
        preferences.setStartOnBootEnabled(!preferences.isStartOnBootEnabled());
        refreshUi();
    }

    public void togglePhone() {
        Preferences preferences = Lifecap.getPreferences();
        preferences.setPhoneEnabled(!preferences.isPhoneEnabled());
        refreshUi();
    }

    public void refreshUi() {
        if (timeView == null || !isAdded()) {
            return;
        }
        Preferences preferences = Lifecap.getPreferences();
        boolean recording = recorder.isRecordingActive();
        recordButton.setText(recording ? R.string.stop : R.string.record);
        timeView.setText(Lifecap.formatDuration(recorder.hasSession() ? recorder.getSession().getRecordedPosition() : 0L));
        showState(screenButton, R.string.event_screen, preferences.isScreenEnabled());
        showState(microphoneButton, R.string.event_microphone, preferences.isStartOnBootEnabled());
        showState(phoneButton, R.string.event_phone, preferences.isPhoneEnabled());
        showState(alarmButton, R.string.event_alarm, preferences.isAlarmEnabled());
    }

    private void showState(Button button, int label, boolean enabled) {
        button.setText(getString(label) + ": " + getString(enabled ? R.string.state_on : R.string.state_off));
    }
}
