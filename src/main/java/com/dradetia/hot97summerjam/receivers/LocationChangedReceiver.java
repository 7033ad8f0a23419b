/*
 * Relays location-manager broadcasts as app-level broadcasts. A provider-disabled update becomes a
 * PROVIDER_DISABLED broadcast. A location update is re-sent as LOCATION_RECEIVED with the Location
 * under the app's own extra key. Both checks run independently, so one intent can trigger both
 * broadcasts.
 */
package com.dradetia.hot97summerjam.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * A BroadcastReceiver used for receiving location related broadcasts.
 * <p>Locations are fired inside additional extras named, location</p>
 * <p>When the location provider is disabled, an intent is fired</p>
 */
public class LocationChangedReceiver extends BroadcastReceiver {
    protected static String TAG = "LocationChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // verify that the provider is enabled
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            // The default of true means only an explicit false counts as disabled. An extra that
            // is present but not a boolean is also treated as enabled.
            final boolean providerEnabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true);
            if(!providerEnabled) {
                // provider is disabled, let the app know
                context.sendBroadcast(new Intent("com.dradetia.intent.PROVIDER_DISABLED"));
            }
        }

        // process locations
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            final Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            final Intent locationIntent = new Intent("com.dradetia.intent.LOCATION_RECEIVED");
            locationIntent.putExtra("com.dradetia.intent.extras.LOCATION", location);
            context.sendBroadcast(locationIntent);
        }
    }
}
