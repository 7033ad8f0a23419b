/*
 * Wraps Android SharedPreferences so that keys are lower-cased on every typed read and write.
 * Callers can then use any casing, such as "Selected_Skin" or "selected_skin", for the same entry.
 * Each skin has its own file named "<code>_settings", and a "global_settings" file records which
 * skin is selected; forSelectedSkin reads that file first to open the skin's file.
 * importFromProvider copies typed rows from a content provider into a skin file, while
 * querySettings sends raw SQL through a second provider URI. The flag helpers read an int bitmask
 * from the selected skin and test a CodedValue against it, and string sets fall back to numbered
 * string keys before API 11.
 */
package com.dradetia.hot97summerjam.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.CodedValue;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.config.FieldType;
import com.dradetia.hot97summerjam.config.FlagHelper;
import com.dradetia.hot97summerjam.config.RatingFlags;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Convenience class to wrap the android SharedPreferences
 * for backwards compatability and ease of use.
 *
 */
public class SettingsStore implements SharedPreferences {

    /**
     * The wrapped store; entries written through SettingsEditor always carry lower-case keys.
     */
    private SharedPreferences prefs;

    /**
     * An empty name selects the app's default preferences file; any other name opens a private
     * file of that name.
     */
    public SettingsStore(Context context, String name) {
        if (StringUtils.isEmpty(name)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        // The key is lower-cased to match how SettingsEditor stores it; a null key throws
        // NullPointerException here, as in every getter below.
        String result = prefs.getString(key.toLowerCase(), null);
        return result != null ? result : defaultValue;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key.toLowerCase());
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Hands out the lower-casing editor, so writes land under the same keys the getters look
        // up.
        return newEditor();
    }

    public SettingsEditor newEditor() {
        return new SettingsEditor(prefs);
    }

    @Override
    public Map<String, ?> getAll() {
        // Keys come back in their stored lower-case form, not in the casing callers used when
        // writing.
        return prefs.getAll();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key.toLowerCase(), defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key.toLowerCase(), defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key.toLowerCase(), defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key.toLowerCase(), defaultValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        return prefs.getStringSet(key.toLowerCase(), defaultValues);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Appends a suffix chosen by the flag class, e.g. ("Event12", RatingFlags.class) gives
     * "Event12UserDataFlags"; any other type returns the key unchanged.
     */
    public static String typedKey(String key, Type type) {
        StringBuilder adjustedKey = new StringBuilder(key);
        if (type == RatingFlags.class) {
            adjustedKey.append("UserDataFlags");
        } else if (type == ActionFlags.class) {
            adjustedKey.append("DetailFlags");
        } else if (type == CalendarFlags.class) {
            adjustedKey.append("Flags");
        }
        return adjustedKey.toString();
    }

    /**
     * Reads the bitmask stored under "GeneralFlags" in the selected skin's file.
     */
    public static boolean isGeneralFlagSet(FeatureFlags flag) {
        return testFlagBits("GeneralFlags", flag);
    }

    /**
     * The key is settingPrefix for the item plus the suffix picked from the flag's runtime class,
     * so each flag type has its own bitmask per entry.
     */
    public static boolean hasFlagForEntry(DataType dataItem, int id, CodedValue flag) {
        return testFlagBits(typedKey(DataType.settingPrefix(dataItem, id), flag.getClass()), flag);
    }

    public static boolean hasNamedFlag(String item, CodedValue flag) {
        return testFlagBits(typedKey(item, flag.getClass()), flag);
    }

    /**
     * Opens the global file and then the selected skin's file on every call; a missing key reads
     * as 0 before being passed to FlagHelper.
     */
    public static boolean testFlagBits(String item, CodedValue flag) {
        SettingsStore settings = forSelectedSkin(EventApplication.getInstance());
        int bits = settings.getInt(item, 0);
        return FlagHelper.hasFlag(bits, flag);
    }

    /**
     * Reads every row from the provider at settings_uri, formatted with the package name, and
     * stores each value in the skin's file under a type chosen by its Type column.
     */
    public static SettingsStore importFromProvider(Context context, String skinCode) {
        Resources res = context.getResources();
        ContentResolver resolver = context.getContentResolver();
        String uriString = String.format(res.getString(R.string.settings_uri), context.getPackageName());
        Uri settings_uri = Uri.parse(uriString);
        Cursor settingsCursor = resolver.query(settings_uri,
                res.getStringArray(R.array.settings_projection),
                null, null, null);

        // store settings
        SettingsStore newstore = forSkin(context, skinCode);
        // All writes go through one editor and reach the file together at the commit below.
        SettingsEditor updater = newstore.newEditor();
        // The installation id is written before the rows, so a provider row named "DeviceID" of a
        // stored type replaces it.
        updater.putString("DeviceID", InstallationId.getInstallationId(context));

        // falls back to a default ad frequency when the provider supplies none
        boolean newadfeq = true;
        if (settingsCursor.moveToFirst()) {
            do {
                String key = settingsCursor.getString(settingsCursor.getColumnIndex("Name"));
                // DATETIME and NUMBER are both stored as ints; rows of any other type are skipped
                // but still counted by the adFrequency check below.
                FieldType type = FieldType.fromValue(settingsCursor.getInt(settingsCursor.getColumnIndex("Type")));
                switch (type) {
                    case STRING:
                        updater.putString(key, settingsCursor.getString(settingsCursor.getColumnIndex("Value")));
                        break;
                    case DATETIME:
                    case NUMBER:
                        updater.putInt(key, settingsCursor.getInt(settingsCursor.getColumnIndex("Value")));
                        break;
                    case FLOAT:
                        updater.putFloat(key, settingsCursor.getFloat(settingsCursor.getColumnIndex("Value")));
                        break;
                    default:
                        break;
                }
                // The comparison ignores case, matching the lower-cased keys, so "AdFrequency"
                // also counts even if its type was not stored.
                if (key.equalsIgnoreCase("adFrequency")) {
                    newadfeq = false;
                }
            } while (settingsCursor.moveToNext());
        }

        // Example: a provider with no adFrequency row leaves the flag true, so adFrequency is set
        // to 4.
        if (newadfeq) {
            updater.putInt("adFrequency", 4);
        }

        // The cursor is closed only after the commit; the returned store reads the same file just
        // written.
        updater.commit();
        settingsCursor.close();
        return newstore;
    }


    public static SettingsStore openGlobal(Context context) {
        return new SettingsStore(context, "global_settings");
    }

    /**
     * Involves two file opens: the global file for the skin code, then that skin's own file.
     */
    public static SettingsStore forSelectedSkin(Context context) {
        return forSkin(context, getSelectedSkin(context));
    }

    /**
     * A skin code of "abc" opens the file "abc_settings".
     */
    public static SettingsStore forSkin(Context context, String browsecode) {
        return new SettingsStore(context, String.format("%1$s_settings", browsecode));
    }

    public static String getSelectedSkin(Context context) {
        // Falls back to EventApplication.getLastCode() when no skin has been recorded.
        return openGlobal(context).getString("Selected_Skin", EventApplication.getLastCode());
    }

    public static void setSelectedSkin(Context context, String browsecode) {
        SettingsEditor editor = openGlobal(context).newEditor();
        // Stored as "selected_skin", because the editor lower-cases the key.
        editor.putString("Selected_Skin", browsecode);
        editor.commit();
    }

    /**
     * Convenience method for retreiving a single setting from the ContentProvider
     *
     * @param name Name of the setting.
     * @return A String value representing the setting if one was found, null if one was not,
     *         and an empty string if the name is empty
     */

    public static String lookupSetting(String name) {
        // An empty name returns "" without a query; otherwise a name with no matching Type 5 row
        // gives null.
        String value = "";
        if (!StringUtils.isEmpty(name)) {
            HashMap<String, String> settings = querySettings(name);
            value = settings.get(name);
        }
        return value;
    }

    /**
     * Does not read this store: the value comes from the provider, and defaultval covers both an
     * empty name and a missing row.
     */
    public String getSettingOrDefault(String name, String defaultval) {
        String value = defaultval;
        if (!StringUtils.isEmpty(name)) {
            HashMap<String, String> settings = querySettings(name);
            value = settings.get(name);
            if (value == null) {
                value = defaultval;
            }
        }
        return value;
    }

    /**
     * A null array returns null and an empty one returns an empty map without a query; otherwise
     * the map holds only names that matched a row.
     */
    public static HashMap<String, String> querySettings(String... names) {
        HashMap<String, String> results = null;
        Context context = EventApplication.getInstance();
        if (names != null) {
            int count = names.length;
            if (count > 0) {
                // quotes are doubled so a name cannot break out of the SQL literal
                String[] escapedNames = new String[count];
                for (int i = 0; i < count; i++) {
                    // String.valueOf turns a null element into "null"; O'Neil becomes O''Neil.
                    escapedNames[i] = String.valueOf(names[i]).replace("'", "''");
                }
                // For ["a","b"] this gives "a','b", which the ('%1$s') wrapper turns into
                // ('a','b').
                String selectedItems = TextUtils.join("','", escapedNames);
                // Only rows with Type 5 are selected, so settings of other types are never
                // returned here.
                String settingsQuery = String.format("SELECT Settings.Name AS Name, Settings.Value AS Value FROM Settings WHERE Settings.Type = 5 AND Settings.Name IN ('%1$s')", selectedItems);
                Resources res = context.getResources();
                ContentResolver resolver = context.getContentResolver();
                String uriString = String.format(res.getString(R.string.sql_uri), context.getPackageName());
                Uri query_uri = Uri.parse(uriString);
                Cursor cursor = resolver.query(query_uri, null, settingsQuery, null, null);
                results = new HashMap<String, String>(count);
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex("Name"));
                        String value = cursor.getString(cursor.getColumnIndex("Value"));
                        // If the provider returns a name twice, the later row's value replaces the
                        // earlier one.
                        results.put(key, value);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                results = new HashMap<String, String>(0);
            }
        }
        return results;
    }

    /**
     * Before API 11, entries are written as name0, name1 and so on, then higher indices left from
     * an older, longer set are removed. Example: three stored earlier, two now, so name0 and name1
     * are written and name2 is removed.
     */
    public boolean storeStringSet(String name, Set<String> values) {
        if (!AppConstants.sdkAtLeast11) {
            int index = 0;
            SettingsEditor editor = newEditor();
            for (String entry : values) {
                editor.putString(name + index, entry);
                index++;
            }
            // contains sees the committed file, not the pending puts, so this only removes indices
            // past the new count.
            while (contains(name + index)) {
                editor.remove(name + index);
                index++;
            }
            return editor.commit();

        } else {
            return newEditor().putStringSet(name, values).commit();
        }
    }

    /**
     * Before API 11, an empty set is returned, never defaultValue, when no numbered keys exist;
     * the HashSet keeps no order.
     */
    public Set<String> loadStringSet(String name, Set<String> defaultValue) {
        if (!AppConstants.sdkAtLeast11) {
            Set<String> results = new HashSet<String>();
            int index = 0;
            // Reading stops at the first missing index, so entries after a gap are not loaded.
            while (contains(name + index)) {
                results.add(getString(name + index, null));
                index++;
            }
            return results;
        } else {
            return getStringSet(name, defaultValue);
        }
    }

    /**
     * Each key is lower-cased before it reaches the real editor, which is what lets the store's
     * getters find it.
     */
    public static class SettingsEditor implements Editor {

        private Editor editor;

        /**
         * Private, so instances come only from newEditor or edit.
         */
        private SettingsEditor(SharedPreferences prefs) {
            this.editor = prefs.edit();
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            editor.putString(key.toLowerCase(), value);
            return this;
        }

        @TargetApi(11)
        @Override
        public Editor putStringSet(String key, Set<String> values) {
            editor.putStringSet(key.toLowerCase(), values);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            editor.putInt(key.toLowerCase(), value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            editor.putLong(key.toLowerCase(), value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            editor.putFloat(key.toLowerCase(), value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key.toLowerCase(), value);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            editor.remove(key.toLowerCase());
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Clears every key in the file, whatever its case or however it was written.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // Writes synchronously and returns whether the write succeeded, unlike apply below.
            return editor.commit();
        }

        @TargetApi(9)
        @Override
        public void apply() {
            editor.apply();
        }
    }

}
