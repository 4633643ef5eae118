/*
 * Plays one message's audio from the server and shows its progress, and lets the user replay it,
 * dial the sender back or ask the server for a callback. onCreate wires the buttons. If the intent
 * carries a "message" extra, onCreate starts streaming that message and marks it READ.
 * startMediaPlayback prepares a MediaPlayer asynchronously, and handlePrepare starts it along with
 * a Timer. Each timer tick posts updateSeekBar to the main-thread handler, which moves the seek
 * bar and the remaining-time label. Every action that leaves playback (replay, call, callback
 * request, pause) first calls killPlayback, which drops the current player and timer.
 */
package com.dravetra.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.CallbackResponse;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageStatus;
import com.dravetra.network.CallbackClient;
import com.dravetra.util.Constants;
import com.dravetra.util.LogHelper;
import com.dravetra.util.UserPrefsOauth;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceMessageActivityNew extends BaseActivity {

    TextView finalTimeView;
    Message message;
    MediaPlayer player;
    SeekBar progressBar;
    Timer timer;
    TimerTask timerTask;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so Runnables posted from the timer thread may touch views.
     */
    final Handler handler = new Handler();
    DoRequestCallback doRequestCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voice_message_layout);

        final TextView nameView = (TextView) findViewById(R.id.voice_name);
        finalTimeView = (TextView) findViewById(R.id.voice_final_time);

        Button replayButton = (Button) findViewById(R.id.voice_replay);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replay releases the current player and stops its timer before opening a new
                // stream of the same audio URL that onCreate uses.
                killPlayback();
                String fullURL = Constants.getBaseUrl() + "messages/" + message.getId() + "/audio";
                startMediaPlayback(fullURL);
            }
        });

        View callbackWithId = findViewById(R.id.voice_callback_with_id);
        View callBackWithoutId = findViewById(R.id.voice_callback_without_id);

        callbackWithId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    killPlayback();
                    // Dials the sender's callback number directly with ACTION_CALL; failures, such
                    // as a missing call permission, are only logged and never shown to the user.
                    String uri = "tel:"+message.getSender().getCallback();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } catch(Exception e) {
                    LogHelper.e(VoiceMessageActivityNew.this.getClass().getName(), e);
                }
            }
        });

        callBackWithoutId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                killPlayback();
                // A fresh task is built on each click because an AsyncTask instance can be
                // executed only once.
                doRequestCallback = new DoRequestCallback(message);
                executeAsyncTask(doRequestCallback);
            }
        });

        Button doneButton = (Button) findViewById(R.id.voice_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { finish(); }
        });

        progressBar = (SeekBar) findViewById(R.id.voice_progress);

        Bundle extras = getIntent().getExtras();
        // Without the extra, no message is loaded and nothing plays.
        if(extras != null && extras.containsKey("message")) {
            message = (Message)extras.getSerializable("message");
            nameView.setText(message.getSender().getName());
            String fullURL = Constants.getBaseUrl() + "messages/" + message.getId() + "/audio";
            startMediaPlayback(fullURL);
            // The message is marked READ as soon as playback is requested, before the stream is
            // known to load.
            updateMessage(this, message, MessageStatus.READ);
        }
    }

    /**
     * Releases the player in any state (stopping it first while it plays), so a finished or still
     * buffering stream is let go too, and stops the timer.
     */
    private void killPlayback() {
        if(player != null) {
            if(player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        stopTimer();
    }

    private void startMediaPlayback(String url) {
        // Resets the bar so that a replay starts from zero before the new duration is known.
        progressBar.setProgress(0);
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Map<String, String> headers = new HashMap<String, String>();

            //adding Authorization to the header attributes
            headers.put("Authorization","Bearer "+UserPrefsOauth.getUserPrefs(VoiceMessageActivityNew.this).getOauthToken());
            Uri uri = Uri.parse(url);
            Log.d("JORDAN","uri = "+uri.toString());
            // Passing headers here sends the Authorization bearer token with the streaming
            // request.
            player.setDataSource(this, uri, headers);

            // prepareAsync returns at once; playback begins only in the prepared callback below.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int duration = mp.getDuration();
                    // getDuration returns -1 when the length is unknown; in that case the player
                    // is never started and no timer runs.
                    if (duration > 0) {
                        handlePrepare(duration);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        } catch (Exception e) {
            // Any failure while setting up the data source or the player is logged, and playback
            // simply does not start.
            LogHelper.e(getClass().getName(), e);
        }
    }

    private void handlePrepare(int duration) {
        player.start();

        // Whole seconds, truncated: a duration of 65,900 ms gives 65, so the bar's max is 65 and
        // the label reads "01:05".
        int finalTime = duration / 1000;
        progressBar.setMax(finalTime);
        startTimer();
        finalTimeView.setText(DateUtils.formatElapsedTime(finalTime));
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer drops its scheduled tasks and cannot be reused, so startTimer
            // always builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // The first tick fires immediately, then one fires every 250 ms.
        timer.schedule(timerTask, 0, 250);
    }

    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread; posting moves the seek bar
                // update onto the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSeekBar();
                    }
                });
            }
        };
    }

    @Override
    public void onPause() {
        // stop() is only valid once prepared; killPlayback releases a player still preparing, or
        // whose data source failed, as it is.
        killPlayback();
        super.onPause();
    }

    private void updateSeekBar() {
        int elapsed = 0;
        int duration = 0;
        // When there is no player, or it is paused or finished, both values stay 0, remaining
        // becomes 0 and the timer stops itself.
        if(player != null && player.isPlaying()) {
            // Both values round up: a position of 1,200 ms gives 2 and a duration of 65,900 ms
            // gives 66, so the label shows 64 seconds left.
            elapsed = (int) Math.ceil(player.getCurrentPosition() / 1000.0);
            duration = (int)Math.ceil(player.getDuration() / 1000.0);
        }
        int remaining = duration-elapsed;
        if(remaining < 0) remaining = 0;

        if(remaining == 0) {
            stopTimer();
        }

        progressBar.setProgress(elapsed);
        finalTimeView.setText(DateUtils.formatElapsedTime(remaining));
    }

    /**
     * Requests a server callback to the sender's callback number on a background thread, showing
     * the base activity's progress dialog for the duration of the request.
     */
    private class DoRequestCallback extends AsyncTask<Void, Void, CallbackResponse> {

        Message message;
        private DoRequestCallback(Message message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(VoiceMessageActivityNew.this);
        }

        @Override
        protected CallbackResponse doInBackground(Void... voids) {
            UserPrefsOauth.getUserPrefs(VoiceMessageActivityNew.this);
            CallbackClient cbClient = CallbackClient.getCallbackClient(VoiceMessageActivityNew.this);
            // Runs off the main thread; the result may be null, and onPostExecute handles that
            // case.
            return cbClient.requestCallBack(message.getSender().getCallback());
        }

        @Override
        protected void onPostExecute(CallbackResponse response) {
            if(progressDialog != null)
                progressDialog.dismiss();

            // A missing response and an unsuccessful one both lead to the network error message.
            if(response == null || !response.isSuccess()) {
                showNetworkErrorMessage(VoiceMessageActivityNew.this, response);
            }
        }
    }
}
