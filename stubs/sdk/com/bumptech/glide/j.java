// Stand-in for an obfuscated Glide options name (in no release): a(model) gives the request options for loading
// that model into the banner; Glide's defaults.
package com.bumptech.glide;

import com.bumptech.glide.request.RequestOptions;

public class j {
    public static RequestOptions a(Object model) { return new RequestOptions(); }
}
