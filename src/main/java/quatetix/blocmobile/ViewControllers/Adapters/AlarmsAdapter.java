/*
 * Groups alarms into five fixed sections for a sectioned RecyclerView: Backup, Open,
 * AcceptedByOthers, Accepted and Declined. An alarm's section depends on its state and on how the
 * current caregiver from BlocMobile.getCaregiver() has responded to it. updateAlarms sorts the raw
 * list, puts each alarm in a bucket, swaps in the new map and notifies the view. Section counts,
 * headers and row binding all read that map through the same state keys in the same section order.
 * Rows get a colour from the state and the caregiver's responses, a ticking chronometer, and a tap
 * that opens Alarm_Detail_Fragment. Attached holders are tracked, and resident images load on
 * attach and clear on detach.
 */
package quatetix.blocmobile.ViewControllers.Adapters;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.BroadcastResponse;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Fragments.Alarm_Detail_Fragment;

public class AlarmsAdapter extends SectionedRecyclerViewAdapter<AlarmsAdapter.SimpleViewHolder> {

    private Activity activity;
    /**
     * Maps a state key to its alarms. updateAlarms replaces the whole map and always puts all five
     * keys, so a lookup by any of the five state strings returns a list, possibly an empty one.
     */
    private HashMap<String, ArrayList<Alarm>> alarms = new HashMap<>();
    /**
     * Holds the holders now attached to the window. onViewAttachedToWindow adds them and
     * onViewDetachedFromWindow removes them, and getCurrentActiveViews hands out this same list.
     */
    private ArrayList<SimpleViewHolder> activeHolders = new ArrayList<>();
    /**
     * These colours are read from resources once here, so binding a row does no resource lookups
     * for them.
     */
    private int orangeColor;
    private int blueColor;
    private int darkGreyColor;


    public AlarmsAdapter(Activity activity, ArrayList<Alarm> alarms)
    {
        this.activity = activity;

        orangeColor = activity.getResources().getColor(R.color.orange);
        blueColor = activity.getResources().getColor(R.color.blue);
        darkGreyColor = activity.getResources().getColor(R.color.darkgrey);
        // Runs after the colours are set, and sorts the caller's list in place.
        this.updateAlarms(alarms);
    }

    @Override
    public int getSectionCount() {
        // There are always five sections. A section with no alarms keeps its slot and only has its
        // header hidden in onBindHeaderViewHolder.
        return 5;
    }

    /**
     * Adds up the bucket sizes, for example 2 Backup + 3 Open + 1 Declined = 6. Alarms dropped by
     * updateAlarms are not counted.
     */
    public int getCount()
    {
        int count = 0;
        for (String key : alarms.keySet())
            count += alarms.get(key).size();
        return count;
    }

    @Override
    public int getItemCount(int section) {
        // Maps section index to state key. This order must match onBindHeaderViewHolder and
        // getAlarmFromRelativePosition, or the counts, headers and rows will point at different
        // buckets.
        if (section == 0)
            return getNumOfAlarmsMatchingState("Backup");
        else if (section == 1)
            return getNumOfAlarmsMatchingState("Open");
        else if (section == 2)
            return getNumOfAlarmsMatchingState("AcceptedByOthers");
        else if (section == 3)
            return getNumOfAlarmsMatchingState("Accepted");
        else if (section == 4)
            return getNumOfAlarmsMatchingState("Declined");
        else
            return 0;
    }

    @Override
    public void onBindHeaderViewHolder(SimpleViewHolder holder, int section, boolean expanded) {
        if (section == 0)
        {
            // An empty section sets its header to GONE so no bare title shows. The else branch
            // must set VISIBLE again because holders are recycled between sections.
            if (getNumOfAlarmsMatchingState("Backup") == 0)
                holder.headerTitle.setVisibility(View.GONE);
            else {
                holder.headerTitle.setVisibility(View.VISIBLE);
                holder.headerTitle.setText(activity.getResources().getString(R.string.BackupAlarms));
            }
        }
        else if (section == 1)
        {
            if (getNumOfAlarmsMatchingState("Open") == 0)
                holder.headerTitle.setVisibility(View.GONE);
            else {
                holder.headerTitle.setVisibility(View.VISIBLE);
                holder.headerTitle.setText(activity.getResources().getString(R.string.NewAlarms));
            }
        }
        else if (section == 2)
        {
            if (getNumOfAlarmsMatchingState("AcceptedByOthers") == 0)
                holder.headerTitle.setVisibility(View.GONE);
            else {
                holder.headerTitle.setVisibility(View.VISIBLE);
                holder.headerTitle.setText(activity.getResources().getString(R.string.OtherAccepted));
            }
        }
        else if (section == 3)
        {
            if (getNumOfAlarmsMatchingState("Accepted") == 0)
                holder.headerTitle.setVisibility(View.GONE);
            else {
                holder.headerTitle.setVisibility(View.VISIBLE);
                holder.headerTitle.setText(activity.getResources().getString(R.string.MyAccepted));
            }
        }
        else if (section == 4)
        {
            if (getNumOfAlarmsMatchingState("Declined") == 0)
                holder.headerTitle.setVisibility(View.GONE);
            else {
                holder.headerTitle.setVisibility(View.VISIBLE);
                holder.headerTitle.setText(activity.getResources().getString(R.string.MyDeclined));
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SimpleViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int section, final int relativePosition, int absolutePosition) {
        // Uses the section's bucket and the row's index within it, not the absolute position,
        // which also counts header rows.
        final Alarm alarm = getAlarmFromRelativePosition(section, relativePosition);

        if (alarm == null)
            return;

        setupHolderViews(holder, alarm);

        // Stored on the holder so onViewAttachedToWindow knows which resident image to load.
        holder.alarm = alarm;
        // Each bind replaces the listener, so a recycled row opens the alarm it now shows, not the
        // one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("AlarmID", alarm.ID);
                Alarm_Detail_Fragment newFrag = new Alarm_Detail_Fragment();
                newFrag.setArguments(bundle);
                // Any exception from building or committing the transaction goes to Crashlytics
                // instead of crashing, and the tap then does nothing.
                try {
                    FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right, R.animator.slide_in_left);
                    // Replaces the content container and pushes the change onto the back stack, so
                    // pressing back returns to this list with the reverse animations.
                    trans.replace(R.id.content, newFrag);
                    trans.addToBackStack(null);
                    trans.commit();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }


    private void setupHolderViews(SimpleViewHolder holder, final Alarm alarm)
    {
        // A broadcast alarm with an empty origin shows its Event in the name line and hides the
        // type line. Every other alarm shows origin, then event.
        if (alarm.getOrigin().equals("") && alarm.IsBroadcast) {
            holder.zoneName.setText(alarm.Event);
            holder.alarmType.setVisibility(View.GONE);
        }
        else {
            holder.zoneName.setText(alarm.getOrigin());
            holder.alarmType.setVisibility(View.VISIBLE);
            holder.alarmType.setText(alarm.getEvent());
        }

        // Each tick rewrites the text. A closed broadcast shows its fixed getDuration, and any
        // other alarm shows getAgeString, so the age keeps counting while the row is visible.
        holder.alarmDuration.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer c) {
                if (alarm.IsBroadcast && alarm.getState().equals("Closed"))
                    c.setText(alarm.getDuration());

                else {
                    c.setText(alarm.getAgeString());
                }
            }
        });
        holder.alarmDuration.start();

        // colour the row by the alarm's state and my caregiver's response to it
        int viewColor = blueColor;
        // Broadcasts are orange. Closed non-broadcast alarms stay blue. For Backup: declined
        // backup is dark grey, no acceptance and no backup role is orange, otherwise blue.
        // Accepted is blue. For other states: declined (primary or backup) without accepting is
        // grey; Open is blue when the caregiver is backup and orange otherwise; any remaining
        // state stays blue.
        if (alarm.IsBroadcast) {
            viewColor = orangeColor;
        }
        else if (!alarm.State.equals("Closed")) {
            if (alarm.State.equals("Backup")) {
                if (myCaregiverDeclinedBackup(alarm)) {
                    viewColor = darkGreyColor;
                } else if (!myCaregiverAccepted(alarm) && !caregiverIsBackup(alarm)) {
                    viewColor = orangeColor;
                } else {
                    viewColor = blueColor;
                }
            } else if (alarm.State.equals("Accepted")) {
                viewColor = blueColor;
            } else {
                if ((myCaregiverDeclined(alarm) || myCaregiverDeclinedBackup(alarm)) && !myCaregiverAccepted(alarm))
                    viewColor = darkGreyColor;
                else if (alarm.State.equals("Open")) {
                    if (caregiverIsBackup(alarm))
                        viewColor = blueColor;
                    else
                        viewColor = orangeColor;
                }
            }
        }

        // The same colour goes on the background, the type text and the duration text.
        holder.itemView.setBackgroundColor(viewColor);
        holder.alarmType.setTextColor(viewColor);
        holder.alarmDuration.setTextColor(viewColor);
    }


    @Override
    public void onViewAttachedToWindow(final SimpleViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Added before the alarm check, so header holders are tracked as well.
        activeHolders.add(holder);

        // holder.alarm is set only in onBindViewHolder, so header holders skip the image.
        if (holder.alarm != null) {
            if (holder.alarm.ResidentImage != null && !holder.alarm.ResidentImage.equals("")) {
                // Glide decodes the image as a center-cropped bitmap, and setResource wraps it in
                // a circular RoundedBitmapDrawable before it is shown.
                Glide.with(activity)
                        .load(holder.alarm.ResidentImage)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.userImg) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.userImg.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {
                // With no image URL the default avatar is set, which also replaces an image left
                // over from the holder's previous alarm.
                holder.userImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.avatar));
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(SimpleViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder.userImg != null) {
            // Clearing the view's Glide request stops a load still in flight from landing in a
            // holder that is reused.
            Glide.clear(holder.userImg);
        }

        activeHolders.remove(holder);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Header rows inflate alarm_header and item rows inflate alarm_field, but both use
        // SimpleViewHolder. Views missing from a layout are left null.
        if (viewType == VIEW_TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.alarm_header, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.alarm_field, parent, false);
        }

        return new SimpleViewHolder(v);
    }


    public ArrayList<SimpleViewHolder> getCurrentActiveViews()
    {
        // Returns the live list, which keeps changing as rows attach and detach.
        return activeHolders;
    }

    private int getNumOfAlarmsMatchingState(String state) {
        // state must be one of the five keys that updateAlarms always puts.
        return alarms.get(state).size();
    }

    private Alarm getAlarmFromRelativePosition(int section, int relativePosition) {
        // The section-to-key mapping here must stay in step with getItemCount.
        String state = "";
        if (section == 0)
            state = "Backup";
        else if (section == 1)
            state = "Open";
        else if (section == 2)
            state = "AcceptedByOthers";
        else if (section == 3)
            state = "Accepted";
        else if (section == 4)
            state = "Declined";

        // relativePosition counts from 0 within the section's bucket.
        return alarms.get(state).get(relativePosition);
    }

    public void updateAlarms(ArrayList<Alarm> rawAlarms)
    {
        // Because the list is sorted before bucketing, each bucket keeps ascending EventTimestamp
        // order.
        sortAlarms(rawAlarms);

        HashMap<String, ArrayList<Alarm>> mappedAlarms = new HashMap<>();

        ArrayList<Alarm> backupAlarms = new ArrayList<>();
        ArrayList<Alarm> acceptedAlarms = new ArrayList<>();
        ArrayList<Alarm> acceptedByOthersAlarms = new ArrayList<>();
        ArrayList<Alarm> declinedAlarms = new ArrayList<>();
        ArrayList<Alarm> openAlarms = new ArrayList<>();

        // The checks run in order and each one ends with continue, so an alarm lands in at most
        // one bucket. A broadcast the caregiver has not cleared goes to Open even if its State is
        // Closed. A cleared broadcast falls through to the rules below.
        for (Alarm alarm : rawAlarms)
        {
            // broadcast alarms
            if (alarm.IsBroadcast && !myCaregiverCleared(alarm)) {
                openAlarms.add(alarm);
                continue;
            }

            // skip closed alarms
            if (alarm.State.equals("Closed"))
                continue;

            // backup status (and not accepted already)
            if (alarm.State.equals("Backup") && !myCaregiverAccepted(alarm)) {

                // declined backup already
                if (myCaregiverDeclinedBackup(alarm))
                    declinedAlarms.add(alarm);

                // backup
                else
                    backupAlarms.add(alarm);

                continue;
            }

            // accepted state
            if (alarm.State.equals("Accepted") || (alarm.State.equals("Backup") && myCaregiverAccepted(alarm))) {
                if (myCaregiverAccepted(alarm))
                    acceptedAlarms.add(alarm);
                else if (GlobalData.settings.ShowAcceptedByOthers)
                    acceptedByOthersAlarms.add(alarm);

                continue;
            }

            // declined state, and never accepted
            if ((myCaregiverDeclined(alarm) && !myCaregiverAccepted(alarm)) || myCaregiverDeclinedBackup(alarm)) {
                declinedAlarms.add(alarm);
                continue;
            }

            // open state, and not responded already
            if (alarm.State.equals("Open"))
                openAlarms.add(alarm);
        }


        // All five keys are put even when their lists are empty, so lookups elsewhere never miss a
        // key.
        mappedAlarms.put("Backup", backupAlarms);
        mappedAlarms.put("Open", openAlarms);
        mappedAlarms.put("AcceptedByOthers", acceptedByOthersAlarms);
        mappedAlarms.put("Accepted", acceptedAlarms);
        mappedAlarms.put("Declined", declinedAlarms);

        // The map is swapped in one assignment before notifying, so the view rebinds against the
        // new buckets.
        alarms = mappedAlarms;
        notifyDataSetChanged();
    }

    private void sortAlarms(ArrayList<Alarm> alarms)
    {
        Collections.sort(alarms, new AlarmComparator());
    }

    private class AlarmComparator implements Comparator<Alarm>
    {
        @Override
        public int compare(Alarm lhs, Alarm rhs) {
            // Orders lexically by the EventTimestamp strings, ignoring case. That equals time
            // order only for a fixed-width format with the most significant field first.
            int result = lhs.EventTimestamp.compareToIgnoreCase(rhs.EventTimestamp);
            return result;
        }
    }

    /**
     * Returns true if any broadcast response from the current caregiver has Response "Clear".
     */
    private boolean myCaregiverCleared(Alarm alarm)
    {
        for (BroadcastResponse response : alarm.BroadcastResponses) {
            if (response.CaregiverID.equals(BlocMobile.getCaregiver().ID) && response.Response.equals("Clear"))
                return true;
        }

        return false;
    }
    /**
     * Returns false when there is no current caregiver. Otherwise it looks for the caregiver's ID
     * among DeclinedCaregivers.
     */
    private boolean myCaregiverDeclined(Alarm alarm)
    {
        if (BlocMobile.getCaregiver() != null) {
            String myCaregiverID = BlocMobile.getCaregiver().ID;
            for (int i = 0; i < alarm.DeclinedCaregivers.size(); i++) {
                if (alarm.DeclinedCaregivers.get(i).ID.equals(myCaregiverID))
                    return true;
            }
        }

        return false;
    }
    /**
     * Returns false when BackupResponses is null. Otherwise it looks for a "Declined" backup
     * response from the current caregiver.
     */
    private boolean myCaregiverDeclinedBackup(Alarm alarm)
    {
        if (alarm.BackupResponses != null) {
            for (int i = 0; i < alarm.BackupResponses.size(); i++)
                if (alarm.BackupResponses.get(i).CaregiverID.equals(BlocMobile.getCaregiver().ID) && alarm.BackupResponses.get(i).Response.equals("Declined"))
                    return true;

            return false;
        }
        return false;
    }
    /**
     * Returns true when the current caregiver has an "Accepted" backup response. This is the same
     * check as the second half of myCaregiverAccepted.
     */
    private boolean caregiverIsBackup(Alarm alarm)
    {
        if (alarm.BackupResponses != null) {
            for (int i = 0; i < alarm.BackupResponses.size(); i++)
                if (alarm.BackupResponses.get(i).CaregiverID.equals(BlocMobile.getCaregiver().ID) && alarm.BackupResponses.get(i).Response.equals("Accepted"))
                    return true;

            return false;
        }
        return false;
    }
    /**
     * Returns true if the current caregiver is the alarm's assigned Caregiver, or has accepted a
     * backup request for it.
     */
    private boolean myCaregiverAccepted(Alarm alarm)
    {
        String myCaregiverID = BlocMobile.getCaregiver().ID;
        if (alarm.Caregiver != null && alarm.Caregiver.ID.equals(myCaregiverID))
            return true;

        for (int i = 0; alarm.BackupResponses != null && i < alarm.BackupResponses.size(); i++) {
            if (alarm.BackupResponses.get(i).CaregiverID.equals(BlocMobile.getCaregiver().ID) && alarm.BackupResponses.get(i).Response.equals("Accepted"))
                    return true;
        }

        return false;
    }


    /**
     * One holder class serves both header rows and item rows, and fields absent from the inflated
     * layout stay null.
     */
    public class SimpleViewHolder extends SectionedViewHolder {

        TextView headerTitle;
        ImageView userImg;
        TextView zoneName;
        TextView alarmType;
        Chronometer alarmDuration;
        /**
         * Set in onBindViewHolder and read in onViewAttachedToWindow. It stays null for header
         * rows.
         */
        public Alarm alarm;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            headerTitle = (TextView) itemView.findViewById(R.id.header_title);
            userImg = (ImageView) itemView.findViewById(R.id.alarm_image);
            zoneName = (TextView) itemView.findViewById(R.id.zone_name);
            alarmType = (TextView) itemView.findViewById(R.id.alarm_type);
            alarmDuration = (Chronometer) itemView.findViewById(R.id.alarm_duration);
        }
    }
}
