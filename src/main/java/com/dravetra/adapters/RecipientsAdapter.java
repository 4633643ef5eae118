/*
 * Multi-select list of users shown as checkable names. Selected users are kept in a map keyed by
 * user id, separate from the list, so selections survive setUsers and are restored on each bind by
 * id lookup. toggleSelected flips one position and refreshes the list, and getSelected exposes the
 * chosen users.
 */
package com.dravetra.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.dravetra.R;
import com.dravetra.dto.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RecipientsAdapter extends BaseAdapter {

	private Activity context;
	private List<User> users;
	/**
	 * Keyed by id, so two list entries with the same id share one checked state.
	 */
	private HashMap<String, User> selectedUsers = new HashMap<String, User>();
	 
	public RecipientsAdapter(Activity context, List<User> users) {
		this.context = context;
		this.users = users;
	}
	
	public void setUsers(List<User> users) {
		this.users = users;
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		CheckedTextView name;
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int i) {
		return users.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The item id is the position, so ids change whenever setUsers replaces the list.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		
		if(view == null) {
			view = context.getLayoutInflater().inflate(R.layout.recipients_list_row, viewGroup, false);
			holder = new ViewHolder();
			holder.name = (CheckedTextView)view.findViewById(R.id.user_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		User user = users.get(i);
		// Displayed as "First Last".
		String fullName = user.getName().getFirst() + " "+user.getName().getLast();
		holder.name.setText(fullName);
		holder.name.setChecked(selectedUsers.containsKey(user.getId()));

		return view;
	}

	public void toggleSelected(int position) {
		User user = users.get(position);
		// Selecting an already selected id removes it, so two toggles on the same row leave the
		// selection as it was.
		if(selectedUsers.containsKey(user.getId())) {
			selectedUsers.remove(user.getId());
		} else {
			selectedUsers.put(user.getId(), user);
		}
		notifyDataSetChanged();
	}

	public Collection<User> getSelected() {
		// values() is a live view of the map, so later toggles show up in a collection returned
		// earlier.
		return selectedUsers.values();
	}
}
