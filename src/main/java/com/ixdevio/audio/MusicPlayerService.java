package com.ixdevio.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.ixdevio.applications.BaseApplication;

/**
 * Audio player facade service.
 * Abstract music controls and basic audio focus handling.
 */
public class MusicPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
	//action constants for music actions
	public static String ACTION_PAUSE = "0001";
	public static String ACTION_NEXT = "0002";
	public static String ACTION_PLAY = "0003";
	public static String ACTION_KILL_PLAYER = "0004";

	//flags and data structures used by this service
	private boolean haveAudioFocus = false;
	private boolean focusEventPaused = false;
	/**
	 * Static so isServiceStarted works without a bound instance.
	 */
	private static boolean serviceStarted = false;
	//this boolean used to tell the Service it's ok to notify.
	//Set to false when the app comes back to the foreground.
	boolean okToNotify = false;
	AudioPlayer player = new AudioPlayer();
	TrackListManager tracks = new TrackListManager();
	/**
	 * The receiver holds this service. It is registered in onCreate and unregistered in onDestroy
	 * through the same LocalBroadcastManager instance.
	 */
	private BroadcastReceiver mMessageReceiver = new MessageReceiver(this);



    //true once a client has bound to this service
    public static boolean isServiceStarted() {
        return serviceStarted;
    }

    //The Binder made by UIs trying connect to this Service
	//Provides clients with access to the service and all its actions.
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// The flag is set on bind only; a plain start command does not set it.
		serviceStarted = true;
		//add Binder to view this service
		return mBinder;
	}

	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public MusicPlayerService getService() {
			// Return this instance of LocalService so clients can call public methods
			return MusicPlayerService.this;
		}
	}

	/**
	 * Called on Service creation. Starts the local broadcast listener for
	 * state change notifications.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		//set up the broadcast listenrs
		IntentFilter mStatusIntentFilter;
		mStatusIntentFilter = new IntentFilter("come.ixdevio.audio_states");
		mStatusIntentFilter.addAction("track_started");
		mStatusIntentFilter.addAction("track_done");
		mStatusIntentFilter.addAction("track_paused");
		mStatusIntentFilter.addAction("track_QUEUED");
		mStatusIntentFilter.addAction("appinbackground");
		mStatusIntentFilter.addAction("appbackfrombackground");

		// Registers the message receiver and its intent filters
		LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(
				mMessageReceiver,
				mStatusIntentFilter);
	}

	/**
	 * Called when the service is started. Passes the request off to the player.
	 * @param intent The intent that requested the service.
	 * @param flags start flags
	 * @param startId start request id
	 * @return START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Constants sit on the left of each equals call below, so a null action matches nothing
		// instead of throwing. Unknown actions are ignored, and the service still returns
		// START_NOT_STICKY.
		super.onStartCommand(intent, flags, startId);

		//and handle class level if in service
		String playerAction = intent.getAction();

		//control the current track based on the the type of action sent in
		if (ACTION_PAUSE.equals(playerAction)) {
			pause();
		}
		else if (ACTION_PLAY.equals(playerAction)) {
			play();
		}
		else if (ACTION_NEXT.equals(playerAction)) {
			playNextTrack();
		}
		else if (ACTION_KILL_PLAYER.equals(playerAction)) {
			tearDownServices();
		}
		//not sticky, the system won't restart it.
		return START_NOT_STICKY;
	}

	/**
	 * Called on service death by the system. Unregisters the message receiver.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
	}

	/***
	 * onTaskRemoved
	 *
	 * When the service is done the Task has been removed get rid of this service.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		tearDownServices();
	}

	/* PUBLIC INTERFACE METHODS */
	public void clearQueue() {
		tracks.clearTracks();
	}

	public void clearQueueBelowPlaying(){
		tracks.clearTracksBelowPlaying();
	}

	public void addTrack(PlayableAudioTrack track) {
		tracks.addTrack(track);
	}

	public void addTrackAfterCurrent(PlayableAudioTrack track) {
		tracks.addTrackAfterCurrent(track);
	}

	/**
	 * There is no bounds check. An out-of-range position makes getCurrentTrack return null, so
	 * playback stops, nothing starts, and the index stays as given.
	 */
	public void playTrack(int position) {
		tracks.setCurrentTrack(position);
		playTrack(tracks.getCurrentTrack());
	}

	public void playNextTrack() {
		PlayableAudioTrack next = tracks.next();
		// next() returns null past the end of the list when repeat is off, and on an empty list.
		// The position then goes back to 0 without playing.
		if (next == null) {
			tracks.resetTrackPosition();
			//if null send to Activity and display play play fab
			Intent statusIntent = new Intent("come.ixdevio.audio_states");
			// setAction replaces the action given to the constructor, so this goes out as
			// track_QUEUED, which the filter registered in onCreate matches.
			statusIntent.setAction("track_QUEUED");
			LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(statusIntent);
		} else {
			playTrack(next);
		}

	}

	/**
	 * tearDownServices
	 * Should be called to stop the player service.
	 * Abandons audio focus, stops audio, stops service.
	 */
	private void tearDownServices() {
		// Focus is abandoned and haveAudioFocus cleared before stopping, so the next playTrack
		// asks for focus again.
		final AudioManager am = (AudioManager) BaseApplication.getContext().
				getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
		haveAudioFocus = false;


		player.stop();
		stopForeground(true);


		// serviceStarted is cleared here, not in onDestroy, so it stays true if the system
		// destroys the service without tearDownServices.
		serviceStarted = false;
		stopSelf();
	}

	public void playPreviousTrack() {
		// At index 0 the current track restarts in place. previous() would clamp to 0 anyway, but
		// it would reload the track through playTrack.
		if (tracks.getCurrentTrackIndex() == 0 ){
			// if its the first track restart the first track
			player.backToBeginning();
		} else{
			PlayableAudioTrack prev = tracks.previous();
			// previous() returns null when the index is past the end of the list, and playback is
			// then left unchanged.
			if (prev != null) {
				playTrack(prev);
			}
		}
	}

	public int size() {
		return tracks.size();
	}
	public PlayableAudioTrack getCurrentTrack() {
		return tracks.getCurrentTrack();
	}

	public PlayableAudioTrack getTrack(int index) {
		return tracks.getTrack(index);
	}

	public int getCurrentTrackIndex() {
		return tracks.getCurrentTrackIndex();
	}

	//methods that proxy player controls
	public boolean isPlaying(){
		return player.isPlaying();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public int getPosition(){
		return player.getPosition();
	}

	public void forward15(){
		player.forward15();
	}

	public void back15(){
		player.back15();
	}

	public void seekTo(int msec){
		player.seekTo(msec);
	}

	/**
	 * hasTrack
	 * @return whether the track list exists.
	 */
	public boolean hasTrack(){
		// This checks the list object, not its contents, so an empty queue still returns true.
		return (tracks!= null);
	}

	private void playTrack(PlayableAudioTrack track){
		// Focus is requested only while haveAudioFocus is false. If the request is refused, this
		// returns before stop(), so whatever is already playing keeps playing.
		if (!haveAudioFocus) {
			//request Android Audio Focus. If ok then proceed
			AudioManager am = ((AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
			int result = am.requestAudioFocus(MusicPlayerService.this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				return;
			}
		}

		// This runs before the null check, so a null track still stops current playback and then
		// plays nothing.
		stop(); //ensure everything is cleared.

		if(track == null) {
			return; //can't play null track
		}

		player.playUrl(new audioSourcePicker(track).getUrl());
	}

	public void pause() {
		// doNotification runs before the pause and posts nothing unless okToNotify is true.
		doNotification(true);
		player.pause();
	}

	public void play() {
		//if the player has prepared data play it, if not play the current track.
		if (player.isPaused()) {
			player.play();
		} else {
			playTrack(tracks.getCurrentTrackIndex());
		}
		doNotification(false);
	}

	public void stop(){
		player.stop();
		//TODO fire the list to hide the play data
	}


	//AudioFocusManagement

	/**
	 * onAudioFocusChange
	 * Manage the Android focus changes
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// If you had lost focus via transient loss: resume speed
				if (focusEventPaused) {
					play();
				}
				focusEventPaused = false;
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// You have lost focus: stop media playback.
				stop();
				break;
			// Falls through: a duck request is handled exactly like a transient loss, by pausing
			// rather than lowering the volume.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// you must stop playing but know you'll have focus back quick so pause
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// You have temporarily lost focus, pause playback
				if (player.isPlaying()) {
					// Only playback that is actually running gets marked. A track the user paused
					// is left unmarked, so a later gain does not resume it.
					pause();
					focusEventPaused = true;
				}
				break;
			default:
				break;

		}
	}

	/**
	 * doNotification
	 *
	 * @param pausedFlag - if showing the play on notification.
	 */
	final void doNotification(boolean pausedFlag){
		if (okToNotify) {
			PlayableAudioTrack track = tracks.getCurrentTrack();
			AudioNotification.displayAudioNotification(track, pausedFlag);
		}

	}



	/********************************************************
	 *************Support Classes****************************
	 **********************************************************/

	/****************************************************************
	 * Library for deciding the quickest way to play this media
	 * currently only a URL.
	 */
	private static class audioSourcePicker {
		PlayableAudioTrack track;

		public audioSourcePicker(PlayableAudioTrack pat){
			track = pat;
		}

		/**
		 * Expects a non-null track; playTrack returns on null before building the picker.
		 */
		public String getUrl() {
			if (track.getAudioUrl() != null && track.getAudioUrl() != ""){
				return track.getAudioUrl();
			}
			return "";
		}

		/**
		 * Deterimines if we're fast enough to stream a long music file.
		 */
		private  boolean fastEnough() {
			Context context = BaseApplication.getContext();
			ConnectivityManager connMgr = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Wi-Fi counts as fast enough, and mobile counts unless it is EDGE or GPRS. No
			// connection, or any other network type, returns false.
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					int networkType = tm.getNetworkType();
					// EDGE and GPRS are too slow
					if (networkType != TelephonyManager.NETWORK_TYPE_EDGE &&
					networkType != TelephonyManager.NETWORK_TYPE_GPRS){
						return true;

					}
				}
			}
			return false;

		}
	}
}
