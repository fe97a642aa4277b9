/*
 * Checks PlaylistAdapter inside a RecyclerView of a bare Activity. Two tracks are built with
 * PlaylistExpander and track 1 is made current. The list is measured and laid out at 480 by 800 so
 * both rows exist as children. The test reads each row's title and description, checks that only
 * the current row is activated, and checks that a click and a context-menu request reach the two
 * callbacks with their row positions, in that order.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Child index equals adapter position here only because both rows fit on screen and nothing
     * has scrolled.
     */
    private static TextView text(RecyclerView list, int row, int id) {
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    @Test
    public void showsTheTracksAndReportsRowClicksAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.key = "Audio471545/playlist_901011_417767_471545";
        Playlist playlist = expander.expand(new String[] { "a.wav", "b.wav" }, new String[] { "One", "Two" },
                new String[] { "First", "Second" }, new String[0]).build();
        // Making index 1 current is what should mark row 1, and only row 1, as activated.
        playlist.setCurrentIndex(1);
        List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio471545));
        activity.setContentView(list);
        // Robolectric does not lay out views by itself, so measure and layout are called
        // explicitly to create the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        assertEquals("Two", text(list, 1, R.id.row_title).getText().toString());
        assertEquals("Second", text(list, 1, R.id.row_description).getText().toString());
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());

        list.getChildAt(1).performClick();
        // ContextMenuBuilder is the platform's internal menu class, used here to set off the row's
        // context-menu callback.
        list.getChildAt(0).createContextMenu(new ContextMenuBuilder(activity));
        assertEquals(Arrays.asList("click 1", "menu 0"), calls);
    }
}
