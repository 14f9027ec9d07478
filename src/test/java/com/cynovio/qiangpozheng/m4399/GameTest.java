/*
 * Base of the Robolectric tests. Before each test it sends System.out into a buffer, starts the
 * local HTTP servers and calls Start.install. Afterwards it restores the console and clears the
 * data-file overrides. Tests read the output through said and game, and control time with until
 * and later.
 */
package com.cynovio.qiangpozheng.m4399;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import play.Servers;
import play.Start;

/** The app on Robolectric's phone, with the stand-in servers and the game's native stand-in printing to out. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Names of the data files that serve() can override through system properties; clearing them
     * after each test limits an override to that test.
     */
    private static final String[] DATA = {"adcontrol.json", "ads.json", "promocodes.properties"};
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Output index just past the last matched game call. game() searches from here, so identical
     * calls are matched one at a time, in order.
     */
    private int seen = 0;

    @Before
    public void startPhone() throws Exception {
        // Autoflush makes prints from the server and WebView threads visible at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        Servers.start();
        Start.install();
    }

    @After
    public void stopPhone() {
        System.setOut(console);
        for (String name : DATA) {
            System.clearProperty(name);
        }
    }

    /** Serves this text as the stand-in servers' data file of that name. */
    static void serve(String name, String text) throws Exception {
        // Servers.data reads the system property named after the file, so the temp file replaces
        // the default data file.
        File file = File.createTempFile("data", name);
        Files.writeString(file.toPath(), text);
        System.setProperty(name, file.getPath());
    }

    /** No server answers (until the next test). */
    static void serversDown() {
        // Servers.start in the next test's setup creates a new server, because stop sets the field
        // to null.
        Servers.stop();
    }

    /** Runs the main looper until the condition holds, with no time passing on the phone. */
    static void until(BooleanSupplier condition) throws Exception {
        // Polls every 5 ms, up to 2000 rounds (about 10 s). The real sleep lets background threads
        // answer. idle runs only the tasks that are due, so the phone clock does not move.
        for (int ms = 0; !condition.getAsBoolean(); ms += 5) {
            assertTrue("timed out", ms < 10000);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets ms pass on the phone. */
    static void later(long ms) {
        // Advances the looper clock by ms and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String said() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Waits until the game has received that call, after the calls seen before. */
    void game(String call) throws Exception {
        until(() -> said().indexOf("game <- " + call, seen) >= 0);
        // The +1 makes the next search start after this match.
        seen = said().indexOf("game <- " + call, seen) + 1;
    }

    /** How often the ad server has received that report. */
    static int reports(String report) {
        // A report the server never received counts 0.
        return Servers.reports.getOrDefault(report, 0);
    }

    static Intent started() {
        // Returns and removes the next started intent, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
