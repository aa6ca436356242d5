/*
 * Stand-in for ML Kit's code scanner, which needs the camera (a device) and Google Play
 * services. It hands out the stand-in GmsBarcodeScanner.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context) { return new GmsBarcodeScanner(); }
}
