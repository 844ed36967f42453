/*
 * Runs CarActivity under Robolectric with its real GameView drawing thread. create() swaps in a
 * BitmapSurfaceHolder before start() resumes the activity, so every frame lands in a bitmap. Tests
 * may set fields such as score or playerX between the two calls. Because the thread changes state
 * on its own schedule, tests poll with waitFor, read the last posted frame's texts through
 * ShadowCanvas, and pause at the end so the thread stops.
 */
package com.ellaro.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The game, drawn by its GameView thread on the screen stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CarActivityTest {
    ActivityController<CarActivity> controller;
    CarActivity game;
    BitmapSurfaceHolder screen;
    int width, height;

    @Before
    public void registerMedia() {
        // Gives every media source a 1000 ms duration and no preparation delay, so the game's
        // players can be prepared and started under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    /** Creates the game and gives it the screen stand-in, as the device would before resume. */
    void create() {
        controller = Robolectric.buildActivity(CarActivity.class).create();
        game = controller.get();
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // The holder is set after create() but before resume, which is when the game thread starts
        // drawing. With the config above, 360x640 dp at xxhdpi (3x) gives 1080x1920 pixels.
        game.gameView.holder = screen = new BitmapSurfaceHolder(width, height);
    }

    void start() {
        controller.start().resume().visible();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails with "timed out" after 10 s, since the game updates its
        // fields on its own thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** The texts of the last frame posted to the screen, one a line. */
    String shownText() {
        // posted is null until the first frame is posted, so callers check it before calling this.
        ShadowCanvas frame = shadowOf(screen.posted);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frame.getTextHistoryCount(); i++) {
            text.append(frame.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint, then up, all within 20 ms at y 300, so only the horizontal
        // direction differs between calls.
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        float midX = (fromX + toX) / 2;
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, midX, 300, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void gameStartsFromTheSettings() {
        MenuTest.prefs().edit().putString("speed", "2").commit();
        create();
        assertEquals(5, game.speed);
        // At 1080x1920 the player's car is 360 px wide and a red car is 384 px high, and the
        // player starts at x 360, the middle lane.
        assertEquals(width / 3, game.userCarBitmap.getWidth());
        assertEquals(height / 5, game.redCarBitmap.getHeight());
        assertEquals(width / 3, (int) game.playerX);
        assertTrue(game.bgMusic.isLooping());
        assertEquals(State.STARTED, shadowOf(game.bgMusic).getState());

        MenuTest.prefs().edit().remove("speed").commit();
        create();
        assertEquals(4, game.speed);
        MenuTest.prefs().edit().putString("speed", "fast").commit();
        create();
        assertEquals(4, game.speed);
    }

    @Test
    public void drivingScoresPassingRowsAndSpeedsUpEveryFivePoints() throws Exception {
        create();
        // Set before start so the first passed row brings the score to 5, which also lifts the
        // speed from 4 to 5.
        game.score = 4;
        start();
        waitFor(() -> screen.posted != null && shownText().equals("Score: 5  Speed: 2\n"));
        assertEquals(5, game.speed);
        assertEquals(width / 3, game.laneWidth);
        assertEquals(height - game.userCarBitmap.getHeight(), (int) game.playerY);
        assertFalse(game.gameView.crashed);
        ShadowCanvas frame = shadowOf(screen.posted);
        assertTrue(frame.getLinePaintHistoryCount() > 0);
        assertEquals(Color.YELLOW, frame.getDrawnLine(0).paint.getColor());
        // The gray background is checked through the bitmap's shadow description, where drawColor
        // calls are recorded.
        assertTrue(shadowOf(screen.bitmap).getDescription().contains("draw color " + Color.GRAY));
        controller.pause();
    }

    @Test
    public void flingsMoveOneLaneWithinTheRoad() throws Exception {
        create();
        start();
        // laneWidth stays 0 until the game thread sets it, and the lane arithmetic below depends
        // on it.
        waitFor(() -> game.laneWidth > 0);
        int lane = game.laneWidth;
        // From the middle lane, a leftward fling reaches x 0 and a second one stays there. Two
        // rightward flings then reach 2 * lane, where a third has no effect.
        fling(200, 100);
        assertEquals(0, (int) game.playerX);
        fling(200, 100);
        assertEquals(0, (int) game.playerX);
        fling(100, 200);
        fling(100, 200);
        assertEquals(2 * lane, (int) game.playerX);
        fling(100, 200);
        assertEquals(2 * lane, (int) game.playerX);
        controller.pause();
    }

    @Test
    public void crashShowsTheEndAndClosesTheGame() throws Exception {
        create();
        game.playerX = 0;
        start();
        waitFor(() -> game.gameView.crashed);
        assertFalse(game.gameView.running);
        waitFor(() -> game.blastSound != null);
        assertEquals(State.STARTED, shadowOf(game.blastSound).getState());
        // Right after the blast the activity is not yet finishing; the finish comes later, and by
        // then the last frame shows the lose text and a score of 0.
        assertFalse(game.isFinishing());
        waitFor(game::isFinishing);
        assertEquals("You\nLose\nScore:\n  0\n", shownText());
        controller.pause();
    }

    @Test
    public void leavingStopsTheThreadAndFinishes() throws Exception {
        create();
        start();
        waitFor(() -> game.laneWidth > 0);
        controller.pause();
        assertNull(game.gameView.thread);
        assertTrue(game.isFinishing());
        // A crash in the moments before the pause would add "You Lose" above the score.
        assertTrue(shownText().endsWith("Score:\n  " + game.score + "\n"));
        assertEquals(State.PAUSED, shadowOf(game.bgMusic).getState());
    }
}
