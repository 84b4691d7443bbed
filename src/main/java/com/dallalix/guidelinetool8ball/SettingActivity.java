/*
 * Settings screen that stores a speed level from 0 to 4 in the "DrawView" preferences under
 * "8Balltool", defaulting to 3. When the switch is checked it stores 0 and disables the seek bar;
 * otherwise bar positions 0 to 3 store levels 1 to 4, with matching labels. Both listeners write
 * the same mapping, so a change to one must be made to the other. The listeners are set before the
 * stored level is applied, so that last step also passes through onProgressChanged.
 */
package com.dallalix.guidelinetool8ball;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class SettingActivity extends Activity
{
    public SeekBar speedBar;
    public TextView levelLabel;
    /**
     * Level read once at creation; it only positions the controls and is not updated by later
     * changes.
     */
    public int speedLevel=3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Switch switch1=findViewById(R.id.switch1);
        speedBar=findViewById(R.id.seekBar);
        speedLevel=getSharedPreferences("DrawView", MODE_PRIVATE).getInt("8Balltool", 3);
        if(speedLevel == 0) {
            switch1.setChecked(true);
            speedBar.setEnabled(false);
        } else {
            switch1.setChecked(false);
            speedBar.setEnabled(true);
        }
        levelLabel=findViewById(R.id.textView5);
        switch1.setOnCheckedChangeListener((buttonView,isChecked) -> {
            SharedPreferences.Editor editor;
            editor = getSharedPreferences("DrawView", MODE_PRIVATE).edit();
            if (isChecked) {
                speedBar.setEnabled(false);
                editor.putInt("8Balltool", 0);
            } else {
                speedBar.setEnabled(true);
                // Unchecking takes the level from the bar's current position, not from any earlier
                // stored value; position 1, for example, stores 2 and shows "Slow".
                int progress = speedBar.getProgress();
                if (progress == 0) {
                    editor.putInt("8Balltool", 1);
                    levelLabel.setText("Very Slow");
                } else if (progress == 1) {
                    editor.putInt("8Balltool", 2);
                    levelLabel.setText("Slow");
                } else if (progress == 2) {
                    editor.putInt("8Balltool", 3);
                    levelLabel.setText("Medium");
                } else {
                    editor.putInt("8Balltool", 4);
                    levelLabel.setText("Fast");
                }
            }
            editor.apply();
        });
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The stored level is always position + 1; for example, position 2 stores 3. This
                // also runs on programmatic changes, but not while the switch has the bar disabled,
                // so that opening the screen at level 0 keeps the stored 0.
                if (!seekBar.isEnabled()) return;
                SharedPreferences.Editor editor = getSharedPreferences("DrawView", MODE_PRIVATE).edit();
                if (progress == 0) {
                    levelLabel.setText("Very Slow");
                    editor.putInt("8Balltool",1);

                } else if (progress == 1) {
                    levelLabel.setText("Slow");
                    editor.putInt("8Balltool",2);


                } else if (progress == 2) {
                    levelLabel.setText("Medium");
                    editor.putInt("8Balltool",3);

                } else {
                    levelLabel.setText("Fast");
                    editor.putInt("8Balltool",4);
                }
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Any level outside 1 to 3 lands in the final branch, including 0. For 0 the switch is
        // checked and the bar disabled, so the label reads "Fast" and the bar sits at 3 while the
        // stored 0 is kept.
        if(speedLevel==1){
            levelLabel.setText("Very Slow");
            speedBar.setProgress(0);
        }
        else if(speedLevel==2){
            levelLabel.setText("Slow");
            speedBar.setProgress(1);
        }
        else if(speedLevel==3){
            levelLabel.setText("Medium");
            speedBar.setProgress(2);
        }
        else {
            levelLabel.setText("Fast");
            speedBar.setProgress(3);
        }
    }
}
