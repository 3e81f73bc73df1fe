/*
 * Runs soundboard playback on top of AudioService by supplying soundboard action strings, focus
 * handling and an immediate Playing state once the player is prepared. onStartCommand dispatches
 * each incoming intent by its action to play, pause, skip, stop, rewind, URL and conditional play
 * or pause calls. On API 26 and later, audio focus goes through one lazily built AudioFocusRequest
 * that is reused for both request and abandon. A receiver registered in onCreate and removed in
 * onDestroy turns the platform's becoming-noisy broadcast into a pause command passed straight to
 * onStartCommand.
 */
package com.ObroVex.Songs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class
SoundboardService extends AudioService {
  
  @Override
  public final String getPlayAction() {
    // onStartCommand matches incoming intent actions against this getter and its four siblings, so
    // each string here must equal the action that callers send.
    return "com.example.songs.soundboard.action.PLAY";
  }
  @Override
  public final String getPauseAction() {
    return "com.example.songs.soundboard.action.PAUSE";
  }
  @Override
  public final String getStopAction() {
    return "com.example.songs.soundboard.action.STOP";
  }
  @Override
  public final String getSkipAction() {
    return "com.example.songs.soundboard.action.SKIP";
  }
  @Override
  public final String getRewindAction() {
    return "com.example.songs.soundboard.action.REWIND";
  }
  
  @Override
  final void requestAudioFocus() {
    // API 26 and later must pass an AudioFocusRequest object; older versions pass the focus gain
    // constant directly. The state changes to GAINED only when a listener exists and the request
    // reports success, so a failed attempt is retried on the next call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusState != FocusState.GAINED) {
        if ((focusListener != null) && focusListener.requestFocus(buildAudioFocusRequest()))
          focusState = FocusState.GAINED;
      }
    }
    else {
      if (focusState != FocusState.GAINED) {
        if ((focusListener != null) && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
          focusState = FocusState.GAINED;
      }}
  }
  
  @Override
  final void abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusState == FocusState.GAINED) {
        // Passes the same cached request that was used to gain focus, so abandon refers to the
        // request that was granted.
        if ((focusListener != null) && focusListener.abandonFocus(buildAudioFocusRequest()))
          focusState = FocusState.NONE;
      }
    }
    else {
      if (focusState == FocusState.GAINED) {
        if ((focusListener != null) && focusListener.abandonFocus())
          focusState = FocusState.NONE;
      }}
  }
  
  @Override
  protected final void onPlaybackPaused() {
    /* do nothing */
  }
  
  @Override
  protected final void onPlaybackStopped() {
    /* do nothing */
  }
  
  @Override
  protected final void onPlaybackSkipped() {
    /* do nothing */
  }
  
  @Override
  protected final void onPlaybackRewound() {
    /* do nothing */
  }
  
  @Override
  protected final void onMetadata(final String songId) {
    /* do nothing */
  }
  
  @Override
  protected final void onPlayProgress(final String id, final long position) {
    /* do nothing */
  }
  
  @Override
  final void play(final Intent intent) {
    // A play command that arrives while already playing first moves the current sound to position
    // 0, when seeking is supported, before super.play handles the intent.
    if ((playbackState == PlaybackState.Playing) && (mediaControls != null)) {
      if( mediaControls.isCommandAvailable(MediaControls.Command.SEEK_TO) )
        mediaControls.seekTo(0);
    }
    super.play(intent);
  }
  
  @Override
  final int getServiceType() {
    return 1;
  }
  
  @Override
  final int getPlayerType() {
    return 2;
  }
  
  @Override
  public void
  onPrepared(MediaPlayer player)
  {
    // Marks playback as Playing as soon as the player is prepared, sets the status to the song
    // title followed by the playing string in parentheses, then refreshes the notification so it
    // shows the new text.
    setState(PlaybackState.Playing);
    setStatusText(getSongTitle() + " ("+getString(R.string.audio_notification_playing)+")");
    updateNotification();
  }
  
  /* lazily initialized */
  protected AudioFocusRequest audioFocusRequest = null;
  
  @Override
  final AudioFocusRequest
  buildAudioFocusRequest()
  {
    // Built only once, so the listener and audio attributes captured here stay fixed even if
    // focusListener changes later. With setWillPauseWhenDucked(true), the system does not duck
    // automatically and the listener is notified instead.
    if( audioFocusRequest == null ) {
      AudioFocusRequest.Builder audioFocusRequestBuilder =
        new AudioFocusRequest.
        Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
        setAudioAttributes(getAudioAttributes()).
        setAcceptsDelayedFocusGain(true).
        setWillPauseWhenDucked(true).
        setOnAudioFocusChangeListener(focusListener);
      
      audioFocusRequest = audioFocusRequestBuilder.build();
    }
    return audioFocusRequest;
  }
  
  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    
    @Override
    public final void
    onReceive(Context context, Intent intent)
    {Intent pauseIntent;
      
      final String action = intent.getAction();
      
      // Builds a pause intent and hands it directly to onStartCommand rather than going through
      // startService, so only its action decides which branch runs.
      if( action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ) {
        pauseIntent =
        new Intent(
          "com.example.songs.soundboard.action.PAUSE",
          null, context, AudioService.class
        );
        pauseIntent.putExtra(
          "com.example.songs.extra.IGNORE_PAUSE_IF_STOPPED", true
        );
        // Flags and startId are passed as 0 because the call does not come from the system, and
        // onStartCommand does not read either one.
        onStartCommand(pauseIntent, 0, 0);
      }
    }
  };
  
  @Override
  public IBinder
  onBind(final Intent intent)
  {
    /* return binder interface implementation */
    return new ServiceBinder<>(this);
  }
  
  @Override
  public void
  onCreate()
  {
    super.onCreate();
    
    /* pause playback when the audio output becomes noisy (e.g. headphones unplugged) */
    try {
      // Registered on the application context, so onDestroy must unregister from that same
      // context. A failed registration is swallowed so that service creation still completes.
      getApplicationContext().registerReceiver(
        noisyReceiver, new IntentFilter(
          AudioManager.ACTION_AUDIO_BECOMING_NOISY
        )
      );
    } catch( Exception e ) { /* ignored */ }
  }
  
  @Override
  public void
  onDestroy()
  {
    super.onDestroy();
    
    /* stop listening for the audio output becoming noisy */
    try {
      // Unregistering a receiver that was never registered throws, and the catch absorbs that
      // case, for example after a failed registration.
      getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch( Exception e ) { /* ignored */ }
  }
  
  /**
   * Called as the service is being instructed to do something.
   * We are provided with what is requested (using the Intent),
   * and must handle the command appropriately.
   *
   * @param intent the command to be handled
   * @param flags Flags for this command
   * @param startId Unique integer representing this specific request to
   *                start. Use with stopSelfResult(int).
   * @return An integer indicating how to handle this call
   */
  @Override
  public int
  onStartCommand(
    final Intent intent,
    final int flags,
    final int startId)
  {
    // A null intent or an action matching none of the branches does nothing, and the service still
    // returns its start mode.
    if (intent != null) {
      final String action = intent.getAction();
      
      if (getPlayAction().equals(action)) {
        play(intent);
      }
      else if( getPauseAction().equals(action)) {
        pause(true);
      }
      else if (getSkipAction().equals(action)) {
        skip();
      }
      else if (getStopAction().equals(action)) {
        stop();
      }
      else if (getRewindAction().equals(action)) {
        rewind();
      }
      else if ("com.example.songs.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      }
      else if ("com.example.songs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      }
      else if ("com.example.songs.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    // START_NOT_STICKY means the system does not recreate this service after killing it unless
    // start intents are still pending.
    return Service.START_NOT_STICKY;
  }
  
}
