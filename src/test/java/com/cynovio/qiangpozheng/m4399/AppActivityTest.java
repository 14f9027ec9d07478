/*
 * Drives AppActivity under Robolectric through the static calls the game makes. It checks the
 * calls sent back to the game, the printed output, started intents, dialogs, toasts and the ad
 * server's report counts. Each test builds a fresh activity and resets the static ad fields, since
 * statics would otherwise carry over between tests. Any dialog left showing is dismissed
 * afterwards, so the next test's check for the latest dialog does not find it.
 */
package com.cynovio.qiangpozheng.m4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.SingleOperateCenter;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AppActivityTest extends GameTest {
    /**
     * The test reads the digits that follow this prefix, up to the closing quote, as the seconds
     * that were sent.
     */
    private static final String NOW = "JavaReturnCode(2, \"";
    private ActivityController<AppActivity> controller;
    private AppActivity game;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        game = controller.get();
        // The reset ad is allowed and present, and both times are 0, so a return to the game shows
        // a reset ad unless a test changes these.
        AppActivity.isResetAdCanShow = true;
        AppActivity.isHaveResetAd = true;
        AppActivity.adShowTime = 0;
        AppActivity.timeFor2Ad = 0;
    }

    @After
    public void closeDialog() {
        // dialog() returns only a dialog that is still showing.
        if (dialog() != null) {
            dialog().dismiss();
        }
    }

    /** The user comes back to the game from another app. */
    private void comeBack() {
        // Walks the activity through the lifecycle calls of leaving and returning, which runs its
        // return logic.
        controller.pause().stop().restart().resume();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; treating it as null lets the checks for "no
        // dialog" pass.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Asks for an ad dialog and waits until its ad shows. */
    private Dialog adShown(String ms) throws Exception {
        // The ad shows only once ivAd is visible, which showAd does after the image has loaded.
        AppActivity.JavaCmd(1, ms);
        until(() -> dialog() instanceof AdDialog && dialog().findViewById(R.id.dialog_ad_iv_ad).isShown());
        return dialog();
    }

    @Test
    public void startShowsTheGlViewInitsTheOperateCentreAndReportsPages() {
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(said().contains("4399 operate centre: init 史上最难强迫症游戏2 (YOUR_GAME_KEY)"));
        int flags = game.getWindow().getAttributes().flags;
        // Masks both flags so that other window flags do not affect the check.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(said().contains("TalkingData: page start AppActivity"));
        controller.pause();
        assertTrue(said().contains("TalkingData: page end AppActivity"));
    }

    @Test
    public void paidBuyDeliversTheGoodsWithAToast() throws Exception {
        // Resetting in finally keeps a failed assertion from leaving paid mode on for later tests.
        SingleOperateCenter.setPaidForTest(true);
        try {
            AppActivity.buy("shop6");
            game("BuyAllObject(2)");
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        } finally {
            SingleOperateCenter.setPaidForTest(false);
        }
    }

    @Test
    public void eachShopCodeSetsItsPriceAndProductAndUnpaidDeliversNothing() throws Exception {
        // Each pair is a shop code and the product name and price in yuan that the purchase
        // prints.
        String[][] products = {{"shop18", "畅玩大礼包, 18"}, {"shop6", "复活加时道具6个, 6"}, {"shop12", "复活加时道具12个(赠2个), 12"}};
        for (String[] product : products) {
            AppActivity.buy(product[0]);
            // later(0) runs the tasks already posted to the main looper without advancing the
            // clock.
            later(0);
            assertTrue(said().contains("recharge " + product[1] + " yuan unpaid\n"));
        }
        // Waits in real time and in phone time, so a late delivery would have had the chance to
        // appear. Even unpaid buys leave isResetAdCanShow false.
        Thread.sleep(1000);
        later(1000);
        assertFalse(said().contains("BuyAllObject"));
        assertFalse(AppActivity.isResetAdCanShow);
    }

    @Test
    public void adWatchedToTheEndIsRewarded() throws Exception {
        // The report counts live in a static map that survives between tests, so the test compares
        // against the count before the ad.
        int views = reports("/ad/view?ad=0");
        Dialog ad = adShown("3000");
        // A showTime of 3000 gives (3000 + 999) / 1000 = 3 on the first tick.
        assertEquals("3s", ((TextView) ad.findViewById(R.id.dialog_ad_tv_counter)).getText().toString());
        until(() -> reports("/ad/view?ad=0") == views + 1);
        // After 3000 ms the countdown has finished and the close button shows; closing then sends
        // the reward call.
        later(3000);
        ad.findViewById(R.id.dialog_ad_tv_close).performClick();
        game("JavaReturnCode(1, \"\")");
    }

    @Test
    public void adNotShownToTheEndOrClosingByItselfIsNotRewarded() throws Exception {
        // The back key closes the ad before its countdown ends.
        adShown("3000").onBackPressed();
        assertNull(dialog());
        // This ad must close by itself within 2000 ms of phone time, without any click.
        adShown("-2000");
        later(2000);
        assertNull(dialog());
        // With an empty ad list the dialog waits out its wait time. Because until lets no phone
        // time pass, it is still showing at 4900 ms and gone at 5000, which matches a 5000 ms
        // wait.
        serve("ads.json", "[]");
        AppActivity.JavaCmd(1, "3000");
        until(() -> said().contains("\"ad_list\":[]"));
        later(4900);
        assertTrue(dialog() instanceof AdDialog);
        later(100);
        assertNull(dialog());
        // None of the three closings sent the reward call.
        assertFalse(said().contains("JavaReturnCode(1"));
    }

    @Test
    public void adClickReportsItOpensTheClickUrlAndStopsTheResetAd() throws Exception {
        int clicks = reports("/ad/click?ad=0");
        // The WebView report reaches the server on another thread, so the count is polled.
        adShown("3000").findViewById(R.id.dialog_ad_iv_ad).performClick();
        until(() -> reports("/ad/click?ad=0") == clicks + 1);
        assertEquals("http://www.example.com/", started().getDataString());
        // A click on the ad turns off the reset ad.
        assertFalse(AppActivity.isResetAdCanShow);
    }

    @Test
    public void theTimeIsSentInUnixSeconds() throws Exception {
        AppActivity.JavaCmd(2, "");
        game(NOW);
        int at = said().indexOf(NOW) + NOW.length();
        long sent = Long.parseLong(said().substring(at, said().indexOf('"', at)));
        // Allows 5 s of difference between the sent time and the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sent) < 5);
    }

    @Test
    public void adControlIsSentToTheGame() throws Exception {
        // The four values from the default ad control data must reach the game in this order,
        // since game() searches after the previous match.
        AppActivity.JavaCmd(3, "");
        game("JavaReturnCode(3, \"60\")");
        game("JavaReturnCode(4, \"3000\")");
        game("JavaReturnCode(5, \"true\")");
        game("JavaReturnCode(6, \"3000\")");
        assertTrue(said().contains("POST http://api.adcontrol.example/advert/Obsessive/index") && said().contains("channel=m4399"));
    }

    @Test
    public void closedResetAndReviveAdsAreSentAsClosed() throws Exception {
        // Both the reset and the revive ad are switched off.
        serve("adcontrol.json", "{\"m4399\": {\"reset_advert\": {\"open\": 0, \"time_long\": 3000, \"interval_length\": 60},"
                + " \"revive_advert\": {\"open\": 0, \"time_long\": 3000}}}");
        AppActivity.JavaCmd(3, "");
        game("JavaReturnCode(5, \"false\")");
        // With both ads off, only the call with "false" is sent, and the reset ad is marked
        // absent.
        assertFalse(said().contains("JavaReturnCode(3") || said().contains("JavaReturnCode(4") || said().contains("JavaReturnCode(6"));
        assertFalse(AppActivity.isHaveResetAd);
    }

    @Test
    public void storePageOpensAndTheGameIsToldOnReturn() throws Exception {
        // The store page opens at once; the game hears about it only after the return.
        AppActivity.JavaCmd(4, "");
        later(0);
        assertEquals(Uri.parse("market://details?id=com.cynovio.qiangpozheng.m4399"), started().getData());
        comeBack();
        game("BuyAllObject(102)");
    }

    @Test
    public void resetAdShowsOnReturnWhenAllowed() throws Exception {
        AppActivity.JavaCmd(3, "");
        // A prefix is enough: waiting for the last control call ensures that the settings are
        // stored before the return.
        game("JavaReturnCode(6");
        comeBack();
        assertTrue(dialog() instanceof AdDialog);
    }

    @Test
    public void resetAdWaitsForItsIntervalAndIsStoppedByAClickOrWhenClosed() throws Exception {
        AppActivity.JavaCmd(3, "");
        game("JavaReturnCode(6");
        // With the 60 s interval from the default data, an ad shown 59 s ago is too recent, so
        // there is no reset ad.
        AppActivity.adShowTime = System.currentTimeMillis() - 59000;
        comeBack();
        assertNull(dialog());
        // 61 s is past the interval, but a false isResetAdCanShow still blocks the ad, and then a
        // false isHaveResetAd does.
        AppActivity.adShowTime = System.currentTimeMillis() - 61000;
        AppActivity.isResetAdCanShow = false;
        comeBack();
        assertNull(dialog());
        AppActivity.isHaveResetAd = false;
        comeBack();
        assertNull(dialog());
        AppActivity.isHaveResetAd = true;
        comeBack();
        assertTrue(dialog() instanceof AdDialog);
    }

    @Test
    public void promoCodeGivesItsRewardOnce() throws Exception {
        // Code 4321 carries reward 7. The server marks a code used, so a second try gets -1.
        serve("promocodes.properties", "pwd=YOUR_PROMO_PASSWORD\n4321=7\n");
        AppActivity.CallHttp("4321");
        game("CallBackHttpNum(7)");
        AppActivity.CallHttp("4321");
        game("CallBackHttpNum(-1)");
    }

    @Test
    public void promoCodeWithoutDigitsNetworkOrServerGivesNothing() throws Exception {
        // A code with a letter gives 0.
        AppActivity.CallHttp("12a");
        game("CallBackHttpNum(0)");
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the result is also 0. The network is restored afterwards, so the
        // next case fails only because the servers are down.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppActivity.CallHttp("8888");
        game("CallBackHttpNum(0)");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        serversDown();
        AppActivity.CallHttp("8888");
        game("CallBackHttpNum(0)");
    }

    @Test
    public void createFileMakesTheExternalFilesDir() throws Exception {
        String path = game.getExternalFilesDir(null).getAbsolutePath();
        // delete removes the directory only if it is empty; CreateFile must leave a directory
        // either way.
        new File(path).delete();
        AppActivity.CreateFile();
        game("SendVersionResource(\"" + path + "\")");
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void rateOpensTheStorePage() {
        AppActivity.rate();
        later(0);
        Intent intent = started();
        assertEquals(Uri.parse("market://details?id=com.cynovio.qiangpozheng.m4399"), intent.getData());
        // The store page is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void waitShowsAndHidesTheLoadingDialog() {
        // 0 shows the loading dialog and 1 hides it; later(0) runs the posted UI work.
        AppActivity.showOrHideWait(0);
        later(0);
        assertTrue(dialog() instanceof ProgressDialog);
        assertEquals("加载中...", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        AppActivity.showOrHideWait(1);
        later(0);
        assertNull(dialog());
    }

    @Test
    public void versionIsSentToTheGame() throws Exception {
        AppActivity.getAppVersion();
        game("SendVersion(1, \"1.0\")");
        AppActivity.getVersionName(0);
        game("SendVersion(1, \"1.0\")");
        AppActivity.getVersionName(1);
        game("SendVersionCode(1)");
    }

    @Test
    public void sharePicOpensAShareChooserForTheImage() throws Exception {
        // An array holds the intent because a lambda cannot assign a local variable.
        Intent[] chooser = new Intent[1];
        AppActivity.sharePic("/sdcard/pic.png");
        // started() removes each intent it returns, so the intent is kept on the first non-null
        // result.
        until(() -> (chooser[0] = started()) != null);
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share", chooser[0].getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.parse("file:///sdcard/pic.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void gameExitLeavesTheGame() {
        AppActivity.GameExit();
        later(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void starsUnlocksAndBacksGoToTalkingData() {
        // isHaveReviewAd chooses the label wording. Stars 4 and 5 and the crown map to their own
        // labels, and 3 maps to the 0 to 3 label.
        AppActivity.isHaveReviewAd = true;
        String[][] labels = {{"v1_star4", "v1有关卡5 [4星]"}, {"v1_star5", "v1有关卡5 [5星]"}, {"v1_star6", "v1有关卡5 [皇冠]"},
                {"v1_star3", "v1有关卡5 [0~3星]"}};
        for (String[] label : labels) {
            AppActivity.talkingDataStar(label[0], 5);
            assertTrue(label[0], said().contains("TalkingData: event " + label[1] + "\n"));
        }
        AppActivity.isHaveReviewAd = false;
        AppActivity.talkingDataStar("v2_star4", 1);
        assertTrue(said().contains("TalkingData: event v2无关卡1 [4星]\n"));
        // Malformed page names send no analytics event, so no label for level 2 appears.
        for (String page : new String[]{"x1_star4", "v1", "_star4"}) {
            AppActivity.talkingDataStar(page, 2);
        }
        assertFalse(said().contains("关卡2"));
        AppActivity.talkingDataUnlock(3);
        assertTrue(said().contains("TalkingData: event 解锁关卡 [解锁关卡3]\n"));
        AppActivity.talkingDataBack(4);
        assertTrue(said().contains("TalkingData: event 返回 [关卡4]\n"));
    }
}
