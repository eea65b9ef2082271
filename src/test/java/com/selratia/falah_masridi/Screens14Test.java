package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selratia.falah_masridi.stubs.MediaServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The six screens written as copies of a present one (549534, 549535, 549632, 549636, 549637,
 * 549638; their first tracks are an asset, remote files and live streams), each opened from the
 * launcher as a user does it: its first track plays when its row is tapped, and "Track info" from
 * the row's context menu shows that track's info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens14Test {

    private Application app;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer plays any source for a second, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screens' binds reach these two services.
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent start = new Intent("com.selratia.falah_masridi.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.get().onBind(start));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheIntent));
    }

    @After
    public void tearDown() {
        player.destroy();
        cache.destroy();
    }

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio549534.class, Audio549535.class,
                Audio549632.class, Audio549636.class, Audio549637.class, Audio549638.class)) {
            ActivityController<? extends Activity> controller = open(screen);
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            lay(list);
            AudioItem first = ((PlaylistAdapter) list.getAdapter()).getItem(0);

            // Play: a tap on the first row sends the play request to the player service.
            list.getChildAt(0).performClick();
            deliverPlayRequests();
            idle();
            assertTrue(screen.getSimpleName(), player.get().isPlaying());
            assertEquals(screen.getSimpleName(), first.title, player.get().getCurrentItem().title);
            assertEquals(screen.getSimpleName(), View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(screen.getSimpleName(), first.title,
                    ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

            // Track info: the row's context menu, then "Track info".
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            list.getChildAt(0).createContextMenu(menu);
            MenuItem trackInfo = find(menu, activity.getString(R.string.audio_context_menu_track_info));
            assertNotNull(screen.getSimpleName(), trackInfo);
            activity.onContextItemSelected(trackInfo);
            Dialog dialog = awaitTrackInfoDialog();
            TextView title = dialog.findViewById(R.id.title_text);
            assertTrue(screen.getSimpleName() + ": " + title.getText(), title.getText().toString().startsWith(first.title));
            TextView description = dialog.findViewById(R.id.description_text);
            assertEquals(screen.getSimpleName(), first.description, description.getText().toString());
            if (first.type.isLiveStream()) {
                // The stand-in's status page: the title now playing and the stream's figures.
                assertTrue(title.getText().toString().endsWith("Stand-in Radio - Morning Song"));
                assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            }
            dialog.dismiss();
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen as the launcher does when its row is tapped. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        MainActivity launcher = MainActivityTest.launch();
        ListView rows = launcher.findViewById(R.id.screen_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        List<String> screens = Arrays.asList(launcher.getResources().getStringArray(R.array.audio_screens));
        int row = screens.indexOf(screen.getName());
        assertTrue(screen.getName() + " is listed", row >= 0);
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Robolectric records started services; the play requests are handed to the player here. */
    private void deliverPlayRequests() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.selratia.falah_masridi.audio.action.PLAY".equals(intent.getAction())) {
                player.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    private static void lay(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    private static MenuItem find(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The lookup runs on a background thread; its result reaches the screen through the main looper. */
    private static Dialog awaitTrackInfoDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
