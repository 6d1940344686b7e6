package com.zxing.google;

/** A decoded barcode as the activation scanner reports it: its format and text. */
public class ScanResult {
    private final DecodeFormat barcodeFormat;
    private final String text;

    public ScanResult(com.google.zxing.Result decoded) {
        barcodeFormat = DecodeFormat.valueOf(decoded.getBarcodeFormat().name());
        text = decoded.getText();
    }

    public DecodeFormat getBarcodeFormat() { return barcodeFormat; }

    public String getText() { return text; }
}
