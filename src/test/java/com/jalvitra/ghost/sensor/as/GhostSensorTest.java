/*
 * Robolectric tests drive MainActivity and ScanActivity through Android fakes. The helpers seed a
 * baseline in the shared preferences, post a sticky battery broadcast, start the scan and advance
 * the main looper past its timed steps, then check the background colour and the message. All
 * tests share the application's preferences and sticky broadcasts, so scan() clears the stored
 * baseline before each run.
 */
package com.jalvitra.ghost.sensor.as;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GhostSensorTest {

    /**
     * Message that goes with the cyan background, shown when the reading is above the baseline or
     * no baseline is stored.
     */
    private static final String CYAN = "Ambient temperature increased. Plz press the RESET button for recalibration.";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(ScanActivity.MYPREFS, Context.MODE_PRIVATE);
    }

    /**
     * A sticky broadcast replaces the previous one, so both registerReceiver(null, ...) calls and
     * receivers registered later see this temperature.
     */
    private static void battery(int temperature) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", temperature));
    }

    /** Opens the scan with this baseline (null: never calibrated) and battery, and waits out its 3 s start. */
    private static ScanActivity scan(Integer baseline, int temperature) {
        // Clearing first keeps an earlier call's baseline from surviving when baseline is null.
        SharedPreferences.Editor editor = prefs().edit().clear();
        if (baseline != null) editor.putInt("cResult", baseline);
        editor.commit();
        battery(temperature);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        ShadowLooper.idleMainLooper(3, SECONDS);
        return scan;
    }

    /**
     * Counts battery receivers, so tests can check that the scan holds exactly one while running
     * and none after it is destroyed.
     */
    private static int batteryReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size();
    }

    private static void assertShows(ScanActivity scan, int colour, String text) {
        // The cast assumes ScanActivity sets its background as a plain colour.
        assertEquals(colour, ((ColorDrawable) scan.rl.getBackground()).getColor());
        assertEquals(text, ((TextView) scan.findViewById(R.id.TextToChange)).getText().toString());
    }

    private static void select(ScanActivity scan, int itemId) {
        // RoboMenu lets the options menu be filled without an action bar, so findItem can locate
        // the item.
        Menu menu = new RoboMenu(scan);
        scan.onCreateOptionsMenu(menu);
        scan.onOptionsItemSelected(menu.findItem(itemId));
    }

    @Test
    public void goStoresTheBatteryTemperatureAsBaselineAndOpensTheScan() {
        // Posted before the click, so MainActivity reads 305 from the sticky intent.
        battery(305);
        // Checks that the manifest's launcher entry is MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.buttonGOB).performClick();
        assertEquals(305, prefs().getInt("cResult", 0));
        assertEquals(ScanActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanRatesBeepsTurnsBlackAndScansAgain() {
        // Baseline minus reading is 300 - 310 = -10, which the scan rates as nothing unusual.
        ScanActivity scan = scan(300, 310);
        assertShows(scan, Color.GREEN, "Nothing unusual");
        assertTrue(shadowOf(scan.soundPool).wasResourcePlayed(R.raw.beep));
        // One more second turns the background black but keeps the text.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertShows(scan, Color.BLACK, "Nothing unusual");
        // A new reading of 320 gives 300 - 320 = -20, which shows cyan after the next cycle, so
        // the scan re-reads the battery on each pass.
        battery(320);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertShows(scan, Color.CYAN, CYAN);
        // Repeated passes still leave only one registered receiver.
        assertEquals(1, batteryReceivers());
    }

    @Test
    public void ratingFollowsBaselineMinusTemperature() {
        // The expected ratings by difference are: -20 cyan, 0 green, +5 and +10 yellow, +20 red;
        // with no stored baseline the scan shows cyan.
        assertShows(scan(300, 320), Color.CYAN, CYAN);
        assertShows(scan(300, 300), Color.GREEN, "Nothing unusual");
        assertShows(scan(300, 290), Color.YELLOW, "Detecting something unusual");
        assertShows(scan(300, 295), Color.YELLOW, "Detecting something unusual");
        assertShows(scan(300, 280), Color.RED, "COLD SPOT FOUND!");
        assertShows(scan(null, 300), Color.CYAN, CYAN);
    }

    @Test
    public void resetOpensMainActivityAndClosesTheScan() {
        // No baseline or battery is seeded, since only the button's effect is checked.
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        scan.findViewById(R.id.button1).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void howItWorksShowsTheExplanation() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        select(scan, R.id.how);
        assertEquals(scan.getString(R.string.wtf),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void adFreeEditionOpensTheStoreInABrowser() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        select(scan, R.id.ads);
        // The ad-free item starts an ACTION_VIEW intent for the store page.
        Intent browse = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://store.example/apps/ad-free-edition", browse.getDataString());
    }

    @Test
    public void bannerIsAddedToTheScanScreen() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        RelativeLayout rlColor = scan.findViewById(R.id.rlColor);
        // The banner must be the last child added to rlColor.
        assertTrue(rlColor.getChildAt(rlColor.getChildCount() - 1) instanceof AdView);
    }

    @Test
    public void leavingTheScanStopsTheLoopAndClosesIt() {
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        // Pausing alone must finish the scan.
        scan.pause();
        assertTrue(scan.get().isFinishing());
        // Three seconds after the pause, no scan step may have run: the background stays black and
        // the text stays empty.
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertShows(scan.get(), Color.BLACK, "");
        scan.destroy();
        // Destroying the activity must unregister its battery receiver.
        assertEquals(0, batteryReceivers());
    }
}
