/*
 * Binds the message inbox and drives endless paging. Each row shows a display name, a status icon
 * from MessageDisplayHelper, a group marker for multi-recipient messages, and a relative date
 * taken from the last chat or from the creation time. When getView binds one of the last five rows
 * and more pages remain, it asks the PagingListener for page + 1. It then sends no further request
 * until the caller calls clearLoadingState. The caller delivers each page through reloadData or
 * appendData, and setTotalPageCount sets the upper limit; while that limit stays 0, no page is
 * ever requested.
 */
package com.dravetra.adapters;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.Chat;
import com.dravetra.dto.Message;
import com.dravetra.util.MessageDisplayHelper;
import com.dravetra.util.UserPrefsOauth;

import java.util.List;

import org.joda.time.DateTime;

public class MessagesAdapter extends ArrayAdapter<Message>{

	private int totalPageCount;
	protected int page;
	Activity activity;
	List<Message> messages;
	private PagingListener pagingListener;
	/**
	 * Set when a page is requested and cleared only by clearLoadingState, so each request fires
	 * once however many rows get bound.
	 */
	private boolean currentlyLoadingMore = false;
	
	public interface PagingListener {
		public void requestNextPage(int pageNumber);
	}

	public MessagesAdapter(Activity activity, List<Message> messages, PagingListener pagingListener) {
		super(activity, R.layout.message_row, messages);
		this.activity = activity;
		this.messages = messages;
		this.pagingListener = pagingListener;
		
		totalPageCount = 0;
		page = 0;
	}

	public int getPage() {
		return page;
	}
	
	public void clearLoadingState() {
		currentlyLoadingMore = false;
	}
	
	public void setTotalPageCount(int totalPageCount) {
		this.totalPageCount = totalPageCount;
	}

	@Override
	public void clear() {
		super.clear();
		messages.clear();
	}

	public void reloadData(List<Message> messages, int page) {
		// Page 0 is treated as 1, so reloadData(list, 0) makes the next request ask for page 2.
		this.page = (page == 0 ? 1 : page);
		this.messages.clear();
		for(Message message : messages)
			this.messages.add(message);
		this.notifyDataSetChanged();
	}
	
	public void appendData(List<Message> messages, int page) {
		// Appends as given; messages already in the list are not filtered out.
		this.page = page;
		this.messages.addAll(messages);
		this.notifyDataSetChanged();
	}

	private static class ViewHolder {
		ImageButton icon;
		TextView name;
		TextView date;
		ImageView origin;
		ImageView group;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if(view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.message_row, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageButton) view.findViewById(R.id.message_row_icon);
			holder.name = (TextView)view.findViewById(R.id.message_row_name);
			holder.date = (TextView)view.findViewById(R.id.message_row_date);
			holder.origin = (ImageView) view.findViewById(R.id.message_row_origin);
			holder.group = (ImageView) view.findViewById(R.id.message_row_group);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		Message m = messages.get(position);
		// Without a user the row shows the sender's name and the message is not taken as mine.
		if(m.getUser() != null) {
			String id = m.getUser().getId();
			// Your own messages show the sender's name. For other users' messages, if the sender's
			// name equals your "First Last" name (ignoring case), the message owner's name is
			// shown instead.
			if(id.equals(UserPrefsOauth.getUserPrefs(getContext()).getId())) {
				holder.name.setText(m.getSender().getName());
			}else{
				String myname = UserPrefsOauth.getUserPrefs(getContext()).getFirstName()+" "+UserPrefsOauth.getUserPrefs(getContext()).getLastName();
				if(!m.getSender().getName().equalsIgnoreCase(myname)){
					holder.name.setText(m.getSender().getName());
				}else{
					holder.name.setText(m.getUser().getName().toString());
				}
				
			}
		} else {
			holder.name.setText(m.getSender().getName());
		}
		MessageDisplayHelper.getDetailIcon(holder.icon, m, activity);

		String userID = m.getUser() != null ? m.getUser().getId() : null;
		String myID = UserPrefsOauth.getUserPrefs(getContext()).getId();
		boolean myMessage = userID != null && userID.equals(myID);
		if(!myMessage){
			holder.origin.setVisibility(View.GONE);
		}else{
			holder.origin.setVisibility(View.GONE);
		}
		
		holder.group.setVisibility(View.GONE);
		if(m.isMulti()) {
			holder.group.setVisibility(View.VISIBLE);
		}
		
		DateTime displayDate = m.getCreated();
		// The last chat's sent time replaces the creation date; if that time is null, no date text
		// is written.
		if(m.getChats() != null && m.getChats().size() != 0) {
			Chat c = m.getChats().get(m.getChats().size()-1);
			displayDate = c.getSent();
		}

		if(displayDate != null) {
			holder.date.setTextColor(MessageDisplayHelper.getDateTextColor(m, activity));
			holder.date.setText(DateUtils.getRelativeDateTimeString(getContext(), displayDate.getMillis(), 
				DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString());
		}

		// With 20 rows on page 1 of 3, binding position 15 (15 >= 20 - 5) requests page 2.
		if(!currentlyLoadingMore && position >= getCount() -5 && page < totalPageCount) {
			currentlyLoadingMore = true;
			pagingListener.requestNextPage(page + 1);
		}
		
		return view;
	}
	
}
