/*
 * Tests SplashActivity's start flow under Robolectric against the local servers. It covers the
 * logo after a second, the ad control and ad requests, and the start ad with its countdown, skip
 * and click. It also covers falling back to the game without a server or an ad, and the level data
 * download. Flows end by checking that the game activity was started and the splash is finishing.
 */
package com.cynovio.qiangpozheng.m4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

public class SplashActivityTest extends GameTest {
    private ActivityController<SplashActivity> splash;

    private SplashActivity start() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        return splash.get();
    }

    private View view(int id) {
        return splash.get().findViewById(id);
    }

    /**
     * Takes the next started intent; it must target AppActivity while the splash finishes.
     */
    private Intent assertGameOpens() {
        Intent intent = started();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        return intent;
    }

    /** Shows the start ad: the answers are in, the logo time has passed, and its image is loaded. */
    private void showAd() throws Exception {
        start();
        // The click listener appears once the ad answer is handled. Then 1600 ms of phone time
        // pass for the logo period, and after that the image must be shown.
        until(() -> view(R.id.ac_splash_iv_ad).hasOnClickListeners());
        later(1600);
        until(() -> view(R.id.ac_splash_iv_ad).isShown());
    }

    @Test
    public void withNoServerTheSplashHandsOverToTheGameWhichStarts() throws Exception {
        // With no server answering, the game opens within 4000 ms; its intent is used to start
        // AppActivity here.
        serversDown();
        start();
        later(4000);
        AppActivity game = Robolectric.buildActivity(AppActivity.class, assertGameOpens()).setup().get();
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(said().contains("4399 operate centre: init"));
    }

    @Test
    public void startIsFullscreenShowsTheLogoAfterASecondAndAsksForTheAdControl() throws Exception {
        SplashActivity activity = start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The logo is hidden at first and visible after 1000 ms.
        assertFalse(view(R.id.ac_splash_iv_logo).isShown());
        later(1000);
        assertTrue(view(R.id.ac_splash_iv_logo).isShown());
        until(() -> said().contains("POST http://api.adconfig.example/advert/Obsessive/index")
                && said().contains("version_code=1") && said().contains("channel=m4399"));
        // A full back key press must not finish the splash.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startAdShowsWithCountdownReportsItsViewThenTheGameOpens() throws Exception {
        int views = reports("/ad/view?ad=0");
        showAd();
        assertTrue(said().contains("\"cip\":"));
        // A 3 s countdown with the skip label.
        assertEquals("3s 跳过", ((TextView) view(R.id.ac_splash_tv_counter)).getText().toString());
        until(() -> reports("/ad/view?ad=0") == views + 1);
        // No game yet 2000 ms into the ad, but the game is open after a further 1600 ms.
        later(2000);
        assertNull(started());
        later(1600);
        assertGameOpens();
    }

    @Test
    public void skipOpensTheGame() throws Exception {
        showAd();
        view(R.id.ac_splash_tv_counter).performClick();
        assertGameOpens();
    }

    @Test
    public void adClickReportsItOpensTheClickUrlAndTheGameOnReturn() throws Exception {
        showAd();
        int clicks = reports("/ad/click?ad=0");
        view(R.id.ac_splash_iv_ad).performClick();
        until(() -> reports("/ad/click?ad=0") == clicks + 1);
        Intent browser = started();
        assertEquals("http://www.example.com/", browser.getDataString());
        // Returning from the browser through pause, stop and restart opens the game.
        splash.pause().stop().restart();
        assertGameOpens();
    }

    @Test
    public void withoutAnAdOrItsImageTheGameOpensAfterTheLogo() throws Exception {
        // The cases are: start ad switched off, an empty ad list, an ad with an empty image, and
        // an image the server does not have.
        String[][] cases = {
                {"adcontrol.json", "{\"m4399\": {\"start_advert\": {\"open\": 0, \"time_long\": 3000}}}"},
                {"ads.json", "[]"},
                {"ads.json", "[{\"image\": \"\", \"click_url\": \"http://www.example.com/\"}]"},
                {"ads.json", "[{\"image\": \"none.png\", \"click_url\": \"http://www.example.com/\"}]"}};
        for (String[] noAd : cases) {
            serve(noAd[0], noAd[1]);
            start();
            // Waits for the printed message of each path before letting phone time pass.
            until(() -> said().contains(noAd[0].equals("ads.json") ? "处理广告数据" : "无广告"));
            later(4000);
            until(() -> splash.get().isFinishing());
            assertFalse(view(R.id.ac_splash_iv_ad).isShown());
            assertGameOpens();
            // Clears the override so that the next case uses the default file again.
            System.clearProperty(noAd[0]);
        }
    }

    @Test
    public void levelDataIsDownloadedIntoTheFilesDir() throws Exception {
        File levelData = new File(start().getFilesDir(), "levelData.xml");
        until(() -> said().contains("下载完成"));
        // The downloaded file must match the data file in the directory named by the stubs
        // property.
        assertEquals(Files.readString(new File(System.getProperty("stubs"), "levelData.xml").toPath()), Files.readString(levelData.toPath()));
    }
}
