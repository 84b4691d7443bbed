/*
 * Activity that only inflates the activity_info layout when created; it keeps no state and handles
 * no input.
 */
package com.dallalix.guidelinetool8ball;

import android.app.Activity;
import android.os.Bundle;

/**
 * Info screen: shows how the tool is used.
 */
public class InfoTraning extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
