/*
 * Shows a paged list of messages for either the inbox or the archive, chosen with a spinner, and
 * lets the user archive several messages at once. refreshMessageList first shows the cached page 0
 * from CacheManager. It then starts a DoMessageLoad when the load is forced, when nothing is
 * cached or when the cache is stale. That task fetches one page in the background, caches it and
 * hands it to updateUI, which replaces or appends rows. The adapter asks for later pages through
 * requestNextPage. searchArchived, totalPageCount and the doMessageLoad reference are shared by
 * the UI callbacks and both tasks. Bus events are received only between onResume and onPause, and
 * notifications trigger inbox reloads.
 */
package com.dravetra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.dravetra.R;
import com.dravetra.activities.BaseActivity;
import com.dravetra.activities.LoginActivity;
import com.dravetra.activities.MessageDetailActivity;
import com.dravetra.activities.NewMessageActivity;
import com.dravetra.adapters.MessagesAdapter;
import com.dravetra.cache.CacheManager;
import com.dravetra.cache.MessagesCacheResponse;
import com.dravetra.dto.BaseResponse;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageResponse;
import com.dravetra.dto.MessageStatus;
import com.dravetra.dto.MessagesResponse;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.event.NotificationChatClosedEvent;
import com.dravetra.event.NotificationChatEvent;
import com.dravetra.event.NotificationConfirmEvent;
import com.dravetra.event.NotificationNewMessageEvent;
import com.dravetra.network.MessageClient;
import com.dravetra.network.NetworkHelper;
import com.dravetra.util.MessageListener;
import com.dravetra.util.UserPrefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends BaseFragment implements MessagesAdapter.PagingListener {
    View layout;
    ListView messagesListView;
    Spinner messageStateSpinner;
    SwipeRefreshLayout pullToRefreshLayout;
    View emptyListView;
    TextView lastUpdateTextView;
    View footerProgressSpinner;
    /**
     * Page count known for the current state, taken from the cached page 0 or from each successful
     * load; onPostExecute passes it to the adapter so paging knows where to stop.
     */
    int totalPageCount;
    /**
     * True while the archive is selected; saved in onSaveInstanceState and restored in onCreate,
     * and read whenever a load or refresh starts.
     */
    boolean searchArchived;
    /**
     * Only the most recently started load is kept here, so onPause, onResume and the spinner check
     * and cancel only that task.
     */
    DoMessageLoad doMessageLoad;

    public static final String TAG = MessagesFragment.class.getSimpleName();
    /**
     * A 12-hour clock with an AM/PM marker, so a response at 14:05:09 shows as 02:05:09 PM.
     */
    public static final SimpleDateFormat LAST_UPDATE_FORMATTER = new SimpleDateFormat("hh:mm:ss a");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The key matches the one written in onSaveInstanceState; with no saved state the inbox is
        // shown.
        if (savedInstanceState != null && savedInstanceState.containsKey("searchArchived")) {
            searchArchived = savedInstanceState.getBoolean("searchArchived");
        }
        else {
            searchArchived = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.messages_layout, container, false);

        lastUpdateTextView = (TextView)layout.findViewById(R.id.message_list_last_update_time);
        messageStateSpinner = (Spinner)layout.findViewById(R.id.messages_list_state_spinner);
        messagesListView = (ListView) layout.findViewById(R.id.messages_list);
        // A long press starts a contextual action mode in which rows are checked, driven by the
        // listener below.
        messagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        messagesListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Messages checked in the current action mode, in the order they were checked; cleared
            // each time a new mode starts.
            private List<Message> messages = new ArrayList<Message>(0);

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Positions index the wrapped adapter directly because no header views are added,
                // and the footer can't be checked.
                Message message = getExistingAdapter().getItem(position);
                if (checked) {
                    messages.add(message);
                }
                else {
                    messages.remove(message);
                }
                // Counts the current selection; checking three rows and then unchecking one gives
                // "Archive 2 msgs".
                mode.setTitle("Archive " + messages.size() + " msgs");
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean rc = false;
                switch (item.getItemId()) {
                    case R.id.context_archive_message:
                        // The archive request runs in the background on its own copy of the list,
                        // while the rows are removed from the adapter at once, without waiting for
                        // the server result; without a network nothing is sent and no row removed.
                        boolean sent = archiveMessages(new ArrayList<Message>(messages));
                        // Finishing the mode does not empty the selection, because
                        // onDestroyActionMode leaves it alone, so the loop below still sees every
                        // checked message.
                        mode.finish();

                        if (sent) {
                            for (Message message: messages) {
                                getExistingAdapter().remove(message);
                            }
                        }

                        rc = true;
                }
                return rc;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.messages_context_menu, menu);
                messages.clear();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });

        emptyListView = layout.findViewById(R.id.messages_list_empty);
        emptyListView.setVisibility(View.GONE);

        // An empty adapter is set up front, so getExistingAdapter normally finds one and updateUI
        // reloads into it rather than creating another.
        MessagesAdapter adapter = new MessagesAdapter(getActivity(), new ArrayList<Message>(), this);
        messagesListView.setAdapter(adapter);

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = (Message)parent.getAdapter().getItem(position);

                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                intent.putExtra("message", message);

                getActivity().startActivity(intent);
            }
        });
        registerForContextMenu(messagesListView);

        pullToRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.messages_ptr);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull always forces a network reload of page 0 for the state shown now.
                        refreshMessageList(true, searchArchived);
                    }
                });
        pullToRefreshLayout.setColorScheme(R.color.site_blue, R.color.site_green, R.color.site_orange, R.color.site_red);

        // Add footer view spinner.
        View footer = View.inflate(getActivity(), R.layout.messages_footer, null);
        footerProgressSpinner = footer.findViewById(R.id.messages_footer);
        // The footer spinner is shown while a next page loads and hidden when any load completes.
        // The footer holds no message, so it can't be tapped, long-pressed or checked.
        messagesListView.addFooterView(footer, null, false);

        // Setup the message state selector
        setUpStateSelector();

        // Opens the compose screen; the list is not reloaded here.
        Button newMessageButton = (Button) layout.findViewById(R.id.messages_list_new_message);
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newMessageIntent = new Intent(getActivity(), NewMessageActivity.class);
                getActivity().startActivity(newMessageIntent);
            }
        });

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("searchArchived", searchArchived);

    }

    private void setUpStateSelector() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.message_states,
                R.layout.spinner_list_row);
        adapter.setDropDownViewResource(R.layout.spinner_list_row);
        messageStateSpinner.setAdapter(adapter);
        // Starts on the first entry without animating.
        messageStateSpinner.setSelection(0, false);
        messageStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The entries come from a string array resource. Any entry whose text contains
                // "archive", ignoring case, selects the archive, and every other entry selects the
                // inbox, so "Archived" gives true and "Inbox" gives false.
                String messageState = (String)parent.getAdapter().getItem(position);
                if (messageState != null) {
                    if (messageState.toLowerCase().contains("archive")) {
                        searchArchived = true;
                    }
                    else {
                        searchArchived = false;
                    }

                    MessagesAdapter adapter = MessagesFragment.this.getExistingAdapter();
                    if (adapter != null) {
                        // Rows of the previous state are dropped before the new state loads, so
                        // the two lists never mix.
                        adapter.clear();
                    }
                    // A load still running for the other state is cancelled, so its result never
                    // fills this list, and this state is then loaded from the network; otherwise
                    // this is not forced, so a fresh cached page 0 is shown without a network call.
                    boolean cancel = doMessageLoad != null && doMessageLoad.getStatus() != AsyncTask.Status.FINISHED
                            && doMessageLoad.searchArchived != searchArchived;
                    if (cancel) {
                        doMessageLoad.cancel(true);
                    }
                    refreshMessageList(cancel, searchArchived);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    private MessagesCacheResponse getCachedMessages(boolean searchArchived) {
        // Only page 0 is read back from the cache, and its page count becomes the current limit
        // for paging.
        MessagesCacheResponse cacheResponse = CacheManager.getInstance().getMessagesCache().getLastResponse(0, searchArchived);
        if (cacheResponse != null) {
            totalPageCount = cacheResponse.getMessagesResponse().getPageCount();
        }
        return cacheResponse;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before posting lets this fragment's own handleNetworkChangeEvent receive the
        // current network status.
        EventBusProvider.getInstance().register(this);

        EventBusProvider.getInstance().post(new NetworkStatusEvent(NetworkHelper.isNetworkAvailable(getActivity())));

        // Without a pending refresh flag, cache may be used; otherwise, or when onPause cancelled a
        // load, a network reload is forced.
        if (!MessageListener.isMessageRefreshNeeded() && getExistingAdapter() != null
                && (doMessageLoad == null || !doMessageLoad.isCancelled())) {
            // No refresh is pending and no load was cancelled, so the cached page 0 is enough
            // unless it has expired.
            refreshMessageList(false, searchArchived);
        }
        else {
            refreshMessageList(true, searchArchived);
        }


        // The bar is shown only while no network is available.
        noNetworkBar = layout.findViewById(R.id.no_network);
        if (noNetworkBar != null) {
            if (NetworkHelper.isNetworkAvailable(getActivity())) {
                noNetworkBar.setVisibility(View.GONE);
            }
            else {
                noNetworkBar.setVisibility(View.VISIBLE);
            }
        }
        Tracker tracker = EasyTracker.getInstance(getActivity());
        // Sets the screen name parameter so the view hit below is recorded as "Messages".
        tracker.set("&cd", "Messages");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onPause() {
        // Unregistering first stops notification events from starting loads while the fragment is
        // paused.
        EventBusProvider.getInstance().unregister(this);

        // Cancel any inflight load tasks
        if (doMessageLoad != null && doMessageLoad.getStatus() != AsyncTask.Status.FINISHED) {
            // AsyncTask skips onPostExecute for a cancelled task, so its result is neither cached
            // nor shown; onResume sees isCancelled and forces a reload.
            doMessageLoad.cancel(true);
        }

        super.onPause();
    }

    @Subscribe
    public void onNewMessageEvent(NotificationNewMessageEvent notificationNewMessageEvent) {
        Toast.makeText(getActivity(), "New Message Received", Toast.LENGTH_SHORT).show();

        // Shows a toast before the shared handling, unlike the chat-closed event, which only
        // reloads.
        handleNotification();
    }

    @Subscribe
    public void onNewChatEvent(NotificationChatEvent chatEvent) {
        Toast.makeText(getActivity(), "New Chat Received", Toast.LENGTH_SHORT).show();

        handleNotification();
    }

    @Subscribe
    public void onChatClosedEvent(NotificationChatClosedEvent chatClosedEvent) {
        handleNotification();
    }

    @Subscribe
    public void onMessageConfirmEvent(NotificationConfirmEvent messageConfirmEvent) {
        // Only the inbox list is refreshed
        if (!searchArchived) {
            refreshMessageList(true, false);
        }
    }

    private void handleNotification() {
        // Only the inbox list is refreshed
        if (!searchArchived) {
            refreshMessageList(true, false);
        }
    }

    /**
     * If page 0 is cached and unexpired and force is false, only the cache is shown. If force is
     * true, the cache is shown at once and the network result replaces it when the load completes.
     */
    private void refreshMessageList(boolean force, boolean isArchived) {
        MessagesCacheResponse cacheResponse = getCachedMessages(isArchived);

        // First see if we need to update the UI from cache.
        if (cacheResponse != null) {
            // The cache's own response time is passed, so "Last Updated" shows when that data was
            // fetched, not now.
            updateUI(cacheResponse.getMessagesResponse().getMessages(), 0, cacheResponse.getResponseMillis());
        }

        // Do a network refresh when forced, when nothing is cached or when the cached response is stale
        if (force || cacheResponse == null || cacheResponse.isExpired()) {
            if (NetworkHelper.isNetworkAvailable(getActivity())) {
                // The new task replaces the stored reference; a load still running for page 0 is
                // not cancelled here.
                doMessageLoad = new DoMessageLoad(false, isArchived);
                doMessageLoad.execute(0);
            }
            else {
                // The cached rows, if any, stay on screen.
                Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
                // No load will run, so stop the pull-to-refresh spinner
                if (pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing())
                    pullToRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void goToLogin() {
        // Clear any loaded messages and take the user to the login screen
        MessagesAdapter adapter = getExistingAdapter();
        if (adapter != null) {
            adapter.clear();
        }
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);

    }

    @Override
    public void requestNextPage(int nextPage) {
        // The footer is hidden again by DoMessageLoad.onPostExecute when the load completes.
        footerProgressSpinner.setVisibility(View.VISIBLE);

        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            // The page is loaded for the state selected now, and the task records the page so the
            // result is appended.
            doMessageLoad = new DoMessageLoad(false, searchArchived);
            doMessageLoad.execute(nextPage);
        }
        else {
            Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
        }

    }

    private boolean archiveMessages(List<Message> messages) {
        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            // The request runs on a background thread; true only means the task was started, not
            // that the server accepted it.
            new DoBulkUpdateMessage(getActivity(), MessageStatus.DELETED).execute(messages);
            return true;
        } else {
            Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * A requestedPage of 0 replaces the list and any other page is appended. An empty result shows
     * the empty view; an empty page 0 also clears the rows.
     */
    private void updateUI(List<Message> messageList, int requestedPage, long responseMillis) {
        // The response time in milliseconds is formatted for the label, e.g. a response at
        // 09:30:00 in the evening reads "Last Updated" then 09:30:00 PM.
        String lastUpdatedTime = LAST_UPDATE_FORMATTER.format(responseMillis);
        lastUpdateTextView.setText(("Last Updated \n ") + lastUpdatedTime);

        // Populate the list
        // If no messages to show then show the empty message.
        if (messageList.size() == 0) {
            // The empty view stays visible until a later non-empty result hides it.
            emptyListView.setVisibility(View.VISIBLE);
            if (requestedPage == 0) {
                getExistingAdapter().clear();
            }
        }
        else {
            emptyListView.setVisibility(View.GONE);
            MessagesAdapter adapter = getExistingAdapter();
            // This branch runs only when no adapter is found. The new adapter takes the result
            // list as its data, and the click listener and context menu are attached again for it.
            if (adapter == null) {
                adapter = new MessagesAdapter(getActivity(), messageList, this);
                messagesListView.setAdapter(adapter);
                messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Message message = (Message)parent.getAdapter().getItem(position);

                        Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                        intent.putExtra("message", message);

                        getActivity().startActivity(intent);
                    }
                });
                registerForContextMenu(messagesListView);
            }
            else {
                if (requestedPage == 0) {
                    adapter.reloadData(messageList, requestedPage);
                }
                else {
                    adapter.appendData(messageList, requestedPage);
                }

                // Notifying the adapter and then invalidating the views makes the visible rows
                // redraw with the new data.
                adapter.notifyDataSetChanged();
                messagesListView.invalidateViews();
            }
        }
    }

     /**
      * A null response gets the default title and text. An unauthorized response gets a log-out
      * dialog with a retry option and returns early. Any other failure shows the server's title
      * and description. The dialog can't be dismissed without pressing a button.
      */
     private void showNetworkErrorMessage(BaseResponse response) {
         AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false);

         if (response != null) {
             errorDialog.setTitle(response.getUserMessageTitle());

             // HTTP 401 is the only code handled separately; every other failure falls through to
             // the dismiss-only dialog.
             if (response.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                 errorDialog.setMessage("There has been an authentication error. Please click OK to be logged out.");
                 errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         ((BaseActivity) getActivity()).logout();
                         // Clear the stored user preferences
                         UserPrefs userPrefs = UserPrefs.getUserPrefs(getActivity());
                         // Stored preferences are reset after logout, so the login screen starts
                         // without the previous user's data.
                         userPrefs.reset();

                         Intent intent = new Intent(getActivity(), LoginActivity.class);
                         startActivity(intent);
                     }
                 });
                 errorDialog.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // Retry reloads page 0 of the state selected at the moment of the tap.
                         if (NetworkHelper.isNetworkAvailable(getActivity())) {
                             doMessageLoad = new DoMessageLoad(false, searchArchived);
                             doMessageLoad.execute(0);
                         }
                         else {
                             Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
                         }
                     }
                 });

                 errorDialog.show();
                 // The early return keeps the neutral dismiss button from being added to the
                 // authentication dialog.
                 return;
             }
             errorDialog.setMessage(response.getUserMessageDescription());
        }
        else {
             errorDialog.setTitle(getString(R.string.error_default_title));
             errorDialog.setMessage(getString(R.string.error_default_message));
        }

        errorDialog.setNeutralButton(R.string.error_default_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        errorDialog.show();
    }

    /**
     * Returns null unless the ListView's adapter is a WrapperListAdapter, as ListView uses when a
     * footer view is present. The cast assumes the wrapped adapter is a MessagesAdapter.
     */
    private MessagesAdapter getExistingAdapter() {
        MessagesAdapter adapter = null;
        ListAdapter existingAdapter = messagesListView.getAdapter();
        if (existingAdapter != null && existingAdapter instanceof WrapperListAdapter) {
            WrapperListAdapter headerAdapter = (WrapperListAdapter)existingAdapter;
            if (headerAdapter != null && headerAdapter.getWrappedAdapter() != null) {
                adapter = (MessagesAdapter) headerAdapter.getWrappedAdapter();
            }
        }
        return adapter;
    }


    @Subscribe
    public void handleNetworkChangeEvent(NetworkStatusEvent networkEvent) {
        // Handled by the inherited consumer, with this fragment's tag passed so that code can tell
        // where the event was received.
        consumeNetworkEvent(networkEvent, MessagesFragment.TAG);
    }

    /**
     * Sets every given message to the status chosen at construction, sending one request per
     * message in list order.
     */
    private class DoBulkUpdateMessage extends AsyncTask<List<Message>, Void, MessageResponse> {
        MessageStatus messageStatus;
        Context context;

        public DoBulkUpdateMessage(Context context, MessageStatus messageStatus) {
            this.messageStatus = messageStatus;
            this.context = context;
        }

        @Override
        @SafeVarargs
        protected final MessageResponse doInBackground(List<Message>... params) {
            // Only the first list is used; archiveMessages always passes exactly one.
            List<Message> messages = params[0];
            MessageClient messageClient = MessageClient.getClient(context);
            MessageResponse response = null;

            for (Message message: messages) {
                response = messageClient.updateMessage(message.getId(), messageStatus);
                // Stops at the first failure, so messages after it are not sent and that failure
                // is returned.
                if (!response.isSuccess()) {
                    return response;
                }
            }

            // An empty list sends no request and returns a new MessageResponse, whose success
            // value depends on that class's defaults.
            if (response == null) {
                response = new MessageResponse();
            }
            return response;
        }

        @Override
        protected void onPostExecute(MessageResponse response) {
            // A failure is shown, and the list loaded again, so rows that were not archived come back.
            if (!response.isSuccess() && isAdded()) {
                showNetworkErrorMessage(response);
                refreshMessageList(true, searchArchived);
            }
        }
    }

    /**
     * Loads one page for the state captured when the task was created. Its own searchArchived
     * hides the fragment's field, so the result is cached under the state that was requested even
     * if the spinner has changed since.
     */
    private class DoMessageLoad extends AsyncTask<Integer, Void, MessagesResponse> {

        boolean showProgressDialog = false;
        boolean searchArchived = false;
        int requestedPage;

        private DoMessageLoad(boolean showProgressDialog, boolean searchArchived) {
            this.showProgressDialog = showProgressDialog;
            this.searchArchived = searchArchived;
        }

        @Override
        protected void onPreExecute() {
            pullToRefreshLayout.setRefreshing(true);
        }

        @Override
        protected MessagesResponse doInBackground(Integer... params) {
            int page = params[0].intValue();
            // The page is stored for onPostExecute, which runs on the main thread after this
            // method returns.
            requestedPage = page;

            MessageClient messageClient = MessageClient.getClient(getActivity());
            // Pages are ordered by modification time.
            return messageClient.getMessages(searchArchived, page, MessageClient.MessageSortOrder.Modified);
        }

        @Override
        protected void onPostExecute(MessagesResponse response) {
            // Stops the spinner that onPreExecute started, or that a pull started.
            if (pullToRefreshLayout.isRefreshing()) {
                pullToRefreshLayout.setRefreshing(false);
            }

            if (footerProgressSpinner != null) {
                footerProgressSpinner.setVisibility(View.GONE);
            }

            if (response != null && response.isSuccess()) {
                // The page count changes only on success; after a failure the adapter receives the
                // previous value below.
                totalPageCount = response.getPageCount();
                // Put this response into cache.
                CacheManager.getInstance().getMessagesCache().setLastResponse(response, requestedPage, searchArchived, System.currentTimeMillis());
                updateUI(response.getMessages(), requestedPage, System.currentTimeMillis());
            }
            else {
                // A null response reaches the dialog's default-message branch.
                showNetworkErrorMessage(response);
            }

            MessagesAdapter adapter = getExistingAdapter();
            if (adapter != null) {
                // Runs after both success and failure, so the adapter's loading state is cleared
                // whether or not new rows arrived.
                adapter.setTotalPageCount(totalPageCount);
                adapter.clearLoadingState();
            }
        }
    }




}
