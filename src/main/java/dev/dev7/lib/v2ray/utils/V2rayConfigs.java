/*
 * Holds the process-wide connection state, service mode and active config as static fields, and
 * persists one config to a private SharedPreferences file so it can be rebuilt later.
 * saveConfigToStorage writes the JSON and its display and app-filter fields under fixed keys.
 * loadConfigFromStorage reads the same keys back, builds a fresh model and installs it as
 * currentConfig.
 */
package dev.dev7.lib.v2ray.utils;

import android.content.SharedPreferences;
import android.util.Log;

import dev.dev7.lib.v2ray.model.V2rayConfigModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class V2rayConfigs {
    /**
     * Shared static state; within this class only loadConfigFromStorage replaces currentConfig,
     * and saveConfigToStorage leaves it as it is.
     */
    public static V2rayConstants.CONNECTION_STATES connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    public static V2rayConstants.SERVICE_MODES serviceMode = V2rayConstants.SERVICE_MODES.VPN_MODE;
    public static V2rayConfigModel currentConfig = new V2rayConfigModel();

    /** Saves the current config to SharedPreferences. */
    public static void saveConfigToStorage(android.content.Context context, V2rayConfigModel config) {
        // A missing config or JSON body writes nothing, so any config saved earlier stays in
        // storage unchanged.
        if (config == null || config.fullJsonConfig == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CONFIG_JSON, config.fullJsonConfig);
        editor.putString(KEY_REMARK, config.remark);
        editor.putString(KEY_EMAIL, config.userEmail);
        editor.putString(KEY_APP_NAME, config.applicationName);
        editor.putInt(KEY_APP_ICON, config.applicationIcon);
        editor.putInt(KEY_APP_ICON_ACTIVE, config.applicationIconActive);
        if (config.blockedApplications != null) {
            // Copied into a set because SharedPreferences stores string sets, not lists, so list
            // order and duplicate entries are not kept.
            editor.putStringSet(KEY_BLOCKED_APPS, new HashSet<>(config.blockedApplications));
        } else {
            editor.remove(KEY_BLOCKED_APPS);
        }
        editor.apply();
        Log.d("V2rayConfigs", "Config saved to persistent storage");
    }

    /** Loads the config from SharedPreferences. Sets V2rayConfigs.currentConfig automatically. */
    public static V2rayConfigModel loadConfigFromStorage(android.content.Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_CONFIG_JSON, null);
        // Null means no config JSON has been saved, and currentConfig is then left as it was.
        if (json == null) return null;
        V2rayConfigModel config = new V2rayConfigModel();
        config.fullJsonConfig = json;
        // Fallback values apply per key, so stored JSON with absent metadata still yields a usable
        // model.
        config.remark = prefs.getString(KEY_REMARK, "Recovered");
        config.userEmail = prefs.getString(KEY_EMAIL, "");
        config.applicationName = prefs.getString(KEY_APP_NAME, "VPN");
        config.applicationIcon = prefs.getInt(KEY_APP_ICON, 0);
        config.applicationIconActive = prefs.getInt(KEY_APP_ICON_ACTIVE, 0);
        Set<String> apps = prefs.getStringSet(KEY_BLOCKED_APPS, null);
        if (apps != null) {
            config.blockedApplications = new ArrayList<>(apps);
        }
        currentConfig = config;
        Log.d("V2rayConfigs", "Config loaded from persistent storage");
        return config;
    }

    /**
     * Save and load share these keys, so renaming one makes values already stored under the old
     * name unreadable.
     */
    private static final String PREFS_NAME = "v2ray_persistence";
    private static final String KEY_CONFIG_JSON = "config_json";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_APP_ICON = "app_icon";
    private static final String KEY_APP_ICON_ACTIVE = "app_icon_active";
    private static final String KEY_BLOCKED_APPS = "blocked_apps";
}
