/*
 * Hidden settings screen built from R.xml.secret_preferences against the settings store of the
 * selected skin. Two entries act on the local database, which is opened with the last event code:
 * copy_db exports it to external storage and shows a toast, and reset_db deletes it and sets both
 * stored database version numbers to 0. The other entries only display information: the app's
 * version name and code from the package manager, an internal version line, and the installation
 * id that the scavenger submissions also send.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.util.InstallationId;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class SecretPreferencesActivity extends TrackedPreferenceActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The store is chosen before super.onCreate runs, so it is in place for the rest of setup.
        setPrefs(SettingsStore.forSelectedSkin(this.getApplicationContext()));
        
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.secret_preferences);
        
        findPreference("copy_db").setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                DatabaseHelper dbHelper = 
                        new DatabaseHelper(SecretPreferencesActivity.this, EventApplication.getLastCode());
                
                try {
                    // An IOException is rethrown as an unchecked Error, which stops the app
                    // instead of showing a message; the helper is closed only when the export
                    // succeeds.
                    dbHelper.exportToSdCard();
                } catch (IOException e) {
                    throw new Error("Unable to create file");
                }
                
                dbHelper.close();
                Toast.makeText(SecretPreferencesActivity.this, "Database successfully copied", Toast.LENGTH_SHORT).show();                

                return true;
            }
        });
        findPreference("reset_db").setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                DatabaseHelper dbHelper = 
                        new DatabaseHelper(SecretPreferencesActivity.this, EventApplication.getLastCode());
                
                try {
                    dbHelper.deleteDatabase();
                    SettingsStore.SettingsEditor editor = getPrefs().newEditor();
                    // Both version counters are reset in one commit right after the delete, so
                    // they change together with the database.
                    editor.putInt("DynamicDBVersion", 0);
                    editor.putInt("StaticDBVersion", 0);
                    editor.commit();
                } catch (IOException e) {
                    throw new Error("Unable to reset database");
                }              
                // Returning true marks the click as consumed.
                return true;
            }
        });

        // Set version information summary
        Preference versionPref = findPreference("version");
        Preference versionCodePref = findPreference("version_code");        
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        
        try {
            // Looks up this app's own package; any failure is only logged and leaves the summaries
            // unset.
            versionPref.setSummary(pm.getPackageInfo(packageName, 0).versionName);
            versionCodePref.setSummary(String.valueOf(pm.getPackageInfo(packageName, 0).versionCode));
        } catch (Exception e) { 
            e.printStackTrace();
        }
        
        findPreference("internal_version").setSummary(String.format("", 
                        getPrefs().getString("AppVersion", ""), getPrefs().getString("DBVersion", "")));
        findPreference("userid").setSummary(InstallationId.getInstallationId(this));
    }
    
}
