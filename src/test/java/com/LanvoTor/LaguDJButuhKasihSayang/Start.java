/*
 * Runs the launcher screen Activity000 under Robolectric as a JUnit test, which main starts
 * through JUnitCore. The test then prints the visible texts of the window's view tree and draws
 * that tree into a PNG file. When the choose property is set, it clicks that row of the launcher's
 * list and takes the Intent the click started. It then builds the activity named in that Intent,
 * so the texts and the picture come from the chosen screen instead.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher under Robolectric, prints the texts it shows and writes a picture of
 * it to target/start.png. Run with: mvn -q test-compile exec:java
 * With -Dchoose=N (0-8) it chooses the N-th screen in the launcher and shows that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failure traces go to stderr first. The exit code is 0 only when every test passed, so a
        // calling script can tell a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.media(3000);
        Host.bind(AudioService.class);
        Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
        String choose = System.getProperty("choose");
        if (choose != null) {
            ((Activity000) activity).getListView().performItemClick(null, Integer.parseInt(choose), 0);
            Intent screen = shadowOf(activity).getNextStartedActivity();
            // The class is loaded by the name in the started Intent's component, and the same
            // Intent is handed to the builder, so the new screen receives whatever extras the
            // click put there.
            activity = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen)
                    .setup().get();
        }
        Host.run();
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's size after setup has laid it out. A zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children, so only text a
        // user could see gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
