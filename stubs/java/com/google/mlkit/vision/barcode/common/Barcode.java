/*
 * Stand-in for ML Kit's scanned code: the raw text the scanner read.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String raw;

    public Barcode(String raw) { this.raw = raw; }

    public String getRawValue() { return raw; }
}
