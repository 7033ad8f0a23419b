// Stand-in for Urban Airship's AirshipConfigOptions (obfuscated as com.urbanairship.a_2): the
// fields UrbanAirshipUtils sets.
package com.urbanairship;

public class a_2 {
	public String g; // GCM sender id
	public boolean i;
	public String a_4; // app key
	public String b; // app secret
	public boolean l;
	public boolean j;
}
