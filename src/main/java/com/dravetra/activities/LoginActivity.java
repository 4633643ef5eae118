/*
 * Collects an email and password and logs in through two background requests run in sequence.
 * DoOauthLogin requests a token, and only if that succeeds does DoGetUserInfo fetch the user's
 * info. On success, all caches are cleared, the push alias is set to the user's id, the pin lock
 * is unlocked and MainActivity replaces this screen. A failure at either step shows a network
 * error and leaves the form in place. While in the foreground, the activity stays registered on
 * the event bus for network status events.
 */
package com.dravetra.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.cache.CacheManager;
import com.dravetra.dto.LoginResponse;
import com.dravetra.dto.UserInfoResponse;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.network.UserClient;
import com.dravetra.util.PinLockListener;
import com.squareup.otto.Subscribe;
import com.urbanairship.push.PushManager;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity
{
    EditText emailEditText;
    EditText passwordEditText;
    Button submit;
    private static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        emailEditText = (EditText)findViewById(R.id.email);

        passwordEditText = (EditText)findViewById(R.id.password);

        submit = (Button)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitData();
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's Done key on the password field submits in the same way as the
                // button. Returning false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitData();
                }

                return false;
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registration here is paired with unregistration in onPause, so handleNetworkChangeEvent
        // runs only while the screen is in the foreground.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    private void submitData() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Each empty field gets its own error, so both can show at once, and no request is sent.
        if (StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
            if (StringUtils.isEmpty(email)) {
                emailEditText.setError("email address is required");
            }

            if (StringUtils.isEmpty(password)) {
                passwordEditText.setError("password is required");
            }

            showKeyboard();

        } else {
            // Email and password arrive in doInBackground as params[0] and params[1], in that
            // order.
            executeAsyncTask(new DoOauthLogin(LoginActivity.this), email,
                    password);
        }
    }

    private void showKeyboard()
    {
        Handler handler = new Handler();
        // Posted to run after the current UI pass, so the focus request takes effect.
        handler.post(new Runnable() {
            public void run()
            {
                InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
                emailEditText.requestFocus();
                // Shows the keyboard; a toggle would hide it when it is already open.
                inputMethodManager.showSoftInput(emailEditText, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing back in MainActivity
        // does not return here.
        finish();
    }

    private class DoGetUserInfo extends AsyncTask<Void, Void, UserInfoResponse> {
        Context context;

        private DoGetUserInfo(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(context);
        }

        @Override
        protected UserInfoResponse doInBackground(Void... params) {
            UserClient client = UserClient.getClient(context);
            return client.getUserInfo();
        }

        @Override
        protected void onPostExecute(UserInfoResponse response) {
            // Done doing the work, hide the spinner
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (response != null && response.isSuccess()) {
                // Caches are cleared before entering the main screen, so responses cached before
                // this login, such as the users list, are not reused.
                CacheManager.getInstance().clearAllCaches();

                // Push notifications are addressed by the user's id from the info response.
                PushManager.shared().setAlias(response.getId());
                PinLockListener.getInstance().unlock();

                startMainActivity();
            } else {
                showNetworkErrorMessage(context, response);
            }
        }
    }

    private class DoOauthLogin extends AsyncTask<String, Void, LoginResponse> {
        Context context;

        private DoOauthLogin(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(context);
        }

        @Override
        protected LoginResponse doInBackground(String... params) {
            UserClient client = UserClient.getClient(context);
            return client.getOauthToken(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(LoginResponse response) {
            // Done doing the work, hide the spinner
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (response != null && response.isSuccess()) {
                // The user info request starts only after the token request succeeds. Its
                // onPreExecute calls showProgressDialog again after the dismissal above.
                executeAsyncTask(new DoGetUserInfo(context));
            } else {
                showNetworkErrorMessage(context, response);
            }
        }
    }

    @Subscribe
    public void handleNetworkChangeEvent(NetworkStatusEvent event)
    {
        // Network status events are passed on together with this activity's class name.
        consumeNetworkEvent(event, TAG);
    }
}
