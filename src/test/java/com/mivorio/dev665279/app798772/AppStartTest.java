/*
 * Launches the app's launcher activity under Robolectric with native graphics and lets the host
 * settle. It then prints the action bar title, the text of each list row and the player controls,
 * and draws the window into a PNG. findList locates the first RecyclerView by a depth-first walk,
 * and texts() flattens a view's visible text. The asserts check that the launcher is Radio265269,
 * that five rows are on screen and that the host's audio service is playing.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the stand-in radio server and then the app's MAIN/LAUNCHER
 * activity as Android would, prints what the screen shows and saves a screenshot to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsTheLauncherActivity() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class comes from the package's launch intent, so the test follows whatever the
        // manifest declares as its launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible, so the layout exists before it is
        // read.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        host.settle();
        host.wait(1500);

        View root = screen.getWindow().getDecorView();
        RecyclerView list = findList(root);
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are counted, so the row count depends on
        // the window height.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
        for (String row : rows) {
            System.out.println("  " + row);
        }
        System.out.println("Player: " + texts(root.findViewById(R.id.Controls)));

        // Sized from the decor view laid out by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");

        assertEquals(Radio265269.class, launcher);
        assertEquals(5, rows.size());
        assertTrue(host.audioService.isPlaying());
    }

    /**
     * Depth-first in child order, returning the first RecyclerView found, or null when there is
     * none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * The visible texts of a view and its children, joined by " | ".
     */
    private static String texts(View view) {
        // Invisible and gone views contribute nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty results are dropped, so no doubled separators appear.
                if (text.length() > 0) {
                    texts.add(text);
                }
            }
        }
        return String.join(" | ", texts);
    }
}
