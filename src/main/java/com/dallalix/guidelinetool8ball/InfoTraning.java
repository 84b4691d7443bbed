package com.dallalix.guidelinetool8ball;

import android.os.Bundle;

import b.b.k.h;

/**
 * Info screen: shows how the tool is used.
 */
public class InfoTraning extends h
{
    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_info);
    }
}
