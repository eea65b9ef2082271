package com.selratia.falah_masridi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric (see the README): launches the manifest's launcher
 * activity as Android's launcher would and prints what the screen shows. With -Dopen=<screen title
 * or class> it opens that screen from the launcher as a user would, the media stand-in serving,
 * and with -Dplay=<track number, from 1> it then taps that track of the playlist.
 * Run: mvn -q test -Dtest=AppStart [-Dopen=Audio549633 [-Dplay=1]]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String open = System.getProperty("open");
        String play = System.getProperty("play");
        Activity screen = (open == null) ? MainActivityTest.launch() : ScreenHarness.open(open);
        if ((open != null) && (play != null)) {
            ScreenHarness.tap(screen, Integer.parseInt(play) - 1);
        }
        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        else if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
