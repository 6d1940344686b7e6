package com.zxing.google;

/** A decoded barcode: its format and text. */
public class Result {
    private final BarcodeFormat barcodeFormat;
    private final String text;

    public Result(com.google.zxing.Result decoded) {
        barcodeFormat = BarcodeFormat.valueOf(decoded.getBarcodeFormat().name());
        text = decoded.getText();
    }

    public BarcodeFormat getBarcodeFormat() { return barcodeFormat; }

    public String getText() { return text; }
}
