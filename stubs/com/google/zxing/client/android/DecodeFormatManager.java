/*
 * Stands in for the Barcode Scanner's DecodeFormatManager (com.google.zxing.client.android, not
 * served), under the obfuscated name the app reads: c, the formats the scan screen decodes (QR
 * codes and the one-dimensional product and industrial codes).
 */
package com.google.zxing.client.android;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Vector;

public final class DecodeFormatManager {

	public static final Vector<BarcodeFormat> c = new Vector<BarcodeFormat>(Arrays.asList(
			BarcodeFormat.QR_CODE,
			BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
			BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF));

	private DecodeFormatManager() {
	}
}
