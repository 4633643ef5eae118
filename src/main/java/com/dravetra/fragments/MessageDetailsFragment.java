/*
 * Hosts the details of one Message. newInstance stores the message as a serializable argument.
 * onCreateView inflates a list layout and attaches a separately inflated detail header that holds
 * the name, number, date, message, callback and archive views. The fragment is registered on the
 * shared Otto bus only while resumed. A one-stream SoundPool is loaded with the user's chosen
 * notification sound in onCreate and released in onDestroy.
 */
package com.dravetra.fragments;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.Message;
import com.dravetra.event.EventBusProvider;
import com.dravetra.util.UserPrefs;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MessageDetailsFragment extends Fragment {

    @SuppressWarnings("UnusedDeclaration")
    public static final String TAG = MessageDetailsFragment.class.getSimpleName();

    ListView listView;
    @SuppressWarnings("UnusedDeclaration")
    Button archiveMessageButton;
    TextView viewLabelView;
    TextView nameView;
    TextView numberView;
    TextView dateView;
    TextView messageView;
    LinearLayout callbackWithIdButton;
    LinearLayout callBackWithoutIdButton;
    private static final String ARG_MESSAGE = "message";
    View archiveMessage;
    View messageDetailHeader;
    private SoundPool soundPool;

    private int chatSound;

    /**
     * E gives the short weekday, MMMM the full month name, and h:mm a the 12-hour time with AM/PM.
     * The formatter is static, so one instance is shared by all fragments.
     */
    static DateTimeFormatter receivedFormatter = DateTimeFormat.forPattern("E, MMMM d, YYYY h:mm a");
    private Message message;

    public static MessageDetailsFragment newInstance(Message message) {
        MessageDetailsFragment fragment = new MessageDetailsFragment();
        Bundle args = new Bundle();
        // Arguments are kept when the system recreates the fragment, so the message survives.
        // Message must be Serializable for this call.
        args.putSerializable(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At most one stream plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // load returns the sound ID used for later play calls. Loading is asynchronous, so the
        // sound may not be ready right after onCreate.
        chatSound = soundPool.load(getActivity(), UserPrefs.getUserPrefs(getActivity()).getNotificationSound().getMp3ResourceId(), 1);
    }

    @Override
    public void onDestroy() {
        // Frees the pool's resources; chatSound is no longer usable after this.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.message_detail_list_layout, container, false);
        listView = (ListView)view.findViewById(R.id.message_detail_item_list);
        archiveMessageButton = (Button)view.findViewById(R.id.message_detail_archive_message);

        // Inflated with a null parent so it can stand alone as the list's header row.
        messageDetailHeader = inflater.inflate(R.layout.message_detail_layout, null, false);
        nameView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_name);
        numberView = (TextView)messageDetailHeader.findViewById(R.id.message_detail_number);
        dateView = (TextView)messageDetailHeader.findViewById(R.id.message_detail_date);
        messageView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_message);
        viewLabelView = (TextView) messageDetailHeader.findViewById(R.id.message_detail_view_label);
        callbackWithIdButton = (LinearLayout) messageDetailHeader.findViewById(R.id.message_detail_callback_id);
        callBackWithoutIdButton = (LinearLayout)messageDetailHeader.findViewById(R.id.message_detail_callback_no_id);
        archiveMessage = messageDetailHeader.findViewById(R.id.message_detail_archived_message);

        listView.addHeaderView(messageDetailHeader);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the calls paired, because
        // Otto throws if an object is unregistered without being registered.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }
}
