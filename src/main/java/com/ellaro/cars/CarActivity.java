/*
 * Runs a three-lane dodging game: the activity reads the speed and music settings, scales the car
 * images to one lane wide by a fifth of the screen tall, and hands the screen to a SurfaceView
 * whose render thread draws and moves everything. Two pairs of obstacle cars scroll down, the
 * leading pair at scrollY and the trailing pair at scrollY2, and they trade places when the leader
 * wraps. Flings on the activity shift playerX by one lane, and the render thread reads that value
 * each frame for drawing and for the crash test. onResume starts the render thread and onPause
 * joins it. A crash or a stop draws an end screen and then closes the activity.
 */
package com.ellaro.cars;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

public class CarActivity extends Activity implements OnGestureListener {

    Bitmap userCarBitmap;
    Bitmap redCarBitmap;
    Bitmap orangeCarBitmap;
    Bitmap blueCarBitmap;
    Bitmap greenCarBitmap;

    /**
     * Slots for the leading (top) and trailing (bottom) obstacle pairs; the render loop swaps top
     * and bottom when the pairs trade places, so each colour travels with its pair.
     */
    Bitmap topLeftCarBitmap;
    Bitmap topRightCarBitmap;

    Bitmap bottomLeftCarBitmap;
    Bitmap bottomRightCarBitmap;

    private GestureDetector gestureDetector;
    /**
     * scrollY is the y of the leading pair and also the progress toward the next point; scrollY2
     * is the y of the trailing pair, which stays at 0 until the leader reaches the player's row.
     */
    float scrollY, scrollY2;
    float playerX, playerY;
    float lineY, canvasHeight;
    /**
     * Obstacle x positions, each a lane index from 0 to 2 times laneWidth.
     */
    int topLeftX, topRightX;
    int bottomLeftX, bottomRightX;
    /**
     * Pixels moved per frame; it starts at the setting plus 3 and rises by one every 5 points.
     */
    int speed;
    /**
     * A third of the canvas width, set each frame by the render loop; onFling reads it, so it
     * stays 0 until the first frame is drawn.
     */
    int laneWidth = 0;
    int score = 0;

    MediaPlayer bgMusic;
    MediaPlayer blastSound;

    GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        // To keep the screen O/N
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // To remove title bar and status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Initalizing gestureDetector
        gestureDetector = new GestureDetector(this);

        playerX = playerY = 0;
        canvasHeight = 0;
        lineY = 0;

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        try {
            // The setting is stored as a string; a missing value, 0 or unparsable text all give 1.
            speed = Integer.parseInt(sp.getString("speed", "0"));
            if (speed == 0) {
                speed = 1;
            }
        } catch (Exception e) {
            speed = 1;
        }
        // The +3 offset is taken off again in the score text, so a setting of 2 gives 5 pixels per
        // frame and shows "Speed: 2".
        speed = speed + 3;

        // Initalizing Bitmap Cars
        userCarBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.usercar);

        redCarBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.redcar);
        orangeCarBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.orangecar);
        blueCarBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.bluecar);
        greenCarBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.greencar);

        // Set height and width according to devices

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Each car becomes one lane wide and a fifth of the screen tall; the crash test in the
        // render loop depends on that fifth-height.
        redCarBitmap = Bitmap.createScaledBitmap(redCarBitmap, width / 3,
                height / 5, true);
        greenCarBitmap = Bitmap.createScaledBitmap(greenCarBitmap, width / 3,
                height / 5, true);
        blueCarBitmap = Bitmap.createScaledBitmap(blueCarBitmap, width / 3,
                height / 5, true);
        orangeCarBitmap = Bitmap.createScaledBitmap(orangeCarBitmap, width / 3,
                height / 5, true);
        userCarBitmap = Bitmap.createScaledBitmap(userCarBitmap, width / 3,
                height / 5, true);

        // Starts the player in the middle lane, lane index 1.
        playerX = width / 3;

        // Top slots form the leading pair and bottom slots the trailing pair.
        topLeftCarBitmap = redCarBitmap;
        topRightCarBitmap = orangeCarBitmap;
        bottomLeftCarBitmap = greenCarBitmap;
        bottomRightCarBitmap = blueCarBitmap;
        setContentView(gameView);
    }

    /**
     * Render surface and game loop; run executes on its own thread and writes the activity's
     * shared fields, while onFling writes playerX from the UI thread.
     */
    public class GameView extends SurfaceView implements Runnable {
        Thread thread = null;
        boolean running = false;
        boolean crashed = false;
        SurfaceHolder holder;
        /**
         * Lane indexes 0 to 2; 1 and 2 place the leading pair, 3 and 4 the trailing pair.
         */
        int obstacleLane1, obstacleLane2, obstacleLane3, obstacleLane4;

        /**
         * Returns 0, 1 or 2, a lane index.
         */
        public int randomLane() {
            Random r = new Random();
            return r.nextInt(3);
        }

        public GameView(Context context) {
            super(context);
            // Background music loops only when the music preference, true by default, is on.
            bgMusic = MediaPlayer.create(CarActivity.this, R.raw.car);
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            if (sp.getBoolean("music", true)) {
                bgMusic.setLooping(true);
                bgMusic.start();
            }
            holder = getHolder();
            scrollY = 0;
            scrollY2 = 0;
            // These first picks set no x position; the x fields keep their default 0 until the
            // first point, so until then every obstacle is drawn in the left lane.
            obstacleLane1 = randomLane();
            obstacleLane2 = randomLane();
            obstacleLane3 = randomLane();
            obstacleLane4 = randomLane();
        }

        /**
         * Called from onPause: it ends the loop, clears crashed so the end screen shows only the
         * score, and waits for run to return, including its end-screen sleeps.
         */
        public void stopThread() {
            running = false;
            crashed = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }

        /**
         * Called from onResume; each call starts a fresh thread running run.
         */
        public void startThread() {
            running = true;
            crashed = false;
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            while (running) {
                // Frames are skipped until the surface exists, because lockCanvas needs a valid
                // surface.
                if (holder.getSurface().isValid()) {
                    Canvas canvas = holder.lockCanvas();
                    canvas.drawColor(Color.GRAY);

                    canvasHeight = canvas.getHeight();
                    // The player car sits flush with the bottom edge.
                    playerY = canvasHeight - userCarBitmap.getHeight();

                    int width = canvas.getWidth();
                    laneWidth = width / 3;

                    // Change the score
                    if (scrollY < canvasHeight) {
                        scrollY += speed;
                    } else {
                        // One point per full canvas height: at speed 4 on a 1920-pixel canvas that
                        // takes 480 frames. Wrapping to 0 is also what lets scrollY2 pass scrollY
                        // and trigger the pair swap below.
                        scrollY = 0;
                        score++;
                        // Speed rises at 5, 10, 15 and so on points.
                        if (score % 5 == 0) {
                            speed++;
                        }

                        // Only on the first point are all four lanes rerolled and the x positions
                        // set; after that, only the swap branch picks new lanes.
                        if (score == 1) {
                            obstacleLane1 = randomLane();
                            obstacleLane2 = randomLane();
                            // A single re-roll makes a shared lane less likely but still possible,
                            // and then both cars of the pair overlap.
                            if (obstacleLane1 == obstacleLane2) {
                                obstacleLane2 = randomLane();
                            }

                            obstacleLane3 = randomLane();
                            obstacleLane4 = randomLane();
                            if (obstacleLane3 == obstacleLane4) {
                                obstacleLane4 = randomLane();
                            }

                            // Set the x coordinate according to the random
                            // number
                            topLeftX = laneWidth * obstacleLane1;
                            topRightX = laneWidth * obstacleLane2;
                            bottomLeftX = laneWidth * obstacleLane3;
                            bottomRightX = laneWidth * obstacleLane4;
                        }
                    }

                    // This paint also draws the score text, hence the text size.
                    Paint linePaint = new Paint();
                    linePaint.setColor(Color.YELLOW);
                    linePaint.setTextSize(25);
                    // The dash pattern flips phase with scrollY. Dashes and gaps are each
                    // laneWidth long and start at y 0 while scrollY % laneWidth lies strictly
                    // between 0 and half a lane; otherwise they start at laneWidth. With laneWidth
                    // 360, scrollY 100 starts the dashes at 0 and scrollY 200 starts them at 360.
                    if (scrollY % laneWidth > 0
                            && scrollY % laneWidth < laneWidth / 2) {
                        lineY = 0;
                        while (lineY <= canvasHeight) {
                            canvas.drawLine(laneWidth, lineY, laneWidth, lineY
                                    + laneWidth, linePaint);
                            canvas.drawLine(laneWidth * 2, lineY, laneWidth * 2,
                                    lineY + laneWidth, linePaint);
                            lineY += laneWidth * 2;
                        }
                    } else {
                        lineY = laneWidth;
                        while (lineY <= canvasHeight) {
                            canvas.drawLine(laneWidth, lineY, laneWidth, lineY
                                    + laneWidth, linePaint);
                            canvas.drawLine(laneWidth * 2, lineY, laneWidth * 2,
                                    lineY + laneWidth, linePaint);
                            lineY += laneWidth * 2;
                        }
                    }

                    // The leader is drawn at scrollY; once it reaches the player's row, the
                    // trailing pair enters from the top at scrollY2 and advances at the same
                    // speed.
                    if (scrollY >= scrollY2) {
                        canvas.drawBitmap(topLeftCarBitmap, topLeftX, scrollY,
                                null);
                        canvas.drawBitmap(topRightCarBitmap, topRightX, scrollY,
                                null);
                        if (scrollY >= playerY) {
                            canvas.drawBitmap(bottomLeftCarBitmap,
                                    bottomLeftX, scrollY2, null);
                            canvas.drawBitmap(bottomRightCarBitmap,
                                    bottomRightX, scrollY2, null);
                            scrollY2 += speed;
                        }
                    } else if (scrollY2 > scrollY) {
                        // Reached on the frame after scrollY wraps to 0 while the trailing pair is
                        // on screen. The trailing pair becomes the leader, keeping its y, colours
                        // and x, and the old leader's slots are reused as a new trailing pair at
                        // the top. No obstacles are drawn in this frame.
                        scrollY = scrollY2;
                        scrollY2 = 0;
                        Bitmap tempCarBitmap = topLeftCarBitmap;
                        topLeftCarBitmap = bottomLeftCarBitmap;
                        bottomLeftCarBitmap = tempCarBitmap;

                        tempCarBitmap = topRightCarBitmap;
                        topRightCarBitmap = bottomRightCarBitmap;
                        bottomRightCarBitmap = tempCarBitmap;

                        int bottomLeftCordinate = topLeftX;
                        topLeftX = bottomLeftX;
                        bottomLeftX = bottomLeftCordinate;

                        int bottomRightCordinate = topRightX;
                        topRightX = bottomRightX;
                        bottomRightX = bottomRightCordinate;

                        // Only the new trailing pair gets fresh lanes; the leader keeps the lanes
                        // it came in with.
                        obstacleLane3 = randomLane();
                        obstacleLane4 = randomLane();
                        if (obstacleLane3 == obstacleLane4) {
                            obstacleLane4 = randomLane();
                        }

                        // Set the x coordinate according to the random
                        // number
                        bottomLeftX = laneWidth * obstacleLane3;
                        bottomRightX = laneWidth * obstacleLane4;

                    }

                    // Drawn after the obstacles so the player car stays on top.
                    canvas.drawBitmap(userCarBitmap, playerX, playerY, null);
                    // To show score
                    canvas.drawText("Score: " + score + "  Speed: "
                            + (speed - 3), 10, 25, linePaint);

                    // The crash test checks only the leading pair and matches x exactly. The
                    // condition reduces to scrollY being at least three fifths of the height plus
                    // 50: on a 1920-pixel canvas, scrollY + 334 >= 1536, so scrollY >= 1202.
                    if ((playerX == topLeftX || playerX == topRightX)
                            && scrollY + canvasHeight / 5 - 50 >= canvasHeight
                            - canvasHeight / 5) {
                        // Ends the loop after this frame is posted.
                        running = false;
                        crashed = true;
                    }

                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Runs once the loop exits, whether from a crash or from stopThread.
            if (running == false) {

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The blast plays on either exit if the music preference is on; the field keeps it
                // so onDestroy can release it.
                blastSound = MediaPlayer.create(CarActivity.this, R.raw.blast);
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext());
                if (sp.getBoolean("music", true)) {
                    blastSound.start();
                }
                // The end screen is drawn over the last game frame without clearing it.
                Canvas canvas = holder.lockCanvas();
                // stopThread clears crashed, so a pause gets the score-only screen.
                if (!crashed) {
                    Paint scorePaint = new Paint();
                    scorePaint.setColor(Color.YELLOW);
                    scorePaint.setTextSize(100.0f);
                    canvas.drawText("Score:", (canvas.getWidth() / 2) - 100,
                            (canvas.getHeight() / 2) + 100, scorePaint);
                    canvas.drawText("  " + score, (canvas.getWidth() / 2) - 50,
                            (canvas.getHeight() / 2) + 200, scorePaint);
                } else if (crashed) {
                    Paint losePaint = new Paint();
                    losePaint.setColor(Color.RED);
                    losePaint.setTextSize(100.0f);

                    canvas.drawText("You", (canvas.getWidth() / 2) - 100,
                            (canvas.getHeight() / 4), losePaint);
                    canvas.drawText("Lose", (canvas.getWidth() / 2) - 100,
                            (canvas.getHeight() / 4) + 100, losePaint);

                    Paint scorePaint = new Paint();
                    scorePaint.setColor(Color.YELLOW);
                    scorePaint.setTextSize(100.0f);
                    canvas.drawText("Score:", (canvas.getWidth() / 2) - 100,
                            (canvas.getHeight() / 2) + 100, scorePaint);
                    canvas.drawText("  " + score, (canvas.getWidth() / 2) - 50,
                            (canvas.getHeight() / 2) + 200, scorePaint);
                }

                holder.unlockCanvasAndPost(canvas);
                // Holds the end screen for three seconds before closing the activity.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Closes the game and returns to the activity that started it.
                finish();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Touches go to the gesture detector, which calls back onFling on this activity.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    /**
     * Moves the player one lane per fling, judged by horizontal direction only: an end point left
     * of the start means left, anything else means right. The lane bounds are x 0 and 2 *
     * laneWidth; with laneWidth 360, x 360 flung left gives 0, and a further left fling is
     * ignored.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2,
            float velocityX, float velocityY) {
        float startX, endX;
        startX = motionEvent1.getRawX();
        endX = motionEvent2.getRawX();

        if (startX > endX) {
            if (this.playerX != 0) {
                this.playerX -= laneWidth;
            }
        } else {
            if (this.playerX != laneWidth * 2) {
                this.playerX += laneWidth;
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {


    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {


    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Joins the render thread before pausing the music, so no frame runs after this returns.
        gameView.stopThread();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        // Pause and start follow the preference as read now, which may differ from the value read
        // in the GameView constructor.
        if (sp.getBoolean("music", true)) {
            bgMusic.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is where the first game thread starts.
        gameView.startThread();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        if (sp.getBoolean("music", true)) {
            bgMusic.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bgMusic.release();
        // The blast is created when the render loop ends, so a game that never ran has none.
        if (blastSound != null) {
            blastSound.release();
        }
    }
}
