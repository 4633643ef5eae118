/*
 * Shows a group's schedules in a list, with an optional calendar for choosing the start day,
 * pull-to-refresh and a menu that jumps back to today. On resume it shows the last cached response
 * at once. It then starts a background DoScheduleLoad when a refresh is forced, nothing is cached,
 * or the cache has expired. Every load path shares the doScheduleLoad and startDate fields: a new
 * load replaces the old task, and a load without a date sets startDate to today. Results only
 * reach the list and the cache through onPostExecute. The fragment is registered on the event bus
 * between onResume and onPause, and running loads are cancelled on pause and run again on resume.
 */
package com.dravetra.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravetra.R;
import com.dravetra.activities.ScheduleDetailsActivity;
import com.dravetra.adapters.SchedulesAdapter;
import com.dravetra.cache.CacheManager;
import com.dravetra.cache.SchedulesCacheResponse;
import com.dravetra.dto.Schedule;
import com.dravetra.dto.SchedulesResponse;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.network.NetworkHelper;
import com.dravetra.network.ScheduleClient;
import com.dravetra.util.ScheduleListener;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class SchedulesFragment extends BaseFragment {
    private static final String TAG = SchedulesFragment.class.getSimpleName();
    /**
     * Kept across onCreateView calls so the inflated hierarchy and its listeners are built once
     * and reused.
     */
    View layout;
    View emptyPageContainer;
    CalendarView calendarView;
    ListView schedulesListView;
    ProgressDialog progressDialog;
    /**
     * The most recently started load; loadStartDate and onPause cancel it if it has not finished.
     */
    DoScheduleLoad doScheduleLoad;
    /**
     * Midnight of the selected day, or null until a calendar pick, the today menu item or a
     * dateless load sets it.
     */
    DateTime startDate;
    SwipeRefreshLayout pullToRefreshLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached layout is detached from its old parent first, if it still has
        // one, because a view can have only one parent.
        if (layout == null) {
            layout = inflater.inflate(R.layout.schedules_layout, container, false);
            schedulesListView = (ListView) layout.findViewById(R.id.schedules_list);
            calendarView = (CalendarView) layout.findViewById(R.id.schedules_calendar);
            pullToRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.schedules_ptr);
            pullToRefreshLayout.setColorScheme(R.color.site_blue, R.color.site_green, R.color.site_orange, R.color.site_red);
            pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {

                    // Reloads from the current startDate; if startDate is still null,
                    // doInBackground receives a null second parameter and fetches without a day.
                    if (NetworkHelper.isNetworkAvailable(getActivity())) {
                        doScheduleLoad = new DoScheduleLoad(getActivity());
                        doScheduleLoad.execute(UserPrefsOauth.getUserPrefs(getActivity()).
                                getGroupId(), startDate);
                    } else {
                        Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
                        // Without this the refresh spinner would keep spinning, since no task will
                        // run to stop it.
                        if (pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing()) {
                            pullToRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            });
            emptyPageContainer = layout.findViewById(R.id.schedules_empty_page_text);
            emptyPageContainer.setVisibility(View.GONE);
            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    // CalendarView months start at 0 and Joda months at 1, so picking 5 March
                    // arrives as month 2 and becomes DateTime(year, 3, 5) at 00:00.
                    startDate = new DateTime(year, month + 1, dayOfMonth, 0 ,0).withTimeAtStartOfDay();
                    loadStartDate(UserPrefsOauth.getUserPrefs(getActivity()).
                            getGroupId());
                }
            });
        } else if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * May return null when nothing has been cached yet, which refreshSchedules treats as needing a
     * load.
     */
    private SchedulesCacheResponse getCachedSchedules() {
        return CacheManager.getInstance().getSchedulesCache().getLastResponse();
    }

    /**
     * Shows the cached list straight away, then fetches when force is true, nothing is cached, or
     * the cached response has expired. The fetch passes only the group id, so the task loads from
     * today and resets startDate to today.
     */
    private void refreshSchedules(boolean force) {
        SchedulesCacheResponse cachedResponse = getCachedSchedules();
        if (cachedResponse != null) {
            updateUI(cachedResponse.getSchedulesResponse().getSchedules());
        }
        if (force || (cachedResponse == null || cachedResponse.isExpired())) {
            if (NetworkHelper.isNetworkAvailable(getActivity())) {
                doScheduleLoad = new DoScheduleLoad(getActivity());
                doScheduleLoad.execute(UserPrefsOauth.getUserPrefs(getActivity()).
                        getGroupId());
            } else {
                Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
                if (pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing()) {
                    pullToRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
        EventBusProvider.getInstance().register(this);
        // A pending refresh flag (set, for example, when the schedule view setting changes) forces
        // a network load even if the cache is still fresh.
        if (ScheduleListener.isScheduleRefreshNeeded()) {
            // Dropping the adapter lets a new one read the schedule view setting again.
            schedulesListView.setAdapter(null);
            refreshSchedules(true);
        } else {
            refreshSchedules(false);
            // A load that onPause cancelled runs again, for the same day.
            if (doScheduleLoad != null && doScheduleLoad.isCancelled()) {
                loadStartDate(UserPrefsOauth.getUserPrefs(getActivity()).
                        getGroupId());
            }
        }
        // Calendar visibility follows the saved preference that toggleCalendar writes.
        if (UserPrefs.getUserPrefs(getActivity()).isCalendarShown()) {
            calendarView.setVisibility(View.VISIBLE);
        } else {
            calendarView.setVisibility(View.GONE);
        }
        // The no-network bar reflects connectivity at the time of resume; later changes reach this
        // fragment through handleNetworkChangeEvent.
        noNetworkBar = layout.findViewById(R.id.no_network);
        if (noNetworkBar != null) {
            if (NetworkHelper.isNetworkAvailable(getActivity())) {
                noNetworkBar.setVisibility(View.GONE);
            } else {
                noNetworkBar.setVisibility(View.VISIBLE);
            }
        }
        Tracker easyTracker = EasyTracker.getInstance(getActivity());
        // Sets the screen name parameter so the app-view hit is recorded under "Schedules".
        easyTracker.set("&cd", "Schedules");
        easyTracker.send(MapBuilder
                        .createAppView()
                        .build()
        );
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume so the bus holds this fragment only while it is
        // visible.
        EventBusProvider.getInstance().unregister(this);
        if (doScheduleLoad != null && doScheduleLoad.getStatus() != AsyncTask.Status.FINISHED) {
            doScheduleLoad.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedules, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_schedules_today:
                // Moves both the selection and the calendar to today's midnight, then reloads for
                // that day.
                startDate = new DateTime().withTimeAtStartOfDay();
                calendarView.setDate(startDate.getMillis());
                loadStartDate(UserPrefsOauth.getUserPrefs(getActivity()).
                        getGroupId());
                break;
            case R.id.menu_schedules_calendar:
                toggleCalendar();
                break;
        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    /**
     * Callers must pass a non-null list. An empty list swaps the list for the empty-page text, and
     * a non-empty one is sorted in place by Schedule's natural order before display.
     */
    private void updateUI(final List<Schedule> schedules) {
        if (schedules.size() > 0) {
            emptyPageContainer.setVisibility(View.GONE);
            schedulesListView.setVisibility(View.VISIBLE);
            Collections.sort(schedules);
            // Reuses the existing adapter so the list keeps its scroll position; the adapter and
            // click listener are only created on the first non-empty result, or after onResume drops them.
            SchedulesAdapter adapter = (SchedulesAdapter) schedulesListView.getAdapter();
            if (adapter != null) {
                // Copied first: the list may be the adapter's own (the cached response shown
                // again), which clear would empty.
                List<Schedule> items = new ArrayList<Schedule>(schedules);
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new SchedulesAdapter(getActivity(), schedules);
                schedulesListView.setAdapter(adapter);
                schedulesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (NetworkHelper.isNetworkAvailable(getActivity())) {
                            // Reads from the list captured when the adapter was first created,
                            // indexed by the clicked row.
                            Schedule item = schedules.get(position);

                            Intent i = new Intent(getActivity(), ScheduleDetailsActivity.class);
                            // Sends the current start day with the clicked schedule's user, so the
                            // details screen opens on the same day as the list.
                            i.putExtra("startDate", startDate);
                            i.putExtra("user", item.getUser());
                            startActivity(i);
                        } else {
                            Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            emptyPageContainer.setVisibility(View.VISIBLE);
            schedulesListView.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the calendar's visibility and saves the new state, so onResume restores it next time.
     */
    private void toggleCalendar() {
        UserPrefs userPrefs = UserPrefs.getUserPrefs(getActivity());
        if (calendarView.getVisibility() == View.VISIBLE) {
            calendarView.setVisibility(View.GONE);
            userPrefs.setCalendarShown(false);
        } else {
            calendarView.setVisibility(View.VISIBLE);
            userPrefs.setCalendarShown(true);
        }
        userPrefs.save();
    }

    /**
     * Cancels any load still running before starting one for startDate, so an earlier day's result
     * is less likely to overwrite the newly chosen day.
     */
    private void loadStartDate(String groupId) {
        if (doScheduleLoad != null && doScheduleLoad.getStatus() != AsyncTask.Status.FINISHED) {
            doScheduleLoad.cancel(true);
        }
        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            doScheduleLoad = new DoScheduleLoad(getActivity());
            doScheduleLoad.execute(groupId, startDate);
        } else {
            Toast.makeText(getActivity(), "no network connection available", Toast.LENGTH_SHORT).show();
            if (pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing()) {
                pullToRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void updateStartDateField(DateTime startDateFromAsync) {
        startDate = startDateFromAsync;
    }

    /**
     * Takes a group id String and an optional DateTime as untyped parameters, fetches the
     * schedules off the main thread, and applies the response on the main thread.
     */
    private class DoScheduleLoad extends AsyncTask<Object, Void, SchedulesResponse> {
        Context context;

        private DoScheduleLoad(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (pullToRefreshLayout != null) {
                pullToRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected SchedulesResponse doInBackground(Object... params) {
            String groupId = null;
            DateTime startDay = null;
            groupId = (String) params[0];
            // A second parameter is used as given, even when it is null; only a call with a single
            // parameter falls back to today.
            if (params.length > 1) {
                startDay = (DateTime) params[1];
            } else {
                // no date given: load from today and remember it as the selected date
                startDay = new DateTime().withTimeAtStartOfDay();
                updateStartDateField(startDay);
            }
            ScheduleClient client = ScheduleClient.getClient(getActivity());
            // A null day calls the dateless getSchedules overload.
            return startDay == null ? client.getSchedules(groupId) : client.getSchedules(groupId, startDay);
        }

        @Override
        protected void onPostExecute(SchedulesResponse response) {
            if (pullToRefreshLayout.isRefreshing()) {
                pullToRefreshLayout.setRefreshing(false);
            }
            // A null or unsuccessful response leaves the current list and the cache unchanged. A
            // successful one is shown and stored with the current time.
            if (response != null && response.isSuccess()) {
                updateUI(response.getSchedules());
                CacheManager.getInstance().getSchedulesCache()
                        .setLastResponse(response, System.currentTimeMillis());
            }
        }
    }

    /**
     * Otto delivers NetworkStatusEvent here only while the fragment is registered, from onResume
     * to onPause, and hands it to the base class with this fragment's tag.
     */
    @Subscribe
    public void handleNetworkChangeEvent(NetworkStatusEvent event) {
        consumeNetworkEvent(event, TAG);
    }
}
