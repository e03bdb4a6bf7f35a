/*
 * Boots the app through a chain of web requests and then builds the main screen from the
 * downloaded configuration. onCreate initialises Config, registers for push messages when Google
 * Play Services is present, and asks the server whether the script is current. onData then moves
 * through the script and config checks and fetches until startApp picks a layout from
 * Config.menuType and shows the first fragment. After launch, toolbar, action menu, popup and
 * drawer clicks all end in onMenuItemClick or onNavigationItemSelected, which swap fragments
 * through switchFragment or hand off to other apps through intents. The web fragment is shared
 * state: lifecycle calls, back presses, activity results and permission results are forwarded to
 * its web view whenever it exists.
 */
package com.sydavia.corporatetraining;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.sydavia.corporatetraining.fragments.MapFragment;
import com.sydavia.corporatetraining.fragments.NoteFragment;
import com.sydavia.corporatetraining.fragments.TilesFragment;
import com.sydavia.corporatetraining.fragments.WebFragment;
import com.sydavia.corporatetraining.fragments.targetedalert.AlertHistoryFragment;
import com.sydavia.corporatetraining.fragments.targetedalert.TargetedAlertFragment;
import com.sydavia.corporatetraining.gcm.RegistrationIntentService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the listener for its own web requests and for action menu, toolbar, popup and navigation
 * drawer clicks. The three OnMenuItemClickListener interfaces share one onMenuItemClick signature,
 * so a single method serves them all.
 */
public class MainActivity extends AppCompatActivity implements ActionMenuView.OnMenuItemClickListener, WebService.Listener, Toolbar.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener, NavigationView.OnNavigationItemSelectedListener
{
    private static final String TAG = "MainActivity";
    /**
     * Request code passed with the Play Services error dialog so that dialog's outcome is
     * delivered back to this activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The fragments below are created lazily on first use and then kept, so repeat navigation
     * reuses the same instance and its state.
     */
    private WebFragment mWebFragment;
    private TilesFragment mTilesFragment;
    private NoteFragment mNoteFragment;
    private MapFragment mMapFragment;
    private TargetedAlertFragment mTargetedAlertFragment;
    private AlertHistoryFragment mAlertHistoryFragment;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private Toast mExitToast;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        //Locks the screen orientation to portrait.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialize config.
        Config.init(this);

        // Check for Google Play Services and register for Push Notifications.
        if (checkPlayServices())
        {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("appId", Config.appId);
            startService(intent);
        }

        // Check for pending notification popup.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag reads false when it was never written, and showAlertPopup clears it again, so
        // one stored flag produces at most one popup.
        boolean pendingNotification = sp.getBoolean("pendingNotification", false);
        if (pendingNotification)
        {
            // Uses the extras of the launching intent; without a broadcastId extra no dialog
            // appears, but the flag is still cleared.
            showAlertPopup(getIntent());
        }

        // Check for script update.
        WebService webService = new WebService(this, getString(R.string.sydavia_check_script_update), this, WebService.HttpMethod.JSON, WebService.RequestCode.CheckScriptUpdate);
        // This is the first request of the startup chain. onData handles the CheckScriptUpdate
        // reply, then either GetScript or the config check, and only the final startApp sets a
        // content view, so the activity has no layout until the chain reaches it.
        webService.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("deviceType", "android"), new BasicNameValuePair("version", Config.script_version));
        mExitToast = Toast.makeText(this, "Press back again to exit...", Toast.LENGTH_SHORT);
    }

    /**
     * Only the Tiles branch of startApp calls this, so mToolbar, mDrawerLayout and mDrawerToggle
     * stay null under other menu types. Code that touches the drawer checks for null for that
     * reason.
     */
    private void setupToolbar()
    {
        mToolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Rebuilds the options menu each time the drawer opens or closes, so the toolbar's action
        // items are refreshed on every drawer state change.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0)
        {
            public void onDrawerClosed(View view)
            {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                supportInvalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState aligns the drawer indicator icon with the drawer's current open or closed
        // state. Without it, the icon can show the wrong state until the first drawer event.
        mDrawerToggle.syncState();
    }

    /**
     * Pauses the web view along with the activity. The null checks cover the Tiles menu type,
     * where no web fragment exists until a web page item is chosen.
     */
    public void onPause()
    {
        super.onPause();
        if (mWebFragment != null && mWebFragment.webView != null)
        {
            mWebFragment.webView.onPause();
        }
    }

    @Override
    public void onDestroy()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0, so its alert does not outlive the activity.
        manager.cancel(0);
        super.onDestroy();
        // A configuration change such as rotation recreates the activity, so the process is kept
        // then. Any other destroy ends the whole process through System.exit.
        if (!isChangingConfigurations())
            System.exit(0);
    }

    /**
     * Resumes the web view that onPause paused, under the same null checks.
     */
    public void onResume()
    {
        super.onResume();
        if (mWebFragment != null && mWebFragment.webView != null)
        {
            mWebFragment.webView.onResume();
        }
    }

    /**
     * Handles intents delivered to the running activity. Only intents carrying a gcm_message extra
     * reach showAlertPopup; all others leave the pending flag untouched.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent.getStringExtra("gcm_message") != null)
        {
            showAlertPopup(intent);
        }
        super.onNewIntent(intent);
    }

    // Installs MultiDex support.
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Shows the push message and reports that it was opened, but only when the intent carries a
     * broadcastId. The device id sent is the stored push token, or an empty string when none is
     * saved, and the LogOpenedGCM reply comes back through onData.
     */
    private void showAlertPopup(Intent intent)
    {
        String broadcastId = intent.getStringExtra("broadcastId");

        if (broadcastId != null)
        {
            // Log a message back to the server.
            String deviceId = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_gcm_token), "");

            WebService log_click_through = new WebService(this, getString(R.string.sydavia_json_log_opened_gcm), this, WebService.HttpMethod.JSON, WebService.RequestCode.LogOpenedGCM);
            log_click_through.execute(new BasicNameValuePair("deviceId", deviceId), new BasicNameValuePair("broadcastId", broadcastId));

            // Show popup.
            String message = intent.getStringExtra("gcm_message");
            AlertDialog.Builder popup = new AlertDialog.Builder(this);
            popup.setMessage(message);
            popup.setPositiveButton("OK", null);
            popup.create().show();
        }

        // Update shared preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared on every path so that onCreate does not show the same popup on the
        // next launch; commit writes synchronously.
        sp.edit().putBoolean("pendingNotification", false).commit();
    }

    /**
     * Runs once the config chain in onData finishes and builds the whole UI. No layout exists
     * before this point, which is why the views and the first fragment are set up here and not in
     * onCreate.
     */
    private void startApp()
    {
        //////////////////
        // Start the app.
        //////////////////
        // Show a toast if this is the first time to use the app.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // first_time reads true when nothing is stored, so only the first launch gets the long
        // toast; the flag is written false straight after it.
        boolean first_time = sp.getBoolean("first_time", true);
        if (first_time)
        {
            Toast.makeText(this, "Loading for the first time, please wait...", Toast.LENGTH_LONG).show();
            sp.edit().putBoolean("first_time", false).commit();
        }

        // Init flurry tracking.
        new FlurryAgent.Builder().build(this, Config.flurry_key);
        FlurryAgent.setVersionName("android");

        // menu stays null unless the chosen layout offers a menu for Config.prepareMenu to fill.
        // It also stays null when the action view is hidden or its main menu item is removed.
        Menu menu = null;
        Fragment fragment;

        // From now on, we're fully launched.
        switch (Config.menuType)
        {
            // Tiles uses the drawer layout: Config.prepareMenu fills the navigation view's menu,
            // and the tiles fragment is shown first.
            case Tiles:
                setContentView(R.layout.activity_main_tiles);

                setupToolbar();

                mNavigationView = findViewById(R.id.navigation);
                mNavigationView.setNavigationItemSelectedListener(this);

                mTilesFragment = TilesFragment.newInstance(Config.menuItems);
                fragment = mTilesFragment;

                menu = mNavigationView.getMenu();
                break;
            // Every other menu type uses a single web fragment plus a bottom ActionMenuView whose
            // items are trimmed to what the config supplies.
            default:
                setContentView(R.layout.activity_main);

                mWebFragment = WebFragment.newInstance(Config.url, getString(R.string.title_home));
                fragment = mWebFragment;

                ActionMenuView menuView = findViewById(R.id.actionMenuView);
                // A cancelled app or a hidden toolbar hides the whole action view. No items are
                // wired in that case, and menu stays null.
                if (Config.app_cancelled || Config.hide_toolbar)
                {
                    menuView.setVisibility(View.GONE);
                }
                else
                {
                    getMenuInflater().inflate(R.menu.global, menuView.getMenu());

                    // When the main menu item is kept, its submenu becomes the menu that
                    // Config.prepareMenu fills.
                    if (Config.hide_toolbarMenu)
                        menuView.getMenu().removeItem(R.id.action_main_menu);
                    else
                    {
                        MenuItem mi = menuView.getMenu().findItem(R.id.action_main_menu);
                        menu = mi.getSubMenu();
                    }

                    // The contact, email and map actions are removed when the config has no phone,
                    // email or address. Null and empty strings are treated alike.
                    if (Config.phone == null || Config.phone.isEmpty())
                        menuView.getMenu().removeItem(R.id.action_contact);

                    if (Config.email == null || Config.email.isEmpty())
                        menuView.getMenu().removeItem(R.id.action_email);

                    if (Config.address == null || Config.address.isEmpty())
                        menuView.getMenu().removeItem(R.id.action_map);

                    // Exactly one alert action stays: targeted alerts when the config lists any
                    // targets, alert history otherwise.
                    if (Config.targets != null && Config.targets.isEmpty() == false)
                        menuView.getMenu().removeItem(R.id.action_history);
                    else
                        menuView.getMenu().removeItem(R.id.action_targeted);

                    menuView.getMenu().removeItem(R.id.action_notes);

                    menuView.setOnMenuItemClickListener(this);
                    menuView.setVisibility(View.VISIBLE);

                    // The action view slides in from the bottom as it appears.
                    Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                    menuView.setAnimation(slideUp);
                    menuView.animate();
                }
                break;
        }

        if (menu != null)
            Config.prepareMenu(menu);

        // The first fragment is not added to the back stack, so pressing back on it leaves the
        // activity instead of showing an empty container.
        switchFragment(fragment, false);
    }

    /**
     * super runs first so fragments receive the result, and then it is forwarded to the web view
     * whenever a web fragment exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mWebFragment != null)
            mWebFragment.webView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission results follow the same order as activity results: fragments first, then the web
     * view when a web fragment exists.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mWebFragment != null)
            mWebFragment.webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //////////////////////////////////////
    // WebService Response Handler
    //////////////////////////////////////

    public void onData(String result, WebService.RequestCode requestCode)
    {
        // Drives the startup chain: CheckScriptUpdate, an optional GetScript, then
        // CheckConfigUpdate, an optional GetConfig, and finally startApp. WebService returns an
        // empty string on any failure, which never equals "true", so a failed check moves on to
        // the next step with the stored script or config. Example: a script reply of "false" and a
        // config reply of "true" lead to GetConfig, then parseConfig and startApp.
        switch (requestCode)
        {
            case CheckScriptUpdate:
            {
                if (result.equals("true"))
                {
                    // New script version found, update now.
                    Log.v(TAG, "New script version found, updating...");
                    WebService getScript = new WebService(this, getString(R.string.sydavia_json_get_script), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetScript);
                    getScript.execute(new BasicNameValuePair("applicationId", Config.appId),
                            new BasicNameValuePair("deviceType", "android"));
                }
                else
                {
                    Log.v(TAG, "Script is up to date");
                    checkConfigVersion();
                }
                break;
            }
            case GetScript:
            {
                // The chain continues to the config check whatever the parsed script contains.
                Config.parseScript(result, this);
                Log.v(TAG, "Script updated");
                checkConfigVersion();
                break;
            }
            case CheckConfigUpdate:
            {
                if (result.equals("true"))
                {
                    // New config version found, update now.
                    Log.v(TAG, "Fetching new config...");
                    WebService getConfig = new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);
                    getConfig.execute(new BasicNameValuePair("applicationId", Config.appId));
                }
                else
                {
                    // No update needed, just launch the app.
                    Log.v(TAG, "Config is up to date.");
                    startApp();
                }
                break;
            }
            case GetConfig:
                // If parseConfig throws, the exception is only logged and startApp is skipped, so
                // no layout is set in that case.
                try
                {
                    Config.parseConfig(result, this);
                    startApp();
                }
                catch (Exception ex)
                {
                    Log.w(TAG, ex);
                }
                break;

            case LogOpenedGCM:
                // The click-through reply is only logged; nothing else uses it.
                if (result.equals("true"))
                    Log.v(TAG, "Click through logged to the server.");
                break;
        }
    }

    /**
     * Asks the server whether the config has changed since Config.date. The reply is handled by
     * the CheckConfigUpdate branch of onData.
     */
    private void checkConfigVersion()
    {
        // Check config version to see if update is needed.
        WebService checkConfiguration = new WebService(this, getString(R.string.sydavia_json_check_for_update), this, WebService.HttpMethod.JSON, WebService.RequestCode.CheckConfigUpdate);
        checkConfiguration.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("lastUpdated", Config.date));
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS returns false, so push registration is skipped for this
        // launch even when the user is shown a dialog to resolve the error.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Back is consumed in priority order. An open drawer closes first, then a popup shown in the
     * web view, then the web view's own history. Only when none of these applies does the default
     * handling pop the fragment back stack or leave the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawers();
        }
        else
        {
            // Called when the back key is pressed. If current web view has something back in stack
            // call its goBack method. Only applicable on the home page fragment is currently shown.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // Under the Standard menu type, switchFragment places the web fragment in
            // container_webview, so this second lookup finds it when container holds nothing.
            if (fragment == null)
                fragment = getSupportFragmentManager().findFragmentById(R.id.container_webview);
            // History handling applies only when the shown fragment is the web fragment; map,
            // notes and alert fragments go straight to the default back handling.
            if (fragment != null && fragment == mWebFragment)
            {
                if (mWebFragment.webView.isShowingPopup())
                {
                    mWebFragment.webView.dismissPopUp();
                    return;
                }
                else if (mWebFragment.webView.canGoBack())
                {
                    mWebFragment.webView.goBack();
                    return;
                }
            }

            super.onBackPressed();

        }
    }

    /**
     * Treats the clicked view's id as a position in the navigation menu and ignores ids at or past
     * the menu size. Example: a view with id 2 selects the third drawer item. mNavigationView is
     * set only by the Tiles layout.
     */
    public void onClick(View v)
    {
        if (v.getId() < mNavigationView.getMenu().size())
        {
            onNavigationItemSelected(mNavigationView.getMenu().getItem(v.getId()));
        }
    }

    /**
     * Actions that open a fragment reuse a cached instance and add the switch to the back stack.
     * Phone, contact, SMS and email build an intent that is launched at the end, and any unmatched
     * id goes to onNavigationItemSelected. When a Flurry code was chosen, the event name is the
     * guid stored for that code, two colons, then the code itself.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        String flurry_code = null;

        Intent intent = new Intent();
        boolean start_intent = false;
        switch (id)
        {
            case R.id.action_history:
                if (mAlertHistoryFragment == null)
                {
                    mAlertHistoryFragment = AlertHistoryFragment.newInstance();
                }
                switchFragment(mAlertHistoryFragment, true);
                break;
            case R.id.action_main_menu:
                // The submenu opens on its own. This case only reacts when the web fragment has
                // not finished loading its menu: it tells the user and sets impatientUser on the
                // web view.
                if (mWebFragment.isMenuLoaded() == false)
                {
                    Toast.makeText(this, getString(R.string.info_menu_loading), Toast.LENGTH_SHORT).show();
                    mWebFragment.webView.impatientUser = true;
                }
                break;
            case R.id.action_targeted:
                if (mTargetedAlertFragment == null)
                {
                    mTargetedAlertFragment = TargetedAlertFragment.newInstance(Config.appId, Config.targets);
                }
                switchFragment(mTargetedAlertFragment, true);
                break;
            case R.id.action_save_note:
                mNoteFragment.save();
                Toast.makeText(this, getString(R.string.info_note_saved), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_phone:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("tel:" + Config.phone));
                flurry_code = getString(R.string.flurry_code_call);
                start_intent = true;
                break;
            // action_contact dials the number just as action_phone does and logs the same Flurry
            // code.
            case R.id.action_contact:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("tel:" + Config.phone));
                flurry_code = getString(R.string.flurry_code_call);

                start_intent = true;
                break;
            case R.id.action_sms:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:" + Config.phone));
                // SMS reuses the call Flurry code.
                flurry_code = getString(R.string.flurry_code_call);
                start_intent = true;
                break;
            case R.id.action_email:
                // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + Config.email));
                flurry_code = getString(R.string.flurry_code_email);
                start_intent = true;
                break;
            case R.id.action_map:
                if (mMapFragment == null)
                {
                    mMapFragment = MapFragment.newInstance(Config.lat, Config.lon);
                }
                switchFragment(mMapFragment, true);
                // Map is the only fragment action that also logs a Flurry event.
                flurry_code = getString(R.string.flurry_code_direction);
                break;
            case R.id.action_notes:
                if (mNoteFragment == null)
                {
                    mNoteFragment = NoteFragment.newInstance();
                }
                switchFragment(mNoteFragment, true);
                break;
            default:
                return onNavigationItemSelected(menuItem);
        }

        if (flurry_code != null)
        {
            FlurryAgent.logEvent(Config.guids.get(flurry_code) + "::" + flurry_code);
        }

        // Only the phone, contact, SMS and email cases set this, so only they launch another app.
        if (start_intent)
            startActivity(intent);

        return true;
    }

    /**
     * Helper for switching fragments on the correct container.
     *
     * @param fragment       Fragment to switch to.
     * @param addToBackStack Whether to add the switch operation to the back stack.
     */
    private void switchFragment(Fragment fragment, boolean addToBackStack)
    {
        try
        {
            // By this, we should cater for hybrid & tile menu type separation.
            int container_id;
            // Under the Standard menu type, the web fragment has its own container_webview. Every
            // other fragment, and every fragment under Tiles, goes to container.
            if (Config.menuType == Config.MenuType.Standard && fragment instanceof WebFragment)
                container_id = R.id.container_webview;
            else
                container_id = R.id.container;

            // Get the TAG static property.
            Field field = fragment.getClass().getDeclaredField("TAG");
            // Each fragment class must declare a static TAG field, which becomes both the fragment
            // tag and the back stack entry name. A class without one throws NoSuchFieldException;
            // the catch below logs it and no switch happens.
            field.setAccessible(true);
            String tag = field.get(fragment).toString();

            // Skip on same fragment.
            if (fragment.isVisible())
                return;

            // A fragment already visible returned early above, so selecting the current item does
            // not stack a duplicate entry. replace removes whatever the container holds, and the
            // four animations cover enter, exit and the reverse pair used when back pops this
            // entry.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(container_id, fragment, tag);
            if (addToBackStack)
            {
                transaction.addToBackStack(tag);
            }
            // commit schedules the swap on the main thread rather than running it at once.
            transaction.commit();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Shows the loading spinner; both layouts that startApp can set need a view with the id
     * loading_spinner.
     */
    public void showLoading()
    {
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner that showLoading shows.
     */
    public void hideLoading()
    {
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    ///////////////////////////////////////
    // NavigationView Click
    ///////////////////////////////////////
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Get menu item.
        MMAMenuItem menuItem = Config.getMenuItem(item.getOrder());

        // Log navigation.
        Map<String, String> articleParams = new HashMap<String, String>();
        // The drawer item's order, not its id, is the index into Config's menu items, so each
        // item's order must match its position there. The Flurry event appends the map's text,
        // which has the form {title=url} for this item.
        articleParams.put(menuItem.title, menuItem.url);
        FlurryAgent.logEvent(Config.guids.get(getString(R.string.flurry_code_menu)) + "::" + articleParams);

        // Handle menu navigation.
        if (item.getItemId() == R.id.action_main_menu)
        {
            // Pop all fragment from stack.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Popping every entry inclusively with a null name empties the back stack, so the
            // tiles fragment becomes the root again and back then leaves the activity.
            switchFragment(mTilesFragment, false);
        }
        else
        {
            // External links leave the app through whatever handler accepts the URL.
            if (menuItem.externalLink)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.url));
                startActivity(intent);
            }
            else if (menuItem.moduleId == null)
            {
                // All web pages share one web fragment. It is created on first use with this page;
                // when it is already on screen, the page loads straight into its web view;
                // otherwise it is told to navigate before being switched back in.
                if (mWebFragment == null)
                {
                    mWebFragment = WebFragment.newInstance(menuItem.url, menuItem.title);
                }
                else if (mWebFragment.isVisible())
                {
                    setTitle(menuItem.title);
                    mWebFragment.webView.loadUrl(menuItem.url);
                }
                else
                {
                    mWebFragment.navigateToPage(menuItem.url, menuItem.title);
                }
                // switchFragment returns early when the fragment is visible, so only the cases
                // where it is hidden add a back stack entry.
                switchFragment(mWebFragment, true);
            }
            else
            {
                // Launch module-based fragment.
                switch (Config.getActionId(menuItem))
                {
                    // Config.getActionId maps the module to an action id. Map, history and notes
                    // are handed to onMenuItemClick together with the drawer item itself.
                    case R.id.action_map:
                    case R.id.action_history:
                    case R.id.action_notes:
                        this.onMenuItemClick(item);
                        break;
                    // Email is always offered, and phone and SMS only when a phone number is set.
                    // The list positions line up with R.menu.popup_contact only if that menu lists
                    // email, phone and SMS in that order.
                    case R.id.action_contact:
                        // Show contact dialog.
                        ArrayList<String> items = new ArrayList<String>();

                        items.add(getString(R.string.action_email));

                        if(Config.phone != null && Config.phone.isEmpty() == false)
                        {
                            items.add(getString(R.string.action_phone));
                            items.add(getString(R.string.action_sms));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(menuItem.title);
                        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PopupMenu p = new PopupMenu(MainActivity.this, null);
                                Menu menu = p.getMenu();
                                getMenuInflater().inflate(R.menu.popup_contact, menu);
                                // The tapped position picks the popup_contact item at the same
                                // index and runs it through onMenuItemClick. Example: without a
                                // phone number, the only entry is email at index 0.
                                onMenuItemClick(menu.getItem(which));
                            }
                        });
                        builder.show();
                }
            }

        }

        // Closes the drawer after every selection, including ones that opened another app; in the
        // layout without a drawer this field is null.
        if (mDrawerLayout != null)
        {
            mDrawerLayout.closeDrawers();
        }

        return true;
    }
}
