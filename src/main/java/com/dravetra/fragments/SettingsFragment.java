/*
 * Lets the user change settings: the schedule view and info view switches, the notification sound,
 * a link to the terms of service, and an email request to support. Each switch writes its value to
 * UserPrefs and saves it straight away. Changing the schedule view also raises ScheduleListener's
 * refresh flag, so the schedules screen reloads from the network the next time it resumes.
 * onResume puts the current preference values back into the views.
 */
package com.dravetra.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.activities.NotificationChooserActivity;
import com.dravetra.util.ScheduleListener;
import com.dravetra.util.UserPrefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class SettingsFragment extends Fragment {

    /**
     * Inflated once and reused; later onCreateView calls detach it from its previous parent, if it
     * still has one, before returning it.
     */
    View layout;
    TextView versionTextView;
    RelativeLayout soundContainer;
    Switch infoViewSwitch, scheduleViewSwitch;
    TextView soundTextView;
    TextView termsOfService;
    Button supportButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout == null) {
            layout = inflater.inflate(R.layout.settings_layout, container, false);
            soundTextView = (TextView) layout.findViewById(R.id.settings_sound_value);
            versionTextView =(TextView) layout.findViewById(R.id.settings_version);
            scheduleViewSwitch = (Switch) layout.findViewById(R.id.settings_schedule_view_switch);
            infoViewSwitch = (Switch) layout.findViewById(R.id.settings_info_view_switch);
            soundContainer = (RelativeLayout) layout.findViewById(R.id.settings_sound_container);
            scheduleViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    UserPrefs userPrefs = UserPrefs.getUserPrefs(getActivity());
                    userPrefs.setScheduleView(isChecked);
                    userPrefs.save();
                    // Marks schedules for a forced reload, because the schedule view setting
                    // changes what should be fetched or shown.
                    ScheduleListener.setScheduleRefreshNeeded(true);
                }
            });
            infoViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    UserPrefs userPrefs = UserPrefs.getUserPrefs(getActivity());
                    userPrefs.setInfoView(isChecked);
                    userPrefs.save();
                }
            });
            // The sound row opens a separate chooser screen; the chosen sound appears in
            // soundTextView when this fragment resumes.
            soundContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NotificationChooserActivity.class);
                    startActivity(intent);
                }
            });
            termsOfService = (TextView) layout.findViewById(R.id.login_tos);
            // LinkMovementMethod makes the links in the HTML terms text clickable.
            termsOfService.setMovementMethod(LinkMovementMethod.getInstance());
            termsOfService.setText(Html.fromHtml(getResources().getString(R.string.login_tos_string)));
            supportButton = (Button) layout.findViewById(R.id.settings_support);
            supportButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO goes through a chooser. The subject carries the account id so
                    // a request can be matched to the account.
                    Intent email = new Intent(Intent.ACTION_SENDTO);
                    email.setData(Uri.parse("mailto:"));
                    email.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app-helpdesk.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Android App Support Request Re: "
                            + UserPrefs.getUserPrefs(getActivity()).getAccountId());
                    email.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(email, "Email Support"));

                }
            });
        } else if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        UserPrefs userPrefs = UserPrefs.getUserPrefs(getActivity());
        // The listeners are already attached here, so setChecked calls the matching listener
        // whenever the saved value differs from the switch's current state.
        soundTextView.setText(userPrefs.getNotificationSound().toString(getActivity()));
        scheduleViewSwitch.setChecked(userPrefs.isScheduleView());
        infoViewSwitch.setChecked(userPrefs.isInfoView());
        versionTextView.setText("1.2.6");
        Tracker easyTracker = EasyTracker.getInstance(getActivity());
        // Records an app-view hit under the screen name "Settings".
        easyTracker.set("&cd", "Settings");
        easyTracker.send(MapBuilder
                        .createAppView()
                        .build()
        );
    }
}
