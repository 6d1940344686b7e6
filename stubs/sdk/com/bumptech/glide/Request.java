// Helper of the obfuscated Glide stand-ins (c_2, g_2): a request builder under short names, handing on to Glide's
// RequestBuilder: a(model) = load, e(id) = placeholder, f(id) = error, a(view | target) = into.
package com.bumptech.glide;

import android.widget.ImageView;
import com.bumptech.glide.request.target.Target;

public class Request<T> {
    private RequestBuilder<T> builder;

    Request(RequestBuilder<T> builder) { this.builder = builder; }

    public Request<T> a(String model) { builder = builder.load(model); return this; }
    public Request<T> a(Integer resourceId) { builder = builder.load(resourceId); return this; }
    public Request<T> b(Object model) { builder = builder.load(model); return this; }
    public Request<T> e(int resourceId) { builder = builder.placeholder(resourceId); return this; }
    public Request<T> f(int resourceId) { builder = builder.error(resourceId); return this; }
    public void a(ImageView view) { builder.into(view); }
    public <Y extends Target<T>> Y a(Y target) { return builder.into(target); }
}
