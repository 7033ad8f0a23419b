/*
 * Parcelable request carrying a token, app and device ids, zip code, region and an enabled flag.
 * The public constructor sets only the token; zip code, region and enabled have setters. appId and
 * deviceId are assigned only when a request is read back from a parcel. writeToParcel and the
 * private constructor share one field order.
 */
package com.dradetia.hot97summerjam.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class SyncRequest implements Parcelable {

    private String appId;
    private String deviceId;
    private String token;
    private String zipCode;
    private String region;
    private boolean enabled;

    /**
     * Leaves appId, deviceId, zipCode and region null and enabled false, so these are written as
     * nulls and 0 unless set.
     */
    public SyncRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
    
    public String getZipCode() {
        return this.zipCode;
    }
    
    public void setZipCode(String value) {
        this.zipCode = value;
    }
    
    public String getRegion() {
        return this.region;
    }
    
    public void setRegion(String value) {
        this.region = value;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appId);
        dest.writeString(this.deviceId);
        dest.writeString(this.token);
        dest.writeString(this.zipCode);
        dest.writeString(this.region);
        // Only a byte of 1 reads back as true in the parcel constructor.
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }

    public static final Parcelable.Creator<SyncRequest> CREATOR = new Parcelable.Creator<SyncRequest>() {
        public SyncRequest createFromParcel(Parcel p) {
            return new SyncRequest(p);
        }

        public SyncRequest[] newArray(int size) {
            return new SyncRequest[size];
        }
    };

    private SyncRequest(final Parcel p) {
        this.appId = p.readString();
        this.deviceId = p.readString();
        this.token = p.readString();
        this.zipCode = p.readString();
        this.region = p.readString();
        this.enabled = (p.readByte() == 1);
    }
}
