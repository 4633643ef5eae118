/*
 * Binds Schedule entries to schedule_row views, and each row shows the user's first and last name,
 * a day-only date range and, when a preference allows, the group name as location. Row views are
 * reused through a ViewHolder kept in the view tag, and each call rewrites the visible fields for
 * the current position.
 */
package com.dravetra.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.Schedule;
import com.dravetra.dto.User;
import com.dravetra.util.UserPrefs;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SchedulesAdapter extends ArrayAdapter<Schedule> {

    Activity activity;
    List<Schedule> schedules;
    boolean showLocation;

    private static class ViewHolder {
        TextView name;
        TextView date;
        TextView location;
    }

    /**
     * Day level only: weekday, month and two-digit day, with no year or time.
     */
    static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, MMM dd");

    public SchedulesAdapter(Activity activity, List<Schedule> schedules) {
        super(activity, R.layout.schedule_row, schedules);
        this.activity = activity;
        this.schedules = schedules;

        // Read once at construction. This adapter follows isScheduleView, while
        // ScheduleDetailsAdapter follows isInfoView.
        showLocation = UserPrefs.getUserPrefs(activity).isScheduleView();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View scheduleView = convertView;

        if (scheduleView == null) {
            // The row is inflated through the Activity's own inflater with a null parent, and the
            // holder is set once so that reuses skip the findViewById lookups.
            LayoutInflater layoutInflater = activity.getLayoutInflater();
			scheduleView = layoutInflater.inflate(R.layout.schedule_row, null);

			ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) scheduleView.findViewById(R.id.schedule_dr_name);
			viewHolder.date = (TextView) scheduleView.findViewById(R.id.schedule_date);
            viewHolder.location = (TextView) scheduleView.findViewById(R.id.schedule_location);

			scheduleView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) scheduleView.getTag();
        Schedule schedule = schedules.get(position);

        User.Name name = schedule.getUser().getName();
        // First and last names are joined by one space, so first "A" and last "B" give "A B".
        String drName = name.getFirst() + " " + name.getLast();
        String date = dateFormatter.print(schedule.getStart()) + " to " + dateFormatter.print(schedule.getEnd());
        String location = schedule.getGroup().getName();

        holder.name.setText(drName);
        holder.date.setText(date);

        if (showLocation) {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(location);
        } else {
            // GONE removes the location's space entirely, so rows without it collapse to the name
            // and date.
            holder.location.setVisibility(View.GONE);
        }

        return scheduleView;
    }
}
