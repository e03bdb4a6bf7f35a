/*
 * Passes calls from JavaScript in a WebView, and responses from WebService, on to a Listener. The
 * three @JavascriptInterface methods forward page callbacks, and onData sends a fetched menu
 * string down the same onMenuRetrieved path. parseJson turns nested menu JSON into submenu entries
 * and adds each entry's JSON object to jsonObjects, in the same order as the submenu.
 */
package com.sydavia.corporatetraining;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsHandler implements WebService.Listener {

    private static final String TAG = "JsHandler";
    private Listener mListener;
    public List<JSONObject> jsonObjects = new ArrayList<>();

    public JsHandler(Listener listener) {
        mListener = listener;
    }

    /**
     * WebView calls these methods on a thread of its own, not the main thread.
     */
    @JavascriptInterface
    public void onHtmlProcessed() {
        mListener.onHtmlProcessed();
    }

    @JavascriptInterface
    public void onMenuRetrieved(String menu) {
        mListener.onMenuRetrieved(menu);
    }

    @JavascriptInterface
    public void getMenuViaApi() {
        mListener.getMenuViaApi();
    }

    /**
     * Walks depth first, using i as the id and order of the next entry, and returns the next free
     * value. Entries that have a moduleId are skipped along with their subPages, hidden entries
     * still have their subPages walked, and a shown entry without a title is skipped whole.
     * Example starting at 5: A shown, then B hidden with child C, gives A 5 and C 6, and returns
     * 7.
     */
    public int parseJson(MenuItem item, JSONArray arr, int i) {
        try {
            for (int j = 0; j < arr.length(); j++) {
                JSONObject o = arr.getJSONObject(j);
                String moduleId = o.optString("moduleId");
                // Catches both a missing key and a null that arrives as the text "null".
                if (moduleId.isEmpty() || moduleId.equalsIgnoreCase("null")) {
                    boolean shown = o.optBoolean("hide") == false;
                    if (shown) {
                        String title = o.optString("title");
                        if (title.isEmpty()) continue;
                        item.getSubMenu()
                            .add(
                                0,
                                i,
                                i,
                                title);
                        jsonObjects.add(o);
                        i++;
                    }
                    if (o.optJSONArray("subPages") != null) {
                        i = parseJson(item, o.optJSONArray("subPages"), i);
                    }
                }
            }
        } catch (Exception ex) {
            // An error ends the walk at this level, and the count reached so far is still returned
            // to the parent call.
            Log.e(TAG, ex.toString());
        }
        return i;
    }

    @Override
    public void onData(String data, WebService.RequestCode code) {
        // The request code is ignored, and any data is treated as a menu.
        mListener.onMenuRetrieved(data);
    }

    public interface Listener {
        void onHtmlProcessed();

        void onMenuRetrieved(String menu);

        void getMenuViaApi();
    }
}
