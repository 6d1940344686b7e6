// Stand-in for an obfuscated Glide target name (in no release): a CustomTarget whose callbacks hand on to a(...).
package com.bumptech.glide.e.a;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class c<T> extends CustomTarget<T> {
    public c() {}

    public c(int width, int height) { super(width, height); }

    @Override
    public void onResourceReady(T resource, Transition<? super T> transition) {
        a(resource, transition == null ? null : new com.bumptech.glide.e.b.b.Of<T>(transition));
    }

    /** The resource is ready. */
    public void a(T resource, com.bumptech.glide.e.b.b<? super T> transition) {}

    @Override
    public void onLoadCleared(Drawable placeholder) { a(placeholder); }

    /** The load was cleared; the view must drop the resource. */
    public abstract void a(Drawable placeholder);
}
