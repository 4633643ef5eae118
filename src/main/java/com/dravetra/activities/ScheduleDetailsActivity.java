/*
 * Shows one user's schedules from a given start date. onCreate reads the "startDate" and "user"
 * extras and runs DoScheduleLoad, which fetches the schedules through ScheduleClient in the
 * background. On the UI thread, onPostExecute dismisses the progress dialog and then either shows
 * the network error or passes the list to updateUI. updateUI sorts the list, fills a contact
 * header from it and binds the adapter. Without both extras nothing is loaded and the list stays
 * empty.
 */
package com.dravetra.activities;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.adapters.ScheduleDetailsAdapter;
import com.dravetra.dto.Schedule;
import com.dravetra.dto.SchedulesResponse;
import com.dravetra.dto.User;
import com.dravetra.network.ScheduleClient;
import com.dravetra.util.StringHelper;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ScheduleDetailsActivity extends BaseActivity {

	ListView scheduleListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_details_layout);
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        scheduleListView = (ListView)findViewById(R.id.schedule_detail_list);
        
        Bundle extras = getIntent().getExtras();
        // Both extras are required; if either is missing, no load starts.
        if(extras != null && extras.containsKey("startDate") && extras.containsKey("user")) {
        	DateTime startDate = (DateTime)extras.getSerializable("startDate");
        	User user = (User)extras.getSerializable("user");
        	DoScheduleLoad doScheduleLoad = new DoScheduleLoad(startDate, user);
        	executeAsyncTask(doScheduleLoad);
        }
	}

	private void updateUI(List<Schedule> schedules) {
		
		LayoutInflater inflater = getLayoutInflater();
		// The header is inflated against the list only for layout parameters and is not attached
		// (false). It is added to the list only when there are schedules.
		View headerView = inflater.inflate(R.layout.schedule_details_header, scheduleListView, false);
		
		// A null or empty list leaves the screen with no header and no adapter.
		if(schedules != null && schedules.size() > 0) {
			
			// Sorts in place using Schedule's own ordering, so both the header's first entry and
			// the adapter see the sorted order.
			Collections.sort(schedules);
			
			TextView nameView = (TextView)headerView.findViewById(R.id.schedule_name);
			TextView primaryPhoneView = (TextView)headerView.findViewById(R.id.schedule_primary_phone);
			TextView secondaryPhoneView = (TextView)headerView.findViewById(R.id.schedule_secondary_phone);
			TextView emailView = (TextView)headerView.findViewById(R.id.schedule_email);
			
			// The header shows the user of the first schedule after sorting.
			User user = schedules.get(0).getUser();
			
			nameView.setText(user.getName().getFirst() + " " + user.getName().getLast());
			primaryPhoneView.setText(StringHelper.prettyPrintPhone(user.getPhone()));
			
			// Without an email, the email view keeps whatever text its layout gives it.
			if(StringUtils.isNotEmpty(user.getEmail())) {
				emailView.setText(user.getEmail());	
			}
			
			// Added before setAdapter. The null data and false make the header row not selectable.
			scheduleListView.addHeaderView(headerView, null, false);
			ScheduleDetailsAdapter adapter = new ScheduleDetailsAdapter(this, schedules);
			scheduleListView.setAdapter(adapter);
			
		}
		
	}
	
	private class DoScheduleLoad extends AsyncTask<Void, Void, SchedulesResponse> {
		
		DateTime startDate;
		User user;
		
		private DoScheduleLoad(DateTime startDate, User user) 
		{
			this.startDate = startDate;
			this.user = user;
		}
		
		@Override
		protected void onPreExecute() 
		{
			showProgressDialog(ScheduleDetailsActivity.this);
		}

		@Override
		protected SchedulesResponse doInBackground(Void... params) 
		{
			ScheduleClient scheduleRequestClient = ScheduleClient.getClient(ScheduleDetailsActivity.this);
			return scheduleRequestClient.getSchedules(user, startDate);
		}

		@Override
		protected void onPostExecute( final SchedulesResponse response) 
		{
			if( progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// A null response also goes to the error message, which then receives null.
			if(    response == null 
				|| !response.isSuccess()) 
			{
				showNetworkErrorMessage(ScheduleDetailsActivity.this, response);
			} 
			else 
			{
				updateUI(response.getSchedules());
			}
		}
		
	}
}
