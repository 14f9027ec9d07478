/*
 * The host program: a stand-in for the phone and for the game, run by Robolectric (kept out of the
 * test run; the README's start command runs it). It starts the servers, launches SplashActivity as
 * the launcher would, lets time pass in step with real time, starts each activity the app asks for,
 * then plays the game: each step of -Dplay (separated by ";") is an AppActivity static call with its
 * arguments ("getVersionName 1", "JavaCmd 2 \"\""), or the user's "tap <view id>", "back", "return"
 * (back in the app from another one) or "wait <ms>". It prints what the user sees, and saves a PNG of
 * the screen after each step into target/screens/.
 */
package play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovio.qiangpozheng.m4399.AppActivity;
import com.cynovio.qiangpozheng.m4399.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The app's activities, the one on screen last. */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private boolean away = false;
    private int toasts = 0;
    private Dialog dialog;

    /** Installs the phone's browser (http) and app store (market:) for the app's VIEW intents. */
    public static void install() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] apps = {{"browser", "http", "https"}, {"store", "market"}};
        for (String[] app : apps) {
            ComponentName name = new ComponentName("phone." + app[0], "phone." + app[0] + ".Main");
            packages.addActivityIfNotPresent(name);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            for (int i = 1; i < app.length; i++) {
                filter.addDataScheme(app[i]);
            }
            packages.addIntentFilterForActivity(name, filter);
        }
    }

    @Test
    public void play() throws Exception {
        Servers.start();
        install();
        File[] screens = new File(System.getProperty("screens", "target/screens")).listFiles();
        for (int i = 0; screens != null && i < screens.length; i++) {
            screens[i].delete();
        }
        launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).setAction(Intent.ACTION_MAIN));
        for (int ms = 0; ms < 15000 && !(activities.getLast().get() instanceof AppActivity); ms += 100) {
            pass(100);
        }
        int n = 0;
        for (String step : System.getProperty("play", "").split(";")) {
            if (!step.isBlank() && !activities.isEmpty()) {
                System.out.println("> " + step.trim());
                perform(step.trim().split("\\s+"));
                pass(1000);
                screenshot(++n + " " + step.trim().replaceAll("[^\\w.-]+", "_"));
            }
        }
    }

    private void perform(String[] step) throws Exception {
        Activity activity = activities.getLast().get();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (step[0]) {
            case "wait":
                pass(Long.parseLong(step[1]));
                return;
            case "tap":
                View view = root.findViewById(activity.getResources().getIdentifier(step[1], "id", activity.getPackageName()));
                if (view == null || !view.isShown()) {
                    System.out.println("phone: no " + step[1] + " on the screen");
                } else {
                    view.performClick();
                }
                return;
            case "back":
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case "return":
                if (away) {
                    away = false;
                    activities.getLast().restart().resume();
                }
                return;
        }
        for (Method method : AppActivity.class.getMethods()) {
            if (method.getName().equals(step[0]) && method.getParameterCount() == step.length - 1) {
                Object[] args = new Object[step.length - 1];
                for (int i = 0; i < args.length; i++) {
                    String arg = step[i + 1].replaceAll("^\"|\"$", "");
                    args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(arg) : arg;
                }
                method.invoke(null, args);
                return;
            }
        }
        System.out.println("phone: no such step " + String.join(" ", step));
    }

    /** Lets ms pass, in step with real time, and shows what comes up. */
    private void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            watch();
            if (activities.isEmpty()) {
                return;
            }
        }
    }

    private void watch() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Only an intent that names a component in the app's own package starts an activity
            // here. Any other intent counts as the user leaving for another app, even an implicit
            // one that a phone would resolve to one of the app's own activities.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch(intent);
            } else {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("phone: intent " + intent.getAction() + " " + (inner == null ? intent.getDataString()
                        : "\"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" " + inner.getAction() + " " + inner.getType() + " " + inner.getExtras().get(Intent.EXTRA_STREAM))
                        + ": the user is in another app now");
                if (!away) {
                    away = true;
                    activities.getLast().pause().stop();
                }
            }
        }
        for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
            if (activity.get().isFinishing()) {
                System.out.println("screen: " + activity.get().getClass().getSimpleName() + " finished");
                activities.remove(activity);
                // Nothing below the finished activity is restarted or resumed here, so it stays
                // stopped as launch left it, whereas a phone would bring it back to the front.
                activity.pause().stop().destroy();
                if (activities.isEmpty()) {
                    System.out.println("phone: the app has left, the launcher shows");
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing() && latest != dialog) {
            dialog = latest;
            System.out.println("dialog: " + latest.getClass().getSimpleName() + texts(latest.getWindow().getDecorView()));
        } else if (dialog != null && !dialog.isShowing()) {
            System.out.println("dialog closed: " + dialog.getClass().getSimpleName());
            dialog = null;
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? " \"" + ((TextView) view).getText() + "\"" : "";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!activities.isEmpty()) {
            screenshot("0 " + activities.getLast().get().getClass().getSimpleName());
            activities.getLast().pause().stop();
        }
        System.out.println("screen: " + type.getSimpleName());
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void screenshot(String name) throws Exception {
        if (activities.isEmpty()) {
            return;
        }
        View screen = activities.getLast().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is always drawn centred on the screen here, whatever its window gravity,
            // while a phone places the dialog's window by that gravity.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
