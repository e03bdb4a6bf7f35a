/*
 * Drives MainActivity and the app's services under Robolectric against SydaviaWebService, a local
 * HttpServer. The server starts before each test and is stopped after it. Tests of the fallback
 * path stop it through launchWithoutService, and some start a new one later to serve only the
 * calls that follow. Helpers find the fragment in a container, list menu titles, tap tiles by
 * title and read the latest dialog's message. Launches go through StartApp's helpers, which wait
 * for the start-up round trip. Within one test, a second launch reads the preferences that the
 * first one saved.
 */
package com.sydavia.corporatetraining;

import static com.sydavia.corporatetraining.StartApp.idleUntil;
import static com.sydavia.corporatetraining.StartApp.launch;
import static com.sydavia.corporatetraining.StartApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sydavia.corporatetraining.fragments.MapFragment;
import com.sydavia.corporatetraining.fragments.NoteFragment;
import com.sydavia.corporatetraining.fragments.TilesFragment;
import com.sydavia.corporatetraining.fragments.WebFragment;
import com.sydavia.corporatetraining.gcm.AlertListenerService;
import com.sydavia.corporatetraining.gcm.RegistrationIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sydavia.SydaviaWebService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Base address the configs load; expected URLs are built from it, for example SITE +
     * "courses".
     */
    private static final String SITE = "https://www.sydavia.com/training/";
    /**
     * Null once launchWithoutService has stopped it, until a test starts a new one.
     */
    private HttpServer server;

    @Before
    public void startService() throws Exception {
        server = SydaviaWebService.start();
    }

    @After
    public void stopService() {
        // The null check covers tests that stopped the server and did not start another.
        if (server != null) server.stop(0);
    }

    private MainActivity launchWithoutService() {
        // With no server, the start-up requests fail, so MainActivity falls back to the asset
        // config. The field is set to null so that stopService does not stop the server twice.
        server.stop(0);
        server = null;
        return launch();
    }

    /**
     * Returns the fragment that the fragment manager holds in that container, or null if there is
     * none.
     */
    private static Fragment shown(Activity activity, int container) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Returns titles in menu order, so assertEquals checks the order as well as the set.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private static String tap(MainActivity activity, String title) {
        ViewGroup tiles = activity.findViewById(R.id.tiles);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (((TextView) tiles.getChildAt(i)).getText().equals(title)) tiles.getChildAt(i).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getData();
    }

    /**
     * Throws if no dialog has been shown or if the dialog has no message view.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startUpFetchesTheNewerScriptAndConfig() {
        // setup takes the activity through create, start and resume in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started(controller);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The first service started is the one that clears the alert notification when the task is
        // removed.
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The service's version "2" replaces the asset's "1", which the fallback test sees.
        assertEquals("2", Config.script_version);
        // The fetched script and config are both saved in the default preferences; each check
        // looks for a marker from the service's copy.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("script", "").contains("\"2\""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("config", "").contains("2026-06-01"));
        assertEquals(Config.MenuType.Tiles, Config.menuType);

        // As the inline comment says, the activity is rebuilt in the same process.
        controller.recreate(); // a configuration change recreates the activity in the same process
        // After the rebuild the tiles must come back, which shows the rebuild uses the config
        // already fetched.
        idleUntil(() -> shown(controller.get(), R.id.container) instanceof TilesFragment);
    }

    @Test
    public void unreachableServiceStartsTheStandardTypeOnTheAssetConfig() {
        MainActivity activity = launchWithoutService();
        assertEquals("1", Config.script_version);
        ActionMenuView menuView = activity.findViewById(R.id.actionMenuView);
        // With the asset config, the menu type is standard, so the toolbar's action menu shows
        // these five entries in this order.
        assertEquals(Arrays.asList("Menu", "Call", "Email", "Directions", "Alerts"), titles(menuView.getMenu()));
        assertNotNull(menuView.getMenu().findItem(R.id.action_targeted));
        // In the standard type, the web fragment sits in container_webview and loads the site
        // root.
        assertEquals(SITE, shadowOf(((WebFragment) shown(activity, R.id.container_webview)).webView).getLastLoadedUrl());
    }

    @Test
    public void siteMenuFromTheServiceFillsTheMainMenuAndNavigates() throws Exception {
        MainActivity activity = launchWithoutService();
        // The server comes up after launch, so only calls made from here on reach it.
        server = SydaviaWebService.start();
        WebFragment web = (WebFragment) shown(activity, R.id.container_webview);
        Menu menu = ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu();
        // Opening the main menu before the site menu arrives shows the loading toast and sets
        // impatientUser.
        menu.performIdentifierAction(R.id.action_main_menu, 0);
        assertEquals(activity.getString(R.string.info_menu_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(web.webView.impatientUser);

        ((JsHandler) shadowOf(web.webView).getJavascriptInterface("JsHandler")).getMenuViaApi();
        idleUntil(web::isMenuLoaded);
        Menu submenu = menu.findItem(R.id.action_main_menu).getSubMenu();
        assertEquals(Arrays.asList("Courses", "Safety", "Sales", "About"), titles(submenu));
        // Because impatientUser was set, the parsed menu opens itself, which shows a popup window.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Index 2 is "Sales", whose page is SITE + "courses/sales".
        activity.onMenuItemClick(submenu.getItem(2));
        assertEquals(SITE + "courses/sales", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void webViewShowsLoadingRunsTheScriptGoesBackAndClosesPopups() {
        MainActivity activity = launchWithoutService();
        WebView webView = ((WebFragment) shown(activity, R.id.container_webview)).webView;
        // The client callbacks are called by hand to stand for a page load.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, SITE, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_spinner).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
        // In the asset config, Config.script equals the script_processHtml string.
        assertEquals("javascript:" + activity.getString(R.string.script_processHtml), shadowOf(webView).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Builds the message as WebView would, with a WebViewTransport as obj and a Handler so
        // that sendToTarget can deliver it.
        Message message = Message.obtain(new android.os.Handler(), 0, webView.new WebViewTransport());
        chrome.onCreateWindow(webView, false, true, message);
        // The popup is added next to the web view, so the shared parent now has two children.
        assertEquals(2, ((ViewGroup) webView.getParent()).getChildCount());
        // Back closes the open popup first, leaving one child.
        activity.onBackPressed();
        assertEquals(1, ((ViewGroup) webView.getParent()).getChildCount());

        // With no popup and with history, back goes back in the web view.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        final Uri[][] files = new Uri[1][];
        // Minimal chooser parameters; only createIntent matters here, and it gives an
        // ACTION_GET_CONTENT intent.
        chrome.onShowFileChooser(webView, value -> files[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        Uri picked = Uri.parse("content://files/1");
        // The request code is read from the recorded start, so the result reaches the chooser
        // branch. setData with no ClipData gives a one-item array.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, files[0][0]);

        final boolean[] allowed = new boolean[1];
        // The callback only records the allow flag that the web view passes on.
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> allowed[0] = allow);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }

    @Test
    public void tilesAndDrawerOpenPagesLinksAndModules() {
        // The first launch fetches the config from the service and saves it; the next launch
        // starts from the saved copy.
        launch();
        MainActivity activity = launch(); // a restart, on the saved config
        ViewGroup tiles = activity.findViewById(R.id.tiles);
        assertEquals(6, tiles.getChildCount());
        NavigationView drawer = activity.findViewById(R.id.navigation);
        assertEquals(Arrays.asList("Courses", "Blog", "Notes", "Find us", "Contact", "Alerts"), titles(drawer.getMenu()));

        // Blog is a link item, so tapping it starts a VIEW intent for its URL.
        assertEquals(Intent.ACTION_VIEW + " https://blog.sydavia.com/", tap(activity, "Blog"));
        tap(activity, "Courses");
        assertEquals(SITE + "courses", shadowOf(((WebFragment) shown(activity, R.id.container)).webView).getLastLoadedUrl());
        // Back goes back to the tiles; idling lets the pending fragment change finish first.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.container) instanceof TilesFragment);

        tap(activity, "Find us");
        // Find us opens a module whose view shows the latitude and longitude as text.
        assertEquals("51.5072,-0.1276", ((TextView) shown(activity, R.id.container).getView()).getText().toString());

        // An item of a module that the config doesn't hold drops none of the items after it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Changes one item's moduleId in the saved config; commit writes it at once, so the next
        // launch reads it.
        prefs.edit().putString("config", prefs.getString("config", "").replace("\"moduleId\": \"d41c7e2a-0004\"", "\"moduleId\": \"unknown\"")).commit();
        NavigationView again = launch().findViewById(R.id.navigation);
        assertEquals(Arrays.asList("Courses", "Blog", "Notes", "Find us", "Contact", "Alerts"), titles(again.getMenu()));
    }

    @Test
    public void contactOffersEmailPhoneAndSms() {
        MainActivity activity = launch();
        // Config.guids maps the call code from the string resources to that item's id.
        assertEquals("d41c7e2a-0003", Config.guids.get(activity.getString(R.string.flurry_code_call)));
        String[] expected = {Intent.ACTION_SENDTO + " mailto:training@sydavia.com", Intent.ACTION_VIEW + " tel:+44 20 7946 0000", Intent.ACTION_VIEW + " sms:+44 20 7946 0000"};
        // The contact dialog is opened again for each of the three choices.
        for (int i = 0; i < 3; i++) {
            tap(activity, "Contact");
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(3, items.getCount());
            items.performItemClick(null, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], intent.getAction() + " " + intent.getData());
        }
        // With an empty phone number, the dialog offers only email.
        Config.phone = "";
        tap(activity, "Contact");
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void noteIsSavedAndKeptAfterARestart() {
        MainActivity activity = launch();
        tap(activity, "Notes");
        NoteFragment notes = (NoteFragment) shown(activity, R.id.container);
        ((EditText) notes.getView()).setText("Bring the safety manual");
        Toolbar toolbar = activity.findViewById(R.id.toolbar_top);
        // Saves through the toolbar's save action, as the user would.
        activity.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_save_note));
        assertEquals(activity.getString(R.string.info_note_saved), ShadowToast.getTextOfLatestToast());

        // A fresh launch must show the note that was saved before.
        activity = launch();
        tap(activity, "Notes");
        EditText note = (EditText) shown(activity, R.id.container).getView();
        assertEquals("Bring the safety manual", note.getText().toString());
        note.setText("");
        ((NoteFragment) shown(activity, R.id.container)).save();
        // A cleared note is saved as "", not removed; the null default would reveal a removal.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("note", null));
    }

    @Test
    public void chosenAlertCategoriesAreSentWithThePushToken() throws Exception {
        MainActivity activity = launchWithoutService();
        server = SydaviaWebService.start();
        // A push token is stored before the category is chosen, since the choice is sent with it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(R.string.pref_gcm_token), "token-42").commit();
        Menu menu = ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu();
        activity.onMenuItemClick(menu.findItem(R.id.action_targeted));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListFragment targets = (ListFragment) shown(activity, R.id.container);
        assertEquals(3, targets.getListView().getCount());
        // Position 1 is "Safety"; the server records it under the token.
        shadowOf(targets.getListView()).performItemClick(1);
        idleUntil(() -> "Safety".equals(SydaviaWebService.alertSettings.get("token-42")));
    }

    @Test
    public void pushAlertsRegisterNotifyListAndOpen() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("appId", "5b1f0c2e-7a43-4d8e-9f16-3c2a8e4d7b90"))
            .create().handleIntent();
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_gcm_token), null);
        assertEquals(token, Config.gcm_token);
        // getOrDefault gives an empty set while the registration has not reached the server yet.
        idleUntil(() -> SydaviaWebService.devices.getOrDefault("5b1f0c2e-7a43-4d8e-9f16-3c2a8e4d7b90", Set.of()).contains(token));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Both alerts use notification id 0, so b2, the later one, replaces b1; opening it shows
        // "Alert b2".
        for (String id : new String[] {"b1", "b2"}) {
            Robolectric.buildService(AlertListenerService.class, new Intent().putExtra("message", "Alert " + id).putExtra("broadcastId", id))
                .create().startCommand(0, 1);
        }
        // The activity intent saved in that notification's PendingIntent.
        Intent opened = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        // As the inline comment says, the app is started from the notification while it was
        // closed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get(); // opened while closed
        assertEquals("Alert b2", message());
        // Opening reports "broadcastId token" to the service.
        idleUntil(() -> activity.findViewById(R.id.container) != null && SydaviaWebService.openedBroadcasts.contains("b2 " + token));
        // Default true, so a missing key also fails the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pendingNotification", true));

        // As the inline comment says, the alert arrives while the app is open, through onNewIntent
        // with the gcm_message extra.
        activity.onNewIntent(new Intent().putExtra("gcm_message", "Alert b1").putExtra("broadcastId", "b1")); // while open
        assertEquals("Alert b1", message());
        tap(activity, "Alerts");
        ListFragment history = (ListFragment) shown(activity, R.id.container);
        assertEquals("Alert b2", history.getListAdapter().getItem(0));
        // The history holds both delivered alerts, with the later-delivered b2 first; the
        // onNewIntent alert does not add a third entry.
        assertEquals(2, history.getListAdapter().getCount());

        // Removing the task must cancel notification 0, just as MainActivity.onDestroy does.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
