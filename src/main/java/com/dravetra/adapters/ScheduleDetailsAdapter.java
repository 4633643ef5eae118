/*
 * Binds a list of Schedule entries to schedule_details_row views, one row per entry, and shows
 * each entry's start and end as one formatted range. getView reuses row views through a ViewHolder
 * kept in the view's tag, so findViewById runs only when a row is first inflated. A preference
 * read once in the constructor turns the location line on or off for the whole list, and that line
 * is filled from the schedule's group name.
 */
package com.dravetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.Schedule;
import com.dravetra.util.UserPrefs;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScheduleDetailsAdapter extends ArrayAdapter<Schedule> {

    /**
     * Shared by all instances. It prints the weekday, month, two-digit day and year, then the
     * 12-hour time with an AM/PM marker.
     */
    static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, MMM dd, YYYY - hh:mm a");

    private final boolean showLocation;
    private final Context context;
    private final List<Schedule> schedules;

    private static class ViewHolder {
        TextView scheduleLabel;
        TextView value;
        TextView scheduleLocation;
    }

    public ScheduleDetailsAdapter(Context context, List<Schedule> schedules) {
        super(context, R.layout.schedule_details_row, schedules);
        // This preference is read only here, so a later change to it shows only in a newly built
        // adapter.
        showLocation = UserPrefs.getUserPrefs(context).isInfoView();
        this.context = context;
        this.schedules = schedules;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View scheduleView = convertView;

        if (scheduleView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, and its ViewHolder is attached once so that
            // later reuses of the row skip the view lookups.
            scheduleView = layoutInflater.inflate(R.layout.schedule_details_row, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.scheduleLabel = (TextView) scheduleView.findViewById(R.id.schedule_details_row_label);
            viewHolder.value = (TextView) scheduleView.findViewById(R.id.schedule_details_row_value);
            viewHolder.scheduleLocation = (TextView) scheduleView.findViewById(R.id.schedule_details_location);
            scheduleView.setTag(viewHolder);
        }

        // Every branch below sets both visibility and text, because a reused row still carries the
        // previous position's state.
        ViewHolder holder = (ViewHolder) scheduleView.getTag();
        Schedule schedule = schedules.get(position);

        // only the first row shows the label; the others keep its space
        if (position == 0) {
            holder.scheduleLabel.setVisibility(View.VISIBLE);
        } else {
            holder.scheduleLabel.setVisibility(View.INVISIBLE);
        }

        if (showLocation) {
            holder.scheduleLocation.setVisibility(View.VISIBLE);
            holder.scheduleLocation.setText(schedule.getGroup().getName());
        } else {
            holder.scheduleLocation.setVisibility(View.GONE);
        }

        // Both ends use the same pattern and are joined as "start to end" in the single value text
        // view.
        String start = dateFormatter.print(schedule.getStart());
        String end = dateFormatter.print(schedule.getEnd());
        String displayString = start + " to " + end;

        holder.value.setText(displayString);

        return scheduleView;
    }


}
