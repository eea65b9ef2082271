/*
 * Tests Playlist on its own: expanding 537's arrays, whose M3U entry MediaServer serves, into
 * tracks, and saving with PlaylistLoader and loading back. It also covers next and previous under
 * the repeat and shuffle modes, isExpandable, and an expansion whose source fails. expand537 reads
 * the four arrays as a manager does and passes them to PlaylistExpander.expand and then build.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selratia.falah_masridi.stubs.MediaServer;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Given to the expander and expected back unchanged, both after expanding and after a save and
     * load.
     */
    private static final String ID = "Audio549537/playlist_992030_841869_549537";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Expands the 537 screen's arrays as its playlist manager does. */
    private Playlist expand537() {
        // The ids are listed in the order expand takes its arrays: files, titles, descriptions,
        // types.
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio549537_track_files, R.array.Audio549537_track_titles,
            R.array.Audio549537_track_descriptions, R.array.Audio549537_track_types};
        for (int i = 0; i < 4; i++) {
            arrays[i] = context.getResources().getStringArray(ids[i]);
        }
        return new Playlist.PlaylistExpander(ID, "537").expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    @Test
    public void expandingPutsTheServedListsTracksInItsPlace() throws Exception {
        MediaServer.start();
        Playlist playlist = expand537();
        assertEquals(ID, playlist.id);
        // Three items in all: the two remote tracks from the served list in its order, then an
        // asset that keeps its bare file name as its URI.
        assertEquals(3, playlist.size());
        assertEquals("http://127.0.0.1:8765/tone.wav", playlist.getUri(0));
        assertEquals("Low tone", playlist.getItem(0).title);
        assertEquals("http://127.0.0.1:8765/tone2.wav", playlist.getUri(1));
        assertEquals("High tone", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("chime.wav", playlist.getUri(2));
        assertTrue(playlist.getItem(2).isAsset());
        // The asset is found in the playlist's folder, where the screens open it.
        context.getAssets().open(playlist.folder + "/" + playlist.getUri(2)).close();
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsItemsModesAndId() throws Exception {
        MediaServer.start();
        Playlist saved = expand537();
        // Non-default modes, current index 1 and a shuffled order are all set, so the load must
        // restore each of them rather than defaults.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        saved.shuffle();
        // before is a lower bound for the timestamp the save writes; the loaded timestamp must
        // fall between it and the current time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Audio549537_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Audio549537_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isEqualTo(saved) && loaded.hasSameOrder(saved));
        assertEquals(ID, loaded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());

        try {
            // No file of this name is saved in this test, so open must throw before anything is
            // read.
            new Playlist.PlaylistLoader().open(context, "Audio549534_playlist.json");
            fail("a missing file must throw FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // The managers report NOT_FOUND.
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Built from the 534 arrays; the checks below rely on exactly the indices 0, 1 and 2.
        Playlist playlist = new Playlist.PlaylistExpander(context)
            .withResources(context, R.array.Audio549534_track_files, R.array.Audio549534_track_titles,
                R.array.Audio549534_track_descriptions, R.array.Audio549534_track_types)
            .build();
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_COMPLETED;

        // On a newly built playlist, a manual next lands on index 0.
        assertTrue(playlist.next(manual));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index in the default repeat mode, a completed track does not advance: next
        // returns false and the index stays 2.
        assertFalse(playlist.next(ended));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on completion. TRACK_COMPLETED keeps index 1, while MANUAL still
        // moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(ended));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(manual));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: a completed track at index 2 goes to 0, and previous from 0
        // goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(ended));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled: one pass from the current item visits every item once, in the shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // visited starts with the current index, and size() - 1 further nexts add the rest of one
        // pass.
        List<Integer> visited = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        for (int i = 1; i < playlist.size(); i++) {
            playlist.next(manual);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(visited));
        playlist.previous();
        // previous must step back along the shuffled order to the second-last index visited, not
        // to the numerically preceding index.
        assertEquals(visited.get(visited.size() - 2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void onlyAListWithAnM3uSourceIsExpandable() {
        // The 537 arrays contain an M3U entry and the 534 arrays do not, which splits the two
        // results.
        assertTrue(Playlist.isExpandable(context, R.array.Audio549537_track_types, R.array.Audio549537_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio549534_track_types, R.array.Audio549534_track_files));
    }

    @Test
    public void anUnreachableSourceFailsTheExpansion() throws Exception {
        MediaServer.start();
        // Two sources that must both fail: a path on MediaServer's port and a URL on port 1 of the
        // local host.
        for (String source : new String[] {"http://127.0.0.1:8765/missing.m3u", "http://127.0.0.1:1/tracks.m3u"}) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "537");
            Playlist playlist = expander.expand(new String[] {source}, new String[] {"t"},
                new String[] {"d"}, new String[] {"M3U"}).build();
            // The managers test isCancelled first, then report a null playlist as ERROR_EXPANDING.
            assertFalse(expander.isCancelled());
            // build returns null instead of a playlist that leaves out the failed source.
            assertNull(playlist);
        }
    }
}
