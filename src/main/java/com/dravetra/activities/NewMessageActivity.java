/*
 * Composes and sends a new message to a recipient picked on another screen. The draft text is
 * saved on every edit and restored when the screen is created. The recipient comes back from the
 * chooser through onActivityResult, and the group id is read from the OAuth prefs in each
 * onResume. Pressing send, from the button or the keyboard, validates both fields and then runs
 * SendMessageAsync. A successful reply clears the draft, flags the message list for refresh and
 * leaves the screen.
 */
package com.dravetra.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetra.R;
import com.dravetra.dto.SendMessageResponse;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.network.MessageClient;
import com.dravetra.network.NetworkHelper;
import com.dravetra.util.MessageListener;
import com.dravetra.util.MessageTextStorage;
import com.dravetra.util.UserPrefsOauth;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

public class NewMessageActivity extends BaseActivity {
	
	private static final String TAG = NewMessageActivity.class.getSimpleName();

	private static final int REQUEST_CHOOSE_RECIPIENT = 1000;
	
	/**
	 * Stays null until the chooser returns a result; sendNewMessage treats null as no recipient
	 * chosen.
	 */
	String recipientUserId = null;
	String recipientName = null;
	/**
	 * Set again in each onResume, so a send always uses the group id stored at that time.
	 */
	String groupId;
	
	EditText messageText;
	Button sendMessageButton;
	
	EditText recipientEditText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_layout);
        noNetworkBar = findViewById(R.id.no_network);
        
        // The bar shows the network state at creation time; later changes arrive through
        // handleNetworkChangeEvent while registered.
        if (noNetworkBar != null) {
        	if (NetworkHelper.isNetworkAvailable(this)) {
        		noNetworkBar.setVisibility(View.GONE);
        	}
            else {
    			noNetworkBar.setVisibility(View.VISIBLE);
            }
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        messageText = (EditText) findViewById(R.id.new_message_message);
        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning false for any other IME action lets the editor handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                	sendNewMessage();
                	handled = true;
                }
                return handled;
            }
		});
        messageText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable editable) {
		        // Saving on every change keeps the draft when the activity is destroyed;
		        // messageSent clears it after a successful send.
		        MessageTextStorage.setText("", editable.toString());
			}
		});
        
        if (MessageTextStorage.hasText("")) {
        	messageText.setText(MessageTextStorage.getText(""));
        	// Moves the cursor to the end of the restored draft instead of the start.
        	messageText.setSelection(messageText.getText().length());
        }
        
        sendMessageButton = (Button) findViewById(R.id.new_message_send);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendNewMessage();
			}
		});
        
        
        recipientEditText = (EditText) findViewById(R.id.new_message_recipient_input);
        recipientEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the error here removes the "required" mark from a previous failed send
				// before the user chooses again.
				recipientEditText.clearFocus();
				recipientEditText.setError(null);
				Intent i = new Intent(NewMessageActivity.this, ChooseRecipientActivity.class);
				startActivityForResult(i, REQUEST_CHOOSE_RECIPIENT);
			}
		});
    }
    
    protected void onResume() {
    	super.onResume();
    	// Registration is paired with the unregister in onPause, so bus events reach this activity
    	// only while it is in the foreground.
    	EventBusProvider.getInstance().register(this);
    	UserPrefsOauth oprefs = UserPrefsOauth.getUserPrefs(this);
    	groupId = oprefs.getGroupId();
    	// analytics
		Tracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set("&cd", "New Message");
        easyTracker.send(MapBuilder.createAppView().build());
    }
    
    @Override
    protected void onPause() {
		super.onPause();
		EventBusProvider.getInstance().unregister(this);
	}
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQUEST_CHOOSE_RECIPIENT:
    		// A cancelled chooser leaves any earlier recipient unchanged.
    		if (resultCode == android.app.Activity.RESULT_OK) {
    			recipientName = data.getStringExtra("user_name");
    			recipientUserId = data.getStringExtra("user_id");
    			updateRecipient();
    		}
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Shows the chosen name only when an id exists; with no id the field is blanked, so the
     * displayed name never appears without an id.
     */
    private void updateRecipient() {
    	if (recipientUserId == null) {
    		recipientEditText.setText("");
    	}
    	else {
    		recipientEditText.setText(recipientName);
    	}
    }
    
    /**
     * Both checks run before returning, so a blank message and a missing recipient are marked
     * together in one attempt. For example, with "   " as the text and no recipient, both fields
     * get "required" and nothing is sent.
     */
    private void sendNewMessage() {
    	boolean hasError = false;
    	String message = messageText.getText().toString();
    	if (StringUtils.isBlank(message)) {
			messageText.setError("required");
			hasError = true;
    	}
    	
    	if (recipientUserId == null) {
    		hasError = true;
			recipientEditText.setError("required");
    	}
    	
    	if (!hasError) {
			// The array order (recipient, group, message) must match the indexes read in
			// doInBackground.
			executeAsyncTask(new SendMessageAsync(), new String[] {recipientUserId, groupId, message });
		}
    }
    
    private void messageSent() {
		Toast.makeText(this, "Message Sent Successfully", Toast.LENGTH_SHORT).show();
		MessageTextStorage.clearText("");
		MessageListener.setMessageRefreshNeeded(true);
		// Leaves the screen the same way as the back key.
		onBackPressed();
	}
    
    @Subscribe
	public void handleNetworkChangeEvent(NetworkStatusEvent event) {
    	consumeNetworkEvent(event, TAG);
	}
    
    /**
     * Shows a progress dialog, sends off the UI thread, then either finishes the screen or shows
     * the error.
     */
    public class SendMessageAsync extends AsyncTask<Object, Void, SendMessageResponse> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(NewMessageActivity.this);
		}
		

		@Override
		protected SendMessageResponse doInBackground(Object... params) {
			String userId = (String)params[0];
			String groupId = (String)params[1];
			String message = (String)params[2];
	    	return MessageClient.getClient(NewMessageActivity.this).sendNewMessage(userId, groupId, message);
		}

		@Override
		protected void onPostExecute(SendMessageResponse sendMessageResponse) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A null response is routed to the error message, as is a response that reports
			// failure.
			if (sendMessageResponse != null && sendMessageResponse.isSuccess()) {
				messageSent();
			}
			else {
				showNetworkErrorMessage(NewMessageActivity.this, sendMessageResponse);
			}
		}
    }
}
