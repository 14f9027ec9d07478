/*
 * Shows one ad in a dialog in two timed phases that share the single timer field. onStart starts a
 * wait timer that dismisses the dialog and sends the device info as JSON to SplashActivity.getAd,
 * with dealResponse as the callback. dealResponse takes the first ad and loads its image into ivAd
 * with Glide. When the image is ready, showAd replaces the wait timer with a showTime countdown
 * and reports the view. Every way of closing runs the one dismiss listener, which cancels the
 * current timer and passes isShowEnd to the listener.
 */
package com.cynovio.qiangpozheng.m4399;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.cynovio.qiangpozheng.utils.ADBean;
import com.cynovio.qiangpozheng.utils.Ad_list;

import java.util.List;

/**
 * 广告弹窗: 最多等待waitTime毫秒加载广告, 加载不到就关闭; 加载到则倒计时展示showTime毫秒,
 * 展示完autoClose时自动关闭, 否则出现关闭按钮. 关闭时告知是否看完了广告.
 */
public class AdDialog extends Dialog {
    private final int waitTime;
    private final int showTime;
    private final boolean autoClose;
    private final ImageView ivAd;
    private final TextView tvCounter;
    private final TextView tvClose;
    private CountDownTimer timer;
    private Ad_list ad;
    private boolean isShowEnd = false;
    private onLookAdSuccessListener lookAdSuccessListener;
    private onAdClickListener adClickListener;

    public interface onLookAdSuccessListener {
        void lookAdSuccess(boolean isCanReward);
    }

    public interface onAdClickListener {
        void adClicked();
    }

    public AdDialog(Context context, Intent intent, int themeResId) {
        super(context, themeResId);
        // Missing extras give a 5000 ms wait, a 3000 ms show and a close button instead of closing
        // by itself.
        waitTime = intent.getIntExtra("waitTime", 5000);
        showTime = intent.getIntExtra("showTime", 3000);
        autoClose = intent.getBooleanExtra("autoClose", false);
        setContentView(R.layout.dialog_ad);
        ivAd = findViewById(R.id.dialog_ad_iv_ad);
        tvCounter = findViewById(R.id.dialog_ad_tv_counter);
        tvClose = findViewById(R.id.dialog_ad_tv_close);
        // showAd makes this button visible only when the countdown finishes and autoClose is
        // false.
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Cancels whichever timer is current, the wait timer or the countdown, so neither
                // fires dismiss or updates views after the dialog has gone.
                timer.cancel();
                if (lookAdSuccessListener != null) {
                    // isShowEnd becomes true only in the countdown's onFinish, so the back key,
                    // the wait timeout or the close button before the end all report false.
                    lookAdSuccessListener.lookAdSuccess(isShowEnd);
                }
            }
        });
    }

    public void setOnLookAdSuccessListener(onLookAdSuccessListener listener) {
        lookAdSuccessListener = listener;
    }

    public void setOnAdClickListener(onAdClickListener listener) {
        adClickListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        //等待广告加载
        timer = new CountDownTimer(waitTime, waitTime) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();
        String requestJson = new Gson().toJson(SplashActivity.getRequestInfo(getContext()));
        SplashActivity.getAd(SplashActivity.URL_REQUEST_AD, requestJson, this::dealResponse);
    }

    private void dealResponse(ADBean adBean) {
        // Each of these failures returns without showing anything: a null answer, a nonzero code,
        // or a missing or empty list. The wait timer then closes the dialog.
        if (adBean == null || adBean.getCode() != 0 || adBean.getAd_list() == null || adBean.getAd_list().isEmpty()) {
            return;
        }
        // Only the first ad of the list is used.
        ad = adBean.getAd_list().get(0);
        // Skips loading when there is no image or the dialog was already dismissed, for example
        // because the wait timer fired before the answer came.
        if (TextUtils.isEmpty(ad.getImg()) || !isShowing()) {
            return;
        }
        Glide.with(getContext()).load(ad.getImg()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                // Returning false leaves failure handling to Glide; ivAd never becomes visible and
                // the wait timer closes the dialog.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                // The image may arrive after the dialog closed; showing it then would start a
                // countdown on a dismissed dialog. Returning false still lets Glide put the
                // drawable into ivAd.
                if (isShowing()) {
                    showAd();
                }
                return false;
            }
        }).into(ivAd);
    }

    private void showAd() {
        // Stops the wait timer from dismissing the ad mid-show; the field is then reassigned, so
        // onDismiss cancels the countdown instead.
        timer.cancel();
        ivAd.setVisibility(View.VISIBLE);
        // Without a click URL the image gets no click listener at all.
        if (!TextUtils.isEmpty(ad.getClick_url())) {
            ivAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Click reports go out first. The resolveActivity check skips startActivity
                    // when no app handles the URL. The click listener is told in either case.
                    report(ad.getClick_urls());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClick_url()));
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                    if (adClickListener != null) {
                        adClickListener.adClicked();
                    }
                }
            });
        }
        // View reports are sent once, when the image first shows.
        report(ad.getView_urls());
        timer = new CountDownTimer(showTime, 1000) {
            @Override
            public void onTick(long l) {
                // Rounds the remaining milliseconds up to whole seconds: l = 3000 gives (3000 +
                // 999) / 1000 = 3, "3s", and l = 1 gives "1s", so "0s" appears only from onFinish.
                tvCounter.setText((l + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // Set before dismiss so that the dismiss listener reports true.
                isShowEnd = true;
                tvCounter.setText("0s");
                if (autoClose) {
                    dismiss();
                } else {
                    tvClose.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }

    //曝光与点击监控上报
    private void report(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                // Each URL is loaded in a new WebView that is never added to a layout, just to
                // make the request; the response is not read.
                new WebView(getContext()).loadUrl(url);
            }
        }
    }
}
