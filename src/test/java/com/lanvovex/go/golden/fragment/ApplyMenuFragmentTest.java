/*
 * Drives the apply screen through Robolectric. Each test registers fake launcher activities,
 * starts MainActivity, taps a grid cell, and checks the intent, broadcast, toast or dialog that
 * follows. install puts an activity and its filter into the shadow package manager, which decides
 * whether a tap's intent resolves. tap clicks a cell and drains the main looper. tapAndGetStarted
 * then pops the next started intent, so taps and checks must alternate in order.
 */
package com.lanvovex.go.golden.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvovex.go.golden.MainActivity;
import com.lanvovex.go.golden.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The apply screen as the app starts it: MainActivity with ApplyMenuFragment's grid. */
@RunWith(RobolectricTestRunner.class)
public class ApplyMenuFragmentTest {

    /**
     * The app's own package, which every launcher intent or broadcast is expected to carry as the
     * theme to apply.
     */
    private static final String PACKAGE = "com.lanvovex.go.golden";

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // With checks on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException, as on a phone without that launcher. This is what sends the
        // code down its missing-launcher paths.
        shadowApp.checkActivities(true);
    }

    @Test
    public void startShowsTenNamedLaunchersInSwitchOrder() {
        GridView grid = startGrid();
        // Names in grid order. The index is both the position tapped in the other tests and the
        // launcher ID.
        String[] names = {"Apex", "Nova", "Aviate", "ADW", "Action", "Smart", "Next", "GO", "Holo", "CM Theme Engine"};
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // Reading children by index assumes every cell is laid out, so child i is adapter
            // position i.
            assertEquals(names[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }

        // Back from the back stack, the same fragment instance makes its view again.
        FragmentActivity activity = (FragmentActivity) grid.getContext();
        // Replacing puts the apply fragment on the back stack and destroys its view. Popping then
        // makes the same instance build a new one.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // Runs the commit before the pop, which would otherwise find no back stack entry.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        // Looks the grid up again because the earlier GridView belonged to the destroyed view.
        assertEquals(names.length, ((GridView) activity.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    public void apexGetsThePackageAndTheFinishToast() {
        // Cell 0's launcher is registered for its theme action. The filter needs CATEGORY_DEFAULT
        // because implicit activity starts only match filters carrying it.
        install(new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.Theme"), filter("com.anddoes.launcher.SET_THEME"));
        // The single-argument form starts a fresh activity just for this tap.
        Intent sent = tapAndGetStarted(0);
        assertEquals("com.anddoes.launcher.SET_THEME", sent.getAction());
        assertEquals(PACKAGE, sent.getStringExtra("com.anddoes.launcher.THEME_PACKAGE_NAME"));
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(app.getString(R.string.finish_apply), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void novaAviateAdwAndSmartGetTheirThemeIntents() {
        install(new ComponentName("com.teslacoilsw.launcher", "com.teslacoilsw.launcher.Apply"), filter("com.teslacoilsw.launcher.APPLY_ICON_THEME"));
        install(new ComponentName("com.tul.aviate", "com.tul.aviate.Theme"), filter("com.tul.aviate.SET_THEME"));
        install(new ComponentName("org.adw.launcher", "org.adw.launcher.Theme"), filter("org.adw.launcher.SET_THEME"));
        install(new ComponentName("ginlemon.flowerfree", "ginlemon.flowerfree.Theme"), filter("ginlemon.smartlauncher.setGSLTHEME"));
        // One activity serves four taps. Each tapAndGetStarted pops one intent from the queue, so
        // each check sees only its own tap's intent.
        GridView grid = startGrid();

        Intent nova = tapAndGetStarted(grid, 1);
        assertEquals("com.teslacoilsw.launcher.APPLY_ICON_THEME", nova.getAction());
        // This intent is expected to be limited to the launcher's package, not just matched by
        // action.
        assertEquals("com.teslacoilsw.launcher", nova.getPackage());
        assertEquals("GO", nova.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE"));
        assertEquals(PACKAGE, nova.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE"));

        Intent aviate = tapAndGetStarted(grid, 2);
        assertEquals("com.tul.aviate.SET_THEME", aviate.getAction());
        assertEquals(PACKAGE, aviate.getStringExtra("THEME_PACKAGE"));
        assertTrue((aviate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent adw = tapAndGetStarted(grid, 3);
        assertEquals("org.adw.launcher.SET_THEME", adw.getAction());
        assertEquals(PACKAGE, adw.getStringExtra("org.adw.launcher.theme.NAME"));
        // Here the absence of FLAG_ACTIVITY_NEW_TASK is asserted, unlike for cells 2 and 5.
        assertEquals(0, adw.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent smart = tapAndGetStarted(grid, 5);
        assertEquals("ginlemon.smartlauncher.setGSLTHEME", smart.getAction());
        assertEquals(PACKAGE, smart.getStringExtra("package"));
        assertTrue((smart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // All four targets resolve, so no not-installed dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void actionLauncherStartsWithTheIconPackExtra() {
        ComponentName main = new ComponentName("com.actionlauncher.playstore", "com.actionlauncher.Main");
        // Cell 4's launcher is found through its MAIN/LAUNCHER activity, and the sent intent must
        // name that component explicitly.
        install(main, launcherFilter());
        Intent sent = tapAndGetStarted(4);
        assertEquals(main, sent.getComponent());
        assertEquals(PACKAGE, sent.getStringExtra("apply_icon_pack"));
    }

    @Test
    public void nextAndGoGetTheThemeBroadcastThenStart() {
        ComponentName next = new ComponentName("com.gtp.nextlauncher.trial", "com.gtp.nextlauncher.Main");
        ComponentName go = new ComponentName("com.gau.go.launcherex", "com.gau.go.launcherex.Main");
        install(next, launcherFilter());
        install(go, launcherFilter());
        GridView grid = startGrid();
        // Cells 6 and 7 hold the two launchers in the array's order; cell++ advances after each
        // tap.
        int cell = 6;
        for (ComponentName launcher : new ComponentName[] {next, go}) {
            // Clearing toasts and broadcasts per round makes get(0) and the latest toast belong to
            // this tap rather than the previous one.
            ShadowToast.reset();
            shadowApp.clearBroadcastIntents();
            assertEquals(launcher, tapAndGetStarted(grid, cell++).getComponent());
            Intent broadcast = shadowApp.getBroadcastIntents().get(0);
            assertEquals("com.gau.go.launcherex.MyThemes.mythemeaction", broadcast.getAction());
            // The default of 0 makes a missing extra fail the check for 1.
            assertEquals(1, broadcast.getIntExtra("type", 0));
            assertEquals(PACKAGE, broadcast.getStringExtra("pkgname"));
            assertEquals(app.getString(R.string.finish_apply), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void holoOpensItsSettingsWithTheHoloToast() {
        ComponentName settings = new ComponentName("com.mobint.hololauncher", "com.mobint.hololauncher.SettingsActivity");
        install(settings, filter(Intent.ACTION_MAIN));
        assertEquals(settings, tapAndGetStarted(8).getComponent());
        assertEquals(app.getString(R.string.finish_holo_apply), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cmChooserStartsInANewTaskWithThePackage() {
        ComponentName chooser = new ComponentName("org.cyanogenmod.theme.chooser", "org.cyanogenmod.theme.chooser.ChooserActivity");
        install(chooser, filter(Intent.ACTION_MAIN));
        Intent sent = tapAndGetStarted(9);
        assertEquals(chooser, sent.getComponent());
        assertEquals(PACKAGE, sent.getStringExtra("pkgName"));
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void missingApexOffersTheStorePage() {
        // Only a market-scheme VIEW handler exists, so cell 0's launcher is missing but the
        // dialog's Yes button has a store to open.
        install(new ComponentName("com.android.vending", "com.android.vending.Store"), viewFilter("market"));
        GridView grid = startGrid();
        tap(grid, 0);
        // The failed start leaves nothing in the started queue before the dialog is answered.
        assertNull(shadowApp.getNextStartedActivity());
        MaterialDialog dialog = latestDialog(R.string.apex_market);
        assertEquals(app.getString(android.R.string.yes), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(app.getString(android.R.string.cancel), dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Yes starts a VIEW intent whose data is exactly the apex_market link string.
        assertEquals(app.getString(R.string.launcher_apex_market), shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void missingActionLauncherFallsBackToTheDownloadLinkWithoutAStore() {
        // Only an https handler exists, so with no market handler the Yes button must use the
        // direct download link.
        install(new ComponentName("com.android.browser", "com.android.browser.Browser"), viewFilter("https"));
        GridView grid = startGrid();
        tap(grid, 4);
        MaterialDialog dialog = latestDialog(R.string.al_market);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancel dismisses without starting anything.
        assertNull(shadowApp.getNextStartedActivity());
        // A second tap must show the dialog again for this launcher.
        tap(grid, 4);
        latestDialog(R.string.al_market).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.launcher_al_dl), shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void missingCmChooserOnlyToasts() {
        // With nothing installed, cell 9 must neither start an activity nor show a dialog.
        tap(startGrid(), 9);
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        // Compared as literal text, so any change to that message's wording breaks this check.
        assertEquals("Unable find CM Theme Engine on your phone, sorry.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the newest dialog is showing with the not-installed title and the given content
     * string, then returns it so the caller can press its buttons. The cast fails if the newest
     * dialog is not a MaterialDialog.
     */
    private MaterialDialog latestDialog(int content) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.not_installed), dialog.getTitleView().getText().toString());
        assertEquals(app.getString(content), dialog.getContentView().getText().toString());
        return dialog;
    }

    /**
     * Starts its own activity, so it suits tests that tap only once.
     */
    private Intent tapAndGetStarted(int position) {
        return tapAndGetStarted(startGrid(), position);
    }

    private Intent tapAndGetStarted(GridView grid, int position) {
        tap(grid, position);
        Intent started = shadowApp.getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started, so this fails the test at
        // the tap instead of later.
        assertNotNull(started);
        return started;
    }

    private void tap(GridView grid, int position) {
        // Calls the grid's item click listener with the cell view, position and id, as a real tap
        // would.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        // Drains posted work so starts, toasts and dialogs from the click are visible to the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(ComponentName activity, IntentFilter filter) {
        // Adding only when absent lets a test install one component once and reuse it across taps.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit starts match only filters with CATEGORY_DEFAULT, so every filter from this
        // helper resolves for them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static IntentFilter launcherFilter() {
        // The MAIN/LAUNCHER pair is what a launcher's main activity declares, and has no DEFAULT
        // category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = filter(Intent.ACTION_VIEW);
        // Adds a data scheme so only VIEW intents with that scheme, such as a market or https
        // link, resolve here.
        filter.addDataScheme(scheme);
        return filter;
    }

    private GridView startGrid() {
        // setupActivity runs create, start and resume so the fragment is added and its grid
        // exists.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Flushes pending fragment work before the grid is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.grid);
    }
}
