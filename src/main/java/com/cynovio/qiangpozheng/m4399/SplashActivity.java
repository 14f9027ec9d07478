/*
 * Runs the launch splash: one second of a first screen, then the logo, then an optional image ad,
 * and finally AppActivity. onCreate starts two network requests that do not depend on each other.
 * One is an ad-control POST that decides whether an ad exists and how long it shows. The other
 * downloads level data into private storage. If the control reply turns ads on, getAd posts the
 * device-info JSON from getRequestInfo, and dealResponse keeps the first ad. A chain of
 * CountDownTimers polls the shared flags isGetAdSuccess, isLoadingAd and isLoadAdSuccess to choose
 * between showing the ad and moving on; every exit path starts AppActivity and finishes.
 */
package com.cynovio.qiangpozheng.m4399;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gh.assist.Plugin;
import com.google.gson.Gson;
import com.cynovio.qiangpozheng.utils.ADBean;
import com.cynovio.qiangpozheng.utils.AdControlBean;
import com.cynovio.qiangpozheng.utils.Ad_list;
import com.cynovio.qiangpozheng.utils.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class SplashActivity extends Activity {
    public static final String TAG = "SplashActivity";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String URL_REQUEST_AD = "http://203.0.113.10:2233/qpz_kai.php";
    private Context context;
    private TextView tvCounter;
    private TextView tvAd;
    private ImageView ivAd;
    private ImageView ivLogo;
    /**
     * First entry of the ad list, set by dealResponse and null until an ad reply arrives; showAd
     * and the click listener both read it, so showAd must only run after isGetAdSuccess is set.
     */
    private Ad_list ad;

    private CountDownTimer timerAd;
    private CountDownTimer timerLogo1;
    private CountDownTimer timerLogo2;
    private CountDownTimer timer4399;

    /**
     * Set by dealResponse when the first ad has a non-empty image; timerLogo2 polls it to decide
     * when to call showAd.
     */
    private boolean isGetAdSuccess = false;
    /**
     * Set once Glide delivers the ad image; while it is true, timerLogo2's onFinish no longer
     * navigates, because timerAd now owns the exit.
     */
    protected boolean isLoadAdSuccess = false;
    /**
     * Set as soon as showAd begins, so the 10 ms polling ticks never start a second image load.
     */
    private boolean isLoadingAd = false;
    /**
     * Driven by the control reply's open field: 0 clears it, 1 sets it, and any other value leaves
     * the previous value.
     */
    private boolean isHaveAd = false;
    /**
     * Set when the ad image is tapped; onRestart reads it to continue to AppActivity when the user
     * comes back.
     */
    private boolean isAdClicked = false;
    /**
     * Ad display time in milliseconds, replaced by the control reply's time_long; timerAd runs for
     * this plus 500.
     */
    private int adTime = 3000;
    private String system = "1";
    private String channel = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Plugin.init(this);
        //检查正常启动
        if (!isTaskRoot()) {
            finish();
        } else {
            //获取渠道号
            try {
                ApplicationInfo appInfo = this.getPackageManager()
                        .getApplicationInfo(getPackageName(),
                                PackageManager.GET_META_DATA);
                // Falls back to "debug" when the meta-data key is absent; if the package lookup
                // throws, channel keeps its empty default.
                channel = appInfo.metaData.getString("TD_CHANNEL_ID","debug");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            setContentView(R.layout.activity_splash);
            context = this;
            tvCounter = findViewById(R.id.ac_splash_tv_counter);
            tvAd = findViewById(R.id.ac_splash_tv_ad);
            ivAd = findViewById(R.id.ac_splash_iv_ad);
            ivLogo = findViewById(R.id.ac_splash_iv_logo);

            // The device-info map is serialized once here and captured by the control callback for
            // the later ad request.
            HashMap<String, String> requestInfo = getRequestInfo(context);
            Gson gson = new Gson();
            final String requestJson = gson.toJson(requestInfo);

            //获取广告配置
            String urlAdControl = "http://api.adconfig.example/advert/Obsessive/index";
            HashMap<String, String> map = new HashMap<String, String>();
            // getVersionCode yields 0 when the package lookup fails, so the server then receives
            // "0".
            map.put("version_code", getVersionCode(context) + "");
            map.put("location", "");
            map.put("system", system);
            map.put("channel", channel);

            System.out.println(map.toString());

            OkHttpUtils.post().params(map)
                    .url(urlAdControl).build()
                    .execute(new Callback<AdControlBean>() {
                        // A failed control request leaves isHaveAd false, so no ad is requested
                        // and the timers fall through to AppActivity.
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(AdControlBean adControlBean, int id) {
                            if (adControlBean != null) {
                                AdControlBean.Start_advert adInfo = adControlBean.getStart_advert();
                                if (adInfo!=null) {
                                    int open = adInfo.getOpen();
                                    if (open == 0) {
                                        isHaveAd = false;
                                    } else if (open == 1) {
                                        isHaveAd = true;
                                    }

                                    // Overwrites the 3000 ms default even when ads are off; the
                                    // value is only used later by timerAd.
                                    adTime = adInfo.getTime_long();

                                    System.out.println(isHaveAd?"有广告":"无广告");
                                    // The ad request is only made from here, so ads depend on this
                                    // reply. The timer stages last 1000 + 500 + 2000 = 3500 ms
                                    // from launch, and an ad that arrives after that comes too
                                    // late because the activity has already moved on.
                                    if (isHaveAd) {
                                        //请求广告
                                        getAd(URL_REQUEST_AD, requestJson, SplashActivity.this::dealResponse);
                                    }
                                }

                            }
                        }

                        @Override
                        public AdControlBean parseNetworkResponse(Response response, int id) throws Exception {
                            String string = response.body().string();
                            System.out.println(string);
                            Gson gson = new Gson();
                            return gson.fromJson(string, AdControlBean.class);
                        }
                    });

            //获取关卡数据
            getLevelData(false);

            // Third stage, 2000 ms polling every 10 ms. The first tick that finds an ad fetched
            // and no load in progress starts showAd and cancels this timer, which also keeps its
            // onFinish from running.
            timerLogo2 = new CountDownTimer(2000, 10) {

                @Override
                public void onTick(long l) {
                    if (isGetAdSuccess && !isLoadingAd) {
                        showAd();
                        timerLogo2.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // Reached at the end of the window when no ad has shown, or called directly by
                    // showAd's failure listener; once the image has loaded, timerAd leaves
                    // instead.
                    if (!isLoadAdSuccess) {
                        Intent intent = new Intent(context, AppActivity.class);
                        SplashActivity.this.startActivity(intent);
                        finish();
                    }
                }
            };

            // Second stage: a 500 ms pause after the logo appears, then the polling window starts.
            timerLogo1 = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    timerLogo2.start();
                }
            };

            // First stage: one second before the logo is made visible.
            timer4399 = new CountDownTimer(1000, 1000) {

                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    System.out.println("4399闪屏结束");
                    ivLogo.setVisibility(View.VISIBLE);
                    timerLogo1.start();
                }
            };
            // Only this first stage is started here; each later stage is started by the previous
            // stage's onFinish.
            timer4399.start();
        }

    }

    /**
     * Downloads level data into the app's private files directory. ifAd picks the alternate XML,
     * but both are saved as levelData.xml, so the latest download replaces any earlier file. The
     * outcome is only logged, and nothing in this class waits for the file.
     */
    private void getLevelData(boolean ifAd) {
        String urlLevelData = "";
        if (ifAd) {
            urlLevelData = "http://www.gamesettings.example/gamesetting/qiangpozheng/levelData2.xml";
        } else {
            urlLevelData = "http://www.gamesettings.example/gamesetting/qiangpozheng/levelData.xml";
        }

        String destDirPath = context.getFilesDir().getAbsolutePath();//私有目录:目录绝对路径
        String fileName = "levelData.xml";
        OkHttpUtils.get().url(urlLevelData)
                .build().execute(new FileCallBack(destDirPath, fileName) {

            @Override
            public void onResponse(File response, int id) {
                System.out.println("下载完成，文件路径:" + response.getAbsolutePath());
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                System.out.println("下载失败");
            }

            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
            }
        });
    }

    /**
     * Posts jsonInfo as a JSON body to url and hands the parsed ADBean to dealResponse. Errors are
     * dropped, so the consumer is never called on failure and the splash continues without an ad.
     */
    static void getAd(String url, String jsonInfo, final Consumer<ADBean> dealResponse) {
        OkHttpUtils.postString()
                .url(url)
                .content(jsonInfo)
                .mediaType(JSON)
                .build()
                .execute(new Callback<ADBean>() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(ADBean adBean, int id) {
                        dealResponse.accept(adBean);
                    }

                    @Override
                    public ADBean parseNetworkResponse(Response response, int id) throws Exception {
                        String string = response.body().string();
                        System.out.println(string);
                        Gson gson = new Gson();
                        return gson.fromJson(string, ADBean.class);
                    }

                });
    }

    /**
     * Keeps only the first ad of a successful reply (code 0). isGetAdSuccess needs a non-empty
     * image, and the tap listener is attached only when a click URL exists, so an image-only ad
     * still shows but does nothing when tapped.
     */
    private void dealResponse(ADBean adBean) {
        System.out.println("处理广告数据");
        if (adBean != null) {
            if (adBean.getCode() != 0) {
                System.out.println("请求出错");
            } else {
                List<Ad_list> adList = adBean.getAd_list();
                if (adList != null && !adList.isEmpty()) {
                    ad = adList.get(0);

                    if (!TextUtils.isEmpty(ad.getImg())) {
                        isGetAdSuccess = true;
                    }

                    if (!TextUtils.isEmpty(ad.getClick_url())) {
                        ivAd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Marks the click for onRestart and cancels the countdown, so the
                                // splash does not leave while the opened link is in front.
                                isAdClicked = true;
                                timerAd.cancel();
                                //点击监控上报
                                if (ad.getClick_urls() != null) {
                                    List<String> click_urls = ad.getClick_urls();
                                    for (String click_url : click_urls) {
                                        // Each reporting URL is fired by loading it in a new
                                        // WebView that is never attached to the layout.
                                        new WebView(context).loadUrl(click_url);
                                        System.out.println("广告点击监控上报一次" + click_url);
                                    }
                                }

                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(ad.getClick_url());
                                intent.setData(content_url);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // The link is opened only when some activity can handle it, which
                                // avoids an ActivityNotFoundException from startActivity.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Loads the ad image with Glide into ivAd, and the listener chooses the exit path; it relies
     * on dealResponse having set ad.
     */
    private void showAd() {
        System.out.println("展示图片");
        isLoadingAd = true;

        RequestListener<Drawable> drawableRequestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                ivAd.setVisibility(View.INVISIBLE);
                // Calls the timer's onFinish directly so the splash leaves right away;
                // isLoadAdSuccess is still false here, so that call starts AppActivity.
                timerLogo2.onFinish();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                System.out.println("图片加载完成");
                // Keeps timerLogo2's onFinish from also navigating.
                isLoadAdSuccess = true;
                ivAd.setVisibility(View.VISIBLE);
                tvCounter.setVisibility(View.VISIBLE);
                tvAd.setVisibility(View.VISIBLE);
                ivLogo.setVisibility(View.INVISIBLE);

                tvCounter.setText("3s 跳过");
                tvCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, AppActivity.class);
                        SplashActivity.this.startActivity(intent);
                        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
                        finish();
                    }
                });

                // With the default adTime of 3000 this timer runs 3500 ms; the extra 500 makes the
                // first tick show 3500 / 1000 = 3, which matches the initial "3s" label.
                timerAd = new CountDownTimer(adTime + 500, 1000) {
                    @Override
                    public void onTick(long l) {
                        tvCounter.setText(l / 1000 + "s 跳过");
                    }

                    @Override
                    public void onFinish() {
                        tvCounter.setText("0s 跳过");
                        Intent intent = new Intent(context, AppActivity.class);
                        SplashActivity.this.startActivity(intent);
                        finish();
                    }
                };
                timerAd.start();

                //展示广告上报
                if (ad.getView_urls() != null) {
                    List<String> view_urls = ad.getView_urls();
                    for (String view_url : view_urls) {
                        new WebView(context).loadUrl(view_url);
                        System.out.println("广告曝光监控上报一次" + view_url);
                    }
                }
                // Returning false lets Glide still place the drawable into ivAd itself.
                return false;
            }


        };

        Glide.with(context).load(ad.getImg()).listener(drawableRequestListener).into(ivAd);

    }


    /**
     * Collects device and network fields into a string map under the short keys the ad request
     * uses. c_os, muidtype, tdevice and cori are fixed codes. Values read from the system, such as
     * getDeviceId or getSubscriberId, can be null and then go into the map as null.
     */
    static HashMap<String, String> getRequestInfo(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        String parms = "";
        // 1 User-Agent
        String cua = System.getProperty("http.agent");
        parms = parms + "cua:" + cua + "\n";
        map.put("cua", cua);

        //2 操作系统版本
        String vos = Build.VERSION.RELEASE;
        parms = parms + "vos:" + vos + "\n";
        map.put("vos", vos);

        //3 手机操作系统
        String c_os = "0";
        parms = parms + "c_os:" + c_os + "\n";
        map.put("c_os", c_os);


        //4 设备id类型码
        String muidtype = "1";
        parms = parms + "muidtype:" + muidtype + "\n";
        map.put("muidtype", muidtype);


        //5 设备号
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String muid = tm.getDeviceId();

        parms = parms + "muid:" + muid + "\n";
        map.put("muid", muid);

        //6 网络制式
        String conn = NetworkUtil.getNetworkClass(context) + "";
        parms = parms + "conn:" + conn + "\n";
        map.put("conn", conn);


        //7 运营商类型
        String carrier = "0";
        String IMSI = tm.getSubscriberId();
        // The carrier stays "0" when the subscriber ID is null or matches none of the listed
        // prefixes; otherwise each prefix group maps to "1", "2" or "3".
        if (IMSI != null) {
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002") || IMSI.startsWith("46007")) {
                carrier = "1";
            } else if (IMSI.startsWith("46001") || IMSI.startsWith("46006") || IMSI.startsWith("46010")) {
                carrier = "2";
            } else if (IMSI.startsWith("46003") || IMSI.startsWith("46005") || IMSI.startsWith("46011")) {
                carrier = "3";
            }
        }
        parms = parms + "carrier:" + carrier + "\n";
        map.put("carrier", carrier);


        //8 客户端ip
        String cip = NetworkUtil.getIPAddress(context);
        parms = parms + "cip:" + cip + "\n";
        map.put("cip", cip);

        //9 客户端分辨率宽
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        // Width and height come from the current display metrics in pixels, so they follow the
        // orientation at the time of the call.
        String cw = outMetrics.widthPixels + "";
        parms = parms + "cw:" + cw + "\n";
        map.put("cw", cw);

        //10 客户端分辨率高
        String ch = outMetrics.heightPixels + "";
        parms = parms + "ch:" + ch + "\n";
        map.put("ch", ch);


        //11 制造商
        String vendor = android.os.Build.BRAND;
        parms = parms + "vendor:" + vendor + "\n";
        map.put("vendor", vendor);

        //12 手机型号
        String model = android.os.Build.MODEL;
        parms = parms + "model:" + model + "\n";
        map.put("model", model);

        //13 设备类型码
        String tdevice = "1";
        parms = parms + "tdevice:" + tdevice + "\n";
        map.put("tdevice", tdevice);


        //14 屏幕方向
        String cori = "0";
        parms = parms + "cori:" + cori + "\n";
        map.put("cori", cori);


        //15 设备mac
        String cmac = NetworkUtil.getAdresseMAC(context).toLowerCase();
        parms = parms + "cmac:" + cmac + "\n";
        map.put("cmac", cmac);


        //16 android id
        String aid = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        parms = parms + "aid:" + aid + "\n";
        map.put("aid", aid);

        return map;
    }

    /**
     * Returns this package's versionCode, or 0 if the lookup fails.
     */
    public int getVersionCode(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any timer may still be null here; timerAd, for example, is only created after an ad
        // image loads.
        if (timerAd!=null){
            timerAd.cancel();
        }
        if (timerLogo1!=null){
            timerLogo1.cancel();
        }
        if (timerLogo2!=null){
            timerLogo2.cancel();
        }
        if (timer4399!=null){
            timer4399.cancel();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed during the splash, so only the timers, the skip label or the ad can
            // move things on.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so full-screen mode and the hidden navigation bar hold again
        // whenever the activity returns to the foreground.
        setSystemUiVisibility(this, true);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // After an ad tap the countdown was cancelled, so on coming back its onFinish is called
        // directly to continue to AppActivity.
        if (isAdClicked) {
            if (timerAd != null) {
                timerAd.onFinish();
            }
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Every exit uses the fade animation, including the early finish in onCreate.
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
    }

    /**
     * 系统UI事件
     *
     */
    public static void setSystemUiVisibility(final Activity activity,boolean hideNavigationBar) {
        if (activity != null) {
            final View decorView = activity.getWindow().getDecorView();
            if (hideNavigationBar) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // From KitKat on, hideNavigationBar either ORs in or masks out the same set of system
            // UI flags and keeps any other bits already on the decor view; immersive sticky lets
            // bars that are swiped in hide again on their own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = activity.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                int res = decorView.getSystemUiVisibility();
                if (hideNavigationBar) {
                    res |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    res &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                decorView.setSystemUiVisibility(res);
            }

        }
    }
}
