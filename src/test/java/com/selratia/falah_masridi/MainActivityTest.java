/*
 * Checks the launcher screen end to end. launch() finds the app's single launcher activity through
 * the PackageManager and builds it with Robolectric. The test then checks each row of its list
 * against the audio_screens array, taps it, and checks which activity starts.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher activity as Android's launcher would. */
    static MainActivity launch() {
        // The package restriction limits the query to this app's manifest; more or fewer than one
        // match fails the assertion below.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main);
        return controller.setup().get();
    }

    @Test
    public void listsTheScreensInTheBuildAndOpensTheOneTapped() {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.screen_list);
        // The ListView creates no child views until it is measured and laid out, so getChildAt in
        // the loop needs this.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        String[] screens = activity.getResources().getStringArray(R.array.audio_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each entry is a class name; the text after its last dot picks the title resource,
            // e.g. "a.b.Foo" gives "Foo" and the string Foo_activity_title.
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            int title = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), list.getAdapter().getItem(i));
            // getNextStartedActivity removes the start it returns, so each row's check sees only
            // the start caused by its own click.
            list.performItemClick(list.getChildAt(i), i, i);
            assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
