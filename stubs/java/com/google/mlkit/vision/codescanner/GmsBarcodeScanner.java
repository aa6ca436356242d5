/*
 * Stand-in for ML Kit's code scanner: the code a person would show the camera is the System
 * property "stubs.scan.code". With none set, the scan ends cancelled, as when the person backs
 * out of the scanner.
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {
    public Task<Barcode> startScan() {
        String code = System.getProperty("stubs.scan.code");
        return code == null ? Tasks.forCanceled() : Tasks.forResult(new Barcode(code));
    }
}
