/*
 * Shows one alarm, read again from the alarm manager on every redraw, and offers the responses
 * that its state and this caregiver's part in it allow. Each button posts through Post_Alarm (or
 * EventUtils for broadcasts), and results come back through onAlarmPostCompleted and
 * onPostWithResult. Success pops the back stack to the list, and any other result is shown in a
 * dialog. Between onResume and onPause, a local ALARMS_UPDATED broadcast redraws the screen, and a
 * one-second ticker keeps the age and reset button current. A two-tap recorder captures voice
 * memos and posts them as JSON.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import quatetix.blocmobile.API_Tasks.EventUtils;
import quatetix.blocmobile.API_Tasks.Post_Alarm;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.AlarmPostCompletedListener;
import quatetix.blocmobile.Listeners.PostResultListener;
import quatetix.blocmobile.Managers.AtmosAlarmManager;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.BackupResponse;
import quatetix.blocmobile.Models.BroadcastResponse;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.Models.Memo;
import quatetix.blocmobile.Models.Receiver;
import quatetix.blocmobile.MySpinnerAdapter;
import quatetix.blocmobile.R;

/**
 * One alarm, read from the alarm manager by the argument AlarmID, with the responses that its
 * state and this caregiver's part in it allow. A response that succeeds returns to the list, which
 * shows the server's new state at the next poll.
 */
public class Alarm_Detail_Fragment extends Fragment implements AlarmPostCompletedListener, PostResultListener {

    /**
     * Every post goes to this base plus a response path with a trailing slash, e.g.
     * "backup/accept" gives ALARM_URL + "backup/accept/".
     */
    private static final String ALARM_URL = "https://api.service.example/alarm/";
    private static final int RECORD_MEMO = 3;

    /**
     * This handler is bound to the thread that creates the fragment, so the ticker runs there and
     * can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Only the ID is kept from the arguments. The Alarm object itself is looked up again in show,
     * so it reflects the latest poll.
     */
    private int alarmID;
    private Alarm alarm;
    private View view;
    /**
     * Null means no recording is in progress. recordOrSendMemo uses it to tell whether a tap
     * starts or stops.
     */
    private MediaRecorder recorder;
    private String memoPath;
    private long recordingStart;

    /**
     * The ticker reposts itself after each run, so it fires about once a second until onPause
     * removes it. Without that removal it would keep running on a detached view.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateClock();
            handler.postDelayed(ticker, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_alarm_detail, container, false);
        alarmID = getArguments().getInt("AlarmID");

        // The spinner's first entry is the "no disposition" label, so entry n of
        // GlobalData.disposition sits at spinner position n + 1. Close posts the selected entry's
        // text, whichever it is.
        ArrayList<String> dispositions = new ArrayList<>();
        dispositions.add(getResources().getString(R.string.NoDisposition));
        dispositions.addAll(GlobalData.disposition);
        ((Spinner) view.findViewById(R.id.disposition_spinner)).setAdapter(
                new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, dispositions));

        postOnClick(R.id.accept_button, "accept");
        postOnClick(R.id.decline_button, "decline");
        postOnClick(R.id.backup_accept_button, "backup/accept");
        postOnClick(R.id.backup_decline_button, "backup/decline");
        onClick(R.id.acknowledge_button, new View.OnClickListener() {
            public void onClick(View v) {
                // Broadcast responses go through EventUtils, not Post_Alarm, and report back
                // through onPostWithResult.
                new EventUtils().setBroadcastResponseListener(Alarm_Detail_Fragment.this).acknowledgeBroadcast(alarm.ID);
            }
        });
        onClick(R.id.clear_button, new View.OnClickListener() {
            public void onClick(View v) {
                new EventUtils().setBroadcastResponseListener(Alarm_Detail_Fragment.this).clearBroadcast(alarm.ID);
            }
        });
        onClick(R.id.reset_button, new View.OnClickListener() {
            public void onClick(View v) {
                // The progress form of Post_Alarm shows the ResetPendant confirmation when done.
                ProgressDialog progress = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.ResetPendantButton), true);
                new Post_Alarm(ALARM_URL + "reset/", alarm, getActivity(), progress, null).execute();
                // Marking the reset pending locally and redrawing the clock at once disables the
                // button, which stops a second reset while the first is in flight.
                BlocMobile.getAlarmManager().requestResetForAlarm(alarm);
                updateClock();
            }
        });
        onClick(R.id.close_button, new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<NameValuePair> params = new ArrayList<>();
                // When the settings turn off notes and dispositions, the close posts an empty
                // parameter list.
                if (!GlobalData.settings.NoNoteOrDisposition) {
                    Spinner disposition = (Spinner) view.findViewById(R.id.disposition_spinner);
                    params.add(new BasicNameValuePair("Disposition", disposition.getSelectedItem().toString()));
                    params.add(new BasicNameValuePair("Note", ((EditText) view.findViewById(R.id.note_field)).getText().toString()));
                }
                new Post_Alarm(ALARM_URL + "close/", alarm, getActivity(), params, Alarm_Detail_Fragment.this).execute();
            }
        });
        onClick(R.id.memo_button, new View.OnClickListener() {
            public void onClick(View v) {
                recordOrSendMemo();
            }
        });

        return view;
    }

    /**
     * A response that posts nothing but itself, with the listener form of Post_Alarm.
     */
    private void postOnClick(int buttonId, final String response) {
        onClick(buttonId, new View.OnClickListener() {
            public void onClick(View v) {
                // The response string serves twice: as the path segment and as Post_Alarm's last
                // argument.
                new Post_Alarm(ALARM_URL + response + "/", alarm, getActivity(), null, Alarm_Detail_Fragment.this, response).execute();
            }
        });
    }

    private void onClick(int buttonId, View.OnClickListener listener) {
        Button button = (Button) view.findViewById(buttonId);
        // Clearing the transformation method shows the label exactly as the string resource spells
        // it, with no caps transformation from the theme.
        button.setTransformationMethod(null);
        button.setOnClickListener(listener);
    }

    /**
     * The first tap records to a file named with the alarm's next audio file number; the second
     * stops, keeps the recording as GlobalData.tempVoiceMemo and sends it.
     */
    private void recordOrSendMemo() {
        Button memoButton = (Button) view.findViewById(R.id.memo_button);
        try {
            if (recorder == null) {
                // Without the permission, this tap only asks for it. Recording starts on a later
                // tap once the permission is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_MEMO);
                    return;
                }
                // The file goes to the app's files directory and is named from the alarm ID and
                // its next audio file number, e.g. alarm 103 with number 0 gives memo_103_0.3gp.
                memoPath = new File(getActivity().getFilesDir(), "memo_" + alarm.ID + "_" + alarm.generateAudioFilename() + ".3gp").getPath();
                recorder = new MediaRecorder();
                // MediaRecorder needs this order: source, then format, encoder, output file,
                // prepare and start.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(memoPath);
                recorder.prepare();
                recorder.start();
                // The start time is kept so the memo's length can be worked out on the second tap.
                recordingStart = System.currentTimeMillis();
                memoButton.setText(getResources().getString(R.string.StopMemoButton));
            } else {
                recorder.stop();
                recorder.release();
                // Nulling the recorder returns the next tap to the recording branch.
                recorder = null;
                memoButton.setText(getResources().getString(R.string.RecordMemoButton));

                Caregiver me = BlocMobile.getCaregiver();
                // The memo's timestamp is the current time in UTC, formatted like
                // 2020-01-31T14:05:09.
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The memo gets a fresh random ID and the caregiver's full name. Its length in
                // milliseconds is the time between start and stop, e.g. 4200 for a 4.2 s
                // recording.
                GlobalData.tempVoiceMemo = new Memo(UUID.randomUUID().toString(), me.FirstName + " " + me.LastName,
                        utc.format(new Date()), memoPath, System.currentTimeMillis() - recordingStart);

                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("VoiceMemo", GlobalData.tempVoiceMemo.toJSON()));
                new Post_Alarm(ALARM_URL + "memo/", alarm, getActivity(), params, this).execute();
            }
        } catch (Exception e) {
            Log.e("ERR", e.toString());
            // After any failure the next tap starts a new recording.
            recorder = null;
        }
    }

    /**
     * Shows what the model holds and the responses open to this caregiver.
     */
    private void show() {
        alarm = BlocMobile.getAlarmManager().getAlarm(alarmID);
        // The alarm may have left the manager, or the fragment may be detached. In either case
        // nothing is drawn.
        if (alarm == null || getActivity() == null) {
            return;
        }
        String me = BlocMobile.getCaregiver().ID;
        // "mine" means this caregiver is the alarm's assigned caregiver.
        boolean mine = alarm.Caregiver != null && me.equals(alarm.Caregiver.ID);
        String backupResponse = null;
        // A null backup-response list counts as empty. If this caregiver has several entries, the
        // last one wins.
        for (BackupResponse response : alarm.BackupResponses != null ? alarm.BackupResponses : new ArrayList<BackupResponse>()) {
            if (me.equals(response.CaregiverID)) {
                backupResponse = response.Response;
            }
        }
        boolean declined = false;
        for (Caregiver caregiver : alarm.DeclinedCaregivers) {
            declined |= me.equals(caregiver.ID);
        }
        boolean acknowledged = false;
        boolean cleared = false;
        for (BroadcastResponse response : alarm.BroadcastResponses) {
            acknowledged |= me.equals(response.CaregiverID) && "Acknowledge".equals(response.Response);
            cleared |= me.equals(response.CaregiverID) && "Clear".equals(response.Response);
        }
        // Broadcasts are never "open" in this sense, so the regular alarm responses stay hidden
        // for them.
        boolean alarmOpen = !alarm.IsBroadcast && !"Closed".equals(alarm.State);
        // Reset, memo and close are offered only to the assigned caregiver and to a backup who has
        // accepted.
        boolean helping = alarmOpen && (mine || "Accepted".equals(backupResponse));

        // A broadcast with no origin shows its event as the heading. The event row is then hidden
        // for every broadcast, so the text isn't shown twice.
        setText(R.id.detail_origin, alarm.getOrigin().equals("") && alarm.IsBroadcast ? alarm.getEvent() : alarm.getOrigin());
        setText(R.id.detail_event, alarm.IsBroadcast ? null : alarm.getEvent());
        // For example, "Accepted · Bob Adams". When no caregiver is assigned, only the state is
        // shown.
        setText(R.id.detail_state, alarm.State + (alarm.Caregiver != null ? " · " + alarm.Caregiver.FirstName + " " + alarm.Caregiver.LastName : ""));
        // A disposition is shown only for a closed alarm, and only if the value is present and is
        // neither "None" nor "null".
        boolean disposed = "Closed".equals(alarm.State) && alarm.Disposition != null && !alarm.Disposition.equals("None") && !alarm.Disposition.equals("null");
        setText(R.id.detail_disposition, disposed ? getResources().getString(R.string.DispositionLabel, alarm.Disposition) : null);
        setText(R.id.detail_resident, alarm.Resident == null || alarm.Resident.Name.isEmpty() ? null
                : getResources().getString(R.string.ResidentLabel, alarm.Resident.Name, alarm.Resident.PendantDetail));
        StringBuilder receivers = new StringBuilder();
        for (Receiver receiver : alarm.Receivers) {
            // Receivers are joined as "A (-60), B (-72)": each one's identifier followed by its
            // signal strength in brackets.
            receivers.append(receivers.length() > 0 ? ", " : "").append(receiver.Identifier).append(" (").append(receiver.RSSI).append(")");
        }
        setText(R.id.detail_receivers, receivers.length() == 0 ? null : getResources().getString(R.string.ReceiversLabel, receivers));
        setText(R.id.detail_broadcast_message, alarm.IsBroadcast ? alarm.BroadcastMessage : null);
        StringBuilder notes = new StringBuilder();
        // Text notes come first, then voice memos, which are marked with ♪ and show their URL.
        for (Memo note : alarm.getMemos()) {
            notes.append(note.CaregiverName).append("   ").append(note.getTimeStamp()).append("\n").append(note.Message).append("\n");
        }
        for (Memo memo : alarm.getVoiceMemos()) {
            notes.append(memo.CaregiverName).append("   ").append(memo.getTimeStamp()).append("\n♪ ").append(memo.URL).append("\n");
        }
        setText(R.id.detail_notes, notes.length() == 0 ? null : notes.toString());

        setVisible(R.id.accept_button, alarmOpen && "Open".equals(alarm.State));
        // Decline disappears once this caregiver is in the declined list, but accept stays while
        // the alarm is Open.
        setVisible(R.id.decline_button, alarmOpen && "Open".equals(alarm.State) && !declined);
        // Backup answers are offered only to caregivers other than the assigned one, and only
        // until they have answered once.
        setVisible(R.id.backup_accept_button, alarmOpen && "Backup".equals(alarm.State) && !mine && backupResponse == null);
        setVisible(R.id.backup_decline_button, alarmOpen && "Backup".equals(alarm.State) && !mine && backupResponse == null);
        // A broadcast is acknowledged while it runs; once closed, each caregiver clears it from
        // their list.
        setVisible(R.id.acknowledge_button, alarm.IsBroadcast && !"Closed".equals(alarm.State) && !acknowledged);
        setVisible(R.id.clear_button, alarm.IsBroadcast && "Closed".equals(alarm.State) && !cleared);
        setVisible(R.id.reset_button, helping && alarm.IsResettable);
        setVisible(R.id.memo_button, helping);
        // The disposition and note form appears only when the settings allow it, matching what the
        // close button posts.
        setVisible(R.id.close_form, helping && !GlobalData.settings.NoNoteOrDisposition);
        setVisible(R.id.close_button, helping);
        updateClock();
    }

    /**
     * Every second: the alarm's age (its duration once closed) and the reset button's wait.
     */
    private void updateClock() {
        // The ticker can run before show has found the alarm.
        if (alarm == null) {
            return;
        }
        // A closed alarm shows its duration. Any other alarm shows its age.
        setText(R.id.detail_age, "Closed".equals(alarm.State) ? alarm.getDuration() : alarm.getAgeString());

        Button reset = (Button) view.findViewById(R.id.reset_button);
        AtmosAlarmManager manager = BlocMobile.getAlarmManager();
        // A pending reset takes priority over readiness, so the button stays disabled until the
        // manager clears it.
        if (manager.isAlarmPendingReset(alarm.ID)) {
            reset.setEnabled(false);
            // Math.max keeps the countdown from showing 0, e.g. 0 seconds left is shown as 1.
            reset.setText(getResources().getString(R.string.ResetPending, Math.max(1, manager.timeLeftForPendingReset(alarm.ID))));
        } else if (!alarm.isReadyForReset()) {
            reset.setEnabled(false);
            reset.setText(getResources().getString(R.string.ResetReadyIn, Math.max(1, alarm.secondsUntilReadyForReset())));
        } else {
            reset.setEnabled(true);
            reset.setText(getResources().getString(R.string.ResetPendantButton));
        }
    }

    private void setText(int id, String text) {
        TextView textView = (TextView) view.findViewById(id);
        // Null text hides the row entirely, so optional details take up no space.
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        textView.setText(text);
    }

    private void setVisible(int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAlarmPostCompleted(String status, String message) {
        // An empty status means the post succeeded. It is mapped to null, the success signal for
        // onPostWithResult.
        onPostWithResult(status.isEmpty() ? null : status);
    }

    /**
     * Null is success: back to the list. Otherwise the server's message, or a connection error, is
     * shown.
     */
    @Override
    public void onPostWithResult(String result) {
        // A result can arrive after the fragment has left its activity. It is then dropped.
        if (getActivity() == null) {
            return;
        }
        if (result == null) {
            // On success the back stack is popped to the list, which shows the server's new state
            // at its next poll.
            getFragmentManager().popBackStack();
            return;
        }
        // The error strings from API_Caller, and the generic error, all get one "can't reach the
        // server" message. Any other text, such as "bad auth", is shown as it came.
        boolean noReply = result.equals(GlobalData.GENERIC_ERROR) || result.equals("request error") || result.equals("no connection");
        new AlertDialog.Builder(getActivity())
                .setMessage(noReply ? getResources().getString(R.string.UnableToTalkToStratos) : result)
                .setPositiveButton(getResources().getString(R.string.OK), null).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header and back button belong to the hosting activity, so they are set each time
        // this fragment resumes.
        TextView header = (TextView) getActivity().findViewById(R.id.nav_bar_text);
        header.setText(getResources().getString(R.string.AlarmDetail));
        Button backButton = (Button) getActivity().findViewById(R.id.back_nav_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setClickable(true);

        // The receiver is registered before the first draw, so an update that arrives right after
        // it is not missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(alarmsUpdated, new IntentFilter(GlobalData.ALARMS_UPDATED));
        show();
        handler.postDelayed(ticker, 1000);
    }

    @Override
    public void onPause() {
        // The order is the reverse of onResume: the ticker stops, then the receiver is removed.
        handler.removeCallbacks(ticker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(alarmsUpdated);
        super.onPause();
    }

    private final BroadcastReceiver alarmsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each update redraws everything, including the lookup of the alarm by ID.
            show();
        }
    };
}
