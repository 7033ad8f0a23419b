/*
 * Reads the device's API level once, when the class loads, and keeps one boolean per threshold.
 * Callers test a constant instead of comparing SDK_INT each time, and the values never change
 * while the process lives.
 */
package com.dradetia.hot97summerjam;

import android.os.Build;

/**
 * Platform checks made once, as flags the code tests before it calls a newer API.
 */
public class AppConstants {
	public static final boolean sdkAtLeast5 = Build.VERSION.SDK_INT >= 5;
	public static final boolean sdkAtLeast8 = Build.VERSION.SDK_INT >= 8;
	public static final boolean sdkAtLeast9 = Build.VERSION.SDK_INT >= 9;
	public static final boolean sdkAtLeast11 = Build.VERSION.SDK_INT >= 11;
	public static final boolean sdkAtLeast14 = Build.VERSION.SDK_INT >= 14;
	public static final boolean sdkAtLeast16 = Build.VERSION.SDK_INT >= 16;
}
