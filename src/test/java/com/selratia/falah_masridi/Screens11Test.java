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
 * Screens 549542, 549543 and 549544, each opened from the launcher's list: a tap on the first row
 * plays that track, and "Track info" in the row's context menu shows its info dialog (read from
 * the asset for 542 and 543, from the media stand-in for 544's remote file).
 */
@RunWith(RobolectricTestRunner.class)
public class Screens11Test {

    private Application app;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every source "plays" for a second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screens bind both services in onStart.
        Intent start = new Intent("com.selratia.falah_masridi.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.get().onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(bindCache));
    }

    @After
    public void tearDown() {
        player.destroy();
        cache.destroy();
    }

    @Test
    public void eachScreenOpensFromTheLauncherPlaysItsFirstTrackAndShowsItsTrackInfo() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio549542.class, Audio549543.class, Audio549544.class)) {
            String name = screen.getSimpleName();
            ActivityController<? extends Activity> controller = openFromLauncher(screen);
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            AudioItem first = ((PlaylistAdapter) list.getAdapter()).getItem(0);

            // Play the first track by tapping its row.
            list.getChildAt(0).performClick();
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                if ("com.selratia.falah_masridi.audio.action.PLAY".equals(sent.getAction())) {
                    player.get().onStartCommand(sent, 0, 1);
                }
            }
            idle();
            assertTrue(name, player.get().isPlaying());
            assertEquals(name, first.title, player.get().getCurrentItem().title);
            assertEquals(name, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(name, first.title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

            // Track info for it, from the row's context menu.
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            list.getChildAt(0).createContextMenu(menu);
            MenuItem trackInfo = null;
            for (int i = 0; i < menu.size(); i++) {
                if (activity.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                    trackInfo = menu.getItem(i);
                }
            }
            assertNotNull(name, trackInfo);
            activity.onContextItemSelected(trackInfo);
            Dialog dialog = waitForTrackInfoDialog(name);
            assertEquals(name, first.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(name, first.description,
                    ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            dialog.dismiss();
            controller.pause().stop().destroy();
        }
    }

    /** Taps the screen's row in the launcher and starts the activity the launcher asks for. */
    private ActivityController<? extends Activity> openFromLauncher(Class<? extends Activity> screen) {
        MainActivity launcher = MainActivityTest.launch();
        ListView rows = launcher.findViewById(R.id.screen_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.audio_screens)).indexOf(screen.getName());
        assertTrue(screen.getName() + " is on the launcher", row >= 0);
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The tags are read on a background thread; the dialog follows through the main looper. */
    private static Dialog waitForTrackInfoDialog(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + ": no track info dialog");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
