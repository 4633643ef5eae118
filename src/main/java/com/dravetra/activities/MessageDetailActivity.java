/*
 * Shows one message in detail: a header with a name and number, the date, the message text and
 * call, callback, archive and add-participant controls, above a list of the message's other
 * fields. onCreate builds the header and then either draws a message passed in the intent or
 * fetches one by id. Every later refresh goes through DoGetMessage, whose success path calls
 * loadContent. loadContent stores the message in the shared message field, redraws the header,
 * marks the message read and rebinds the buttons. Event-bus handlers refetch the message on screen
 * when a push about it arrives. Archiving and adding participants run as background tasks that set
 * the MessageListener refresh flag on success.
 */
package com.dravetra.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetra.R;
import com.dravetra.adapters.MessageFieldRowAdapter;
import com.dravetra.cache.CacheManager;
import com.dravetra.cache.UsersCacheResponse;
import com.dravetra.dto.BaseResponse;
import com.dravetra.dto.CallbackResponse;
import com.dravetra.dto.Field;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageResponse;
import com.dravetra.dto.MessageStatus;
import com.dravetra.dto.Participant;
import com.dravetra.dto.User;
import com.dravetra.dto.UsersResponse;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.event.NotificationChatClosedEvent;
import com.dravetra.event.NotificationChatEvent;
import com.dravetra.event.NotificationConfirmEvent;
import com.dravetra.event.NotificationEvent;
import com.dravetra.network.CallbackClient;
import com.dravetra.network.MessageClient;
import com.dravetra.network.NetworkHelper;
import com.dravetra.network.UserClient;
import com.dravetra.util.MessageDisplayHelper;
import com.dravetra.util.MessageListener;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;
import com.squareup.otto.Subscribe;
import com.squareup.phrase.Phrase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MessageDetailActivity extends BaseActivity {

    public static final String TAG = MessageDetailActivity.class.getSimpleName();
    /**
     * Shared by all instances and used only in loadContent to print the message's creation time
     * into dateView.
     */
    static DateTimeFormatter receivedFormatter = DateTimeFormat.forPattern("E, MMMM d, YYYY h:mm a");
    /**
     * Request code that onActivityResult matches to know a result came from the participant
     * chooser started by the add-participant button.
     */
    private final static int REQUEST_CHOOSE_RECIPIENT = 1000;
    /**
     * Sound id returned by SoundPool.load in onCreate and passed to play when a chat event
     * arrives.
     */
    private int chatSound;
    ArrayList<User> localUsers;
    TextView nameView;
    TextView numberView;
    TextView dateView;
    TextView messageView;
    TextView viewLabelView;
    TextView ivrChatView;
    LinearLayout callbackWithIdButton;
    LinearLayout callBackWithoutIdButton;
    ListView listView;
    Button archiveMessageButton;
    View archiveMessage;
    Button addParticipantButton;

    /**
     * Filled by setupParticipantsStuff with the users from a successful users response.
     */
    List<User> users;

    private SoundPool soundPool;

    private Message message; // used to keep messages in sync. (participants)

    View messageDetailHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail_list_layout);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // A pool with at most one stream at a time, so a new chat sound can't overlap another. The
        // pool is released in onDestroy.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // chat sound
        chatSound = soundPool.load(this, UserPrefs.getUserPrefs(this).getNotificationSound().getMp3ResourceId(), 1);

        // The header is inflated separately and added with addHeaderView, so the message summary
        // scrolls with the field rows set by loadContent.
        listView = (ListView) findViewById(R.id.message_detail_item_list);
        archiveMessageButton = (Button) findViewById(R.id.message_detail_archive_message);

        LayoutInflater inflater = LayoutInflater.from(this);
        messageDetailHeader = inflater.inflate(R.layout.message_detail_layout, null, false);

        // Sets the base class's noNetworkBar from the header and shows it at once if there is no
        // network, so its first state matches connectivity before any network event arrives.
        noNetworkBar = messageDetailHeader.findViewById(R.id.no_network);
        if (noNetworkBar != null) {
            if (NetworkHelper.isNetworkAvailable(this)) {
                noNetworkBar.setVisibility(View.GONE);
            } else {
                noNetworkBar.setVisibility(View.VISIBLE);
            }
        }

        nameView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_name);
        numberView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_number);
        dateView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_date);
        messageView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_message);
        viewLabelView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_view_label);
        ivrChatView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_view_ivr_label);
        callbackWithIdButton = (LinearLayout) messageDetailHeader.findViewById(R.id.message_detail_callback_id);
        callBackWithoutIdButton = (LinearLayout) messageDetailHeader.findViewById(R.id.message_detail_callback_no_id);
        addParticipantButton = (Button) messageDetailHeader.findViewById(R.id.message_detail_add_participant);

        TextView callbackWithIdText = (TextView) messageDetailHeader.findViewById(R.id.message_detail_callback_id_text);

        // Both callback buttons use the same two-line span layout: for a first line of length n,
        // bold and the bold blue style cover 0 to n, and the small blue style covers n to the end,
        // including the joining newline.
        String firstLine = getString(R.string.message_detail_callback);
        String secondLine = getString(R.string.message_detail_show_callerid);
        String fullLine = firstLine + "\n" + secondLine;

        SpannableString callbackWithIdSpan = new SpannableString(fullLine);
        callbackWithIdSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLine.length(), 0);
        callbackWithIdSpan.setSpan(new TextAppearanceSpan(this, R.style.bc_default_text_bold_blue), 0, firstLine.length(),
                0);
        callbackWithIdSpan.setSpan(new TextAppearanceSpan(this, R.style.bc_default_text_blue_small), firstLine.length(),
                fullLine.length(), 0);
        callbackWithIdText.setText(callbackWithIdSpan);

        TextView callbackWithNoId = (TextView) messageDetailHeader.findViewById(R.id.message_detail_callback_no_id_text);
        firstLine = getString(R.string.message_detail_callback);
        secondLine = getString(R.string.message_detail_block_callerid);
        fullLine = firstLine + "\n" + secondLine;

        SpannableString callbackWithNoIdSpan = new SpannableString(fullLine);
        callbackWithNoIdSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLine.length(), 0);
        callbackWithNoIdSpan.setSpan(new TextAppearanceSpan(this, R.style.bc_default_text_bold_blue), 0, firstLine.length(),
                0);
        callbackWithNoIdSpan.setSpan(new TextAppearanceSpan(this, R.style.bc_default_text_blue_small), firstLine.length(),
                fullLine.length(), 0);

        callbackWithNoId.setText(callbackWithNoIdSpan);

        archiveMessage = messageDetailHeader.findViewById(R.id.message_detail_archived_message);

        // The header must be attached before any adapter is set, which happens later in
        // loadContent.
        listView.addHeaderView(messageDetailHeader);

        // With no extras, or neither key present, there is nothing to load and the activity
        // finishes.
        Bundle extras = getIntent().getExtras();
        // we will either get the message or the message id from our intent, depending on where it
        // came from

        if ((extras != null) && extras.containsKey("message")) {
            // this case we have all the message we need to be off and running.
            Message messageTemp = (Message) extras.getSerializable("message");
            // loadContent assigns the message field, so the lines below can read message.getId()
            // from it.
            loadContent(messageTemp);
            // attempt to cancel the notification that brought the user to the activity.
            Integer notificationId = CacheManager.getInstance().getNotificationCache()
                    .getNotificationId(message.getId(), NotificationEvent.NotificationType.NEW);

            // A NEW-type notification id is cached only if one was shown for this message. It is
            // cancelled in the system and then removed from the cache so it isn't cancelled twice.
            if (notificationId != null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                CacheManager.getInstance().getNotificationCache()
                        .removeNotification(message.getId(), NotificationEvent.NotificationType.NEW);
            }

        } else if ((extras != null) && extras.containsKey("message_id")) {
            // we only have the message_id for a new chat notification so we need
            // to make another call to get the message details and loadContent will
            // handle that scenario.
            String messageId = extras.getString("message_id");
            // Without a progress dialog. The screen stays empty until DoGetMessage succeeds and
            // calls loadContent.
            executeAsyncTask(new DoGetMessage(this, false), messageId);
        } else {
            // nothing to show
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus delivers events to the handlers below only while registered, so pushes that
        // arrive while paused are not seen here.
        EventBusProvider.getInstance().register(this);

        // reload the message if it is loaded and a refresh was requested
        if ((message != null) && MessageListener.peekMessageRefreshNeeded()) {
            // Refetches only when a message is already shown and MessageListener reports that a
            // refresh is needed.
            executeAsyncTask(new DoGetMessage(this, false), message.getId());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pool is released only here, so chatSound must not be played after destroy.
        soundPool.release();
    }

    /** The loaded message's id, or while it is still loading, the id the screen was opened with. */
    private String getMessageId() {
        return message != null ? message.getId() : getIntent().getStringExtra("message_id");
    }

    @Subscribe
    public void onEvent(NotificationChatEvent event) {
        String messageId = event.getMessageId();
        // While the first fetch is still running, message is null, so the id the screen was opened
        // with is compared.
        if (!messageId.equals(getMessageId())) {
            // this event isn't about this message
            return;
        }

        // Full left and right volume, priority 0, no looping, normal rate.
        soundPool.play(chatSound, 1, 1, 0, 0, 1);
        Toast.makeText(this, "New Chat Received", Toast.LENGTH_LONG).show();
        // The refetch redraws the header through loadContent, so new chat content shows without
        // reopening the screen.
        executeAsyncTask(new DoGetMessage(this, false), messageId);

    }

    @Subscribe
    public void onEvent(NotificationChatClosedEvent event) {
        String messageId = event.getMessageId();
        // The same guard as the chat event.
        if (!messageId.equals(getMessageId())) {
            // this event isn't about this message
            return;
        }

        // dismiss the push notification for this event
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id to cancel is read from the push payload rather than from the
        // notification cache used in onCreate.
        notificationManager.cancel(event.getPayload().getInt("com.urbanairship.push.NOTIFICATION_ID"));

        Toast.makeText(this, "Chat Session Closed", Toast.LENGTH_LONG).show();
        executeAsyncTask(new DoGetMessage(this, false), messageId);

    }

    @Subscribe
    public void onEvent(NotificationConfirmEvent event) {
        String messageId = event.getMessageId();

        // The same guard as the other notification handlers. Events for a different message are
        // ignored.
        if (!messageId.equals(getMessageId())) {
            // this event isn't about this message
            return;
        }

        // dismiss the push notification for this event
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the push notification by the id carried in the event payload, as the chat-closed
        // handler does.
        notificationManager.cancel(event.getPayload().getInt("com.urbanairship.push.NOTIFICATION_ID"));

        Toast.makeText(this, "Message viewed by recipient", Toast.LENGTH_LONG).show();
        // Refetches so the read status shown reflects the recipient having viewed the message.
        executeAsyncTask(new DoGetMessage(this, false), messageId);
    }

    /**
     * Does nothing unless the users response succeeded. The participant names are shown only for a
     * multi message whose participant list is not null.
     */
    private void setupParticipantsStuff(UsersResponse usersResponse) {
        if ((usersResponse != null) && usersResponse.isSuccess()) {
            users = usersResponse.getUsers();
            if ((message.getParticipants() != null) && message.isMulti()) {
                View participantsSection = findViewById(R.id.participants_section);
                if (participantsSection != null) {
                    participantsSection.setVisibility(View.VISIBLE);
                }

                // Each participant id becomes a user's display text, or "Unknown" when no user in
                // the response has that id.
                ArrayList<String> names = getParticipantNames(message.getParticipants(), users);

                TextView participantsNames = (TextView) findViewById(R.id.participants_names);
                if (participantsNames != null) {
                    participantsNames.setText(StringUtils.join(names, ", "));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the base class.
        if (requestCode == REQUEST_CHOOSE_RECIPIENT) {
            if (resultCode == RESULT_OK) {
                // The chooser returns the picked ids under "user_ids". They are sent with the
                // message id and an extra progress dialog.
                ArrayList<String> userIds = data.getStringArrayListExtra("user_ids");
                // attempt to update the participant list with an asyn. call
                executeAsyncTask(new DoAddParticipant(this, true), message.getId(), userIds);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadContent(Message message) {
        this.message = message;

        // Compares the message's user with the signed-in user's id to decide whose name and number
        // the header shows.
        boolean isRecipientMe = message.getUser().getId().equals(UserPrefsOauth.getUserPrefs(this).getId());
        if (!isRecipientMe) {
            // For a message whose user is not me, these values are always replaced by one of the
            // two branches below.
            nameView.setText(message.getUser().getName().toString());
            numberView.setText(PhoneNumberUtils.formatNumber(message.getUser().getPhone()));

            // The sender is treated as me when the sender name matches my first and last name
            // joined by a space, ignoring case.
            String myname = UserPrefsOauth.getUserPrefs(this).getFirstName() + " "
                    + UserPrefsOauth.getUserPrefs(this).getLastName();
            // If the sender is not me set it name and number to sender
            if (!message.getSender().getName().equalsIgnoreCase(myname)) {

                // Example: my name is "Ann Lee" and the sender is "Bob Ray", so the sender's name
                // and callback number are shown.
                nameView.setText(message.getSender().getName());
                numberView.setText(PhoneNumberUtils.formatNumber(message.getSender().getCallback()));
            } else {
                // The sender is me, so the header shows the message's user and phone instead.
                nameView.setText(message.getUser().getName().toString());
                numberView.setText(PhoneNumberUtils.formatNumber(message.getUser().getPhone()));
            }

        } else {
            // The message is addressed to me, so the sender and the sender's callback number are
            // shown.
            nameView.setText(message.getSender().getName());
            numberView.setText(PhoneNumberUtils.formatNumber(message.getSender().getCallback()));
        }

        // populate the view with the message data
        Field messageField = message.getMessageField();
        // Each branch below puts one string into the same message_details_message template: no
        // field gives the no-message text; a recorded field gives the transcription, the IVR
        // no-message text or the no-message text; otherwise the field's text is used.
        if (messageField == null) {
            messageView.setText(Phrase.from(this, R.string.message_details_message)
                    .put("message", getString(R.string.message_details_no_message_text)).format());
        } else if (messageField.isRecorded()) {
            if (messageField.getRecording() != null) {
                // A recording that exists but is not transcribed shows the IVR no-message text
                // instead of its text.
                if (messageField.getRecording().isTranscribed()) {
                    messageView.setText(Phrase.from(this, R.string.message_details_message)
                            .put("message", messageField.getRecording().getText()).format());
                } else {
                    messageView.setText(Phrase.from(this, R.string.message_details_message)
                            .put("message", getString(R.string.message_details_no_message_text_ivr)).format());
                }
            } else {
                messageView.setText(Phrase.from(this, R.string.message_details_message)
                        .put("message", getString(R.string.message_details_no_message_text)).format());

            }
        } else {
            // text may be null, e.g. for a recording field
            if (messageField.getTextValue() == null) {
                // A text-less field of type "recording", ignoring case, gets the IVR wording; any
                // other type gets the generic no-message wording.
                if ("recording".equalsIgnoreCase(messageField.getType())) {
                    messageView.setText(Phrase.from(this, R.string.message_details_message)
                            .put("message", getString(R.string.message_details_no_message_text_ivr)).format());
                } else {
                    messageView.setText(Phrase.from(this, R.string.message_details_message)
                            .put("message", getString(R.string.message_details_no_message_text)).format());
                }
            } else {
                messageView.setText(Phrase.from(this, R.string.message_details_message)
                        .put("message", messageField.getTextValue()).format());
            }
        }

        // The date shown is the message's creation time, printed with the shared formatter.
        dateView.setText(receivedFormatter.print(message.getCreated()));

        // Linkify runs after the text is set, so links come from the final text. The number view
        // links only phone numbers.
        Linkify.addLinks(messageView, Linkify.ALL);
        Linkify.addLinks(numberView, Linkify.PHONE_NUMBERS); // only phone linkify

        // make a adapter for other fields
        MessageFieldRowAdapter adapter = new MessageFieldRowAdapter(this, message.getFieldsSansHeaderContent());
        // show the archived message label and hide the button
        if (message.isArchived()) {
            // Archived messages show the archived label in place of the archive button; active
            // ones show the button.
            archiveMessage.setVisibility(View.VISIBLE);
            archiveMessageButton.setVisibility(View.GONE);
        } else {
            archiveMessage.setVisibility(View.GONE);
            archiveMessageButton.setVisibility(View.VISIBLE);
        }
        // Setting a new adapter replaces any rows from an earlier load, so each refetch redraws
        // the field list.
        listView.setAdapter(adapter);

        // Sends a READ status update only when the message is unread, so each refetch doesn't
        // repeat it.
        if (!message.isRead()) {
            updateMessage(this, message, MessageStatus.READ);
        }

        // Rebinds the click listeners on each load so they capture the newest message object.
        setupButtonListeners(message);

        // Don't allow adding participants for archived messages.
        if (message.isArchived()) {
            // The add button is hidden for archived messages. Otherwise it is shown and rebound.
            if (addParticipantButton != null) {
                addParticipantButton.setVisibility(View.GONE);
            }
        } else {
            if (addParticipantButton != null) {
                addParticipantButton.setVisibility(View.VISIBLE);
                // The click handler reads the message passed to loadContent, not the field, so it
                // uses the participants from the load that bound it.
                addParticipantButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The current participants' ids go to the chooser as filter_user_ids. With
                        // no participants the list is empty.
                        ArrayList<String> participantIds = new ArrayList<String>();
                        if (message.getParticipants() != null) {
                            for (Participant participant : message.getParticipants()) {
                                participantIds.add(participant.getId());
                            }
                        }
                        // make a call to choose participants.
                        Intent intent = new Intent(MessageDetailActivity.this, ChooseRecipientActivity.class);
                        // The chooser is asked to allow more than one pick. Its result comes back
                        // through onActivityResult under REQUEST_CHOOSE_RECIPIENT.
                        intent.putExtra("allow_multiple", true);
                        intent.putStringArrayListExtra("filter_user_ids", participantIds);
                        startActivityForResult(intent, REQUEST_CHOOSE_RECIPIENT);
                    }
                });
            }
        }

        // A cached users response is reused only if it exists, succeeded and has not expired.
        // Otherwise the list is fetched and cached by GetRecipientListAsync.
        UsersCacheResponse usersCacheResponse = CacheManager.getInstance().getUsersCache().getLastResponse();

        if ((usersCacheResponse != null) && (usersCacheResponse.getUsersResponse() != null)
                && usersCacheResponse.getUsersResponse().isSuccess() && !usersCacheResponse.isExpired()) {
            setupParticipantsStuff(usersCacheResponse.getUsersResponse()); // Uses the cached response.
        } else {
            // Load the reipient list asynchronously so it can be cached
            executeAsyncTask(new GetRecipientListAsync());
        }
    }

    /**
     * Both lists are walked in full for each participant, so the cost grows with participants
     * times users.
     */
    private ArrayList<String> getParticipantNames(List<Participant> participants, List<User> users) {

        ArrayList<String> names = new ArrayList<String>();
        for (Participant participant : participants) {
            String participantName = "Unknown";
            String participantId = participant.getId();

            for (User user : users) {
                // Ids are compared ignoring case. There is no break, so if several users match,
                // the last one's text wins.
                if (user.getId().equalsIgnoreCase(participantId)) {
                    participantName = user.toString();
                }
            }

            // Keeps the participants' order. Example: participants [a, b] with only a user whose
            // id is "A" gives [that user's text, "Unknown"].
            names.add(participantName);
        }

        return names;
    }

    /**
     * Sets the label icon and text, then attaches click handlers that capture the given message.
     */
    private void setupButtonListeners(Message message) {
        // MessageDisplayHelper sets the label's icon from the message. The text is then set to the
        // listen label for recordings and the chat label for everything else.
        MessageDisplayHelper.getDetailIcon(viewLabelView, message, this);
        if (message.isRecording()) {
            viewLabelView.setText(getString(R.string.message_detail_listen_label));
        } else {
            viewLabelView.setText(getString(R.string.message_detail_chat_label));
        }

        // The IVR chat label is always hidden here.
        ivrChatView.setVisibility(View.GONE);

        // Calling with caller id dials directly through ACTION_CALL, which on Android needs the
        // call-phone permission.
        callbackWithIdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same choice as the header: the message's user's phone when the message is not to
                // me, otherwise the sender's callback number.
                boolean isRecipientMe = message.getUser().getId()
                        .equals(UserPrefsOauth.getUserPrefs(MessageDetailActivity.this).getId());
                String uri;
                if (!isRecipientMe) {
                    uri = "tel:" + message.getUser().getPhone();
                } else {
                    uri = "tel:" + message.getSender().getCallback();
                }
                // The number is put after "tel:" as is, without the formatting used for display.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                MessageDetailActivity.this.startActivity(intent);

            }

        });

        // Calling without caller id doesn't dial. It asks the server to place a callback through
        // DoRequestCallback.
        callBackWithoutIdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The task is built with the message passed to setupButtonListeners.
                executeAsyncTask(new DoRequestCallback(message));

            }

        });

        // archiveMessageButton is looked up in the activity layout, not the header, and is checked
        // for null before binding.
        if (archiveMessageButton != null) {
            archiveMessageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    archiveMessage(message);
                }
            });
        }
    }

    /**
     * A null message does nothing. An active message asks for confirmation first; any other
     * message is sent at once. Both paths send the DELETED status.
     */
    private void archiveMessage(final Message message) {
        if (message != null) {
            if (message.isActive()) {
                // Only "Yes" starts the update. "Cancel" just closes the dialog and leaves the
                // message as it is.
                new AlertDialog.Builder(this).setTitle("Confirm Action").setMessage("Are you sure you want to archive this message?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	executeAsyncTask(new DoUpdateMessage(getApplicationContext(), message.getId(), MessageStatus.DELETED));
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                // Messages that are not active skip the dialog.
                executeAsyncTask(new DoUpdateMessage(getApplicationContext(), message.getId(), MessageStatus.DELETED));
            }
        }
    }

    /**
     * Network status events go to the base class's handler along with this class's tag.
     */
    @Subscribe
    public void handleNetworkChangeEvent(NetworkStatusEvent event) {
        consumeNetworkEvent(event, TAG);
    }

    /**
     * Fetches all users in the background, stores the response in the users cache with the current
     * time, and on success shows participant names.
     */
    public class GetRecipientListAsync extends AsyncTask<Void, Void, UsersResponse> {

        @Override
        protected void onPreExecute() {
            // Unlike DoGetMessage, this task always shows a progress dialog.
            showProgressDialog(MessageDetailActivity.this);
        }

        @Override
        protected void onPostExecute(UsersResponse usersResponse) {
            // The dialog is dismissed before success is checked, so it closes on failure as well.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Failure shows a network error; participant names are then left as they were.
            if ((usersResponse != null) && usersResponse.isSuccess()) {
                MessageDetailActivity.this.setupParticipantsStuff(usersResponse);
            } else {
                showNetworkErrorMessage(MessageDetailActivity.this, usersResponse);
            }
        }

        @Override
        protected UsersResponse doInBackground(Void... params) {
            // Runs off the main thread. The result is cached even if it failed, but loadContent
            // reuses only a successful, unexpired cached response.
            UsersResponse response = UserClient.getClient(MessageDetailActivity.this).getUsers();
            CacheManager.getInstance().getUsersCache().setLastResponse(response, System.currentTimeMillis());
            return response;

        }
    }

    /**
     * Fetches one message by the id passed as the first argument. On success it redraws the screen
     * through loadContent; on failure it shows a network error.
     */
    private class DoGetMessage extends AsyncTask<String, Void, MessageResponse> {

        Context context;
        boolean showProgress;

        /**
         * The context is used only to get the message client. showProgress controls whether a
         * dialog is shown before the fetch.
         */
        public DoGetMessage(Context context, boolean showProgress) {
            this.context = context;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            // Every caller in this class passes false, so refetches run without a dialog.
            if (showProgress) {
                showProgressDialog(MessageDetailActivity.this);
            }
        }

        @Override
        protected MessageResponse doInBackground(String... params) {
            // Only the first argument is read. Callers pass exactly one message id.
            String messageId = params[0];
            MessageClient client = MessageClient.getClient(context);
            return client.getMessage(messageId);
        }

        @Override
        protected void onPostExecute(MessageResponse messageResponse) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A null response, such as when no response was returned, takes the error path with
            // the null passed on.
            if ((messageResponse != null) && messageResponse.isSuccess()) {
                loadContent(messageResponse.getMessage());
            } else {
                showNetworkErrorMessage(MessageDetailActivity.this, messageResponse);
            }
        }
    }

    /**
     * Sends the chosen user ids to be added to a message. Arguments are the message id and then
     * the id list, in that order, passed as plain objects.
     */
    private class DoAddParticipant extends AsyncTask<Object, Void, BaseResponse> {

        Context context;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes field writes in the
         * background step visible in the post step.
         */
        String messageId;
        boolean showProgress;

        /**
         * Built with showProgress true from onActivityResult, so a dialog shows while participants
         * are added.
         */
        public DoAddParticipant(Context context, boolean showProgress) {
            this.context = context;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                showProgressDialog(MessageDetailActivity.this);
            }
        }

        /**
         * The casts depend on the argument order from onActivityResult: a String id first and an
         * ArrayList of String ids second.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected BaseResponse doInBackground(Object... params) {
            messageId = (String) params[0];
            ArrayList<String> userIds = (ArrayList<String>) params[1];
            MessageClient client = MessageClient.getClient(context);
            return client.addParticipants(userIds, messageId);
        }

        @Override
        protected void onPostExecute(BaseResponse baseResponse) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On success the message is refetched to show the new participants, and the refresh
            // flag is set so MessageListener reports a refresh needed.
            if ((baseResponse != null) && baseResponse.isSuccess()) {
                // reload message detail upon successfully adding participants.
                executeAsyncTask(new DoGetMessage(MessageDetailActivity.this, false), messageId);
                MessageListener.setMessageRefreshNeeded(true);
            } else {
                showNetworkErrorMessage(MessageDetailActivity.this, baseResponse);
            }
        }
    }

    /**
     * Sends a status change for one message. On success it sets the refresh flag and leaves the
     * screen with onBackPressed.
     */
    private class DoUpdateMessage extends AsyncTask<Void, Void, MessageResponse> {

        String messageId;
        MessageStatus messageStatus;
        Context context;

        /**
         * Built with the application context from archiveMessage. The context is used only to get
         * the message client.
         */
        public DoUpdateMessage(Context context, String messageId, MessageStatus messageStatus) {
            this.messageId = messageId;
            this.messageStatus = messageStatus;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Always shows a progress dialog, dismissed in onPostExecute.
            showProgressDialog(MessageDetailActivity.this);
        }

        @Override
        protected MessageResponse doInBackground(Void... params) {
            MessageClient client = MessageClient.getClient(context);
            return client.updateMessage(messageId, messageStatus);
        }

        @Override
        protected void onPostExecute(MessageResponse messageResponse) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The refresh flag is set before leaving the screen; onResume refetches when
            // MessageListener reports it.
            if ((messageResponse != null) && messageResponse.isSuccess()) {
                MessageListener.setMessageRefreshNeeded(true);
                onBackPressed();
            } else {
                showNetworkErrorMessage(MessageDetailActivity.this, messageResponse);
            }
        }
    }

    /**
     * Asks the server for a callback to the chosen number and shows a toast if the request was
     * queued.
     */
    private class DoRequestCallback extends AsyncTask<Void, Void, CallbackResponse> {
        Message message;

        private DoRequestCallback(Message message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(MessageDetailActivity.this);
        }

        @Override
        protected CallbackResponse doInBackground(Void... params) {
            // Picks the number the same way as the caller-id button: the message's user's phone
            // when it isn't my message, otherwise the sender's callback.
            boolean isRecipientMe = message.getUser().getId().equals(UserPrefsOauth.getUserPrefs(MessageDetailActivity.this).getId());
            String phone;
            if (!isRecipientMe) {
                phone = message.getUser().getPhone();
            } else {
                phone = message.getSender().getCallback();
            }

            CallbackClient client = CallbackClient.getCallbackClient(MessageDetailActivity.this);
            // The phone string is sent unformatted to the callback client.
            return client.requestCallBack(phone);
        }

        @Override
        protected void onPostExecute(CallbackResponse response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A null or failed response shows the network error message; only success shows the
            // queued toast.
            if ((response != null) && response.isSuccess()) {

                Toast.makeText(MessageDetailActivity.this, "Your call was successfully queued", Toast.LENGTH_SHORT).show();
            } else {
                showNetworkErrorMessage(MessageDetailActivity.this, response);
            }
        }
    }

}
