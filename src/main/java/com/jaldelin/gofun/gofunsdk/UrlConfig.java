/*
 * Mutable static default page URL, about:blank unless a caller assigns another.
 */
package com.jaldelin.gofun.gofunsdk;

/** Page that {@link WebFragmentActivity} opens when it is started without an intent; no page is configured. */
public final class UrlConfig {
    public static String defaultUrl = "about:blank";
}
