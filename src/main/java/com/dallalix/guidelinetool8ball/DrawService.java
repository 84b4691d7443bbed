/*
 * Runs a foreground service that keeps floating windows over other apps through WindowManager and
 * switches between two modes. In guideline mode it shows a background image and a draggable
 * chat-head image, and each chat-head move rebuilds a full-screen, untouchable GuideLineView from
 * the chat-head position, the background position and the saved table corners. In table mode the
 * user drags two corner markers to frame a rectangle, and an overlay GuideLineView is redrawn on
 * each move; tapping the save button stores the corners in the "DrawView" preferences and returns
 * to guideline mode. onStartCommand must run first, because it sets windowManager, windowType and
 * the screen size that the other methods read, and the notification buttons send their actions
 * back into it.
 */
package com.dallalix.guidelinetool8ball;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.guideline.DragTouchListener;
import app.guideline.GuideLineView;

import java.util.Objects;

/**
 * Every touch listener here is a raw OnTouchListener on an ImageView that never calls
 * performClick, which is the case this lint check reports.
 */
@SuppressLint("ClickableViewAccessibility")
public class DrawService extends Service {

    /**
     * Set in onStartCommand before any view is added; onConfigurationChanged and onDestroy use it
     * without a null check, so they depend on onStartCommand having run.
     */
    public WindowManager windowManager;
    /**
     * A null view field means that window is not attached. The show methods create a view only
     * while its field is null, and removeAllViews nulls each field after removing the view.
     */
    public ImageView bgView, chatHeadView;
    public GuideLineView overlayView, tableView;

    /**
     * These three windows exist only in table mode, from showTableCorners until a save or
     * removeAllViews.
     */
    public ImageView cornerStartView, cornerEndView, saveView;

    /**
     * Drag handlers change these params in place and pass them back to updateViewLayout.
     * tableParams and overlayParams are built anew each time their view is rebuilt.
     */
    public WindowManager.LayoutParams bgParams, chatHeadParams, overlayParams, tableParams, cornerStartParams, cornerEndParams, saveParams;

    /**
     * windowType is chosen by API level in onStartCommand, and every LayoutParams built later uses
     * it. offsetX and offsetY stay 0 until the chat head's first layout. The screen size comes
     * from getRealSize, so it includes the system bars.
     */
    public int windowType, offsetX, offsetY, screenWidth, screenHeight;

    /**
     * The start values are the top-left of the start marker, and the end values are the
     * bottom-right of the end marker. With a 1080x2340 screen and nothing saved, start is (80,80)
     * and end is (1000,2240), so the end marker's window is placed at (800,2040).
     */
    public int cornerStartX, cornerStartY, cornerEndX, cornerEndY = 0;

    /**
     * chatHeadScale divides finger travel during a chat-head drag, so a larger value moves the
     * head more slowly.
     */
    public float bgScale = 1f, chatHeadScale = 1f;

    public Handler handler = new Handler();

    /**
     * Kept as fields so that removeCallbacks can cancel the same instance that postDelayed queued.
     */
    public Runnable resetBackgroundRunnable; // Reference to runnable
    public Runnable resetChatHeadRunnable; // Reference to runnable

    /**
     * Shared by every touch listener and read at touch time, so when showGuideline or
     * addChatHeadView replaces it, every listener uses the new instance.
     */
    public GestureDetector gestureDetector;

    /**
     * Tells onConfigurationChanged whether to rebuild the corner windows. It is set from the
     * "setTable" extra and cleared by a save.
     */
    public boolean tableMode = false;
    /**
     * Side of each corner marker in pixels. It is also the offset between the end marker's window
     * position and the stored bottom-right corner.
     */
    public int cornerSize = 200;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation swaps width and height, so the size is read again before any full-screen
        // overlay is rebuilt with it.
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        screenHeight = size.y;
        screenWidth = size.x;

        // The corners are reloaded so that the defaults follow the new screen size. Corners that
        // were dragged but not saved go back to their stored values.
        SharedPreferences preferences = getSharedPreferences("DrawView", Context.MODE_PRIVATE);

        cornerStartX = preferences.getInt("ax", 80);
        cornerStartY = preferences.getInt("ay", 80);
        cornerEndX = preferences.getInt("bx", this.screenWidth - 80);
        cornerEndY = preferences.getInt("by", this.screenHeight - 100);

        // Only table mode is rebuilt. All windows are removed, and the corners are recreated at
        // the reloaded positions; guideline windows stay as they were.
        if (tableMode) {
            removeAllViews();
            showTableCorners();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bgView != null) {
            windowManager.removeView(bgView);
        }
        if (chatHeadView != null) {
            windowManager.removeView(chatHeadView);
        }
        if (tableView != null) {
            windowManager.removeView(tableView);
        }
        if (cornerStartView != null) {
            windowManager.removeView(cornerStartView);
        }
        if (cornerEndView != null) {
            windowManager.removeView(cornerEndView);
        }
        if (saveView != null) {
            windowManager.removeView(saveView);
        }
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_small);
        // A sticky restart after the process was killed delivers no intent; it is read as one
        // with no action and no extras.
        if (intent == null) intent = new Intent();
        // After a Hide action only the Show button is visible, and every other start shows only
        // Hide.
        if (Objects.equals(intent.getAction(), "Hide")) {
            contentView.setViewVisibility(R.id.Hide, View.GONE);
            contentView.setViewVisibility(R.id.Show, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.Hide, View.VISIBLE);
            contentView.setViewVisibility(R.id.Show, View.GONE);
        }
        // One intent object is reused for all three buttons. Each button gets its own action and
        // request code (1, 2, 3), and a copy of the intent, so that the next action does not
        // overwrite it.
        Intent local_intent = new Intent(this, DrawService.class);
        local_intent.setAction("Hide");
        PendingIntent hide_pIntent = PendingIntent.getService(this, 1, new Intent(local_intent), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.Hide, hide_pIntent);

        local_intent.setAction("Show");
        PendingIntent show_pIntent = PendingIntent.getService(this, 2, new Intent(local_intent), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.Show, show_pIntent);


        local_intent.setAction("Stop");
        PendingIntent stop_pIntent = PendingIntent.getService(this, 3, local_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.Stop, stop_pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel's id and name are both the app name, so creating it on every start reuses
        // the same channel instead of adding new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            CharSequence name = getString(R.string.app_name);
            String Description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(name.toString(), name, importance);
            mChannel.setDescription(Description);
            notificationManager.createNotificationChannel(mChannel);

            notification = new Notification.Builder(this, name.toString())
                    .setSmallIcon(R.drawable.ic_nicon)
                    .setAutoCancel(true)
                    .setCustomContentView(contentView)
                    .build();
        } else {
            // Below API 26 the overlay windows use TYPE_SYSTEM_ERROR, because
            // TYPE_APPLICATION_OVERLAY is not available there.
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

            // API 24 and 25 take the custom view through setCustomContentView, while older
            // releases only support setContent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_nicon)
                        .setAutoCancel(true)
                        .setCustomContentView(contentView)
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();
            else
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_nicon)
                        .setAutoCancel(true)
                        .setContent(contentView)
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();
        }

        // The same id 1 is used for startForeground and notify, so each start replaces one
        // notification rather than adding another.
        startForeground(1, notification);
        notificationManager.notify(1, notification);
        // These values must be set before any branch below creates or removes views.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
        gestureDetector = new GestureDetector(this, new DoubleTapListener());

        SharedPreferences preferences = getSharedPreferences("DrawView", Context.MODE_PRIVATE);

        cornerStartX = preferences.getInt("ax", 80);
        cornerStartY = preferences.getInt("ay", 80);
        cornerEndX = preferences.getInt("bx", this.screenWidth - 80);
        cornerEndY = preferences.getInt("by", this.screenHeight - 100);

        // Extras take priority over the action. The notification intents carry none, so they reach
        // the action branches, while any intent with extras is handled only through "setTable".
        if (intent.getExtras() != null) {
            tableMode = intent.getBooleanExtra("setTable", false);
            if (tableMode) {
                // The corner windows are left in place if they already exist; showTableCorners
                // creates only the missing ones.
                if (bgView != null) {
                    windowManager.removeView(bgView);
                    bgView = null;
                }
                if (chatHeadView != null) {
                    windowManager.removeView(chatHeadView);
                    chatHeadView = null;
                }
                if (tableView != null) {
                    windowManager.removeView(tableView);
                    tableView = null;
                }
                showTableCorners();
            } else {
                showGuideline();
            }
        } else if (Objects.equals(intent.getAction(), "Hide")) {
            removeAllViews();
        } else if (Objects.equals(intent.getAction(), "Show")) {
            showGuideline();
        } else if (Objects.equals(intent.getAction(), "Stop")) {
            // At this point local_intent carries the Stop action and targets this service, so the
            // service stops itself and onDestroy removes its windows.
            stopService(local_intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adds the background only when it is missing. It then always calls addChatHeadView, which
     * does nothing if the chat head exists, and recreates both reset runnables. windowType must
     * already be set by onStartCommand.
     */
    public final void showGuideline() {
        if (bgView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            bgView = new ImageView(this);
            bgView.setImageResource(R.drawable.ic_new_bg);
            bgParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // START|TOP gravity makes x and y absolute pixel offsets from the screen's top-left,
            // which all the drag maths here assumes.
            bgParams.gravity = Gravity.START | Gravity.TOP;
            bgParams.x = 0;
            bgParams.y = 0;

            gestureDetector = new GestureDetector(this, new DoubleTapListener());
            // Dragging the background is handled by DragTouchListener, which receives this service
            // so it can reach the public fields.
            bgView.setOnTouchListener(new DragTouchListener(this));

            windowManager.addView(bgView, bgParams);
        }

        addChatHeadView();

        // Both runnables put the scale back to 1 and restore the normal image. The null checks
        // cover views removed before the delay ends.
        resetBackgroundRunnable = new Runnable() {
            @Override
            public void run() {
                bgScale = 1f;
                if (bgView != null) {
                    bgView.setImageResource(R.drawable.ic_new_bg);
                }
            }
        };
        resetChatHeadRunnable = new Runnable() {
            @Override
            public void run() {
                chatHeadScale = 1f;
                if (chatHeadView != null) {
                    chatHeadView.setImageResource(R.drawable.ic_set2);
                }
            }
        };
    }

    /**
     * Creates the chat-head window only when none exists. Its drag handler relies on bgParams,
     * which showGuideline creates before calling this.
     */
    public void addChatHeadView() {
        if (chatHeadView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            chatHeadView = new ImageView(this);
            chatHeadView.setImageResource(R.drawable.ic_set2);
            chatHeadParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );


            chatHeadParams.gravity = Gravity.START | Gravity.TOP;
            chatHeadParams.x = 550;
            chatHeadParams.y = 400;

            gestureDetector = new GestureDetector(this, new DoubleTapListener());
            chatHeadView.setOnTouchListener(new View.OnTouchListener() {
                // Drag state for one press. It holds the window position and raw touch point at
                // ACTION_DOWN, and each move is measured from these.
                int startX;
                int startY;
                float downRawX, downRawY;
                // Read from preferences on each press, defaulting to 2. It stays 0 until the first
                // press.
                int toolLevel;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A double tap is consumed here, so its second press never reaches the drag
                    // handling below.
                    if (gestureDetector.onTouchEvent(event)) {
                        Log.d("JonB Click", "Double");
                        return true;
                    }

                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        SharedPreferences preferences = getSharedPreferences("DrawView", Context.MODE_PRIVATE);
                        toolLevel = preferences.getInt("8Balltool", 2);

                        // Levels 1 to 4 map to scales 2.2, 1.6, 1.3 and 1.0. Level 0, or any other
                        // value, keeps whatever scale is left from before.
                        if (toolLevel == 1) chatHeadScale = 2.2f;
                        else if (toolLevel == 2) chatHeadScale = 1.6f;
                        else if (toolLevel == 3) chatHeadScale = 1.3f;
                        else if (toolLevel == 4) chatHeadScale = 1.0f;
                        // Cancels a pending reset so that it cannot change the scale in the middle
                        // of this drag.
                        handler.removeCallbacks(resetChatHeadRunnable);

                        startX = chatHeadParams.x;
                        startY = chatHeadParams.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        // With tool level 0, highlight the chat head and reset it after 800 ms
                        if (toolLevel == 0) {
                            chatHeadView.setImageResource(R.drawable.ic_set2_red);
                            chatHeadScale = 3f;
                            handler.postDelayed(resetChatHeadRunnable, 800);
                        }
                        return true;

                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // The finger's travel is divided by the scale. At level 2, a 160 px move
                        // to the right shifts the head by 100 px.
                        chatHeadParams.x = startX + (int) ((event.getRawX() - downRawX) / chatHeadScale);
                        chatHeadParams.y = startY + (int) ((event.getRawY() - downRawY) / chatHeadScale);
                        windowManager.updateViewLayout(chatHeadView, chatHeadParams);

                        // Each move rebuilds the table overlay from the new chat-head position and
                        // the current background position.
                        addTableView(DrawService.this, chatHeadParams.x, chatHeadParams.y, bgParams.x, bgParams.y);

                        return true;
                    }
                    return false;
                }
            });

            windowManager.addView(chatHeadView, chatHeadParams);

            // The size is known only after the first layout, so the offsets are taken there and
            // the listener removes itself. A 200x150 head gives offsetX 20 and offsetY 75.
            chatHeadView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    chatHeadView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    offsetX = chatHeadView.getWidth() / 10;
                    offsetY = chatHeadView.getHeight() / 2;
                    Log.i("JonB", "ChatHeadStart: " + offsetY + " " + offsetX);
                }
            });
        }
    }

    /**
     * Rebuilds the table overlay by removing the old GuideLineView and adding a new one sized to
     * the full screen. It is called on every chat-head move.
     */
    public static void addTableView(DrawService service, int chatHeadX, int chatHeadY, int bgX, int bgY) {
        if (service.tableView != null) {
            service.windowManager.removeView(service.tableView);
        }

        // FLAG_NOT_TOUCHABLE lets touches pass through this full-screen layer to the windows and
        // apps below it.
        service.tableParams = new WindowManager.LayoutParams(
                service.screenWidth,
                service.screenHeight,
                service.windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT
        );
        service.tableParams.gravity = Gravity.START | Gravity.TOP;
        service.tableParams.x = 0;
        service.tableParams.y = 0;

        // The chat-head point is shifted by offsetX and offsetY to a point inside the image, and
        // the stored corners are passed unchanged.
        service.tableView = new GuideLineView(service, chatHeadX + service.offsetX, chatHeadY + service.offsetY, bgX, bgY, service.cornerStartX, service.cornerStartY, service.cornerEndX, service.cornerEndY);
        service.windowManager.addView(service.tableView, service.tableParams);

    }

    /**
     * Returning true from onDoubleTap makes the shared GestureDetector report the double tap as
     * handled, so the listeners above stop there.
     */
    public static class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    /**
     * Creates the start corner, the save button and then the end corner, each only if missing. The
     * order matters: saveParams must exist before the end-corner block positions the save button,
     * and the first overlay is drawn only once both corners have params.
     */
    public final void showTableCorners() {

        if (cornerStartView == null) {
            cornerStartView = new ImageView(this);
            cornerStartView.setImageResource(R.drawable.ic_corner1);

            cornerStartParams = new WindowManager.LayoutParams(
                    cornerSize,
                    cornerSize,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            cornerStartParams.gravity = Gravity.START | Gravity.TOP;
            cornerStartParams.x = cornerStartX;
            cornerStartParams.y = cornerStartY;


            cornerStartView.setOnTouchListener(new View.OnTouchListener() {
                int startLayoutX, startLayoutY;
                float downRawX, downRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (gestureDetector.onTouchEvent(event)) {
                        Log.d("JonB Click", "Clicked");
                        return true;
                    }

                    // The drag handling reads cornerEndParams and saveParams, which exist by the
                    // time any touch arrives, because the method has finished by then.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startLayoutX = cornerStartParams.x;
                            startLayoutY = cornerStartParams.y;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Corners move a third as fast as the finger, which allows fine
                            // placement; a 90 px finger move shifts the marker by 30 px.
                            int newX = startLayoutX + (int) ((event.getRawX() - downRawX) / 3);
                            int newY = startLayoutY + (int) ((event.getRawY() - downRawY) / 3);

                            // The start marker stays strictly above and left of the end marker's
                            // window and at positive coordinates. A move that breaks this is
                            // ignored, and the marker stays where it was.
                            if (newX < cornerEndParams.x && newY < cornerEndParams.y && newX > 0 & newY > 0) {
                                cornerStartParams.x = newX;
                                cornerStartParams.y = newY;
                                windowManager.updateViewLayout(cornerStartView, cornerStartParams);
                                addOverlayView(cornerStartParams.x, cornerStartParams.y, cornerEndParams.x + cornerSize, cornerEndParams.y + cornerSize);
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            // Centres the save button on the rectangle. The +100 stands for half
                            // of cornerSize (200), so with start x 100, end window x 700 and a
                            // button width of 0 this gives 100+300+100 = 500, the same as the
                            // midpoint of 100 and the outer edge 900.
                            saveParams.x = cornerStartParams.x + (cornerEndParams.x - cornerStartParams.x) / 2 - saveView.getWidth() / 2 + 100;
                            saveParams.y = cornerStartParams.y + (cornerEndParams.y - cornerStartParams.y) / 2 - saveView.getHeight() / 2 + 100;
                            windowManager.updateViewLayout(saveView, saveParams);
                            return true;
                    }
                    return false;
                }
            });

            windowManager.addView(cornerStartView, cornerStartParams);

        }

        // The save button accepts a tap but not a drag; its position is set only by the corner
        // handlers.
        if (saveView == null) {
            saveView = new ImageView(this);
            saveView.setImageResource(R.drawable.ic_save);

            saveParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );


            saveParams.gravity = Gravity.START | Gravity.TOP;
            saveParams.x = 0;
            saveParams.y = 0;

            saveView.setOnTouchListener(new View.OnTouchListener() {
                float downRawX, downRawY, deltaX, deltaY;
                boolean isClick = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            isClick = true;
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            deltaX = downRawX - event.getRawX();
                            deltaY = downRawY - event.getRawY();
                            // The touch counts as a tap only while the finger stays within 50 px
                            // of the press on both axes. Any later move past that limit cancels
                            // it.
                            isClick = !(Math.abs(deltaX) > 50 || Math.abs(deltaY) > 50);
                            return true;

                        case MotionEvent.ACTION_UP:
                            Log.d("JonB", "onTouch: " + Math.abs(deltaX) + " , " + Math.abs(deltaY));
                            // A release that is not a tap falls out of the switch and returns
                            // false, so nothing is saved.
                            if (isClick) {
                                SharedPreferences.Editor editor = getSharedPreferences("DrawView", Context.MODE_PRIVATE).edit();
                                editor.putInt("ax", cornerStartParams.x);
                                editor.putInt("ay", cornerStartParams.y);
                                editor.putInt("bx", cornerEndParams.x + cornerSize);
                                editor.putInt("by", cornerEndParams.y + cornerSize);
                                editor.apply();

                                cornerStartX = cornerStartParams.x;
                                cornerStartY = cornerStartParams.y;
                                cornerEndX = cornerEndParams.x + cornerSize;
                                cornerEndY = cornerEndParams.y + cornerSize;
                                tableMode = false;

                                // The corner windows are removed first, so that showGuideline
                                // starts from empty fields and builds the guideline windows with
                                // the new corners.
                                removeAllViews();
                                showGuideline();

                                return true;
                            }
                    }
                    return false;
                }
            });

            windowManager.addView(saveView, saveParams);
        }

        if (cornerEndView == null) {
            cornerEndView = new ImageView(this);
            cornerEndView.setImageResource(R.drawable.ic_corner2);

            cornerEndParams = new WindowManager.LayoutParams(
                    cornerSize,
                    cornerSize,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            cornerEndParams.gravity = Gravity.START | Gravity.TOP;
            // Turns the stored bottom-right point back into the marker's top-left window position.
            cornerEndParams.x = cornerEndX - cornerSize;
            cornerEndParams.y = cornerEndY - cornerSize;


            cornerEndView.setOnTouchListener(new View.OnTouchListener() {
                int startLayoutX, startLayoutY;
                float downRawX, downRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (gestureDetector.onTouchEvent(event)) {
                        Log.d("JonB Click", "Clicked");
                        return true;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startLayoutX = cornerEndParams.x;
                            startLayoutY = cornerEndParams.y;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            int newX = startLayoutX + (int) ((event.getRawX() - downRawX) / 3);
                            int newY = startLayoutY + (int) ((event.getRawY() - downRawY) / 3);

                            // The end marker must stay below and right of the start marker. No
                            // upper bound is checked here.
                            if (newX > cornerStartParams.x && newY > cornerStartParams.y) {
                                cornerEndParams.x = newX;
                                cornerEndParams.y = newY;
                                windowManager.updateViewLayout(cornerEndView, cornerEndParams);
                                addOverlayView(cornerStartParams.x, cornerStartParams.y, cornerEndParams.x + cornerSize, cornerEndParams.y + cornerSize);
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            saveParams.x = cornerStartParams.x + (cornerEndParams.x - cornerStartParams.x) / 2 - saveView.getWidth() / 2 + 100;
                            saveParams.y = cornerStartParams.y + (cornerEndParams.y - cornerStartParams.y) / 2 - saveView.getHeight() / 2 + 100;
                            windowManager.updateViewLayout(saveView, saveParams);
                            Log.d("JonB ChatHead Point", cornerStartParams.x + "," + cornerStartParams.y);
                            return true;
                    }
                    return false;
                }
            });

            windowManager.addView(cornerEndView, cornerEndParams);
            // Draws the first rectangle, using the outer bottom-right of the end marker as its far
            // corner.
            addOverlayView(cornerStartParams.x, cornerStartParams.y, cornerEndParams.x + cornerSize, cornerEndParams.y + cornerSize);

            // Until the save view has been laid out, getWidth and getHeight return 0, so the
            // button's top-left is placed at the rectangle's centre.
            saveParams.x = cornerStartParams.x + (cornerEndParams.x + cornerSize - cornerStartParams.x) / 2 - saveView.getWidth() / 2;
            saveParams.y = cornerStartParams.y + (cornerEndParams.y + cornerSize - cornerStartParams.y) / 2 - saveView.getHeight() / 2;
            windowManager.updateViewLayout(saveView, saveParams);

        }
    }

    /**
     * Removes every attached window and nulls its field, so that either show method can rebuild
     * from scratch. Calling it when nothing is shown does nothing.
     */
    public final void removeAllViews() {
        if (bgView != null) {
            windowManager.removeView(bgView);
            bgView = null;
        }
        if (chatHeadView != null) {
            windowManager.removeView(chatHeadView);
            chatHeadView = null;
        }
        if (tableView != null) {
            windowManager.removeView(tableView);
            tableView = null;
        }
        if (cornerStartView != null) {
            windowManager.removeView(cornerStartView);
            cornerStartView = null;
        }
        if (cornerEndView != null) {
            windowManager.removeView(cornerEndView);
            cornerEndView = null;
        }
        if (saveView != null) {
            windowManager.removeView(saveView);
            saveView = null;
        }
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }


    /**
     * Like addTableView, this replaces the previous overlay with a new full-screen, untouchable
     * GuideLineView for the corner rectangle (ax, ay) to (bx, by). It is called on every accepted
     * corner move.
     */
    public final void addOverlayView(int ax, int ay, int bx, int by) {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }

        overlayParams = new WindowManager.LayoutParams(
                screenWidth,
                screenHeight,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT
        );
        overlayParams.gravity = Gravity.START | Gravity.TOP;
        overlayParams.x = 0;
        overlayParams.y = 0;

        overlayView = new GuideLineView(this, ax, ay, bx, by, true);
        windowManager.addView(overlayView, overlayParams);
    }
}
