/*
 * Measures an AspectRatioImageView whose ratio view id names a view outside its own parents, with
 * the image inside a window, and checks the height it settles on.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void aRatioViewThatIsNoAncestorLeavesTheHeightToTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "1")
                .addAttribute(R.attr.ratioViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // Without a set size a GradientDrawable has no intrinsic size (-1), so this gives the
        // image a 2:1 shape.
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(image);
        // Attached to the window, the parents end in the window's root, which is no view.
        activity.setContentView(frame);
        // The width is exactly 300 and the height at most 1000, so the cap does not bound the
        // result.
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 150 is half of 300, which agrees with both the 200x100 drawable and a width ratio of
        // 0.5.
        assertEquals(150, image.getMeasuredHeight());
    }
}
