// Stand-in for an obfuscated Glide entry name (in no release): a(activity) / b(context) = Glide.with(...);
// a(model) loads a Drawable; a(options) applies request options (see j) first. Hands on to Glide.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.request.RequestOptions;

public class g_2 {
    private final RequestManager manager;
    private RequestOptions options = new RequestOptions();

    private g_2(RequestManager manager) { this.manager = manager; }

    public static g_2 a(Activity activity) { return new g_2(Glide.with(activity)); }
    public static g_2 b(Context context) { return new g_2(Glide.with(context)); }

    public g_2 a(RequestOptions options) { this.options = options; return this; }
    public Request<Drawable> a(String model) { return new Request<>(manager.load(model).apply(options)); }
    public Request<Drawable> b(Object model) { return new Request<>(manager.load(model).apply(options)); }
}
