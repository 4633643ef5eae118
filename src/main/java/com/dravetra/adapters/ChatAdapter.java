/*
 * Binds chat bubbles for one conversation. Each row shows the body and a relative sent time, or a
 * "sending..."/"error" state, and is aligned left with the left block for the current user and
 * right with the right block for others. Rows are recycled through a ViewHolder kept in the view's
 * tag, so getView resets every property it changes. addChat appends a chat, replacing a trailing
 * pending or failed placeholder, and refreshes the list. setReadStatus derives a "read"/"not read"
 * label from the participants' last-read ids.
 */
package com.dravetra.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.Chat;
import com.dravetra.dto.Participant;
import com.dravetra.util.UserPrefsOauth;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<Chat>{
	private Context context;
	LayoutInflater inflater;
	List<Chat> chatList;
	List<Participant> participants;
	String otherParticipantName;
	boolean isClosed;

	public ChatAdapter(Activity activity, List<Chat> chats, final List<Participant> participants,
					   final String otherParticipantName, boolean isClosed) {
		super(activity, R.layout.chat_row, chats);
		inflater = LayoutInflater.from(activity);
		chatList = chats;
		this.participants = participants;
		this.otherParticipantName = otherParticipantName;
		// Resources and user prefs are read through the application context rather than the
		// activity.
		context = activity.getApplicationContext();
		this.isClosed = isClosed;
	}

	/**
	 * Only swaps the list that setReadStatus reads; it does not refresh the list view.
	 */
	public void resetParticipants(List<Participant> participants) {
		this.participants = participants;
	}

	/**
	 * Only the last item is checked: [A, B(pending)] plus C becomes [A, C], while [A, B] plus C
	 * becomes [A, B, C]. With a null list nothing is added, but a refresh is still signalled.
	 */
	public void addChat(Chat chat) {
		if(chatList != null) {
			if(chatList.size() > 0) {
				Chat previousLastChat = chatList.get(chatList.size() - 1);
				if(previousLastChat.isPending() || previousLastChat.isError()) {
					chatList.remove(chatList.size() - 1);
				}
			}
			chatList.add(chat);
		}
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		LinearLayout container;
		TextView body;
		TextView time;
		TextView sender;
		TextView status;
		View leftBlock;
		View rightBlock;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if(view == null) {
			view = inflater.inflate(R.layout.chat_row, null); 
				
			holder = new ViewHolder();
			holder.container = (LinearLayout)view.findViewById(R.id.chat_row_container);
			holder.body = (TextView)view.findViewById(R.id.chat_body);
		    holder.time = (TextView)view.findViewById(R.id.chat_time);
		    holder.sender = (TextView)view.findViewById(R.id.chat_sender);
		    holder.status = (TextView)view.findViewById(R.id.chat_status);
		    holder.leftBlock = view.findViewById(R.id.chat_block_left);
		    holder.rightBlock = view.findViewById(R.id.chat_block_right);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();	
		} 
		Chat currentChatRow = chatList.get(position);
		// Both blocks are reset because a recycled row keeps the visibility set for its previous
		// chat.
		holder.leftBlock.setVisibility(View.VISIBLE);
		holder.rightBlock.setVisibility(View.VISIBLE);
		
		holder.body.setText(currentChatRow.getBody());
		// Background is reset to white on every bind; only error rows are tinted afterwards.
		holder.container.setBackgroundColor(context.getResources().getColor(R.color.white));
	    
		if(currentChatRow.isPending()) {
			holder.time.setText("sending...");
		} else if(currentChatRow.isError()) {
			holder.time.setText("error");
			holder.container.setBackgroundColor(context.getResources().getColor(R.color.tint_yellow));
		} else {
			// Delivered chats without a sent time show no time text.
			if(currentChatRow.getSent() != null) {
				// Minute resolution, for example "5 minutes ago"; for times older than a day the
				// day transition resolution switches the text to a date with a time.
				holder.time.setText(DateUtils
						.getRelativeDateTimeString(context, currentChatRow.getSent().getMillis(), 
							DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString());
			} else {
				holder.time.setText("");
			}
		}
		
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The current user's chats sit on the left with the left block showing; everyone else's
		// sit on the right with the right block showing.
		if(currentChatRow.isMe()) {
			params.gravity = Gravity.LEFT;
			holder.container.setLayoutParams(params);			
			holder.leftBlock.setVisibility(View.VISIBLE);
			holder.rightBlock.setVisibility(View.GONE);		
			holder.status.setVisibility(View.VISIBLE);
			holder.sender.setText("me");

			holder.status.setVisibility(View.GONE);

		} else {
			holder.sender.setText(currentChatRow.getName());
			
			params.gravity = Gravity.RIGHT;
			holder.container.setLayoutParams(params);			
			holder.leftBlock.setVisibility(View.GONE);
			holder.rightBlock.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.GONE);

		}
		  
		return view;
	}
	
	/**
	 * The first participant whose id differs from the current user's decides the label: with a
	 * last-read id of 42, chat 40 is "read" and chat 43 is "not read", and a null id gives "not
	 * read". If no other participant exists, the label is "read" when the conversation is closed
	 * or the row is not the last one.
	 */
	private void setReadStatus(TextView statusView, Chat currentChatRow, boolean isLastChatRow) {

		if(currentChatRow.isPending() || currentChatRow.isError()) {
			statusView.setText("");
			return;
		}

		String currentUserId = UserPrefsOauth.getUserPrefs(context).getId();
		
		for(Participant participant : participants) {
			if(!currentUserId.equals(participant.getId())) {
				Integer lastReadId = participant.getLast();
				if(lastReadId == null) {
					statusView.setText("not read");
				} else {
					if(currentChatRow.getId() <= lastReadId) {
						statusView.setText("read");
					} else {
						statusView.setText("not read");
					}
				}
				return;
			}
		}

		if(isClosed || !isLastChatRow) {
			statusView.setText("read");
		} else {
			statusView.setText("not read");
		}
	}
}
