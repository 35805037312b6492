/*
 * Shows past alarms as a flat RecyclerView list in the order given, using the same alarm_field row
 * layout as the live alarms list. setAlarms swaps in a caller's list, while removeItem and
 * clearAll change that list in place and send matching notifications. Binding fills the origin,
 * event, duration, a circular resident image, date and time, a fixed blue background and a
 * disposition icon. Tapping a row opens Alarm_Detail_Fragment for the alarm at the holder's
 * current position.
 */
package quatetix.blocmobile.ViewControllers.Adapters;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;

import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Fragments.Alarm_Detail_Fragment;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ListItemViewHolder> {

    Activity activity;
    /**
     * After setAlarms this is the caller's list itself, and removeItem and clearAll change it.
     */
    ArrayList<Alarm> historyList = new ArrayList<>();

    public HistoryAdapter(Activity activity) {
        this.activity = activity;
    }


    public void setAlarms(ArrayList<Alarm> alarms)
    {
        // Keeps the reference without copying and rebinds every row.
        this.historyList = alarms;
        notifyDataSetChanged();
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alarm_field, parent, false);

        return new ListItemViewHolder(v);
    }

    public void removeItem(Alarm alarm)
    {
        // The index must be taken before removal, because notifyItemRemoved needs the row's old
        // position. remove(Object) drops the first equal element, the same one indexOf found.
        int index = historyList.indexOf(alarm);
        historyList.remove(alarm);
        notifyItemRemoved(index);
    }

    public void clearAll() {
        historyList.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, final int position) {

        // Any exception while binding is logged under the tag ERR, and the row is left partly
        // bound.
        try {
            // Broadcast rows hide the zone name, but its text is still set below.
            if (historyList.get(position).IsBroadcast)
                holder.zoneName.setVisibility(View.GONE);
            else
                holder.zoneName.setVisibility(View.VISIBLE);

            holder.zoneName.setText(historyList.get(position).Origin);
            holder.alarmType.setText(historyList.get(position).getEvent());

            holder.alarmDuration.setText(historyList.get(position).getDuration());

            Glide.with(activity)
                    .load(historyList.get(position).ResidentImage)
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


            // The timestamp is shown as date, a space, then time.
            holder.timestamp.setVisibility(View.VISIBLE);
            holder.timestamp.setText(historyList.get(position).getDate() + " " + historyList.get(position).getTime());

            holder.container.setBackgroundColor(activity.getResources().getColor(R.color.blue));

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The position is read when the row is tapped, not captured at bind time.
                    // After removeItem shifts rows, a tap still opens the alarm now in that row.
                    bundle.putInt("AlarmID", historyList.get(holder.getAdapterPosition()).ID);
                    Alarm_Detail_Fragment newFrag = new Alarm_Detail_Fragment();
                    newFrag.setArguments(bundle);
                    FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right, R.animator.slide_in_left);
                    trans.replace(R.id.content, newFrag);
                    trans.addToBackStack(null);
                    trans.commit();
                }
            });

            // A disposition counts as unset when it is null, "None" or the literal "null". Then
            // the icon shows only if there are text or voice memos. For example, "None" with one
            // memo shows it, and null with no memos hides it.
            if (historyList.get(position).Disposition == null || historyList.get(position).Disposition.equals("None") || historyList.get(position).Disposition.equals("null")) {
                if (historyList.get(position).getMemos().size() > 0 || historyList.get(position).getVoiceMemos().size() > 0) {
                    holder.dispositionSet.setVisibility(View.VISIBLE);
                } else {
                    holder.dispositionSet.setVisibility(View.GONE);
                }
            } else {
                holder.dispositionSet.setVisibility(View.VISIBLE);
            }
        } catch (Exception e)
        {
            Log.e("ERR", Log.getStackTraceString(e));
        }

    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Each inflated row looks up its views once here, and the holder reuses them on every rebind.
     */
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView userImg;
        TextView zoneName;
        TextView alarmType;
        TextView alarmDuration;
        ImageView dispositionSet;
        TextView timestamp;

        public ListItemViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout)itemView.findViewById(R.id.alarm_field_container);
            userImg = (ImageView) itemView.findViewById(R.id.alarm_image);
            zoneName = (TextView) itemView.findViewById(R.id.zone_name);
            alarmType = (TextView) itemView.findViewById(R.id.alarm_type);
            alarmDuration = (TextView) itemView.findViewById(R.id.alarm_duration);
            dispositionSet = (ImageView) itemView.findViewById(R.id.disposition_set);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        }
    }
}
