/*
 * Tests SettingActivity's control of the stored "8Balltool" level through a SeekBar with a text
 * label and a switch. The stored level is the bar's progress plus one, and the label reads Very
 * Slow, Slow, Medium or Fast for progress 0 to 3. Turning the switch on stores level 0 and
 * disables the bar; turning it off stores the bar's level again.
 */
package com.dallalix.guidelinetool8ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("DrawView", 0);

    private static String label(SettingActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView5)).getText().toString();
    }

    @Test
    public void showsTheStoredLevel() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        // With nothing stored, the bar shows progress 2, labelled Medium, and the switch is off.
        assertEquals(2, activity.speedBar.getProgress());
        assertEquals("Medium", label(activity));
        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());

        preferences.edit().putInt("8Balltool", 1).commit();
        activity = Robolectric.setupActivity(SettingActivity.class);
        // A stored level of 1 shows as progress 0.
        assertEquals(0, activity.speedBar.getProgress());
        assertEquals("Very Slow", label(activity));
    }

    @Test
    public void levelZeroShowsTheSwitchOnAndStaysStored() {
        preferences.edit().putInt("8Balltool", 0).commit();
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertFalse(activity.speedBar.isEnabled());
        // Setting up the screen at level 0 leaves the stored 0 unchanged.
        assertEquals(0, preferences.getInt("8Balltool", -1));
    }

    @Test
    public void barAndSwitchStoreTheLevel() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        Switch switch1 = (Switch) activity.findViewById(R.id.switch1);

        // Every progress change is stored at once: progress 3 stores 4 and the label reads Fast.
        bar.setProgress(3);
        assertEquals(4, preferences.getInt("8Balltool", -1));
        assertEquals("Fast", label(activity));
        bar.setProgress(1);
        assertEquals(2, preferences.getInt("8Balltool", -1));
        assertEquals("Slow", label(activity));

        // The switch stores 0 regardless of the bar's position.
        switch1.setChecked(true);
        assertEquals(0, preferences.getInt("8Balltool", -1));
        assertFalse(bar.isEnabled());

        switch1.setChecked(false);
        // Turning the switch off stores the bar's level again: progress 1 gives 2.
        assertEquals(2, preferences.getInt("8Balltool", -1));
        assertTrue(bar.isEnabled());
    }
}
