/*
 * Bridges a Cocos2d-x game to Android services. Static entry points such as buy, JavaCmd, rate,
 * CreateFile, showOrHideWait, sharePic and GameExit post a Message with a "what" code to the
 * single static handler, whose handleMessage does the work on the thread that created it. Results
 * go back through jniHelper calls. Payment runs through SingleOperateCenter, and a delivered order
 * is reported to the game on the GL thread after a short delay. Ad dialogs are gated by shared
 * static flags plus an interval fetched by command 3, and promo codes are checked over HTTP on a
 * background thread. The static entry points read handler and sContext, so onCreate must have run
 * first.
 */
package com.cynovio.qiangpozheng.m4399;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeOrder;

import com.bugtags.library.Bugtags;
import com.google.gson.Gson;
import com.cynovio.qiangpozheng.utils.AdControlBean;
import com.tendcloud.tenddata.TCAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Filled by getAppVersionName and sent together with versioncode in handler case 4.
	 */
	public static String versionName;
	/**
	 * Sent as the "system" parameter of the ad-control request.
	 */
	private String system = "1";

	/**
	 * Read from the TD_CHANNEL_ID manifest metadata in onCreate, falling back to "debug" when the
	 * key is absent; it stays "" if the package lookup fails.
	 */
	private String channel = "";

	public static int versioncode;
	/**
	 * Epoch milliseconds of the last ad shown. Starting at 0 makes the first interval check pass
	 * for any realistic timeFor2Ad.
	 */
	public static long adShowTime = 0;
	public static boolean isLookAdSuccess = false;
	/**
	 * Minimum number of seconds between two ads, taken from the server's interval_length. It is 0
	 * until that response arrives, so ads are not spaced before then.
	 */
	public static int timeFor2Ad;
	/**
	 * Set only by an ad-control reply: open 1 turns it on, open 0 turns it off, and any other
	 * value leaves it unchanged.
	 */
	public static boolean isHaveResetAd = false;
	public static boolean isHaveReviewAd = false;
	/**
	 * Set when command 4 opens the rating page; onRestart consumes it once and grants reward 102.
	 */
	public static boolean isShowPinglun = false;
	/**
	 * Shared gate that an ad click, a payment or a rating request clears. The next
	 * isResetAdCanShow() call re-arms it but still returns false that time.
	 */
	public static boolean isResetAdCanShow = false;
	/**
	 * When true, buy overrides the price with 1 and priceInt with 1.
	 */
	private static boolean isDebug = false; // debug model

	private Context context;
	private AdDialog mAdDialog;
	private AdDialog mResetAdDialog;
	/**
	 * Created by initHander in onCreate; every static entry point posts to it.
	 */
	private static Handler handler = null;
	public static final String TAG = "AppActivity";
	/**
	 * Records the last command only for the log line in JavaCmd; the handler takes its values from
	 * the Message instead.
	 */
	private static int javaCmd = 0;
	private static String javaString = "";
	private static String payCode = "000000000";
	/**
	 * Product number chosen by buy and read when the recharge listener delivers goods.
	 */
	private static int payID = 0;
	private static String picPath = "";
	/**
	 * Signed ad duration from the server; its sign chooses auto-close in showResetAdDialog.
	 */
	protected int resetAdtime;
	protected int reviewAdtime;
	static {
		// Loads the native game library when the class initialises, before any native callback can
		// run.
		System.loadLibrary("cocos2dcpp");
	}
	/**
	 * Static context used by static methods, such as the CallHttp thread and the TCAgent events.
	 */
	private static Context sContext = null;
	private static String httpcode = "";
	private SingleOperateCenter mOpeCenter;
	private static int priceInt;
	private static String price;
	private static String productName;
	private static String productDesc;

	private ProgressDialog mProgressDialog;

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(
				this);
		// Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;
		sContext = this;
		ApplicationInfo appInfo;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("TD_CHANNEL_ID", "debug");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// The handler is created before initThird and before any static entry point can post to
		// it.
		initHander();
		initThird();
	}

	private void initThird() {
		mOpeCenter = SingleOperateCenter.getInstance();

		/**
		 * 初始化OperateCenter及单机充值监听器.
		 */
		OperateCenterConfig openConfig = new OperateCenterConfig.Builder(
				AppActivity.this).setDebugEnabled(false) // 设置调试模式
				.setOrientation(Configuration.ORIENTATION_PORTRAIT) // 设置屏幕方向
				.setSupportExcess(false) // 设置是否支持零钱充
				.setGameKey("YOUR_GAME_KEY") // 设置应用游戏key
				.setGameName("史上最难强迫症游戏2").build(); // 设置游戏名称

		// notifyDeliverGoods decides whether anything is granted; onRechargeFinished only logs.
		SingleOperateCenter.SingleRechargeListener singleRechargeListener = new SingleOperateCenter.SingleRechargeListener() {
			@Override
			public void onRechargeFinished(boolean deliverGoods, String msg) {
				Log.d(TAG, "Pay: [" + msg + "]");

			}

			/** notifyDeliverGoods:单机充值之后,进入该回调, 进行道具发放. */
			@Override
			public synchronized boolean notifyDeliverGoods(boolean shouldDeliver,
					RechargeOrder order) {
				Log.d(TAG, "单机充值发放物品, [" + order + "]");
				// Returning false tells the SDK that nothing was delivered, and the game is not
				// told.
				if (!shouldDeliver) {
					return false;
				}
				// Uses the static payID left by the most recent buy call.
				buyReturn(payID);
				Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
				return true;
			}
		};
		mOpeCenter.setConfig(openConfig);
		mOpeCenter.init(this, singleRechargeListener);

		SingleOperateCenter.getVersion();
	}
	/**
	 * Reached through handler case 2 and uses the price and productName set by buy.
	 */
	protected void thirdPay() {
		mOpeCenter.recharge(AppActivity.this, price, productName);

	}

	/**
	 * 按商品码设置价格和商品名称, 再发起支付.
	 * @param shopCode
	 */
	public static void buy(String shopCode) {
		// Maps a shop code to product data and then posts message 2. For example, "shop6" gives
		// payID 2, price "6" and priceInt 600. An unknown code keeps the previous values and still
		// posts.
		Message msg = handler.obtainMessage();
		msg.what = 2;
		if (shopCode.equals("shop18")) {
			payID = 1;
			price = "18";
			priceInt = 1800;
			productName = "畅玩大礼包";
			productDesc = "畅玩大礼包";
		} else if (shopCode.equals("shop6")) {
			payID = 2;
			price = "6";
			priceInt = 600;
			productName = "复活加时道具6个";
			productDesc = "复活加时道具6个";
		} else if (shopCode.equals("shop12")) {
			payID = 3;
			price = "12";
			priceInt = 1200;
			productName = "复活加时道具12个(赠2个)";
			productDesc = "复活加时道具12个(赠2个)";
		}
		if (isDebug) {
			price = "1";
			priceInt = 1;
		}
		handler.sendMessage(msg);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Immersive fullscreen and keep-screen-on are reapplied on every resume.
		setSystemUiVisibility(this, true);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TCAgent.onPageStart(this, TAG);
		Bugtags.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, TAG);
		Bugtags.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the rating page grants reward 102 once.
		if (isShowPinglun) {
			buyReturn(102);
			isShowPinglun = false;
		}
		// A reset ad is shown when returning to the activity if the gate and interval allow it.
		if (isResetAdCanShow()) { // open rest ad
			showResetAdDialog(resetAdtime); // show rest ad
			adShowTime = System.currentTimeMillis();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOpeCenter.destroy();
	}

	/**
	 * Returns true only when the static gate is set, the server enabled reset ads, no command-1
	 * dialog is showing, and at least timeFor2Ad seconds have passed. For example, with timeFor2Ad
	 * 60 and the last ad 45 seconds ago, 45 < 60 gives false.
	 */
	private boolean isResetAdCanShow() {
		boolean isResetAdCanShow = false;
		if (AppActivity.isResetAdCanShow) {
			if (isHaveResetAd) {
				if (mAdDialog == null) {
					isResetAdCanShow = true;
				} else if (!mAdDialog.isShowing()) {
					isResetAdCanShow = true;
				}
			}
		} else {
			// A closed gate is reopened here, but this call still returns false.
			AppActivity.isResetAdCanShow = true;
		}
		if (isResetAdCanShow) {
			long currentTime = System.currentTimeMillis();
			// Integer division truncates to whole seconds, so 59.9 seconds counts as 59.
			long intervalTime = (currentTime - adShowTime) / 1000;
			if (intervalTime < timeFor2Ad) {
				isResetAdCanShow = false;
			}
		}

		return isResetAdCanShow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Bugtags.onDispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);

	}

	@SuppressLint("NewApi")
	private void exit() {
		finish();
	}

	/**
	 * Packs the command into message 2017, with cmdID in arg1 and str in obj, so JavaCmdImp runs
	 * on the handler's thread.
	 */
	public static void JavaCmd(int cmdID, String str) {
		javaCmd = cmdID;
		javaString = str;
		System.out.println("JavaCmd:" + javaCmd + " str:" + javaString);
		Message msg = handler.obtainMessage();
		msg.what = 2017;
		msg.arg1 = cmdID;
		msg.obj = str;
		handler.sendMessage(msg);
	}

	/**
	 * Handles commands from the game: 1 shows an ad, 2 returns the time, 3 fetches ad control, 4
	 * opens the rating page; other ids are ignored.
	 */
	public void JavaCmdImp(int cmdID, String str) {
		switch (cmdID) {
		case 1:// 展示广告
			Intent intent = new Intent();
			int showTime = 3000;
			int waitTime = 5000;
			// An empty str keeps the 3000 default; a non-numeric str makes Integer.valueOf throw.
			if (!TextUtils.isEmpty(str)) {
				showTime = Integer.valueOf(str);
			}
			boolean autoClose = false;
			int showTimeTmp;
			// The sign of str selects auto-close and the values are swapped. "2000" puts extras
			// waitTime 5000, showTime 2000 and autoClose false. "-3000" puts waitTime 5000,
			// showTime 3000 and autoClose true. "0" also auto-closes.
			if (showTime > 0) {
				showTimeTmp = waitTime;
				waitTime = showTime;
				showTime = showTimeTmp;
			} else {
				showTimeTmp = waitTime;
				waitTime = -showTime;
				showTime = showTimeTmp;
				autoClose = true;
			}
			intent.putExtra("waitTime", showTime);
			intent.putExtra("showTime", waitTime);
			intent.putExtra("autoClose", autoClose);
			mAdDialog = new AdDialog(this, intent, R.style.Dialog);
			// Only dialogs that do not auto-close can pay a reward, sent as code 1 when
			// isCanReward is true.
			if (!autoClose) {
				mAdDialog.setOnLookAdSuccessListener(new AdDialog.onLookAdSuccessListener() {
					@Override
					public void lookAdSuccess(boolean isCanReward) {
						if (isCanReward) {
							jniHelper.JavaReturnCode(1, "");
						}
					}
				});
			}
			mAdDialog.setOnAdClickListener(new AdDialog.onAdClickListener() {

				@Override
				public void adClicked() {
					isResetAdCanShow = false;

				}
			});
			// A rewarded dialog needs only the gate check; an auto-closing one also needs the
			// server to have enabled reset ads.
			if (!autoClose || isHaveResetAd) {
				if (isResetAdCanShow()) {
						mAdDialog.show();

					adShowTime = System.currentTimeMillis();
				}
			}
			break;
		case 2:// 获取当前时间

			// Current time in whole seconds.
			jniHelper.JavaReturnCode(2, String.valueOf(System
					.currentTimeMillis() / 1000));

			break;
		case 3:// 获取广告控制
			System.out.println("获取广告控制");
			// The request is asynchronous, and the gate is opened at once rather than when the
			// reply arrives.
			getGameData();

			isResetAdCanShow = true;
			break;
		case 4:// 开启评论
			// The flag is consumed by onRestart. Clearing the gate keeps the return trip from
			// showing a reset ad. The store intent starts only if some activity resolves it.
			isShowPinglun = true;
			isResetAdCanShow = false;
			System.out.println("开启评论");
			String mAddress = "market://details?id=" + getPackageName();
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(mAddress));

			if (marketIntent.resolveActivity(getPackageManager()) != null) {

				startActivity(marketIntent);

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts version, system and channel, then applies the reply to the static ad settings and
	 * reports them through jniHelper. onError is empty, so a failed request leaves every setting
	 * as it was.
	 */
	private void getGameData() {
		String urlAdControl = "http://api.adcontrol.example/advert/Obsessive/index";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version_code", String.valueOf(getVersionCode(context)));
		params.put("location", "");
		params.put("system", system);
		params.put("channel", channel);
		OkHttpUtils
				.post()
				.params(params)
				.url(urlAdControl)
				.build()


				.execute(new Callback<AdControlBean>() {
					@Override
					public void onError(Call call, Exception e, int id) {
					}
					@Override
					public void onResponse(AdControlBean response, int id) {
						int open;
						if (response != null) {
							AdControlBean.Reset_advert reset_advert = response
									.getReset_advert();
							if (reset_advert != null) {
								open = reset_advert.getOpen();
								if (open == 0) {
									isHaveResetAd = false;
								} else if (open == 1) {
									isHaveResetAd = true;
								}
								// Duration and interval are stored even when open is 0.
								resetAdtime = reset_advert.getTime_long();
								timeFor2Ad = reset_advert.getInterval_length();
								// Codes 3 (interval) and 4 (duration) are sent only while reset
								// ads are on.
								if (isHaveResetAd) {
									jniHelper.JavaReturnCode(3, String.valueOf(timeFor2Ad));
									jniHelper.JavaReturnCode(4, String.valueOf(resetAdtime));
								}
							}
							AdControlBean.Revive_advert revive_advert = response
									.getRevive_advert();
							if (revive_advert != null) {
								open = revive_advert.getOpen();
								if (open == 0) {
									isHaveReviewAd = false;
								} else if (open == 1) {
									isHaveReviewAd = true;
								}
								reviewAdtime = revive_advert.getTime_long();

								// Code 5 is sent whenever the revive block is present; code 6 only
								// when revive ads are on.
								jniHelper.JavaReturnCode(5, String.valueOf(isHaveReviewAd));

								if (isHaveReviewAd) {
									jniHelper.JavaReturnCode(6, String.valueOf(reviewAdtime));
								}

							}

						}
					}

					@Override
					public AdControlBean parseNetworkResponse(Response response,
															  int id) throws Exception {
						// The body is read once as a string, logged, then mapped onto
						// AdControlBean by Gson.
						String string = response.body().string();
						System.out.println(string);
						return new Gson().fromJson(string, AdControlBean.class);
					}
				});

		}

	/**
	 * Uses the same sign rule as command 1. 4000 gives extras waitTime 5000, showTime 4000 and
	 * autoClose false; -4000 or 0 auto-closes with showTime 4000 or 0. No interval or gate check
	 * happens here, since callers check first.
	 */
	protected void showResetAdDialog(int resetAdtime) {
		Intent intent;
		boolean autoClose;
		int showTime;
		intent = new Intent();
		int waitTime = 5000;
		if (resetAdtime > 0) {
			showTime = waitTime;
			waitTime = resetAdtime;
			autoClose = false;
		} else {
			showTime = waitTime;
			waitTime = -resetAdtime;
			autoClose = true;
		}
		intent.putExtra("waitTime", showTime);
		intent.putExtra("showTime", waitTime);
		intent.putExtra("autoClose", autoClose);
		mResetAdDialog = new AdDialog(context, intent, R.style.Dialog);

		mResetAdDialog.show();
		// The click listener is attached after show(); a click clears the gate.
		mResetAdDialog.setOnAdClickListener(new AdDialog.onAdClickListener() {

			@Override
			public void adClicked() {
				isResetAdCanShow = false;

			}
		});
	}

	/**
	 * Creates the dialog once and reuses it; this runs from handler case 6.
	 */
	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("加载中...");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Accepts only strings of one or more digits. Anything else, such as "12a", reports 0 at once
	 * on the caller's thread; digits are checked on a new thread.
	 */
	public static void CallHttp(String str) {
		Log.i("111", "ZY 1111");
		System.out.println("兑换码:" + str);
		{
			String regStr = "[0-9]{1,}";
			String realhttp = "";
			if (!str.matches(regStr)) {
				System.out.println("输入兑换码错误");
				ParseHttpString(realhttp);

			} else {
				// Stored statically so the worker thread can build the query from it.
				httpcode = str;
				Thread threadhttp = new Thread() {

					@Override
					public void run() {
						Log.i("thread", "ZY  getThread");
						InputStream inputStream = null;
						ConnectivityManager conMan = (ConnectivityManager) sContext
								.getApplicationContext().getSystemService(
										Context.CONNECTIVITY_SERVICE);
						String realhttp = "";
						// Without a connectivity service or an available network, the result is
						// reported as 0.
						if (conMan == null) {
							ParseHttpString(realhttp);
							return;
						}
						NetworkInfo _info = conMan.getActiveNetworkInfo();
						if (_info != null && _info.isAvailable()) {
							realhttp = "http://www.promo.example/gamesetting/qiangpozheng/promocode.php?pwd=YOUR_PROMO_PASSWORD&code=";
							HttpGet mHttpGet = new HttpGet(realhttp + httpcode);
							HttpClient mHttpClient = new DefaultHttpClient();
							try {
								Log.i("thread", "ZY  getThread 111");
								HttpResponse mHttpResponse = mHttpClient
										.execute(mHttpGet);
								HttpEntity mHttpEntity = mHttpResponse
										.getEntity();

								inputStream = mHttpEntity.getContent();
								// Convert the input stream to a string
								BufferedReader bufferedReader = new BufferedReader(
										new InputStreamReader(inputStream));
								String resultData = "";
								String line;
								Log.i("thread", "ZY  getThread 222");
								// Lines are joined without separators, so a two-line reply "2,"
								// and "30" becomes "2,30".
								while ((line = bufferedReader.readLine()) != null) {
									Log.i("thread", "ZY xxxxxxxxx");
									Log.i("thread", line);
									resultData += line;
								}
								ParseHttpString(resultData);
								Log.i("thread", "ZY =========" + resultData);// 显示联网获取的数据
							} catch (Exception e) {
								Log.i("thread", "ZY  Exception0.....");
								realhttp = "";
								e.printStackTrace();

								ParseHttpString(realhttp);
							} finally {
								try {
									Log.i("thread", "ZY  Exception1.....");
									if (inputStream != null) {
										inputStream.close();
									}
								} catch (IOException e) {
									Log.i("thread", "ZY  Exception2.....");
									e.printStackTrace();
								}
								mHttpClient.getConnectionManager().shutdown();
							}

						} else {
							ParseHttpString("");
						}

					}
				};

				threadhttp.start();
			}
		}
	}

	/**
	 * Expects "code,number". For example, "2,30" reports 30, a code of 1 reports -1, and other
	 * codes report nothing. The "" passed on failure paths reports 0.
	 */
	public static void ParseHttpString(String str) {
		if (str == "") {
			Log.i("111", "ZY httpstring is null");

			jniHelper.CallBackHttpNum(0);
		} else {

			int pos = str.indexOf(",");

			// A reply without a comma gives pos -1, and substring then throws.
			String httpstr = str.substring(0, pos);

			Log.i("111", "ZY code11" + httpstr);
			int code = Integer.parseInt(httpstr);
			if (code == 1) {
				jniHelper.CallBackHttpNum(-1);
			} else if (code == 2) {
				String numStr = str.substring(pos + 1);
				int num = Integer.parseInt(numStr);
				jniHelper.CallBackHttpNum(num);
			}
		}

	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public String getVersion(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pi.versionName;
			return versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns 0 when the lookup fails; used for the version_code request parameter and for handler
	 * case 5.
	 */
	public int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			versionCode = pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Handler case 1 creates the app's external files directory if needed and sends its path to
	 * the game.
	 */
	public static void CreateFile() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	public static void rate() {
		Message msg = handler.obtainMessage();
		msg.what = 3;
		handler.sendMessage(msg);
	}

	/**
	 * 0 shows the loading dialog (case 6); any other value hides it (case 7).
	 */
	public static void showOrHideWait(int m) {
		if (m == 0) {
			Message msg = handler.obtainMessage();
			msg.what = 6;
			handler.sendMessage(msg);
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 7;
			handler.sendMessage(msg);
		}
	}

	public static void getAppVersion() {
		Message msg = handler.obtainMessage();
		msg.what = 4; // 版本号
		handler.sendMessage(msg);
	}

	/**
	 * 0 sends both name and code (case 4); any other value sends only the code (case 5).
	 */
	public static void getVersionName(int m) {
		if (m == 0) {
			Message msg = handler.obtainMessage();
			msg.what = 4; // 版本号
			handler.sendMessage(msg);
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 5; // 版本code
			handler.sendMessage(msg);
		}
	}

	/**
	 * Stores the path, then posts case 8 after 300 ms. The task cancels its own Timer so the timer
	 * thread ends after one run.
	 */
	public static void sharePic(String tmppicPath) {
		final Timer timer = new Timer();
		picPath = tmppicPath;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				Message msg = handler.obtainMessage();
				msg.what = 8;
				handler.sendMessage(msg);
			}
		};
		timer.schedule(task, 300); // 延时300ms
	}

	// 退出游戏
	public static void GameExit() {
		// Case 9 finishes the activity.
		Message msg = handler.obtainMessage();
		msg.what = 9;
		handler.sendMessage(msg);
	}

	public static void talkingDataUnlock(int passID) {// 解锁关卡
		// One event per unlock, labelled with the level number.
		String str = String.format("解锁关卡%d", passID);
		TCAgent.onEvent(sContext, "解锁关卡", str);

	}

	/**
	 * Logs star results only for page names like "v2_star5" with a non-empty prefix. Level 7 with
	 * revive ads on gives event "v2有关卡7" with label "5星"; unmatched suffixes fall into "0~3星".
	 */
	public static void talkingDataStar(String pagename, int level) {// 当前关卡通过的星数
		String isReviewed;
		if (isHaveReviewAd) {
			isReviewed = "有";
		} else {
			isReviewed = "无";
		}
		System.out.println(pagename);

		if (pagename.startsWith("v")) {
			String levelstr = "关卡" + level;

			String[] str = pagename.split("_");
			if (str.length > 1) {
				if (!str[0].equals("")) {
					if (str[1].equals("star4")) {
						TCAgent.onEvent(sContext, str[0] + isReviewed
								+ levelstr, "4星");

					} else if (str[1].equals("star5")) {
						TCAgent.onEvent(sContext, str[0] + isReviewed
								+ levelstr, "5星");
					} else if (str[1].equals("star6")) {
						TCAgent.onEvent(sContext, str[0] + isReviewed
								+ levelstr, "皇冠");

					} else {
						TCAgent.onEvent(sContext, str[0] + isReviewed
								+ levelstr, "0~3星");
					}

				}

			}
		}

	}

	public static void talkingDataBack(int id) {// 返回
		String str = String.format("关卡%d", id);
		TCAgent.onEvent(sContext, "返回", str);
	}

	/**
	 * Writes the static versionName and versioncode; a failure only logs and keeps the old values.
	 */
	public void getAppVersionName(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionName = info.versionName;
			versioncode = info.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
	}

	public void initHander() {
		// The no-argument Handler binds to the Looper of the thread running onCreate, so every
		// case runs on that thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					String resourcePath = getExternalFilesDir(null)
							.getAbsolutePath();
					File file = new File(resourcePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					jniHelper.SendVersionResource(resourcePath);
					break;
				case 2:
					// Clearing the gate stops a reset ad from appearing when the payment screen
					// closes.
					isResetAdCanShow = false;
					thirdPay();
					break;
				case 3:
					// 五星评价
					try {
						Uri uri = Uri.parse("market://details?id="
								+ getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					// 版本号
					getAppVersionName(AppActivity.this);
					jniHelper.SendVersion(versioncode, versionName);
					break;
				case 5:
					// 版本code
					int versionCode = getVersionCode(AppActivity.this);

					jniHelper.SendVersionCode(versionCode);
					break;
				case 6:
					showProgressDialog();
					break;
				case 7:
					dismissProgressDialog();
					break;
				case 8:
					final Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("image/jpeg");
					// Shares the file stored by sharePic as a JPEG through the system chooser.
					email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picPath)));
					startActivity(Intent.createChooser(email, "Share"));
					break;
				case 9:
					// exit
					exit();
					break;
				case 2017:
					JavaCmdImp(msg.arg1, (String) msg.obj);
					break;
				}
			};
		};
	}

	/**
	 * Waits 500 ms on a new thread, then hands the payId to jniHelper.BuyAllObject on the GL
	 * thread.
	 */
	private void buyReturn(final int payId) {
		new Thread(new Runnable() {
			public void run() {
				SystemClock.sleep(500);
				runOnGLThread(new Runnable() { // 在GL线程中发放物品
					public void run() {
						jniHelper.BuyAllObject(payId);
					}
				});
			}
		}).start();
	}

	/**
	 * Toggles FLAG_FULLSCREEN and always lays out edge to edge. From KitKat on, it also sets
	 * translucent bars and adds or removes the immersive-sticky system UI flags on the decor view.
	 */
	public static void setSystemUiVisibility(Activity act,
											 boolean enterFullscreen) {
		if (act != null) {
			View decorView = act.getWindow().getDecorView();
			if (enterFullscreen) {
				act.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				act.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	Window window = act.getWindow();
	            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				int uiOptions = decorView.getSystemUiVisibility();
				int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				if (enterFullscreen) {
					uiOptions |= flags;
				} else {
					// Only the bits in flags are cleared, so other visibility flags stay as they
					// were.
					uiOptions &= ~flags;
				}
				decorView.setSystemUiVisibility(uiOptions);
	        }
		}
	}

}
