/*
 * Plays a voice message that is split across several audio URLs as one continuous recording, and
 * lets the user call the sender back. Each playback run builds one MediaHolder per URL in the
 * players list, in URL order. Each part's prepared callback records its duration and either starts
 * the part or chains it after the previous one. A Timer posting to the UI thread every 250 ms
 * moves the seek bar and the remaining-time text. killPlayback and onPause release the players and
 * clear the list, so a new run's indexes start from zero. The audio mode and speakerphone state
 * found at creation are put back in onDestroy.
 */
package com.dravetra.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.CallbackResponse;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageStatus;
import com.dravetra.network.CallbackClient;
import com.dravetra.util.LogHelper;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceMessageActivity extends BaseActivity {
	

	/**
	 * Holds one entry per part of the current run, in the order of urlsToPlay. Prepared and
	 * completion callbacks look their part up by that index.
	 */
	ArrayList<MediaHolder> players = new ArrayList<MediaHolder>();
	List<String>  urlsToPlay;
	TextView 	  finalTimeView;
	SeekBar 	  progressBar;
	Message       message;
	DoRequestCallback doRequestCallback;
	AudioManager audioManager;
	ImageButton speakerButton;
	/**
	 * Taken from the saved preference in onCreate. On the JellyBean-and-later path, true plays on
	 * the music stream and false on the voice-call stream.
	 */
	boolean isUsingSpeaker = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.voice_message_layout);
		
		TextView nameView = (TextView)findViewById(R.id.voice_name);
		finalTimeView     = (TextView)findViewById(R.id.voice_final_time);
		
		Button replayButton                = (Button)findViewById(R.id.voice_replay);
	    View callbackWithIdButton          = findViewById(R.id.voice_callback_with_id);
	    View callBackWithoutIdButton       = findViewById(R.id.voice_callback_without_id);
	    
	    replayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				killPlayback();
				startMediaPlayBack();
			}
		});
	    
	    
	  	callbackWithIdButton.setOnClickListener(new View.OnClickListener() {
	  			
	  			@Override
	  			public void onClick(View v) {
	  				try {
	  					
	  					killPlayback();
	  					
	  					// Dials the sender's callback number directly with ACTION_CALL; any
	  					// exception is caught and only logged.
	  					String uri = "tel:" + message.getSender().getCallback();
	  					Intent intent = new Intent(Intent.ACTION_CALL);
	  					intent.setData(Uri.parse(uri));
	  					startActivity(intent);
	  					
	  				} catch (Exception e) {
	  					LogHelper.e(VoiceMessageActivity.this.getClass().getName(), e);
	  				}
	  			}
	  		});
	  		
	  		
	  	callBackWithoutIdButton.setOnClickListener(new View.OnClickListener() {
	  			
	  			@Override
	  			public void onClick(View v) {
	  				
	  				// Playback stops before the background callback request starts.
	  				killPlayback();
	  				
	  				doRequestCallback = new DoRequestCallback(message);
	  				executeAsyncTask(doRequestCallback);
	  				
	  			}
	  		});
	  	
	  	Button doneButton = (Button)findViewById(R.id.voice_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				finish();
			}
		});
	  		
		progressBar  = (SeekBar)findViewById(R.id.voice_progress);
		
		audioManager  = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Captured before any playback so onDestroy can restore them.
		originalAudioMode = audioManager.getMode();
		originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		
		UserPrefs prefs = UserPrefs.getUserPrefs(this);
		isUsingSpeaker = prefs.isSpeakerphoneOn();
		speakerButton = (ImageButton)findViewById(R.id.speaker_button);
		speakerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The new choice is saved at once, so the next message opens with the same output.
				isUsingSpeaker = !isUsingSpeaker;
				UserPrefs prefs = UserPrefs.getUserPrefs(VoiceMessageActivity.this);
				prefs.setSpeakerphoneOn(isUsingSpeaker);
				prefs.save();
				// Restarts playback so the players are rebuilt with the new choice.
				refreshSpeakerState();
			}
		});
		
		refreshSpeakerState();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("message")) {
		
			message = (Message)extras.getSerializable("message");
			nameView.setText(message.getSender().getName());
			
			urlsToPlay = message.getUrlsToPlay();
			// A message with no URLs shows its sender and is marked read but plays nothing.
			if( urlsToPlay.size() > 0) {
				startMediaPlayBack();
			}
			
			// Passes the READ status on open, whether or not playback started.
			updateMessage(this, message, MessageStatus.READ);
		}
	}
	
	
	int originalAudioMode;
	boolean originalSpeakerphoneOn;
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		audioManager.setMode(originalAudioMode);
		audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
	}
	
	private void refreshSpeakerState() 
	{
		// Both branches restart playback and differ only in the icon; the stream type is chosen
		// when the players are built.
		if(isUsingSpeaker) {
			
			speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_black_48dp));
			
			killPlayback();
			startMediaPlayBack();
			
		} else {
			
			speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_black_48dp));
			
			killPlayback();
			startMediaPlayBack();
		}
	}
	
	private void killPlayback() 
	{
		for(MediaHolder mh : players) {
        	MediaPlayer mp = mh.getMp();
        	if(mp != null) {
        		mp.release();
        	}
        }
		
		// The timer is cancelled along with the players so the seek bar stops advancing.
		stopTimer();
		
		players.clear();
	}
	
	
	private void startMediaPlayBack() {
		
		progressBar.setProgress(0);
        // setNextMediaPlayer exists only from JellyBean on, so older devices chain parts in
        // completion callbacks instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	
        	startMediaPlaybackPreJellyBean();
        
        } else {	
        	
        	startMediaPlaybackJellyBeanAndUp();
        }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startMediaPlaybackJellyBeanAndUp() 
	{
		try {
		
			for(int i = 0; i < urlsToPlay.size(); i++) {
	            
	            final String url = urlsToPlay.get(i);
	            final MediaHolder holder = new MediaHolder();
	            holder.setUrl(url);
	            
	            MediaPlayer mp = new MediaPlayer();
	            holder.setMp(mp);
            
	            // Only this path follows the speaker choice; the pre-JellyBean path always uses
	            // the music stream.
	            if(isUsingSpeaker) {
	            	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            } else {
	            	mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
	            }
	            
	            mp.setDataSource(url);
	            // Preparation is asynchronous. onPrepared is delivered later through the UI
	            // thread's message loop, so players.add below has already run and the index lookup
	            // finds this holder.
	            mp.prepareAsync();
	            
	            // A fixed copy of i, so each listener refers to its own part.
	            final int currentIndex = i;
	            
	            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						
						int duration = mp.getDuration();
						
						// A part that reports no positive duration is never marked prepared. Then
						// checkAllPrepared stays false, and the timer and final time are never set
						// for this run.
						if(duration > 0) {
							handlePrepare(duration, currentIndex);
						}
					}
				});
	            
	            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Marks the part finished. A next part that prepares later then starts
						// itself, and the position math counts this part at full length.
						holder.setPlayed(true);
					}
				});
	            players.add(holder);
			}
			
		} catch( Exception e) {
			LogHelper.e(getClass().getName(), e);
		}
	}
	
	private void startMediaPlaybackPreJellyBean() 
	{
		try {
		   //Pre-JB method
            for(int i = 0; i < urlsToPlay.size(); i++) {
                
                final String url = urlsToPlay.get(i);
                MediaHolder holder = new MediaHolder();
                holder.setUrl(url);
                
                MediaPlayer mp = new MediaPlayer();
                holder.setMp(mp);
                
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(url);
                mp.prepareAsync();
                
                final int currentIndex = i;
                
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    				
    				@Override
    				public void onPrepared(MediaPlayer mp) {
    					
    					int duration = mp.getDuration();
    					
    					if(duration > 0) {
    						
    						MediaHolder holder = players.get(currentIndex);
    						holder.setPrepared(true);
    						holder.setDuration(duration);
    						
    						// Here the timer starts as soon as the first part plays, rather than
    						// after every part is prepared as on the JellyBean path.
    						if(currentIndex == 0) {
    							holder.getMp().start();
    							startTimer();
    						} else if(players.get(currentIndex - 1).isPlayed()) {
    							// The part before finished while this one was preparing.
    							holder.getMp().start();
    						}
    						
    						// Recomputed on each prepare. Parts not yet prepared add zero, so the
    						// bar's maximum grows as parts arrive.
    						int totalDuration = calcTotalDuration();
    						progressBar.setMax(totalDuration);
    						
    						boolean allPrepared = checkAllPrepared();
    						if(allPrepared) {
    							
    							finalTimeView.setText(DateUtils.formatElapsedTime(totalDuration));
    						}
    					}
    				}
    			});
                
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    				
    				@Override
    				public void onCompletion(MediaPlayer mp) {
    					
    				  // Before Jelly Bean there is no setNextMediaPlayer, so completion starts the
    				  // next player by hand if it is already prepared; else its prepare callback does.
    				  players.get(currentIndex).setPlayed(true);
    				  // The last part has no successor to start.
    				  if(currentIndex < players.size() - 1) {
    					  MediaHolder holder = players.get(currentIndex + 1);
    					  
    					  if(holder.isPrepared) {
    						  holder.getMp().start();
    					  }
    				  }
    				}
    			});
                
                players.add(holder);
            }
        
          
		} catch (Exception e) 
	    {
        	LogHelper.e(getClass().getName(), e);
		}     
	}
	
	
	
	/**
	 * Links the previous player to this one, or starts this one if the previous one has already
	 * finished; if the previous one prepares later, no link is made from its side.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void handlePrepare( int duration, int position) 
	{	
		MediaHolder holder = players.get(position);
		holder.setPrepared(true);
		holder.setDuration(duration);
		
		// Parts after the first depend on the previous part's state; the first starts as soon as
		// it is ready.
		if(position > 0) {
			
			MediaHolder previous = players.get(position - 1);
			if(previous != null 
					&& previous.getMp() != null) 
			{
				// The previous part has already completed, so this part starts at once instead of
				// being chained.
				if(previous.isPlayed()) {
					holder.getMp().start();
				} else {
					previous.getMp().setNextMediaPlayer(holder.getMp());
				}
			}
			    
		} else {
			players.get(0).getMp().start();
		}
        
        int totalDuration = calcTotalDuration();
        progressBar.setMax(totalDuration);
        
        boolean allPrepared = checkAllPrepared();
        // The timer and final time wait for every part, so the seek bar only moves once all
        // durations are known.
        if(allPrepared) {
        	startTimer();
        	finalTimeView.setText(DateUtils.formatElapsedTime(totalDuration));
        }
	}
	
	/**
	 * Sums part durations in milliseconds and rounds up to whole seconds, the seek bar's unit. For
	 * example, 1500 + 2200 = 3700 ms gives 4. A zero total stays 0.
	 */
	private int calcTotalDuration() 
	{
		int totalDuration = 0;
        for(MediaHolder mh : players) {
        	totalDuration += mh.getDuration();
        }
        
        if(totalDuration > 0) {
        	totalDuration = (int)Math.ceil(totalDuration / 1000.0);
        }
        
        return totalDuration;
	}
	
	private boolean checkAllPrepared() 
	{
		boolean allPrepared = true;
        for(MediaHolder mh : players) {
        	// Stops at the first unprepared part. An empty list counts as all prepared.
        	if(!mh.isPrepared) {
        		allPrepared = false;
        		break;
        	}
        }
        
        return allPrepared;
	}
	
	/**
	 * Per-part state: the player, its URL, its duration in ms once prepared, and whether it has
	 * prepared and has finished.
	 */
	private  class MediaHolder 
	{
		boolean isPrepared;
		MediaPlayer mp;
		String url;
		int duration;
		boolean isPlayed = false;
		
		public int getDuration() 
		{
			return duration;
		}
		
		public void setDuration(int duration) 
		{
			this.duration = duration;
		}
		
		public boolean isPrepared() 
		{
			return isPrepared;
		}
		
		public void setPrepared(boolean isPrepared) 
		{
			this.isPrepared = isPrepared;
		}
		
		public MediaPlayer getMp() 
		{
			return mp;
		}
		
		public void setMp(MediaPlayer mp) 
		{
			this.mp = mp;
		}
		
		public String getUrl() 
		{
			return url;
		}
		
		public void setUrl(String url) 
		{
			this.url = url;
		}

		public boolean isPlayed() {
			return isPlayed;
		}

		public void setPlayed(boolean isPlayed) {
			this.isPlayed = isPlayed;
		}
	}
	
	
	Timer timer;
	TimerTask timerTask;
	/**
	 * Created along with the activity, so its posts run on the thread that built it, the UI
	 * thread.
	 */
	final Handler handler = new Handler();
	
	private void stopTimer() 
	{
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	private void startTimer() {
		timer = new Timer();
        initializeTimerTask();
        // The first tick runs at once, then one every 250 ms.
        timer.schedule(timerTask, 0, 250);
	}
	
	private void initializeTimerTask() 
	{
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Timer ticks run on the Timer's own thread. The seek bar and text are views, so
				// each update is posted to the UI thread.
				handler.post(new Runnable() {
					public void run() {
						updateSeekBar();
					}
				});
			}
		};
	}
	
	
	@Override
	public void onPause() 
	{
		// Leaving the screen stops the timer and releases every part, as killPlayback does;
		// nothing here restarts playback on return.
		stopTimer();
		
        for(MediaHolder mh : players) {
        	if(mh.getMp() != null) {
        		mh.getMp().release();
        	}
        }
        
        players.clear();
        
        super.onPause();
	}
	
	private int getTotalCurrentPosition() 
	{
		int currentPosition = 0;
		for(MediaHolder mh : players) {
			
			if(mh.getMp() != null) {
				// Finished parts count at full duration; other parts count their current position.
				// For example, parts of 3000 and 2000 ms, with the first finished and the second
				// at 500 ms, give 3500 ms, rounded up to 4 s.
				if(mh.isPlayed()) {
					currentPosition += mh.getMp().getDuration();
				} else {
					currentPosition += mh.getMp().getCurrentPosition();
				}
			}	
		}
		
		currentPosition = (int)Math.ceil(currentPosition / 1000.0);
		
		return currentPosition;
	}
	
	protected boolean anyPlayingStill() 
	{
		boolean isStillPlaying = false;
		for(MediaHolder mh : players) {
			
			if(mh.getMp() != null 
					&& mh.getMp().isPlaying()) 
			{
				isStillPlaying = true;
				break;
			}
		}
		
		return isStillPlaying;
	}
	
	
	private void updateSeekBar() 
	{
		
		int totalDuration    = calcTotalDuration();
		int currentPosition  = getTotalCurrentPosition();
		// With the example above and a 5 s total, 1 s is left. A negative result from rounding is
		// clamped to 0.
		int timeLeft         = totalDuration - currentPosition;
		
		if(timeLeft < 0) {
			
			timeLeft = 0;
		}	
		
		// Reaching zero stops the ticking; this last update still sets the bar and text below.
		if(timeLeft == 0) {
			stopTimer();
		}
		
		progressBar.setProgress(currentPosition);
		finalTimeView.setText(DateUtils.formatElapsedTime(timeLeft));
	}
	
	
	
	private class DoRequestCallback extends AsyncTask<Void, Void, CallbackResponse> 
	{
		Message message;
		
		private DoRequestCallback(Message message) 
		{
			this.message = message;
		}
		@Override
		protected void onPreExecute() 
		{
			showProgressDialog(VoiceMessageActivity.this);
		}
		
		protected CallbackResponse doInBackground(Void... params) 
		{
			UserPrefsOauth.getUserPrefs(VoiceMessageActivity.this);
			CallbackClient callbackClient = CallbackClient.getCallbackClient(VoiceMessageActivity.this);
			// Asks the server to call the sender's callback number, off the UI thread.
			return callbackClient.requestCallBack(this.message.getSender().getCallback());
		}
		
		@Override
		protected void onPostExecute(final CallbackResponse response) 
		{
			if(progressDialog != null) {
        		progressDialog.dismiss();
			}
			
			// Success shows nothing further; a null or failed response shows the error message.
			if(    response == null 
				|| !response.isSuccess()) {
				
				showNetworkErrorMessage(VoiceMessageActivity.this, response);
			} 
		}
	}
}
