package app.guideline;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dallalix.guidelinetool8ball.DrawService;
import com.dallalix.guidelinetool8ball.R;

/**
 * Drags the background overlay window; a double tap instead toggles the chat head.
 */
public class DragTouchListener implements View.OnTouchListener {
    public final DrawService service;
    public int startLayoutX, startLayoutY;   // Layout position at ACTION_DOWN
    public float downRawX, downRawY;           // Finger position at ACTION_DOWN
    public int toolLevel;

    public DragTouchListener(DrawService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Let the gesture detector handle double taps first
        if (service.gestureDetector.onTouchEvent(event)) {
            // Double tap detected — toggle the chat head and table view, consume the event
            if (service.chatHeadView != null) {
                // The table view is removed together with the chat head.
                service.windowManager.removeView(service.chatHeadView);
                service.chatHeadView = null;
                if (service.tableView != null) {
                    service.windowManager.removeView(service.tableView);
                    service.tableView = null;
                }
            } else {
                service.addChatHeadView();
            }
            Log.d("GuideTool Click", "Clicked");
            return true;
        }

        switch (event.getAction()) {

            // ── FINGER DOWN ──────────────────────────────────────────────
            case MotionEvent.ACTION_DOWN:
                // Level 3 is the default. Only levels 1 to 4 set a scale; any other level keeps
                // the current bgScale.
                toolLevel = service.getSharedPreferences("DrawView", Context.MODE_PRIVATE).getInt("8Balltool", 3);
                if (toolLevel == 1) {
                    service.bgScale = 2.2f;
                } else if (toolLevel == 2) {
                    service.bgScale = 1.6f;
                } else if (toolLevel == 3) {
                    service.bgScale = 1.3f;
                } else if (toolLevel == 4) {
                    service.bgScale = 1.0f;
                }

                // Cancel the pending reset so it doesn't fire mid-drag
                service.handler.removeCallbacks(service.resetBackgroundRunnable);

                // Record starting positions
                startLayoutX = service.bgParams.x;
                startLayoutY = service.bgParams.y;
                downRawX     = event.getRawX();
                downRawY     = event.getRawY();
                return true;   // consume so MOVE/UP keep coming

            // ── FINGER MOVING ────────────────────────────────────────────
            case MotionEvent.ACTION_MOVE:
                // How far has the finger moved since touchdown?
                int deltaX = (int)(event.getRawX() - downRawX);
                int deltaY = (int)(event.getRawY() - downRawY);

                // Move by delta divided by scale
                service.bgParams.x = startLayoutX + (int)(deltaX / service.bgScale);
                service.bgParams.y = startLayoutY + (int)(deltaY / service.bgScale);

                service.windowManager.updateViewLayout(service.bgView, service.bgParams);
                if (service.chatHeadView != null) {
                    // The table view is redrawn to follow the background only while the chat head
                    // is shown.
                    DrawService.addTableView(service, service.chatHeadParams.x, service.chatHeadParams.y, service.bgParams.x, service.bgParams.y);
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Show the red background for a moment when the tool level is 0
                if (toolLevel == 0) {
                    // The reset runs 800 ms later unless the next ACTION_DOWN cancels it first.
                    service.bgView.setImageResource(R.drawable.ic_new_bg_red);
                    service.bgScale = 8.0f;
                    service.handler.postDelayed(service.resetBackgroundRunnable, 800);
                }
                return true;
        }
        // Any other action, such as ACTION_CANCEL, is not consumed.
        return false;
    }
}
