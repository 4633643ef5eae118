/*
 * Lists notification sounds and marks the selected one with a check image. The selection is stored
 * as an ordinal and compared with each sound's ordinal as rows are bound. Until it is set, the
 * default of 0 checks the sound whose ordinal is 0. Rows are recycled through a ViewHolder kept in
 * the view's tag.
 */
package com.dravetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.util.NotificationSound;

import java.util.List;

public class NotificationChooserAdapter extends ArrayAdapter<NotificationSound> {
	Context context;
	List<NotificationSound> notificationSounds;
	int selectedNotification;
	
	public NotificationChooserAdapter(Context context, List<NotificationSound> sounds) {
		super(context, R.layout.notification_chooser_row, sounds);
		this.context = context;
		this.notificationSounds = sounds;
	}

	private static class ViewHolder {
		TextView body;
		ImageView checkBox;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.notification_chooser_row, null);
			holder = new ViewHolder();
			holder.body = (TextView)row.findViewById(R.id.notification_row_text);
			holder.checkBox = (ImageView)row.findViewById(R.id.notification_row_check);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		
		NotificationSound sound = notificationSounds.get(position);
		// The label comes from the sound's context-aware toString, not from the plain enum name.
		holder.body.setText(sound.toString(context));

		//show checkbox if selected
		if(selectedNotification == sound.ordinal()) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		return row;
	}
	
	/**
	 * Only stores the ordinal; the caller must call notifyDataSetChanged to move the check mark on
	 * screen.
	 */
	public void setSelectedNotification(int newSelectedNotification) {
		selectedNotification = newSelectedNotification;
	}
}
