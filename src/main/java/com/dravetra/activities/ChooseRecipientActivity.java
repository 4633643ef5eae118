/*
 * Lets the user pick one or several users from a list and hands the choice back to the calling
 * activity as a result intent. The "filter_user_ids" and "allow_multiple" extras read in onCreate
 * decide which users are left out and whether a tap returns at once or toggles a selection.
 * onResume loads the shared users field once, either from the users cache when its last response
 * succeeded and has not expired, or through GetRecipientListAsync, which also writes the fetched
 * response back to the cache. populateListView rebuilds the adapter from users whenever the search
 * text changes or data arrives.
 */
package com.dravetra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravetra.R;
import com.dravetra.adapters.RecipientsAdapter;
import com.dravetra.cache.CacheManager;
import com.dravetra.cache.UsersCacheResponse;
import com.dravetra.dto.User;
import com.dravetra.dto.UsersResponse;
import com.dravetra.network.UserClient;
import com.dravetra.util.UserPrefsOauth;

import java.util.ArrayList;
import java.util.List;

public class ChooseRecipientActivity extends BaseActivity
{
    ListView listView;
    EditText searchInput;
    Button chooseButton;
    LinearLayout buttonsContainer;
    Button cancelButton;
    /**
     * Stays null until a response is loaded; onResume uses that null to decide whether to load, so
     * a list already loaded is kept on later resumes of the same instance.
     */
    List<User> users;

    RecipientsAdapter recipientsAdapter;
    /**
     * Users whose ids are in this list are left out of the rows; the list is replaced by the
     * intent's list only when the "filter_user_ids" extra is present.
     */
    ArrayList<String> filterUserIds = new ArrayList<>();
    /**
     * When false, a row tap returns that one user straight away. When true, taps toggle a
     * selection and the choose button returns all selected users.
     */
    boolean allowMultiple = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_recipient_layout);

        if (getIntent().getExtras() != null)
        {
            if (getIntent().getExtras().containsKey("filter_user_ids"))
            {
                filterUserIds = getIntent().getExtras().getStringArrayList("filter_user_ids");
            }

            allowMultiple = getIntent().getExtras().getBoolean("allow_multiple", false);
        }

        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        searchInput = (EditText)findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Each edit rebuilds the rows from the full users list rather than narrowing the
                // current rows, so deleting characters brings earlier matches back.
                populateListView();
            }
        });

        listView = (ListView)findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                if (allowMultiple) {
                    RecipientsAdapter adapter = (RecipientsAdapter)adapterView.getAdapter();
                    // The adapter holds the selection, and populateListView reads it back when it
                    // rebuilds the rows.
                    adapter.toggleSelected(position);
                }
                else
                {
                    User user = (User)adapterView.getAdapter().getItem(position);
                    Intent data = new Intent();
                    // The display name joins first and last name with one space, for example "Ann"
                    // and "Lee" give "Ann Lee".
                    data.putExtra("user_name", user.getName().getFirst() + " " + user.getName().getLast());
                    data.putExtra("user_id", user.getId());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }

            }
        });

        // The adapter starts empty and is filled only by populateListView once users is loaded.
        recipientsAdapter = new RecipientsAdapter(ChooseRecipientActivity.this, new ArrayList<User>());

        listView.setAdapter(recipientsAdapter);

        buttonsContainer = (LinearLayout)findViewById(R.id.buttons_container);

        chooseButton = (Button)findViewById(R.id.choose_button);
        chooseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ArrayList<String> selectedUserNames = new ArrayList<>();
                ArrayList<String> selectedUserIds = new ArrayList<>();
                // Ids and names are appended in the same order, so index i in both lists describes
                // the same user. With nothing selected, both lists are empty and RESULT_OK is
                // still returned.
                for (User user : recipientsAdapter.getSelected())
                {
                    selectedUserIds.add(user.getId());
                    selectedUserNames.add(user.getName().getFirst() + " " + user.getName().getLast());
                }

                Intent data = new Intent();
                data.putExtra("user_names", selectedUserNames);
                data.putExtra("user_ids", selectedUserIds);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No result is set here, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });

        if (!allowMultiple)
        {
            // In single mode a row tap already ends the activity, so the choose and cancel buttons
            // are hidden.
            buttonsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (users == null)
        {
            // Check cache for people data
            UsersCacheResponse usersCacheResponse = CacheManager.getInstance().getUsersCache().getLastResponse();
            // All four checks must pass. A missing, unsuccessful or expired cached response falls
            // through to a network request.
            if (usersCacheResponse != null && usersCacheResponse.getUsersResponse() != null && usersCacheResponse.getUsersResponse().isSuccess() && !usersCacheResponse.isExpired())
            {
                // We have valid recent member data in the cache, use it
                users = usersCacheResponse.getUsersResponse().getUsers();
                populateListView();
            }
            else
            {
                // Get the members with an async request
                executeAsyncTask(new GetRecipientListAsync());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate ends the screen without setting a result.
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void populateListView()
    {
        if (users == null)
        {
            // Before any data has loaded, the list is shown empty.
            recipientsAdapter.setUsers(new ArrayList<User>());
        }
        else
        {
            ArrayList<User> filteredUsers = new ArrayList<User>();

            // Don't include myself in the list of recipients
            String myId = UserPrefsOauth.getUserPrefs(ChooseRecipientActivity.this).getId();

            // The ids of selected users are collected first, so those users stay in the rows even
            // when they no longer match the search. For example, after selecting "Ann Lee", typing
            // "bo" keeps Ann alongside "Bob".
            ArrayList<String> selectedUserIds = new ArrayList<>();
            for (User user : recipientsAdapter.getSelected())
            {
                selectedUserIds.add(user.getId());
            }

            for (User user : users)
            {
                // The current user's id is matched without regard to case. The filterUserIds check
                // below is case-sensitive.
                if (user.getId().equalsIgnoreCase(myId))
                {
                    continue;
                }

                // Don't include users which have already been chosen
                if (filterUserIds.contains(user.getId()))
                {
                    continue;
                }

                // The search matches a case-insensitive prefix of the first or last name, and
                // empty search text matches everyone. For example, "le" matches "Leo" or "Lee" but
                // not "Alex".
                if (user.getName().getFirst().toLowerCase().startsWith(searchInput.getText().toString().toLowerCase()) ||
                    user.getName().getLast().toLowerCase().startsWith(searchInput.getText().toString().toLowerCase()) ||
                        selectedUserIds.contains(user.getId()))
                {
                    filteredUsers.add(user);
                }
            }

            recipientsAdapter.setUsers(filteredUsers);
        }
    }

    public class GetRecipientListAsync extends AsyncTask<Void, Void, UsersResponse>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(ChooseRecipientActivity.this);
        }

        @Override
        protected void onPostExecute(UsersResponse usersResponse)
        {
            // Done doing the work, hide the spinner
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // On a null or failed response, users stays null, so the next onResume tries to load
            // again.
            if (usersResponse != null && usersResponse.isSuccess())
            {
                users = usersResponse.getUsers();
                populateListView();
            }
            else
            {
                showNetworkErrorMessage(ChooseRecipientActivity.this, usersResponse);
            }
        }

        @Override
        protected UsersResponse doInBackground(Void... params)
        {
            UsersResponse response = UserClient.getClient(ChooseRecipientActivity.this).getUsers();

            // Cache the last members response
            CacheManager.getInstance().getUsersCache().setLastResponse(response, System.currentTimeMillis());
            return response;
        }
    }

}
