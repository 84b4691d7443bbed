/*
 * Robolectric tests for DrawService, which puts overlay windows into the WindowManager. In guide
 * mode these are a draggable background that sets the end of the aim line, a chat-head handle and
 * a full-screen line view. In table mode they are two corner handles, a save button and an
 * outline. Each test seeds the "DrawView" preferences before starting the service: ax, ay, bx and
 * by hold the table corners, and "8Balltool" holds the drag level. Gestures are built as
 * MotionEvents on one shared clock so that drags and double taps are told apart by timing, and the
 * list of open windows is read from the shadow window manager.
 */
package com.dallalix.guidelinetool8ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DrawServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the service reads values seeded in this file, as the tests below
     * rely on.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("DrawView", 0);
    private ServiceController<DrawService> controller;
    /**
     * Starts at the current uptime and only grows, because every touch adds its gap, so event
     * times stay in order across helper calls.
     */
    private long time = SystemClock.uptimeMillis();

    /** Starts the service as MainActivity does: toggleGuideService or setTables. */
    private DrawService start(boolean setTable) {
        controller = Robolectric.buildService(DrawService.class,
                new Intent(app, DrawService.class).putExtra("setTable", setTable));
        // Flags 0 and start id 1; the setTable extra chooses between guide mode and table mode.
        return controller.create().startCommand(0, 1).get();
    }

    /** Taps a notification button and hands the intent it sends back to the service. */
    private void tapNotification(DrawService service, int button) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The RemoteViews is inflated into a throwaway FrameLayout so that a click fires the
        // button's PendingIntent; the intent it started is then delivered to the service with
        // start id 2.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private List<View> windows(DrawService service) {
        return ((ShadowWindowManagerImpl) shadowOf(service.windowManager)).getViews();
    }

    /** Sends a touch event to the view, gap ms after the previous one. */
    private void touch(View view, int action, float x, float y, long gap) {
        // Gaps add up, so each event is later than the one before.
        time += gap;
        // downTime equals the event time for every event, and metaState is 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(View view, float dx, float dy) {
        // The 1000 ms gap before the press, far beyond Android's default 300 ms double-tap
        // timeout, keeps a drag from pairing with an earlier tap.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, 1000);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 50);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 50);
    }

    private void doubleTap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10, 1000);
        touch(view, MotionEvent.ACTION_UP, 10, 10, 50);
        // The second press comes 100 ms after the first release, inside the default double-tap
        // timeout, so the two taps count as a double tap.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10, 100);
        touch(view, MotionEvent.ACTION_UP, 10, 10, 50);
    }

    private static int drawable(ImageView view) {
        // Returns the resource id the drawable was made from, so a test can tell which image a
        // view shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPostsTheNotificationAndReadsTheStoredTable() {
        DrawService service = start(false);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification_small, notification.contentView.getLayoutId());
        // With no stored corners, the end corner defaults to the screen size minus 80 across and
        // minus 100 down.
        assertEquals(service.screenWidth - 80, service.cornerEndX);
        assertEquals(service.screenHeight - 100, service.cornerEndY);

        View buttons = notification.contentView.apply(app, new FrameLayout(app));
        String[] actions = {"Hide", "Show", "Stop"};
        int[] ids = {R.id.Hide, R.id.Show, R.id.Stop};
        // getNextStartedService takes intents off a queue, so each click must be checked before
        // the next one.
        for (int i = 0; i < 3; i++) {
            buttons.findViewById(ids[i]).performClick();
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(actions[i], sent.getAction());
            assertEquals(DrawService.class.getName(), sent.getComponent().getClassName());
        }

        // commit writes at once, so the next start reads these corners.
        preferences.edit().putInt("ax", 10).putInt("ay", 20).putInt("bx", 300).putInt("by", 400).commit();
        service = start(false);
        assertEquals(10, service.cornerStartX);
        assertEquals(20, service.cornerStartY);
        assertEquals(300, service.cornerEndX);
        assertEquals(400, service.cornerEndY);

        // A sticky restart after the process was killed hands the service no intent.
        service = Robolectric.buildService(DrawService.class).create().get();
        // Called directly with a null intent: the service must still post its notification rather
        // than fail on the missing setTable extra.
        service.onStartCommand(null, 0, 1);
        assertEquals(R.layout.notification_small, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
    }

    @Test
    public void guideModeAddsTheBackgroundAndTheChatHead() {
        DrawService service = start(false);
        assertTrue(windows(service).contains(service.bgView));
        assertTrue(windows(service).contains(service.chatHeadView));
        assertEquals(R.drawable.ic_new_bg, drawable(service.bgView));
        assertEquals(R.drawable.ic_set2, drawable(service.chatHeadView));
    }

    @Test
    public void draggingTheBackgroundMovesItByTheStoredLevelsScale() {
        // The level is read again on each drag: changing it to 4 takes effect without a restart.
        preferences.edit().putInt("8Balltool", 2).commit();
        DrawService service = start(false);
        drag(service.bgView, 160, 80);
        // At level 2 the 160 by 80 drag lands at 100, 50, which fits a start at 0, 0 and a divisor
        // of 1.6.
        assertEquals(100, service.bgParams.x);
        assertEquals(50, service.bgParams.y);

        preferences.edit().putInt("8Balltool", 4).commit();
        drag(service.bgView, 30, 40);
        // At level 4 the 30 by 40 drag moves the background one to one: 100, 50 becomes 130, 90.
        assertEquals(130, service.bgParams.x);
        assertEquals(90, service.bgParams.y);
    }

    @Test
    public void levelZeroReleaseShowsTheRedBackgroundFor800Ms() {
        preferences.edit().putInt("8Balltool", 0).commit();
        DrawService service = start(false);
        drag(service.bgView, 80, 0);
        assertEquals(80, service.bgParams.x);
        // After a release at level 0 the background turns red and bgScale becomes 8.
        assertEquals(R.drawable.ic_new_bg_red, drawable(service.bgView));
        assertEquals(8f, service.bgScale, 0);

        drag(service.bgView, 80, 0);
        // While bgScale is 8, the second 80 px drag adds only 80 / 8 = 10.
        assertEquals(90, service.bgParams.x);

        // Advancing the main looper by 800 ms runs the delayed reset of the image and the scale.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.ic_new_bg, drawable(service.bgView));
        assertEquals(1f, service.bgScale, 0);
    }

    @Test
    public void doubleTapOnTheBackgroundHidesAndShowsTheChatHead() {
        DrawService service = start(false);
        // The chat head is dragged first so that the table line window exists and its removal can
        // be checked.
        drag(service.chatHeadView, 10, 10);
        View chatHead = service.chatHeadView;
        View table = service.tableView;
        assertTrue(windows(service).contains(table));

        // A double tap removes the chat head and the line window and clears both fields, while the
        // background stays.
        doubleTap(service.bgView);
        assertNull(service.chatHeadView);
        assertNull(service.tableView);
        assertFalse(windows(service).contains(chatHead));
        assertFalse(windows(service).contains(table));

        // A second double tap adds the chat head again.
        doubleTap(service.bgView);
        assertTrue(windows(service).contains(service.chatHeadView));
    }

    @Test
    public void draggingTheChatHeadDrawsTheAimLineToTheBackground() {
        preferences.edit().putInt("8Balltool", 1).commit();
        DrawService service = start(false);
        drag(service.chatHeadView, 220, 110);
        assertEquals(650, service.chatHeadParams.x);
        assertEquals(450, service.chatHeadParams.y);

        assertTrue(windows(service).contains(service.tableView));
        assertEquals(service.screenWidth, service.tableParams.width);
        assertEquals(service.screenHeight, service.tableParams.height);
        // FLAG_NOT_TOUCHABLE lets touches pass through the full-screen line view to the windows
        // beneath it.
        assertTrue((service.tableParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertFalse(service.tableView.simpleMode);
        // The line starts at the chat head's position plus the service's offsets and ends 40 px
        // right of the background's x; its bounds are the stored table corners.
        assertEquals(650 + service.offsetX, service.tableView.startX);
        assertEquals(450 + service.offsetY, service.tableView.startY);
        assertEquals(service.bgParams.x + 40, service.tableView.endX);
        assertEquals(service.cornerStartX, service.tableView.minX);
        assertEquals(service.cornerEndY, service.tableView.maxY);

        drag(service.bgView, 22, 0);
        // Dragging the background moves the line's end with it: at level 1 a 22 px drag lands the
        // background at x 10.
        assertEquals(service.bgParams.x + 40, service.tableView.endX);
        assertEquals(10, service.bgParams.x);
    }

    @Test
    public void tableModeSetsTheRectangleWithTheHandlesAndSaves() {
        preferences.edit().putInt("ax", 50).putInt("ay", 60).putInt("bx", 1000).putInt("by", 900).commit();
        DrawService service = start(true);
        List<View> windows = windows(service);
        assertTrue(windows.contains(service.cornerStartView) && windows.contains(service.cornerEndView)
                && windows.contains(service.saveView) && windows.contains(service.overlayView));
        assertEquals(R.drawable.ic_corner1, drawable(service.cornerStartView));
        assertEquals(R.drawable.ic_save, drawable(service.saveView));
        assertNull(service.bgView);
        // The end handle's window sits 200 px left of the corner it sets, 800 for 1000.
        assertEquals(800, service.cornerEndParams.x);
        assertTrue(service.overlayView.simpleMode);
        assertEquals(1000, service.overlayView.endX);

        drag(service.cornerEndView, -300, -150);
        // The -300 by -150 drag moves the handle only -100 by -50, a third of the drag, and the
        // outline's end follows to 900, 850.
        assertEquals(700, service.cornerEndParams.x);
        assertEquals(650, service.cornerEndParams.y);
        assertEquals(900, service.overlayView.endX);
        assertEquals(850, service.overlayView.endY);

        // A 3000 px drag in either direction leaves each handle where it was.
        drag(service.cornerStartView, 3000, 30);
        assertEquals(50, service.cornerStartParams.x);
        drag(service.cornerEndView, -3000, 30);
        assertEquals(700, service.cornerEndParams.x);

        // A zero-length drag on the save button counts as a tap: it stores the current corners,
        // leaves table mode, removes the handles and brings back the guide-mode windows.
        drag(service.saveView, 0, 0);
        assertEquals(50, preferences.getInt("ax", 0));
        assertEquals(60, preferences.getInt("ay", 0));
        assertEquals(900, preferences.getInt("bx", 0));
        assertEquals(850, preferences.getInt("by", 0));
        assertFalse(service.tableMode);
        assertNull(service.cornerStartView);
        assertEquals(900, service.cornerEndX);
        assertTrue(windows(service).contains(service.bgView) && windows(service).contains(service.chatHeadView));
    }

    @Test
    public void hideShowStopAndDestroy() {
        DrawService service = start(false);
        // Hide removes every overlay window and clears the view fields; Show builds guide mode
        // again.
        tapNotification(service, R.id.Hide);
        assertTrue(windows(service).isEmpty());
        assertNull(service.bgView);
        tapNotification(service, R.id.Show);
        assertTrue(windows(service).contains(service.bgView) && windows(service).contains(service.chatHeadView));

        // Stop asks the system to stop the service; after destroy, no window is left behind.
        tapNotification(service, R.id.Stop);
        assertEquals(DrawService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void configurationChangeRereadsTheTableAndRebuildsTheHandles() {
        DrawService service = start(true);
        View handle = service.cornerStartView;
        preferences.edit().putInt("ax", 30).putInt("ay", 40).commit();
        // A configuration change such as a rotation makes the service read the corners again and
        // replace the handle windows with new ones placed at the stored values.
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        assertEquals(30, service.cornerStartX);
        assertNotSame(handle, service.cornerStartView);
        assertFalse(windows(service).contains(handle));
        assertEquals(30, service.cornerStartParams.x);
        assertEquals(40, service.cornerStartParams.y);
    }
}
