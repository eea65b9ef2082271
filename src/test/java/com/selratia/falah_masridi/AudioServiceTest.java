/*
 * Tests the audio service's playback states under Robolectric's MediaPlayer shadow, where every
 * track lasts 1000 ms. setUp records each local broadcast in received as a short string, so a test
 * can compare the whole order of events with one string. send() hands an action intent with a
 * track index straight to onStartCommand, and idleFor moves the main looper's clock on, which is
 * what drives preparation, playback position and the end of a track. The tests cover playing a
 * track, what follows its end under each repeat mode, pause and stop, and playing from a playlist
 * that must first be loaded through the playlist manager.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService playing through Robolectric's MediaPlayer, whose every track lasts 1 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED broadcasts as the state's name, the others as "TEXT ..." and "ERROR ...". */
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms length and no preparation delay, so
        // a track is prepared on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent's categories must all appear in a filter for it to match, so this keeps
        // broadcasts that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    received.add(intent.getStringExtra("com.selratia.falah_masridi.extra.STATE"));
                }
                else if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    received.add("ERROR " + intent.getStringExtra("com.selratia.falah_masridi.extra.ERROR_MESSAGE"));
                }
                else {
                    received.add("TEXT " + intent.getStringExtra("com.selratia.falah_masridi.extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** A playlist of three remote tracks, "One", "Two" and "Three". */
    static Playlist threeTracks() {
        // The shadow answers every source from the provider set in setUp, so these addresses are
        // never fetched.
        String[] files = {"http://127.0.0.1:8765/tone.wav", "http://127.0.0.1:8765/tone2.wav", "http://127.0.0.1:8765/live.wav"};
        String[] types = {"FILE", "FILE", "FILE"};
        return new Playlist.PlaylistExpander("Test/playlist", "Test")
            .expand(files, new String[] {"One", "Two", "Three"}, new String[3], types).build();
    }

    private void send(String action, int index) {
        // A track index of -1 is sent with actions that need no track, such as pause and stop.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playingATrackPreparesItThenPlaysItWithItsTitle() {
        service.setPlaylist(threeTracks());
        send(service.getPlayAction(), 1);
        // 10 ms is enough, since preparing takes no time here.
        idleFor(10);

        // The title is announced first, then Preparing, then Playing.
        assertEquals("[TEXT Two, Preparing, Playing]", received.toString());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The duration comes from the 1000 ms set by the media info provider.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        Playlist playlist = threeTracks();
        service.setPlaylist(playlist);
        Object[][] cases = {
            // repeat mode, track played, track playing after its end (null: stopped)
            {Playlist.RepeatMode.OFF, 0, "Two"},
            {Playlist.RepeatMode.OFF, 2, null},
            {Playlist.RepeatMode.ONE_TRACK, 2, "Three"},
            {Playlist.RepeatMode.ALL_TRACKS, 2, "One"},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(service.getPlayAction(), (Integer) c[1]);
            idleFor(10);
            received.clear();
            // The extra 1000 ms takes playback past the end of the 1 s track; clearing just before
            // leaves only the events that follow that end.
            idleFor(1000);

            String next = (String) c[2];
            // Names the case in each failure message, for example "OFF 2".
            String text = c[0] + " " + c[1];
            if (next == null) {
                assertEquals(text, AudioService.PlaybackState.Stopped, service.getState());
            }
            else {
                assertEquals(text, next, service.getCurrentItem().title);
                assertEquals(text, "[TEXT " + next + ", Preparing, Playing]", received.toString());
            }
            // Each case ends stopped, so the next one starts from the same state.
            send(service.getStopAction(), -1);
            idleFor(10);
        }
    }

    @Test
    public void pauseHoldsTheTrackAndStopEndsIt() {
        service.setPlaylist(threeTracks());
        send(service.getPlayAction(), 0);
        idleFor(300);
        received.clear();

        send(service.getPauseAction(), -1);
        idleFor(2000);
        assertEquals("[Paused]", received.toString());
        // Idling 2000 ms while paused leaves the position at the 300 ms where the pause came.
        assertEquals(300, service.getPosition());

        send(service.getPlayAction(), 0);
        idleFor(10);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(service.getStopAction(), -1);
        idleFor(10);
        // There is no new title or Preparing here, so playing the paused track resumes it without
        // preparing it again.
        assertEquals("[Paused, Playing, Stopped]", received.toString());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());

        // Paused while it is still preparing, a track stays paused once prepared.
        send(service.getPlayAction(), 1);
        // The pause is sent with no idle after the play, so it arrives while the track is still
        // preparing.
        send(service.getPauseAction(), -1);
        idleFor(10);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.getPlayAction(), 1);
        idleFor(10);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aPlayIntentWithOnlyALoadIntentLoadsThePlaylistAndPlaysTheTrack() throws Exception {
        // The playlist is saved to PlaylistManagerTest's file, which the load intent names.
        new Playlist.PlaylistLoader(threeTracks()).save(context, PlaylistManagerTest.FILE);
        Intent load = Audio549633_PlaylistManager.createLoadIntent(context, PlaylistManagerTest.FILE);
        Intent play = new Intent("com.selratia.falah_masridi.audio.action.PLAY", null, context, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Test/playlist")
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, IdGenerator.next(), load, 0));

        // This service was never given a playlist, so it can only get one through the load intent.
        service.onStartCommand(play, 0, 1);
        // The load intent starts the manager, which hands the loaded playlist over.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Audio549633_PlaylistManager manager = Robolectric.buildService(Audio549633_PlaylistManager.class).create().get();
        // The manager's work is run here directly, in place of Android running the started intent
        // service.
        manager.onHandleIntent(started);
        idleFor(10);

        assertEquals("Test/playlist", service.getPlaylist().id);
        // assertSame checks that the current item is the very object at index 2 of the loaded
        // playlist, not an equal copy.
        assertSame(service.getPlaylist().getItem(2), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
