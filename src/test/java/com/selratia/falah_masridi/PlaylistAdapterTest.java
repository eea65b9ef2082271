/*
 * Builds a two-item Playlist and binds it through PlaylistAdapter into a RecyclerView on a bare
 * Activity. It checks each row's title and description, and that only the current item's row is
 * activated. It also checks that a tap and a long press reach their two callbacks with the row's
 * position.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void bindsEachItemsRowAndReportsTapsAndLongPressesWithThePosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist("Audio549633/playlist", "Tracks", Arrays.asList(
                new AudioItem("one.mp3", "One", "The first", TrackType.ASSET),
                new AudioItem("http://127.0.0.1:8765/two.mp3", "Two", "The second", TrackType.FILE)));
        // Index 1 becomes current, so row 1 must come out activated and row 0 not.
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> longPresses = new ArrayList<>();
        // The first callback records taps directly; the second receives a menu and the position,
        // and keeps only the position.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
                (menu, position) -> longPresses.add(position), playlist, R.layout.audio_list_row_audio549633);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // An exact 1000 by 2000 size and a full layout let the RecyclerView create a view for both
        // rows before getChildCount is read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);

        assertEquals(2, recycler.getChildCount());
        String[][] shown = {{"One", "The first"}, {"Two", "The second"}};
        for (int i = 0; i < 2; i++) {
            View row = recycler.getChildAt(i);
            assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        }
        assertFalse(recycler.getChildAt(0).isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());
        // assertSame checks that the adapter hands back the playlist's own item object, not an
        // equal one.
        assertSame(playlist.getItem(1), adapter.getItem(1));

        // Row 1 is clicked and row 0 long-pressed, so positions routed to the wrong callback show
        // up as a mismatch in the two lists.
        recycler.getChildAt(1).performClick();
        recycler.getChildAt(0).performLongClick();
        assertEquals(Arrays.asList(1), taps);
        assertEquals(Arrays.asList(0), longPresses);
    }
}
