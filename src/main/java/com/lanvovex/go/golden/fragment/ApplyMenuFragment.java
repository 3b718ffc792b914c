/*
 * Shows a grid of launcher targets and, on a tap, asks the chosen launcher to apply this app's
 * theme or icon pack. onCreateView inflates the layout and keeps the GridView; onActivityCreated
 * then fills the item list, sets the adapter and installs one click listener whose switch on the
 * tapped position builds that launcher's intent. Most cases either start an intent and catch
 * ActivityNotFoundException, or ask the PackageManager for a launch intent and test it for null.
 * When the launcher is missing, a MaterialDialog offers to open a store page, falling back to a
 * download link if no app handles the store URI.
 */
package com.lanvovex.go.golden.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvovex.go.golden.R;
import com.lanvovex.go.golden.adapters.ApplyMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApplyMenuFragment extends Fragment {

    /**
     * One entry per grid item, handed to ApplyMenuAdapter; final, so the same list object is
     * reused and refilled on each onActivityCreated.
     */
    final List<Integer> applyLauncher = new ArrayList<>();
    /**
     * Set in onCreateView and read in onActivityCreated, so it is only valid once the view has
     * been created.
     */
    GridView gridView;

    /**
     * Inflates the layout and keeps the grid for onActivityCreated, which the fragment lifecycle
     * calls after this method, so the grid is already set when the adapter and listener are
     * attached there.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apply_menu_behind, null);

        gridView = view.findViewById(R.id.grid);

        return view;
    }

    /**
     * Binds the grid only after the hosting activity exists, because the adapter and every click
     * branch need getActivity() for a context, resources and the PackageManager.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These adds run on every onActivityCreated, and the list is a field, so it is cleared
        // first: a view made again on the same fragment instance still shows only cases 0 to 9.
        applyLauncher.clear();
        // Each value equals its index, 0 to 9, which matches the ten case labels in the click
        // switch below; a tap on item 3, for example, reaches case 3.
        applyLauncher.add(0);
        applyLauncher.add(1);
        applyLauncher.add(2);
        applyLauncher.add(3);
        applyLauncher.add(4);
        applyLauncher.add(5);
        applyLauncher.add(6);
        applyLauncher.add(7);
        applyLauncher.add(8);
        applyLauncher.add(9);
        // The adapter receives this list; the list's size sets how many cells the grid can show,
        // and the listener relies on position rather than on the stored value.
        gridView.setAdapter(new ApplyMenuAdapter(getActivity(), applyLauncher));
        // The switch uses the adapter position; a position with no matching case falls through the
        // switch and does nothing, as there is no default branch.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    // Sends a custom action carrying this app's package name from
                    // getActivity().getPackageName(), unlike most other cases, which read it from
                    // the package_name string resource.
                    Intent intentApex = new Intent("com.anddoes.launcher.SET_THEME");
                    intentApex.putExtra("com.anddoes.launcher.THEME_PACKAGE_NAME", getActivity().getPackageName());
                    intentApex.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intentApex);
                        // Runs only when startActivity returned without throwing, so the success
                        // toast is never shown for a missing launcher.
                        Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.finish_apply), Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                        // The catch branch is the "not installed" path: the title is shared by all
                        // cases and only the content text and the two URIs differ per launcher.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.apex_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    // Tries the store URI first; if no app can view it, the inner
                                    // catch opens the plain download URI for the same launcher
                                    // instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_apex_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_apex_dl))));
                                    }
                                })
                                .show();
                    }
                    break;
                case 1:
                    // setPackage restricts resolution to that single package, so if it is absent
                    // startActivity throws ActivityNotFoundException and the install dialog
                    // appears.
                    Intent intentNova = new Intent("com.teslacoilsw.launcher.APPLY_ICON_THEME");
                    intentNova.setPackage("com.teslacoilsw.launcher");
                    // The theme type extra is the fixed value "GO", and the second extra names the
                    // icon pack package from the package_name resource.
                    intentNova.putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE", "GO");
                    intentNova.putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE", getResources().getString(R.string.package_name));
                    try {
                        startActivity(intentNova);
                    } catch (ActivityNotFoundException e) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.nova_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_nova_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_nova_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 2:
                    // Builds a custom action with the package name under a short extra key;
                    // FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
                    Intent intentAviate = new Intent("com.tul.aviate.SET_THEME");
                    intentAviate.putExtra("THEME_PACKAGE", getResources().getString(R.string.package_name));
                    intentAviate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intentAviate);
                    } catch (ActivityNotFoundException e) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.aviate_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_aviate_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_aviate_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 3:
                    // Unlike cases 0, 2 and 5, this intent adds no task flag and is started
                    // through the fragment like the others, so it joins the current task.
                    Intent intentAdw = new Intent("org.adw.launcher.SET_THEME");
                    intentAdw.putExtra("org.adw.launcher.theme.NAME", getResources().getString(R.string.package_name));
                    try {
                        startActivity(intentAdw);
                    } catch (ActivityNotFoundException e) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.adw_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_adw_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_adw_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 4:
                    // getLaunchIntentForPackage returns null when that package is not installed or
                    // has no launcher entry, so the null check replaces the try/catch used by the
                    // action-based cases.
                    Intent intentAction = getActivity().getPackageManager().getLaunchIntentForPackage("com.actionlauncher.playstore");
                    if (intentAction != null) {
                        // The icon pack name rides on the launcher's own launch intent, so
                        // applying happens when that launcher opens and reads the extra.
                        intentAction.putExtra("apply_icon_pack", getResources().getString(R.string.package_name));
                        startActivity(intentAction);
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.al_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_al_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_al_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 5:
                    // Same shape as case 2: a custom action, a package extra and a new-task flag,
                    // with the install dialog on ActivityNotFoundException.
                    Intent intentSmart = new Intent("ginlemon.smartlauncher.setGSLTHEME");
                    intentSmart.putExtra("package", getResources().getString(R.string.package_name));
                    intentSmart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intentSmart);
                    } catch (ActivityNotFoundException e) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.smart_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_smart_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_smart_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 6:
                    // Only the installed check uses this package; the theme itself is delivered by
                    // a broadcast before the launcher is opened.
                    Intent intentNext = getActivity().getPackageManager().getLaunchIntentForPackage("com.gtp.nextlauncher.trial");
                    if (intentNext != null) {
                        // The broadcast carries type 1 and the package name; sendBroadcast does
                        // not throw when no receiver exists, so success is only inferred from the
                        // launch intent being non-null.
                        Intent themeBroadcast = new Intent("com.gau.go.launcherex.MyThemes.mythemeaction");
                        themeBroadcast.putExtra("type", 1);
                        themeBroadcast.putExtra("pkgname", getResources().getString(R.string.package_name));
                        getActivity().sendBroadcast(themeBroadcast);

                        Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.finish_apply), Toast.LENGTH_LONG).show();
                        // The toast is shown before the launcher opens, so it appears whether or
                        // not the broadcast was received.
                        startActivity(intentNext);
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.next_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_next_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_next_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 7:
                    // Mirrors case 6 with a different package for the installed check; the
                    // broadcast action and extras are identical to that case.
                    Intent intentGO = getActivity().getPackageManager().getLaunchIntentForPackage("com.gau.go.launcherex");
                    if (intentGO != null) {
                        Intent themeBroadcast = new Intent("com.gau.go.launcherex.MyThemes.mythemeaction");
                        themeBroadcast.putExtra("type", 1);
                        themeBroadcast.putExtra("pkgname", getResources().getString(R.string.package_name));
                        getActivity().sendBroadcast(themeBroadcast);

                        Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.finish_apply), Toast.LENGTH_LONG).show();
                        startActivity(intentGO);
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.go_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_go_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_go_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 8:
                    // ACTION_MAIN with an explicit component opens one settings screen directly;
                    // the user then picks the theme there, which is why a different toast string
                    // is used.
                    Intent intentHolo = new Intent(Intent.ACTION_MAIN);
                    intentHolo.setComponent(new ComponentName("com.mobint.hololauncher",
                            "com.mobint.hololauncher.SettingsActivity"));
                    try {
                        startActivity(intentHolo);
                        // Shown only after the settings screen started without throwing.
                        Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.finish_holo_apply), Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.not_installed)
                                .content(R.string.holo_market)
                                .positiveText(android.R.string.yes)
                                .negativeText(android.R.string.cancel)
                                .onPositive((dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_holo_market))));
                                    } catch (ActivityNotFoundException e1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                                                getResources().getString(R.string.launcher_holo_dl))));
                                    }
                                }).show();
                    }
                    break;
                case 9:
                    // An explicit component opens a theme chooser screen, passing this app's
                    // package name from the application context.
                    Intent intentCM = new Intent(Intent.ACTION_MAIN);
                    intentCM.setComponent(new ComponentName("org.cyanogenmod.theme.chooser",
                            "org.cyanogenmod.theme.chooser.ChooserActivity"));
                    intentCM.putExtra("pkgName", getActivity().getApplicationContext().getPackageName());
                    // FLAG_ACTIVITY_NEW_TASK is needed here because the intent is started from the
                    // application context, which is not an Activity, and Android requires that
                    // flag for such starts.
                    intentCM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // Started via the application context rather than through the fragment,
                        // which is why the flag above is set.
                        getActivity().getApplicationContext().startActivity(intentCM);
                    } catch (ActivityNotFoundException e) {
                        // This case has no store fallback: a missing chooser only produces a short
                        // toast with an inline English message instead of the install dialog.
                        Toast.makeText(getActivity().getBaseContext(), "Unable find CM Theme Engine on your phone, sorry.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        });
    }
}
