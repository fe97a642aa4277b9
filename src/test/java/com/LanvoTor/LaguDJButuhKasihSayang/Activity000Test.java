/*
 * Checks that the launcher lists the nine screens in order under titles looked up from string
 * resources, and that choosing a row starts that screen's activity.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheNineScreensAndOpensTheOneChosen() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(9, list.getAdapter().getCount());
        String[] screens = { "471545", "471547", "471548", "471549", "471550", "471551", "471552", "471553", "471554" };
        for (int i = 0; i < screens.length; i++) {
            // Each expected title is found by building its resource name from the screen number.
            int title = launcher.getResources().getIdentifier("Audio" + screens[i] + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
        }
        // Row 4 is screens[4], "471550", so Audio471550 must be the activity that gets started.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals("com.LanvoTor.LaguDJButuhKasihSayang.Audio471550",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
