/*
 * Shows one message's chat thread, with a header describing the message, and lets the user send
 * replies or end the chat. A message passed in the intent is shown at once; when only an id is
 * passed, DoGetMessage fetches it and its onPostExecute builds the same header and list that
 * onCreate would. setUpChatHeader runs once per message, and loadChatData then either shows the
 * chats or fetches them, wires the input box for active messages and hands the list to
 * updateChatUI. Push events for the same message, pull to refresh and sending all go through these
 * async tasks, which share the message, the adapter and the initialNotificationLoad flag.
 */
package com.dravetra.activities;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetra.R;
import com.dravetra.adapters.ChatAdapter;
import com.dravetra.cache.CacheManager;
import com.dravetra.dto.Chat;
import com.dravetra.dto.Field;
import com.dravetra.dto.Links;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageResponse;
import com.dravetra.dto.MessageStatus;
import com.dravetra.dto.Participant;
import com.dravetra.dto.SendChatResponse;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.event.NotificationChatClosedEvent;
import com.dravetra.event.NotificationChatEvent;
import com.dravetra.event.NotificationEvent;
import com.dravetra.network.MessageClient;
import com.dravetra.network.NetworkHelper;
import com.dravetra.util.MessageListener;
import com.dravetra.util.MessageTextStorage;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChatActivity extends BaseActivity {
    public static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * One formatter shared by all instances; it formats the sent time shown in the header, after
     * the localized timestamp label.
     */
    private static DateTimeFormatter receivedFormatter =
            DateTimeFormat.forPattern("E, MMMM d, YYYY h:mm a");

    /**
     * Null until a message is loaded when the screen was opened with only "message_id";
     * getMessageId falls back to the intent extra in that window.
     */
    Message message;
    /**
     * True when the message's user id equals the signed-in user's id; it decides whose name is
     * shown as the chat partner in the header and the adapter.
     */
    boolean isRecipientMe;
    TextView patientView;
    TextView hospitalView;
    TextView roomView;
    TextView timestampView;
    ListView chatListView;
    EditText sendMessageView;
    TextView archiveLabel;
    ChatAdapter chatAdapter;
    Button sendChatButton;

    /**
     * Holds at most one playing stream, so starting a new sound stops any sound still playing; it
     * is released in onDestroy.
     */
    private SoundPool soundPool;
    private int chatSound;
    private int whooshSound;
    /**
     * Set by onNewChatEvent so that the next updateChatUI keeps the text being typed; updateChatUI
     * and onChatClosedEvent clear it again.
     */
    boolean initialNotificationLoad = false;
    SwipeRefreshLayout pullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_layout);

        // The layout may have no offline bar, so it is only toggled when present, starting from
        // the network state at creation time.
        noNetworkBar = findViewById(R.id.no_network);
        if (noNetworkBar != null) {
            if (NetworkHelper.isNetworkAvailable(this)) {
                noNetworkBar.setVisibility(View.GONE);
            } else {
                noNetworkBar.setVisibility(View.VISIBLE);
            }
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the sound pool for the notification when done.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        chatSound = soundPool.load(this, UserPrefs.getUserPrefs(this).getNotificationSound().getMp3ResourceId(), 1);
        whooshSound  = soundPool.load(this,  R.raw.end_chat, 1);

        patientView = (TextView) findViewById(R.id.chat_patient_value);
        hospitalView = (TextView) findViewById(R.id.chat_hospital_value);
        roomView = (TextView) findViewById(R.id.chat_room_value);
        timestampView = (TextView) findViewById(R.id.chat_timestamp);
        chatListView = (ListView) findViewById(R.id.chat_list);
        sendMessageView = (EditText) findViewById(R.id.chat_send_message);
        archiveLabel = (TextView) findViewById(R.id.chat_archive_label);
        archiveLabel.setVisibility(View.GONE);
        sendChatButton = (Button) findViewById(R.id.new_chat_send);

        sendChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(
                R.id.chat_ptr);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshChatList();
            }
        });

        pullToRefreshLayout.setColorScheme(R.color.site_blue,
                R.color.site_green, R.color.site_orange,
                R.color.site_red);

        // Get for extras
        Bundle extras = getIntent().getExtras();
        // A full message is shown straight away; its notification, if the cache holds one for this
        // message as a chat, is cancelled and dropped from the cache so it no longer shows once
        // the chat is open.
        if (extras != null && extras.containsKey("message")) {
            this.message = (Message) extras.getSerializable("message");
            Integer notificationId = CacheManager.getInstance().getNotificationCache().
                    getNotificationId(message.getId(), NotificationEvent.NotificationType.CHAT);
            if (notificationId != null) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                CacheManager.getInstance().getNotificationCache().
                        removeNotification(message.getId(), NotificationEvent.NotificationType.CHAT);
            }
            // Computed before setUpChatHeader because buildChatHeaderSection reads it to pick the
            // partner name.
            this.isRecipientMe = message.getUser().getId().
                    equals(UserPrefsOauth.getUserPrefs(this).getId());
            setUpChatHeader(this.message);
            loadChatData(this.message);

        } else if (extras != null && extras.containsKey("message_id")) {
            executeAsyncTask(new DoGetMessage(true),
                    new String[]{extras.getString("message_id")});
        }  else {
            // Without either extra there is nothing to display, so the screen closes.
            finish();
        }
    }

    /**
     * Refetches the current message for pull to refresh; when executeAsyncTask returns false no
     * task will stop the spinner, so it is stopped here instead of spinning on.
     */
    private void refreshChatList() {
            // Flag is that we checked for updates so we will
            // not keep checking on an error
        boolean attempting = executeAsyncTask(new DoGetMessage(false),
                    new String[]{getMessageId()});
            if (!attempting && pullToRefreshLayout != null &&
                    pullToRefreshLayout.isRefreshing()) {
                pullToRefreshLayout.setRefreshing(false);
            }

    }

    /** The loaded message's id, or while it is still loading, the id the screen was opened with. */
    private String getMessageId() {
        return message != null ? message.getId() : getIntent().getStringExtra("message_id");
    }

    /**
     * Fills the header fields, adds the message's first text as a non-selectable list header row,
     * and shows the archive label only for inactive messages. It must run once per message, since
     * each call adds another header row.
     */
    private void setUpChatHeader(Message msg) {
        buildChatHeaderSection();
        View chatHeader = createChatHeader();
        if (chatHeader != null) {
            chatListView.addHeaderView(chatHeader, null, false);
        }

        if (!msg.isActive()) {
            archiveLabel.setVisibility(View.VISIBLE);
        } else {
            archiveLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the first field whose type is "message", ignoring case, as the header row's text; with
     * no such field, or an empty value, it returns null and no row is added.
     */
    private View createChatHeader() {
        String text = "";
        if (message.getFields() != null && message.getFields().size() > 0) {
            for (Field f : message.getFields()) {
                if (f.getType().equalsIgnoreCase("message")) {
                    text = f.getTextValue();
                    break;
                }
            }
        }

        View chatHeader = null;
        if (!"".equals(text)) {
            chatHeader = getLayoutInflater().inflate(R.layout.chat_row, chatListView, false);
            LinearLayout container = (LinearLayout) chatHeader.findViewById(R.id.chat_row_container);
            TextView body = (TextView) chatHeader.findViewById(R.id.chat_body);
            TextView time = (TextView) chatHeader.findViewById(R.id.chat_time);
            TextView sender = (TextView) chatHeader.findViewById(R.id.chat_sender);
            View leftBlock = chatHeader.findViewById(R.id.chat_block_left);
            View rightBlock = chatHeader.findViewById(R.id.chat_block_right);

            body.setText(text);
            // Relative time such as minutes or days ago, resolved to the minute and falling back
            // to an absolute date past one day.
            time.setText(DateUtils.getRelativeDateTimeString(this, message.getCreated().getMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString());

            String chattingName = message.getSender().getName();
            String myName = UserPrefsOauth.getUserPrefs(this).getFirstName() + " " +
                    UserPrefsOauth.getUserPrefs(this).getLastName();

            // If the chat message originated from me
            boolean originatedFromMe = message.getSender().getName().equals(myName);

            // Set up the text display
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Rows from the other person are aligned right with the right block shown; rows from
            // the user are aligned left with the left block shown.
            if (!originatedFromMe) {
                sender.setText(chattingName);
                params.gravity = Gravity.RIGHT;
                container.setLayoutParams(params);
                leftBlock.setVisibility(View.GONE);
                rightBlock.setVisibility(View.VISIBLE);
            }
            else {
                sender.setText(chattingName);
                params.gravity = Gravity.LEFT;
                container.setLayoutParams(params);
               leftBlock.setVisibility(View.VISIBLE);
                rightBlock.setVisibility(View.GONE);
            }


        }
        return chatHeader;
    }

    /**
     * Chooses between two header layouts: without a patient name it hides the hospital and room
     * lines and shows either who the chat is with or a no-patient text; with one it shows patient,
     * hospital and room. Each line is label plus value with only the label styled gray.
     */
    private void buildChatHeaderSection() {

        TextAppearanceSpan labelTextStyle = new TextAppearanceSpan(this,
                R.style.bc_default_text_small_gray);

        // Build Chat header information
        if (StringUtils.isBlank(message.getPatientName())) {
            hospitalView.setVisibility(View.GONE);
            roomView.setVisibility(View.GONE);

            // The partner is named only for messages whose origin is "app" and that have another
            // participant; any other message gets the no-patient text.
            Participant otherPerson = message.getOtherParticipant();
            // Add name of chat.
            if ("app".equals(message.getOrigin()) && otherPerson != null) {
                String chattingWithLabel = getString(R.string.chat_with_label);
                String chattingName;
                // When the user is the recipient the partner is the sender, otherwise the
                // message's user.
                if (!this.isRecipientMe) {
                    chattingName = message.getUser().getName().toString();
                } else {
                    chattingName =message.getSender().getName();
                }

                SpannableString chatting = new SpannableString(chattingWithLabel + chattingName);
                // The span covers offsets 0 to the label length, exclusive at both ends, so with a
                // 6-character label only characters 0 to 5 are gray and the value keeps the view's
                // own style.
                chatting.setSpan(labelTextStyle, 0, chattingWithLabel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                patientView.setText(chatting);

            } else {
                patientView.setText(getString(R.string.chat_no_patient_info));
            }
        } else {
            hospitalView.setVisibility(View.VISIBLE);
            roomView.setVisibility(View.VISIBLE);

            String patientLabel = getString(R.string.chat_patient_label);
            String hospitalLabel = getString(R.string.chat_hospital_label);
            String roomLabel = getString(R.string.chat_room_label);
            SpannableString patientName = new SpannableString(patientLabel + message.getPatientName());
            SpannableString hospitalName = new SpannableString(hospitalLabel + message.getHospitalName());
            SpannableString roomNumber = new SpannableString(roomLabel + message.getRoomNumber());

            patientName.setSpan(labelTextStyle, 0, patientLabel.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hospitalName.setSpan(labelTextStyle, 0, hospitalLabel.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            roomNumber.setSpan(labelTextStyle, 0, roomLabel.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            patientView.setText(patientName);
            hospitalView.setText(hospitalName);
            roomView.setText(roomNumber);
        }

        // The timestamp line is built in both layouts, from the message's sent time.
        String timestampLabel = getString(R.string.chat_timestamp_label);
        String timestampString = receivedFormatter.print(message.getSent());
        SpannableString sentTimestamp = new SpannableString(timestampLabel + timestampString);
        sentTimestamp.setSpan(labelTextStyle, 0, timestampLabel.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timestampView.setText(sentTimestamp);


    }

    /**
     * Loads chat data for this activity
     */
    private void loadChatData(Message message) {
        // Makes onCreateOptionsMenu run again so the end-chat item reflects the active state of
        // the message just loaded.
        invalidateOptionsMenu();

        final String messageId = message.getId();

        // Show chat list
        if (message.getChats() == null) {

            Links messageLinks = message.getLinks();
            if (messageLinks != null && StringUtils.isNotEmpty(messageLinks.getChats())) {
                executeAsyncTask(new DoGetMessage(false),
                        new String[]{messageLinks.getChats()});
            } else { // Pass in empty Chat Array
                updateChatUI(message.getChats());
            }
        } else {
            updateChatUI(message.getChats());
        }

        // Only active chats accept input; for closed ones the input and send button are hidden.
        if (message.isActive()) {
            sendMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The keyboard's send action behaves like the send button; other editor
                    // actions return false so the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendMessage();
                        handled = true;
                    }
                    return handled;
                }
            });

            // Cache the message text as it changes
            sendMessageView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable edt) {
                    // Typing clears the empty-field error that sendMessage sets.
                    if (edt.length() > 0 && sendMessageView.getError() != null) {
                        sendMessageView.setError(null);
                    }
                    // Every edit stores the draft under this message's id, so leaving and
                    // reopening the chat restores unsent text.
                    MessageTextStorage.setText(messageId, edt.toString());
                }
            });
            // Restores a stored draft and puts the cursor after its last character.
            if (MessageTextStorage.hasText(messageId)) {
                sendMessageView.setText(MessageTextStorage.getText(messageId));
                sendMessageView.setSelection(sendMessageView.getText().length());
            }
        } else {
            sendMessageView.setVisibility(View.GONE);
            sendChatButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus is registered only between onResume and onPause, so chat, close and network
        // events reach this screen only while it is in the foreground.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Reacts only to the message being shown: it cancels the push notification using the id stored
     * in the event payload, hides the input, shows the archive label, and refetches so the list
     * and state come from the server.
     */
    @Subscribe
    public void onChatClosedEvent(NotificationChatClosedEvent closedEvent) {
        String messageId = closedEvent.getMessageId();
        if (messageId.equals(getMessageId())) {
            // You should update the list
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(closedEvent.getPayload().getInt("com.urbanairship.push.NOTIFICATION_ID"));

            // Cleared so the refetch after closing resets the input as usual.
            initialNotificationLoad = false;
            Toast.makeText(this, "Chat Session Closed", Toast.LENGTH_LONG).show();
            sendMessageView.setVisibility(View.GONE);
            sendChatButton.setVisibility(View.GONE);

            // Update archive status
            if (archiveLabel != null) {
                archiveLabel.setVisibility(View.VISIBLE);
            }
            executeAsyncTask(new DoGetMessage(false),
                    new String[]{messageId});
        }
    }

    /**
     * For a new chat on the message being shown it cancels that notification, plays the chat sound
     * and refetches the message to append the new rows.
     */
    @Subscribe
    public void onNewChatEvent(NotificationChatEvent chatEvent) {
        String messageId = chatEvent.getMessageId();
        if (messageId.equals(getMessageId())) {
            // You should update the list
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(chatEvent.getPayload().getInt("com.urbanairship.push.NOTIFICATION_ID"));

            // Play the notification sound
            soundPool.play(chatSound, 1, 1, 0, 0, 1);
            // Tells the following updateChatUI to keep whatever the user is typing when the pushed
            // chat arrives.
            initialNotificationLoad = true;
            executeAsyncTask(new DoGetMessage(false),
                    new String[]{messageId});
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        // A closed chat hides "end chat" and the input.
        if (message != null) {
            // With no message yet, the full menu is shown; onCreateOptionsMenu runs again from
            // loadChatData once the message arrives.
            if (!message.isActive()) {
                menu.findItem(R.id.menu_chat_end).setVisible(false);
                sendMessageView.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /*
     * Events associated with the menu.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ending the chat sends CLOSED for this message; DoUpdateMessage closes the screen when
        // the server accepts it.
        if (item.getItemId() == R.id.menu_chat_end && message != null) {
            executeAsyncTask(new DoUpdateMessage(this),
                    new Serializable[]{message.getId(), MessageStatus.CLOSED});
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the message
     */
    private void sendMessage() {
        String chatString = sendMessageView.getText().toString();

        // Do the chat string isn't empty and works
        if (StringUtils.isEmpty(chatString)) {
            sendMessageView.setError(getString(R.string.error_default_empty_field));
        } else if (message != null) {

            // Clear the cached storage of the message
            MessageTextStorage.clearText(message.getId());

            // Build pending message
            Chat pendingChat = new Chat();
            pendingChat.setBody(chatString);
            pendingChat.setSent(new DateTime());
            pendingChat.setMe(true);
            pendingChat.setPending(true);

            addNewChatToList(pendingChat);
            // The text is captured now, so edits made while the request runs do not change what is
            // sent.
            executeAsyncTask(new DoPostChatMessage(message.getId(), chatString));
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void addNewChatToList(Chat chat) {
        chatAdapter.addChat(chat);
    }

    /**
     * Adds a new row marked as an error, built from the text still in the input box when the send
     * failed, since the box is only cleared on success.
     */
    private void setPendingToError() {
        String chatString = sendMessageView.getText().toString();
        Chat pendingChat = new Chat();
        pendingChat.setBody(chatString);
        pendingChat.setSent(new DateTime());
        pendingChat.setMe(true);
        pendingChat.setError(true);
        addNewChatToList(pendingChat);
    }

    /**
     * Chat list has been updated
     * @param chats
     */
    private void updateChatUI(List<Chat> chats) {

        // Fix null pointer
        if (chats == null) {
            chats = new ArrayList<Chat>();
        }

        // Do things based on the active state of the message
        if (message.isActive()) {
            pullToRefreshLayout.setEnabled(true);

            // If the message is unread, let the Main Activity know to reload
            if (message.hasUnreadChatForMe(UserPrefsOauth.getUserPrefs(this).getId())) {
                MessageListener.setMessageRefreshNeeded(true);
            }
            updateMessage(this, message, MessageStatus.READ);

            // Outside a push-driven load the input is emptied and loses focus, which also hides
            // the keyboard focus from the text box.
            if (!initialNotificationLoad) {
                this.sendMessageView.setText("");
                this.sendMessageView.clearFocus();
            }

        } else {
            // Closed messages cannot be refreshed by pulling and have no input.
            pullToRefreshLayout.setEnabled(false);
            sendMessageView.setVisibility(View.GONE);
        }

        String chattingName;
        // Same partner choice as in the header: the sender when the user is the recipient,
        // otherwise the message's user.
        if (!this.isRecipientMe) {
            chattingName = this.message.getUser().getName().toString();
        } else {
            chattingName = this.message.getSender().getName();
        }

        // If no chats go an initialize
        if (chatAdapter == null) {
            chatAdapter = new ChatAdapter(this, chats,
                    this.message.getParticipants(), chattingName, !this.message.isActive());
            chatListView.setAdapter(chatAdapter);
        } else {
            // add messages to the list
            chatAdapter.resetParticipants(this.message.getParticipants());
            // Only new chats at the end are appended: with 3 rows shown and 5 chats fetched,
            // newCount is 2 and chats at index 3 and 4 are added. A list that is not longer than
            // the adapter's current count replaces the adapter with one built from the fetched
            // list.
            if (chats.size() > chatAdapter.getCount()) {
                int newCount = chats.size() - chatAdapter.getCount();
                int startIndex = chatAdapter.getCount();
                for (int i = 0; i < newCount; i++) {
                    chatAdapter.addChat(chats.get(startIndex));
                    startIndex++;
                }
            } else {
                chatAdapter = new ChatAdapter(this, chats,
                        this.message.getParticipants(), chattingName, !this.message.isActive());
                chatListView.setAdapter(chatAdapter);
            }
            chatAdapter.notifyDataSetChanged();
        }
        // Cleared after each update so only the load started by one push keeps the typed text.
        initialNotificationLoad = false;
    }

    @Subscribe
    public void handleNetworkChangeEvent(NetworkStatusEvent event) {
        consumeNetworkEvent(event, TAG);
    }

    /*
     * Async Task for loading a single Message
     */
    private class DoGetMessage extends AsyncTask<String, Void, MessageResponse> {
        /**
         * Only decides whether the swipe spinner starts in onPreExecute; the spinner is stopped in
         * onPostExecute in both cases.
         */
        private boolean showProgressDialog;

        public DoGetMessage(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (showProgressDialog &&
                    pullToRefreshLayout != null) {
                pullToRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected MessageResponse doInBackground(String... params) {
            String messageId = params[0];
            MessageClient client = MessageClient.getClient(ChatActivity.this);
            return client.getMessage(messageId);
        }

        @Override
        protected void onPostExecute(MessageResponse messageResponse) {
            if (pullToRefreshLayout.isRefreshing()) {
                pullToRefreshLayout.setRefreshing(false);
            }
            // On success the loaded message replaces the field and isRecipientMe is worked out
            // again before any view reads it; a null or failed response shows the error message
            // and leaves the current screen as it is.
            if (messageResponse != null && messageResponse.isSuccess()) {
                boolean firstLoad = message == null;
                message = messageResponse.getMessage();
                isRecipientMe = message.getUser().getId().
                        equals(UserPrefsOauth.getUserPrefs(ChatActivity.this).getId());
                // The first load of a chat opened by bare id (by its own fetch, a pull to refresh
                // or a push) sets up the header as onCreate does for a message extra.
                if (firstLoad) {
                    setUpChatHeader(message);
                }
                loadChatData(message);
            } else {
                showNetworkErrorMessage(ChatActivity.this, messageResponse);
            }
        }
    }

    /*
     * Async Task for updating the status of a Message
     */
    private class DoUpdateMessage extends AsyncTask<Object, Void, MessageResponse> {
        Context context;

        public DoUpdateMessage(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(ChatActivity.this);
        }

        @Override
        protected MessageResponse doInBackground(Object... params) {
            String messageId = (String) params[0];
            MessageStatus messageStatus = (MessageStatus) params[1];
            MessageClient client = MessageClient.getClient(context);
            return client.updateMessage(messageId, messageStatus);
        }

        @Override
        protected void onPostExecute(MessageResponse response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A successful update flags the main list to reload and closes this screen, so ending
            // a chat returns the user to the list.
            if (response != null && response.isSuccess()) {
                MessageListener.setMessageRefreshNeeded(true);
                finish();
            } else {
                showNetworkErrorMessage(ChatActivity.this, response);
            }
        }
    }

    /**
     * Posts the typed text for the given message id in the background.
     */
    private class DoPostChatMessage extends AsyncTask<Void, Void, SendChatResponse> {

        String messageId;
        String chatText;

        private DoPostChatMessage(String messageId, String chatText) {
            this.messageId = messageId;
            this.chatText = chatText;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SendChatResponse doInBackground(Void... params) {
            MessageClient client = MessageClient.getClient(ChatActivity.this);
            return client.sendChatMessage(messageId, chatText);
        }

        @Override
        protected void onPostExecute(SendChatResponse response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On success a quiet whoosh plays at a quarter volume, the input is cleared, the chat
            // returned by the server is appended and the main list is flagged to reload.
            if (response != null && response.isSuccess()) {
                soundPool.play(whooshSound, 0.25f, 0.25f, 0, 0, 1f);
                sendMessageView.getText().clear();
                addNewChatToList(response.getChat());
                MessageListener.setMessageRefreshNeeded(true);
            } else {
                // On failure the error is shown and an error row is added, with the input kept so
                // the text can be sent again.
                showNetworkErrorMessage(ChatActivity.this, response);
                setPendingToError();
            }
        }
    }
}
