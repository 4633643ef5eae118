package com.dravetra.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.activities.ChatActivity;
import com.dravetra.activities.VoiceMessageActivity;
import com.dravetra.dto.Message;

/**
 * Icon and date colour for a message, each with its own look while something in the message is
 * unread for the signed-in user. The icon's view opens the message: VoiceMessageActivity for a
 * recording, ChatActivity for the rest.
 */
public class MessageDisplayHelper {

	/**
	 * Shows the message's icon on an ImageView/ImageButton (its image) or a TextView (its left
	 * drawable), and makes a tap on the view open the message with the "message" extra.
	 */
	public static void getDetailIcon(View view, final Message message, final Activity activity) {
		boolean unread = isUnreadForMe(message, activity);
		int iconResId;
		if (message.isRecording())
			iconResId = unread ? R.drawable.ic_message_recording_unread : R.drawable.ic_message_recording;
		else
			iconResId = unread ? R.drawable.ic_message_chat_unread : R.drawable.ic_message_chat;

		if (view instanceof ImageView)
			((ImageView) view).setImageResource(iconResId);
		else if (view instanceof TextView)
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (message.isRecording())
					intent = new Intent(activity, VoiceMessageActivity.class);
				else
					intent = new Intent(activity, ChatActivity.class);
				intent.putExtra("message", message);
				activity.startActivity(intent);
			}
		});
	}

	public static int getDateTextColor(Message message, Activity activity) {
		if (isUnreadForMe(message, activity))
			return activity.getResources().getColor(R.color.message_date_unread);
		return activity.getResources().getColor(R.color.message_date_read);
	}

	private static boolean isUnreadForMe(Message message, Activity activity) {
		return !message.isRead() || message.hasUnreadChatForMe(UserPrefsOauth.getUserPrefs(activity).getId());
	}
}
