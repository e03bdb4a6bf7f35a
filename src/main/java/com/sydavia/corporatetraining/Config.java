/*
 * Loads the app's configuration JSON into static fields that the rest of the app reads, taking a
 * saved copy from the default SharedPreferences or, when none is saved yet, the bundled
 * config.json asset. init is the entry point: it parses the config, then takes the page-processing
 * script from a saved JSON or from string resources. parseConfig fills module mappings, contact
 * and location data, alert categories and menu settings, and saves the JSON back only when every
 * step succeeds. The menu helpers read the menuItems and guids that parseConfig leaves behind, so
 * parseConfig must run first.
 */
package com.sydavia.corporatetraining;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
    private static final String TAG = "Config";

    public static String date;
    public static String appId;
    public static String url;
    /**
     * Holds two kinds of entries in one map: each module's UniqueIdentifier mapped to its
     * ModuleName, and some flurry code strings mapped back to a module's identifier.
     */
    public static HashMap<String, String> guids;
    public static ArrayList<String> targets = new ArrayList<>();
    public static String flurry_key;
    public static String script;
    public static String script_version;
    public static String address;
    public static String email;
    public static String phone;
    public static String gcm_token;
    public static String externalIdProvider;
    public static boolean hide_toolbar;
    public static boolean hide_toolbarMenu;
    public static boolean hide_siteMenu;
    /**
     * Filled only when the menu type is Tiles, and cleared on every parseConfig run.
     */
    public static ArrayList<MMAMenuItem> menuItems = new ArrayList<>();
    public static MenuType menuType;
    public static String lat;
    public static String lon;
    public static Plan planSelected;
    public static boolean app_cancelled;

    public static void init(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String json;
            // A new map is made here on each init, but parseConfig does not clear it, so calling
            // parseConfig again adds to the existing entries.
            guids = new HashMap<>();
            if (!prefs.contains("config")) {
                StringBuilder buf = new StringBuilder();
                InputStream file = context.getAssets().open("config.json");
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(file, "UTF-8"));
                String str;
                while ((str = in.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined directly; JSON allows
                    // this because a line break can only be whitespace between tokens.
                    buf.append(str);
                }
                in.close();
                json = buf.toString();
            } else {
                json = prefs.getString("config", "");
            }
            // parseConfig also saves json to preferences, so after one successful run the asset is
            // no longer read.
            parseConfig(json, context);

            json = prefs.getString("script", "");
            // A missing or empty saved script falls back to the script and version from the string
            // resources.
            if (json.isEmpty()) {
                script = context.getString(R.string.script_processHtml);
                script_version = context.getString(R.string.script_version);
            } else {
                parseScript(json, context);
            }
        } catch (Exception ex) {
            // Any failure, such as a missing asset, is only logged, and the fields keep the values
            // they had before.
            Log.w(TAG, ex.toString());
        }
    }

    public static void parseConfig(String json, Context context) {
        try {
            JSONObject o = new JSONObject(json);
            // Each getInt, getString or getJSONObject throws on a missing key, which skips
            // everything after it, including the save at the end.
            planSelected = Plan.parse(o.getInt("PlanSelected"));
            appId = o.getString("ApplicationId");
            app_cancelled = o.getString("Status").equals("3");
            externalIdProvider = o.getString("ExternalIdProvider");
            JSONObject config = o.getJSONObject("Configuration");
            date = config.getString("ModifiedOn");
            // o is reused from here on, while config still points at the Configuration object.
            o = config.getJSONObject("SharedData");
            url = o.getString("WebsiteUrl");
            flurry_key = o.getString("FlurryApiKeyAndroid");
            JSONArray arr = config.getJSONArray("Modules");
            targets.clear();
            for (int i = 0; i < arr.length(); i++) {
                o = arr.getJSONObject(i).getJSONObject("Module");
                String guid = arr.getJSONObject(i).getString("UniqueIdentifier");
                guids.put(guid, o.getString("ModuleName"));

                // Modules with any other name get only the identifier-to-name entry added above.
                switch (o.getString("ModuleName")) {
                    case "directions": {
                        o = arr.getJSONObject(i).getJSONArray("ModuleContent").getJSONObject(0);
                        lat = o.getString("Latitude");
                        lon = o.getString("Longitude");

                        // A reverse entry: with a directions module whose identifier is G, guids
                        // holds G to "directions" and the flurry direction code to G.
                        guids.put(context.getString(R.string.flurry_code_direction), guid);
                        break;
                    }
                    case "targetedalerts": {
                        // Only the first ModuleContent entry is read, and its categories are added
                        // to targets, which was cleared above.
                        JSONArray categories = arr.getJSONObject(i).getJSONArray("ModuleContent").getJSONObject(0)
                                                   .getJSONArray("Categories");
                        for (int j = 0; j < categories.length(); j++) {
                            targets.add(categories.getString(j));
                        }
                        break;
                    }
                    case "contactus": {
                        o = arr.getJSONObject(i).getJSONArray("ModuleContent").getJSONObject(0)
                               .getJSONArray("Places").getJSONObject(0);
                        address = o.getString("Address");
                        email = o.getString("Email");
                        phone = o.getString("Phone");

                        // The call and email codes both map to the same contactus identifier.
                        guids.put(context.getString(R.string.flurry_code_call), guid);
                        guids.put(context.getString(R.string.flurry_code_email), guid);
                        break;
                    }
                }
            }
            // optBoolean gives false when the key is missing; the site menu flag below defaults to
            // true instead.
            hide_toolbar = config.getJSONObject("Menu").optBoolean("HideToolbar");
            hide_toolbarMenu = config.getJSONObject("Menu").optBoolean("HideToolbarMenu");
            hide_siteMenu = config.getJSONObject("Menu").optBoolean("HideSiteMenu", true);

            o = config.getJSONObject("Menu");
            // A missing AndroidMenuType means 1, which is Standard; MenuType.parse also rewrites
            // the visibility flags just set.
            menuType = MenuType.parse(o.optInt("AndroidMenuType", 1));

            arr = o.getJSONArray("MenuItems");
            menuItems.clear();
            // For any other menu type, menuItems stays empty after the clear, so prepareMenu adds
            // nothing.
            if (menuType == MenuType.Tiles) {
                convertJsonToMenuItems(arr);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Runs only when every step above succeeded, so a config that fails to parse is never
            // saved.
            prefs.edit().putString("config", json).commit();
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    public static void parseScript(String json, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject o = new JSONObject(json);
            script_version = o.getString("version");
            script = o.getString("script");
            // The Java literal "\\'" is a backslash followed by an apostrophe, so each escaped
            // apostrophe becomes a plain one.
            script = script.replace("\\'", "'");
            // The raw JSON is stored, not the unescaped script, so the next init parses it again.
            prefs.edit().putString("script", json).commit();
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
            // Removing the "script" key makes the next init use the resource script as well.
            prefs.edit().remove("script_version").remove("script").commit();
            script = context.getString(R.string.script_processHtml);
            script_version = context.getString(R.string.script_version);
        }
    }

    public static void convertJsonToMenuItems(JSONArray arr) throws Exception {
        Gson gson = new Gson();
        JSONObject obj;
        for (int i = 0; i < arr.length(); i++) {
            obj = arr.getJSONObject(i);
            menuItems.add(gson.fromJson(obj.toString(), MMAMenuItem.class));
        }
    }

    /**
     * Only shown items are added, in list order, and i is both the menu order and the id of items
     * without a moduleId. Example: with A hidden, B without a module and C for the directions
     * module, B gets id 0 and order 0, and C gets R.id.action_map and order 1, which is the
     * numbering getMenuItem uses.
     */
    public static void prepareMenu(Menu menu) {
        try {
            int i = 0;
            for (MMAMenuItem mmaMenuItem :
                menuItems) {
                if (mmaMenuItem.hide) continue;
                if (mmaMenuItem.moduleId == null)
                    menu.add(0, i, i, mmaMenuItem.title);
                else
                    menu.add(0, getActionId(mmaMenuItem), i, mmaMenuItem.title);
                i++;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    // i counts the shown items only, as prepareMenu and the tiles do.
    public static MMAMenuItem getMenuItem(int i) {
        for (MMAMenuItem mmaMenuItem : menuItems) {
            // i-- compares before it decrements: for i equal to 1, the first shown item sees 1,
            // the second sees 0 and is returned. A negative i, or one past the last shown item,
            // returns null.
            if (!mmaMenuItem.hide && i-- == 0) return mmaMenuItem;
        }
        return null;
    }

    // Looks up a drawable resource id by its field name in R.drawable.
    public static int getDrawableId(String name) {
        try {
            // Resource field names cannot contain hyphens, so a name like "about-01" is looked up
            // as "about01".
            name = name.replace("-", "");
            Field id = R.drawable.class.getDeclaredField(name);
            // The field is static, so the object passed to getInt is ignored.
            return id.getInt(id);
        } catch (Exception ex) {
            Log.w(TAG, "No image found for: " + name, ex);
        }
        return R.drawable.about01;
    }

    public static int getActionId(MMAMenuItem mmaMenuItem) {
        // Returns 0 when the item has no moduleId, when the identifier is not in guids, or when
        // its module name is not one of the four listed.
        if (mmaMenuItem.moduleId != null && Config.guids.containsKey(mmaMenuItem.moduleId))
            switch (Config.guids.get(mmaMenuItem.moduleId)) {
                case "directions":
                    return R.id.action_map;
                case "notes":
                    return R.id.action_notes;
                case "targetedalerts":
                    return R.id.action_history;
                case "contactus":
                    return R.id.action_contact;
            }
        return 0;
    }

    /**
     * Each constant carries the number used by the AndroidMenuType key.
     */
    public enum MenuType {
        TrueReflection(0),
        Standard(1),
        StandardNoMenu(2),
        Tiles(3);
        private int value;

        MenuType(int value) {
            this.value = value;
        }

        // Also adjusts the global toolbar/menu visibility flags for the given type.
        public static MenuType parse(int menuType) {
            hide_siteMenu = false;
            // Example: 0 hides the toolbar, 2 hides the toolbar menu, and 1, 3 or an unknown 7
            // hide the site menu. An unknown value then returns Standard.
            switch (menuType) {
                case 0:
                    hide_toolbar = true;
                    break;
                case 2:
                    hide_toolbarMenu = true;
                    break;
                default:
                    hide_siteMenu = true;
                    break;
            }
            for (MenuType mt :
                            values()) {
                if (mt.value == menuType)
                    return mt;
            }
            return Standard;
        }
    }

    public enum Plan {
        Free(1),
        Premium(2);

        private int value;

        Plan(int value) {
            this.value = value;
        }

        /**
         * Any number other than 1 or 2 gives Free.
         */
        public static Plan parse(int plan) {
            for (Plan p :
                            values()) {
                if (p.value == plan)
                    return p;
            }
            return Free;
        }
    }
}
