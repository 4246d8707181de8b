/*
 * Builds ManagerActivity under Robolectric, runs its main looper for about a second, then draws
 * the whole window into a bitmap and saves it as a PNG.
 */
package com.zalvotec.Manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app under Robolectric and writes its main screen to target/main-screen.png.
 * Run by: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The preference is committed synchronously before the activity is built, so it is already
        // stored when setup() runs the lifecycle.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("drawer_learned", true).commit();
        ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        // 50 passes of 20 ms give about one second of real time, and each idle() runs whatever is
        // queued on the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The decor view was laid out during setup(), so its size follows the w640dp-h400dp
        // qualifier.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // project folder.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
