/*
 * Checks screen views through what they draw and how they handle focus. Bands records every
 * drawRect(Rect, Paint) call, drawsTopBand looks for a full-width band 24 pixels high at the top,
 * and applyStatusBarInset sends a 24-pixel top system-window inset. The first test expects the
 * navigation view and the first child of each screen's content_frame to draw that band only after
 * the inset arrives. The second test expects Player_PlayingText to report focus after losing
 * window focus, and Playlist to drop its adapter when it is removed from its parent.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Keeps the rectangles drawn on it, as a scrim draws its bands.
     */
    private static final class Bands extends Canvas {
        /**
         * Holds copies of the drawn rectangles in call order; duplicates are kept.
         */
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // The rectangle is copied because the drawing code may reuse and change the same
            // instance. Only this overload is recorded, so bands drawn with float coordinates or a
            // RectF would not be seen.
            rects.add(new Rect(rect));
        }
    }

    private static boolean drawsTopBand(View view) {
        Bands canvas = new Bands();
        view.draw(canvas);
        // Rect.equals compares the four coordinates, so a band counts only if it spans the whole
        // width from 0 and is exactly 24 pixels high, matching the inset below.
        return canvas.rects.contains(new Rect(0, 0, view.getWidth(), 24));
    }

    private static void applyStatusBarInset(View view) {
        view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build());
    }

    @Test
    public void scrimsCoverTheSystemInsetsOfTheNavigationAndTheScreens() {
        Host host = new Host();
        Radio265270 jazz = Robolectric.buildActivity(Radio265270.class).setup().get();
        Radio265271 aac = Robolectric.buildActivity(Radio265271.class).setup().get();
        host.settle();
        View navigation = jazz.findViewById(R.id.navigation);
        View jazzContent = ((ViewGroup) jazz.findViewById(R.id.content_frame)).getChildAt(0);
        View aacContent = ((ViewGroup) aac.findViewById(R.id.content_frame)).getChildAt(0);
        // Each view is first checked without insets, so a band that is drawn at all times fails
        // the assertFalse rather than passing.
        for (View view : new View[]{navigation, jazzContent, aacContent}) {
            assertFalse(drawsTopBand(view));
            applyStatusBarInset(view);
            // The view's class name is the failure message, so a failure shows which of the three
            // views drew no band.
            assertTrue(view.getClass().getSimpleName(), drawsTopBand(view));
        }
    }

    @Test
    public void theNowPlayingTextKeepsScrollingAndTheListLetsGoOfItsAdapter() {
        Host host = new Host();
        Radio265269 screen = Robolectric.buildActivity(Radio265269.class).setup().get();
        host.settle();
        RecyclerView list = screen.findViewById(R.id.Playlist);
        // The list takes focus first, so the assertion below shows the text still reports focus
        // even though another view asked for it.
        list.requestFocus();
        View nowPlaying = screen.findViewById(R.id.Player_PlayingText);
        nowPlaying.onWindowFocusChanged(false);
        assertTrue(nowPlaying.isFocused());
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
