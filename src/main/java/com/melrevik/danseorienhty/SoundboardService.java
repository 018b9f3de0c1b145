/*
 * Plays soundboard clips as a service built on AudioService, mapping its own action strings onto
 * the base class's playback operations. Intents arrive through onStartCommand, which dispatches on
 * the action. play rewinds a clip that is already playing, so a repeated PLAY starts it again from
 * the beginning. onPrepared switches the state to Playing and refreshes the notification, and the
 * source, progress and playback callbacks are left empty.
 */
package com.melrevik.danseorienhty;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Internal background service responsible for the soundboard sound playback
 */
public class SoundboardService extends AudioService {
    @Override final int getServiceType() { return 1; }
    @Override final int getServiceKind() { return 2; }

    @Override public final String getPlayAction() { return "com.melrevik.danseorienhty.soundboard.action.PLAY"; }
    @Override public final String getPauseAction() { return "com.melrevik.danseorienhty.soundboard.action.PAUSE"; }
    @Override public final String getStopAction() { return "com.melrevik.danseorienhty.soundboard.action.STOP"; }
    @Override public final String getSkipAction() { return "com.melrevik.danseorienhty.soundboard.action.SKIP"; }
    @Override public final String getRewindAction() { return "com.melrevik.danseorienhty.soundboard.action.REWIND"; }

    @Override protected final void onSourceChanged(String source) { }

    @Override protected final void onProgressUpdate(String title, long duration) { }

    // Audio service callbacks

    // Playback started callback
    @Override protected final void onPlaybackStarted() { }

    // Playback paused callback
    @Override protected final void onPlaybackPaused() { }

    @Override protected final void onPlaybackStopped() { }

    @Override protected final void onPlaybackEnded() { }

    @Override final void refreshFocusState() {
        // Does nothing when focus is already held or no focus helper exists. A refused request
        // leaves focusState unchanged, so a later call asks again.
        if (focusState == AudioFocus.Focused || audioFocus == null)
            return;

        if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = AudioFocus.Focused;
    }

    @Override public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    // Media player hooks

    // Called when the file is loaded and ready to play
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Start playing
        setState(State.Playing);
        // The notification text is the title followed by the localized playing label in
        // parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        updateNotification();
    }

    // Rewinds a sound that is already playing before starting playback
    @Override
    final void play(Intent intent) {

        if (state == State.Playing && player != null) {
            // When the player reports that it cannot seek, the rewind is skipped and super.play
            // runs from the current position.
            if(player.isActionSupported(PlaybackControls.Action.SEEK_TO))
                player.seekTo(0);
        }
        super.play(intent);
    }

    // Dispatches the incoming action
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is dispatched.
        if (intent == null)
            return START_NOT_STICKY;

        // Get the input intent action
        String action = intent.getAction();

        // Actions are compared as literal strings. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have
        // no matching getter, and an unknown or null action falls through to the return.
        if ("com.melrevik.danseorienhty.soundboard.action.PLAY".equals(action))
            play(intent);
        else if ("com.melrevik.danseorienhty.soundboard.action.PAUSE".equals(action))
            pause(true);
        else if ("com.melrevik.danseorienhty.soundboard.action.SKIP".equals(action))
            skip();
        else if ("com.melrevik.danseorienhty.soundboard.action.STOP".equals(action))
            stop();
        else if ("com.melrevik.danseorienhty.soundboard.action.REWIND".equals(action))
            rewind();
        else if ("com.melrevik.danseorienhty.soundboard.action.URL".equals(action))
            loadUrl(intent);
        else if ("com.melrevik.danseorienhty.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("com.melrevik.danseorienhty.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);

        // START_NOT_STICKY tells the system not to recreate the service after killing it when no
        // intents are pending.
        return START_NOT_STICKY;
    }
}
