/*
 * Lists the audio screens by their title strings and starts the one tapped, by a class name built
 * from the package name plus the SCREENS entry at that position.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one chosen.
 */
public class Activity000 extends ListActivity {
    /**
     * Simple class names, matched to TITLES by index, so both arrays must keep the same length and
     * order.
     */
    static final String[] SCREENS = { "Audio471545", "Audio471547", "Audio471548", "Audio471549", "Audio471550",
            "Audio471551", "Audio471552", "Audio471553", "Audio471554" };
    static final int[] TITLES = { R.string.Audio471545_activity_title, R.string.Audio471547_activity_title,
            R.string.Audio471548_activity_title, R.string.Audio471549_activity_title, R.string.Audio471550_activity_title,
            R.string.Audio471551_activity_title, R.string.Audio471552_activity_title, R.string.Audio471553_activity_title,
            R.string.Audio471554_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved per instance because a static array cannot call getString.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Example: tapping row 2 starts the package name plus .Audio471548, since the position
        // indexes SCREENS directly.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
