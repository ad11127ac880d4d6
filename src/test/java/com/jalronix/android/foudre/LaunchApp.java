/*
 * Finds the package's launcher activity through the package manager and starts it under
 * Robolectric. It prints the text of every TextView in its window, depth first, and renders the
 * window's decor view into a PNG. Native graphics mode is set so that drawing into the Canvas
 * yields real pixels for the screenshot.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the manifest's launcher activity, prints the labels on its
 * screen and saves a screenshot as target/home.png. Run with
 * mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Walks the view tree depth first, printing each TextView's text in brackets; a view that is
     * both a TextView and a ViewGroup is printed and then searched.
     */
    private void printLabels(View view) {
        if (view instanceof TextView)
            System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printLabels(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category;
        // if none does, get(0) throws and the test fails.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Class<? extends Activity> activityClass = Class.forName(launcher).asSubclass(Activity.class);
        // The launch intent is narrowed to the found class, so the built activity receives the
        // intent a launcher would send.
        Activity activity = Robolectric.buildActivity(activityClass, main.setClassName(app, launcher)).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher + ":");
        printLabels(screen);
        // The bitmap takes the decor view's current size, so it captures the window as setup left
        // it.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // try-with-resources closes the stream even if compress fails; PNG is lossless, so the
        // quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
