/*
 * Sets up the Urban Airship push library from a key and secret held in SettingsStore and manages
 * the device's tag set. Tags are kept as one string set in settings under a fixed key. Each
 * register method loads the set, adds or replaces InstanceId_, ClientEventId_ or Topic_ tags, and
 * hands the set to the library's push object. The set is saved back only when that call returns
 * normally, and getTopicIds reads the same stored set back as numbers.
 */
package com.dradetia.hot97summerjam.util;

import android.app.Application;

import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.receivers.IntentReceiver;

import java.util.HashSet;
import java.util.Set;

public class UrbanAirshipUtils {

    // Push sender id
    private static final String APP_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static void initUrbanAirship(Application app, SettingsStore settings) throws Exception {

        // Setup Urban Airship options
        com.urbanairship.l airship = com.urbanairship.l.a();
        if (airship == null || airship.j()) {
            return;
        }

        String acsKey = settings.getString("UrbanAirshipKey", null);
        String acsSecret = settings.getString("UrbanAirshipSecret", null);

        // A missing key, secret or sender id stops setup with an exception before any options are
        // built.
        if (StringUtils.isEmpty(acsKey) ||
                StringUtils.isEmpty(acsSecret) ||
                StringUtils.isEmpty(APP_SENDER_ID)) {
            throw new Exception("More info required to set up Urban Airship. Have you set UrbanAirshipSender in the database?");
        }

        com.urbanairship.a_2 options = new com.urbanairship.a_2();
        options.g = UrbanAirshipUtils.APP_SENDER_ID;
        options.i = true;
        options.a_4 = acsKey;
        options.b = acsSecret;
        options.l = false;
        options.j = true;

        // Take off for lift off
        com.urbanairship.l.a(app, options);

        // An ExceptionInInitializerError here is printed and ignored, so setup still returns
        // normally.
        try {
            // Register our own IntentReceiver for push intents
            com.urbanairship.push.d.b().a(IntentReceiver.class);
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        }
    }

    public static void registerInstance(SettingsStore settings) throws Exception {
        long instanceId = EventInstance.getSelectedInstanceId(settings);

        // An id of zero or below is rejected before settings or the library are touched.
        if (instanceId <= 0) {
            throw new Exception("Could not register instance with Urban Airship.  Instance name has not been set properly.");
        }

        Set<String> tags = settings.loadStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", null);
        if (tags == null) {
            tags = new HashSet<String>();
        }

        String tagInstanceId = "InstanceId_" + String.valueOf(instanceId);

        // Example: stored tags {InstanceId_4, Topic_2} with instance 7 become {Topic_2,
        // InstanceId_7}. If InstanceId_7 is already stored, nothing is sent.
        if (!tags.contains(tagInstanceId)) {

            // If we get here, a different instance tag may be registered; drop it before adding the new one.
            for (String tag : tags) {
                // Only the first matching tag is removed. The break also ends the loop right after
                // the removal, which a HashSet iterator would reject on its next step.
                if (tag.startsWith("InstanceId_")) {
                    tags.remove(tag);
                    break;
                }
            }

            tags.add(tagInstanceId);

            // Settings are written only after the library call succeeds. On failure the original
            // exception is replaced by a generic one and the stored tags stay as they were.
            try {
                com.urbanairship.push.d.b().a(tags);
                settings.storeStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", tags);
            } catch (Exception e) {
                throw new Exception("Could not register instance with Urban Airship.  Please make sure UA is set up correctly (check keys, etc).");
            }
        }
    }

    public static void registerClientEventId(SettingsStore settings, Integer appClientEventId) throws Exception {
        // A null id fails with NullPointerException on unboxing before this check.
        if (appClientEventId <= 0) {
            throw new Exception("Could not register client event id with Urban Airship.  Id name has not been set properly.");
        }

        Set<String> tags = settings.loadStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", null);
        if (tags == null) {
            tags = new HashSet<String>();
        }

        String tagClientEventId = "ClientEventId_" + String.valueOf(appClientEventId);

        // Unlike registerInstance, earlier ClientEventId_ tags are kept, so several can build up.
        if (!tags.contains(tagClientEventId)) {
            tags.add(tagClientEventId);

            try {
                com.urbanairship.push.d.b().a(tags);
                settings.storeStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", tags);
            } catch (Exception e) {
                throw new Exception("Could not register clientEventId with Urban Airship.  Please make sure UA is set up correctly (check keys, etc).");
            }

        }
    }

    public static void registerGroups(SettingsStore settings, Set<Integer> groupIds) throws Exception {
        Set<String> tags = new HashSet<String>();
        Set<String> tagSet = settings.loadStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", null);
        if (tagSet == null) {
            tagSet = new HashSet<String>();
        }

        // Every stored tag except Topic_ ones is kept, and topics are rebuilt from groupIds, so an
        // empty set removes all topics. For example, {InstanceId_7, Topic_1, Topic_3} with groups
        // {3, 5} becomes {InstanceId_7, Topic_3, Topic_5}.
        for (String tag : tagSet)
            if (!tag.startsWith("Topic_"))
                tags.add(tag);

        for (Integer id : groupIds) {
            tags.add("Topic_" + String.valueOf(id));
        }

        // The set is sent even when it matches what is already stored.
        try {
            com.urbanairship.push.d.b().a(tags);
            settings.storeStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", tags);
        } catch (Exception e) {
            throw new Exception("Could not register groups with Urban Airship.  Please make sure UA is set up correctly (check keys, etc).");
        }

    }

    public static Set<Integer> getTopicIds(SettingsStore settings) {
        Set<Integer> ret = new HashSet<Integer>();

        Set<String> tags = settings.loadStringSet("com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray", null);
        if (tags == null)
            return ret;

        // Each Topic_ tag's suffix is parsed, so Topic_12 gives 12. A non-numeric suffix throws
        // NumberFormatException.
        for (String tag : tags)
            if (tag.startsWith("Topic_"))
                ret.add(Integer.parseInt(tag.substring("Topic_".length())));

        return ret;
    }

    public static void enableLocationTracking(SettingsStore settings) {
        boolean locationOn = settings.getBoolean("Use this 'if' to determine whether or not UA Location Tracking should be enabled", true);
        if (locationOn) {

        }
    }

}
