/*
 * Stand-in for the ad service, which is not part of this build: it shows no ad. The screens call
 * it where the real service would load and resume ads; each call does nothing and the ad layout
 * stays empty.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /**
     * Would load a content ad into layout; shows none.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would resume the ads when a screen restarts; there are none.
     */
    public static void resume() {
    }
}
