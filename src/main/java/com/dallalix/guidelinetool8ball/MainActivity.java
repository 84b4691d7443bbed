/*
 * Main screen that starts and stops DrawService behind an overlay-permission check, an installer
 * check and an interstitial step. When the service is not running, a tap on startDraw posts
 * adCheckRunnable. The runnable waits for interstitialAd to stop loading, then either shows it or
 * toggles the service directly. Closing a shown one toggles the service from the listener. When
 * the service is already running, startDraw stops it at once. adPollCount is shared by startDraw,
 * the runnable and the close listener: it counts polls, and a value of 1 tells the listener not to
 * toggle.
 */
package com.dallalix.guidelinetool8ball;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import c.b.b.a.a.b_2;
import c.b.b.a.a.d;
import c.b.b.a.a.j;
import c.b.b.a.a.u.c_2;
import c.b.b.a.e.a.se2;
import c.b.b.a.e.a.te2;

public class MainActivity extends Activity
{

    /**
     * One intent is reused for every start and stop; its "setTable" extra is overwritten before
     * each start, so it carries the value set by the last caller.
     */
    public Intent guideIntent;
    public Button toggleButton;
    public j interstitialAd;
    public ImageView imageView;
    public ProgressBar progressBar;
    /**
     * Poll counter; outside polling, 0 lets the close listener toggle the service and 1 stops it
     * from doing so.
     */
    public int adPollCount=0;
    public Handler handler = new Handler();
    public Runnable adCheckRunnable;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        c_2 initListener = status -> {};
        se2.b().a(this, null, initListener);
        imageView=findViewById(R.id.blimg);
        progressBar=findViewById(R.id.progressBar);
        interstitialAd = new j(this);
        interstitialAd.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.a(new d.a_2().a());
        interstitialAd.a(new b_2() {
            @Override
            public void l() {
            }

            @Override
            public void d() {
            }

            @Override
            public void c() {
            }

            @Override
            public void a(int i) {
            }

            // Ad closed: load the next one and toggle the guide unless a stop is in progress
            @Override
            public void a() {
                interstitialAd.a(new d.a_2().a());
                if(adPollCount == 0)toggleGuideService();
            }

            @Override
            public void e() {
            }
        });
        // Waits up to 8 seconds for the ad to finish loading, then shows it or toggles the guide
        adCheckRunnable = new Runnable() {
            @Override
            public void run() {
                te2 adState = interstitialAd.a;
                boolean loading;
                try {
                    // A null e and a RemoteException both count as not loading, which ends polling
                    // at once.
                    if (adState.e != null) {
                        loading = adState.e.t();
                    } else {
                        loading = false;
                    }
                } catch (RemoteException e) {
                    c.b.b.a.b.j.j.e("#008 Must be called on the main UI thread.", e);
                    loading = false;
                }
                // Polls again once a second while loading. Starting from adPollCount = 0, this
                // allows at most 8 retries, about 8 seconds, before it stops waiting.
                if (loading && adPollCount<8) {
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(adCheckRunnable, 1000);
                    adPollCount++;
                } else
                {
                    // The reset comes before b(), so the close listener of an ad shown here sees 0
                    // and toggles the service.
                    adPollCount=0; imageView.setVisibility(View.GONE); progressBar.setVisibility(View.GONE);
                    if (interstitialAd.a()) {
                        interstitialAd.b(); } else toggleGuideService();
                }
            }
        };
        guideIntent = new Intent(this, DrawService.class);
        toggleButton = findViewById(R.id.startid);
        // The label reflects whether the service was running when the screen was created; later
        // changes come only from the toggle paths.
        if (isGuideServiceRunning()) {
            toggleButton.setText(R.string.StopGuide);
        } else {
            toggleButton.setText(R.string.StartGuide);
        }
    }

    /**
     * True only when the package manager names a non-empty installer for this app; a null name or
     * any Throwable gives false, and then toggleGuideService and setTables silently do nothing.
     */
    public static boolean hasInstallerPackage(Context context) {
        boolean installed = false;

        try {

                installed = !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));

        } catch (Throwable ignored) {
        }

        return installed;
    }
    /**
     * Scans every running service the system reports and matches on DrawService's class name, so
     * the answer is taken fresh on each call rather than kept as state.
     */
    public final boolean isGuideServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DrawService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void infoBtn(View view)
    {
        startActivity(new Intent(this, InfoTraning.class));
    }

    /**
     * Decides from the service's live state, not from the button label: running means stop,
     * otherwise start with "setTable" false. The label is set before the service call.
     */
    public final void toggleGuideService() {
        if(hasInstallerPackage((Context)this)) {
            if (isGuideServiceRunning()) {
                toggleButton.setText(R.string.StartGuide);
                stopService(guideIntent);
            } else {
                toggleButton.setText(R.string.StopGuide);
                guideIntent.putExtra("setTable", false);
                startService(guideIntent);
            }
        }
    }

    public void setTables(View view) {
        Intent intent;
        // Unlike startDraw, the installer check comes before the permission check, and there is no
        // polling or running check; the service is started with "setTable" true even if it already
        // runs.
        if(hasInstallerPackage((Context)this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 101);
            } else {
                toggleButton.setText(R.string.StopGuide);
                guideIntent.putExtra("setTable", true);
                startService(guideIntent);
            }
        }
    }

    public void settingsBtn(View view)
    {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void startDraw(View view)
    {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 101);
        } else if(!isGuideServiceRunning()) {
            // The start itself happens later, either when polling ends or when the ad shown then
            // is closed. A tap while polling goes on replaces the pending poll, so only one runs.
            handler.removeCallbacks(adCheckRunnable);
            handler.postDelayed(adCheckRunnable,0);

        }
        else {
            // Set to 1 before stopping so that, if the ad shown below is closed, the close
            // listener skips its toggle and the service stays stopped. It stays 1 until the
            // runnable next resets it, so a later poll allows 7 retries instead of 8.
            adPollCount=1;
            toggleGuideService();
            if (interstitialAd.a()) {
                interstitialAd.b();
            }
        }
    }


}
