/*
 * Robolectric tests for MainActivity's buttons, which are found by their label among the siblings
 * of startid. The toggle's label shows whether DrawService is running, judged from the
 * ActivityManager's list of running services, which setGuideRunning fills in. Starting the guide
 * needs both the overlay permission and an install by the Play Store installer. When both are
 * present the service starts after the wait for the ad ends, and the toggle changes to Stop Guide.
 */
package com.dallalix.guidelinetool8ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void setGuideRunning() {
        // A single running-service entry for DrawService is all the toggle needs to show Stop
        // Guide.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DrawService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private void installFromStore() {
        // com.android.vending is the Play Store's package name; without it as the installer,
        // neither Start Guide nor Set Table starts the service.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    private static void click(MainActivity activity, String text) {
        // Buttons are matched by text, so renaming a label in the layout makes these tests fail
        // with "no button".
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.startid).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button
                    && ((Button) buttons.getChildAt(i)).getText().toString().equals(text)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void opensWithTheToggleReadingTheGuideState() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Start Guide", activity.toggleButton.getText().toString());

        setGuideRunning();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Stop Guide", activity.toggleButton.getText().toString());
    }

    @Test
    public void startGuideWithoutOverlayPermissionAsksForIt() {
        installFromStore();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Start Guide");
        // Without the overlay permission, the tap opens the system's overlay permission settings
        // for a result with request code 101.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.getAction());
        assertEquals(101, request.requestCode);
        // Even after queued work runs, no service has been started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startGuideStartsTheServiceAfterTheAdWaitAndStopGuideStopsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        installFromStore();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A second tap while the first still waits for the ad starts no second wait.
        click(activity, "Start Guide");
        click(activity, "Start Guide");
        // Running the queued main-looper work ends the wait for the ad; only then is exactly one
        // start expected.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DrawService.class.getName(), started.getComponent().getClassName());
        // A guide start passes setTable false.
        assertFalse(started.getBooleanExtra("setTable", true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Stop Guide", activity.toggleButton.getText().toString());

        // Marks the service as running so that the tap takes the stop path.
        setGuideRunning();
        click(activity, "Stop Guide");
        assertEquals(DrawService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start Guide", activity.toggleButton.getText().toString());
    }

    @Test
    public void nothingStartsWithoutAStoreInstaller() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Start Guide");
        click(activity, "Set Table");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Start Guide", activity.toggleButton.getText().toString());
    }

    @Test
    public void setTableStartsTheServiceInTableMode() {
        ShadowSettings.setCanDrawOverlays(true);
        installFromStore();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Set Table starts the service at once, without idling the looper, and passes setTable
        // true.
        click(activity, "Set Table");
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("setTable", false));
    }

    @Test
    public void settingsAndInfoOpenTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Settings and Info open their screens with neither the permission nor an installer set.
        click(activity, "Settings");
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Info");
        assertEquals(InfoTraning.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
