/*
 * Wraps a WebView for MainActivity and turns on JavaScript, DOM storage and page-opened windows.
 * It shows the activity's loading indicator while a page loads, and runs Config.script in each
 * page once it finishes. A window opened by the page is added as a full-size sibling in the same
 * parent and kept in mPopup until it closes or dismissPopUp removes it. File chooser and location
 * prompts keep their callbacks in fields and then start an activity or a permission request. Those
 * callbacks are answered only when the activity hands its results to onActivityResult and
 * onRequestPermissionsResult here.
 */
package com.sydavia.corporatetraining;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The web view of WebFragment: runs Config.script in each page, shows new windows as a popup,
// and hands file chooser results and the location permission back to the page.
public class MMAWebView extends WebView {
    /**
     * Request code that marks the chooser's result so that onActivityResult can tell it apart from
     * other activity results.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;
    /**
     * Request code that marks the location permission answer for onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 1002;
    /**
     * Read and cleared by WebFragment.onMenuRetrieved, which opens the main menu once the site
     * menu has arrived if this flag is set.
     */
    public boolean impatientUser;
    private final MainActivity mActivity;
    /**
     * Null while no popup is shown; isShowingPopup and dismissPopUp rely on that.
     */
    private WebView mPopup;
    /**
     * Pending chooser answer; it is set to null after one reply, so a later result with the same
     * code is ignored.
     */
    private ValueCallback<Uri[]> mFileCallback;
    private GeolocationPermissions.Callback mLocationCallback;
    /**
     * Kept with the callback because invoke must be given the origin that asked.
     */
    private String mLocationOrigin;

    public MMAWebView(MainActivity activity, JsHandler jsHandler) {
        super(activity);
        mActivity = activity;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts reach jsHandler under the name "JsHandler"; AppTest fetches the interface
        // by this same name.
        addJavascriptInterface(jsHandler, "JsHandler");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mActivity.showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mActivity.hideLoading();
                // Runs after every finished load in this view only, so each new page gets the
                // script again.
                view.loadUrl("javascript:" + Config.script);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                mPopup = new WebView(mActivity);
                mPopup.getSettings().setJavaScriptEnabled(true);
                // The popup gets a plain client, so its pages load inside it with no loading
                // indicator and no injected script.
                mPopup.setWebViewClient(new WebViewClient());
                // The popup shares this chrome client, so it can itself open a window, close, pick
                // files or ask for location.
                mPopup.setWebChromeClient(this);
                ((ViewGroup) getParent()).addView(mPopup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(mPopup);
                // Hands the new view back to WebView through the transport in resultMsg.obj, so
                // the opened window's content loads in mPopup. Returning true says the window was
                // created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // The guard skips the call when no popup is open, because dismissPopUp needs a
                // non-null mPopup.
                if (isShowingPopup()) dismissPopUp();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                mFileCallback = callback;
                // Returning true promises that the callback is answered later, in
                // onActivityResult.
                mActivity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                mLocationOrigin = origin;
                mLocationCallback = callback;
                // The decision arrives in onRequestPermissionsResult with LOCATION_REQUEST.
                ActivityCompat.requestPermissions(mActivity, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            }
        });
    }

    public boolean isShowingPopup() {
        return mPopup != null;
    }

    /**
     * Requires a popup to be shown; callers check isShowingPopup first. It detaches the popup from
     * its parent, destroys it and sets the field to null.
     */
    public void dismissPopUp() {
        ((ViewGroup) mPopup.getParent()).removeView(mPopup);
        mPopup.destroy();
        mPopup = null;
    }

    /**
     * Picking several files gives ClipData, for example two items become a Uri[2]. A single pick
     * gives only getData and becomes a Uri[1]. A cancel, or a result with no Uri, leaves files as
     * null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && mFileCallback != null) {
            Uri[] files = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    files = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < files.length; i++) files[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    files = new Uri[] {data.getData()};
                }
            }
            // Null reaches WebView as a cancelled choice, which lets the page open the chooser
            // again.
            mFileCallback.onReceiveValue(files);
            mFileCallback = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_REQUEST && mLocationCallback != null) {
            // Location is allowed only if the first result is a grant; an empty grantResults
            // counts as a denial. Passing retain as false keeps WebView from remembering the
            // answer.
            mLocationCallback.invoke(mLocationOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
            mLocationCallback = null;
        }
    }
}
