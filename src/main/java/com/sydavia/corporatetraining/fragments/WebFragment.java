/*
 * Keeps one MMAWebView for the fragment's whole life: it is created at the first onCreateView and
 * reused when the view is rebuilt. As JsHandler's listener, it gets the site menu either from the
 * page or from the getMenu web call. It then fills the toolbar's main menu and Config.menuItems,
 * and opens the menu if the user asked for it too early. navigateToPage also updates the
 * arguments, so a rebuilt view shows the latest page's title.
 */
package com.sydavia.corporatetraining.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sydavia.corporatetraining.Config;
import com.sydavia.corporatetraining.JsHandler;
import com.sydavia.corporatetraining.MMAWebView;
import com.sydavia.corporatetraining.MainActivity;
import com.sydavia.corporatetraining.R;
import com.sydavia.corporatetraining.WebService;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

// The company's website; the page script hands the site's menu to the main menu through JsHandler.
public class WebFragment extends Fragment implements JsHandler.Listener {
    public static final String TAG = "WebFragment";
    /**
     * Public so that MainActivity and the tests can reach it; it stays null until the first
     * onCreateView.
     */
    public MMAWebView webView;
    private JsHandler mJsHandler;
    /**
     * Set only after a menu has been parsed in full; AppTest polls it through isMenuLoaded.
     */
    private boolean mMenuLoaded;

    public static WebFragment newInstance(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its old parent first, because a View with a parent cannot
        // be added to another one.
        if (webView == null) {
            mJsHandler = new JsHandler(this);
            webView = new MMAWebView((MainActivity) getActivity(), mJsHandler);
            // Only the first creation loads the url; a reused view keeps its current page and
            // history.
            webView.loadUrl(getArguments().getString("url"));
        } else if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // Read from the arguments, which navigateToPage keeps current.
        getActivity().setTitle(getArguments().getString("title"));
        return webView;
    }

    public void navigateToPage(String url, String title) {
        // Requires arguments set by newInstance; without them getArguments returns null and this
        // line throws.
        getArguments().putString("url", url);
        getArguments().putString("title", title);
        // Before the first onCreateView there is no view; that call then loads the url stored
        // here.
        if (webView != null) webView.loadUrl(url);
    }

    public boolean isMenuLoaded() {
        return mMenuLoaded;
    }

    @Override
    public void onHtmlProcessed() {
        Log.v(TAG, "Page processed");
    }

    // Fills the main menu's submenu; Config.menuItems then holds the same items in the same order.
    @Override
    public void onMenuRetrieved(final String menu) {
        // JavaScript interface calls arrive on a WebView background thread, so the menu work is
        // posted to the view's UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Without the toolbar's menu view or the main menu item, the method returns and
                // mMenuLoaded keeps its value.
                ActionMenuView menuView = webView.getRootView().findViewById(R.id.actionMenuView);
                MenuItem item = menuView == null ? null : menuView.getMenu().findItem(R.id.action_main_menu);
                if (item == null) return;
                try {
                    JSONArray json = new JSONArray(menu);
                    // The old submenu and the collected objects are cleared first, so a repeated
                    // delivery replaces the menu instead of adding to it.
                    item.getSubMenu().clear();
                    mJsHandler.jsonObjects.clear();
                    mJsHandler.parseJson(item, json, 0);
                    Config.menuItems.clear();
                    // Wraps the objects that parseJson collected into a JSONArray for Config's
                    // conversion.
                    Config.convertJsonToMenuItems(new JSONArray(mJsHandler.jsonObjects));
                    mMenuLoaded = true;
                    // The flag is cleared before the menu opens, so later menu deliveries do not
                    // open it again.
                    if (webView.impatientUser) {
                        webView.impatientUser = false;
                        menuView.getMenu().performIdentifierAction(R.id.action_main_menu, 0);
                    }
                } catch (Exception ex) {
                    // On any parse error only a warning is logged, and mMenuLoaded keeps its
                    // previous value.
                    Log.w(TAG, ex.toString());
                }
            }
        });
    }

    @Override
    public void getMenuViaApi() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Sends a JSON request to the getMenu address in the string resources, with
                // mJsHandler given for the reply. AppTest shows the reply ends with isMenuLoaded
                // becoming true.
                WebService getMenu = new WebService(webView.getContext(), getString(R.string.sydavia_json_get_menu), mJsHandler, WebService.HttpMethod.JSON);
                // The only request parameter is applicationId, set to Config.appId.
                getMenu.execute(new BasicNameValuePair("applicationId", Config.appId));
            }
        });
    }
}
