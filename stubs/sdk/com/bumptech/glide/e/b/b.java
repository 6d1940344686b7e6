// Stand-in for an obfuscated Glide transition name (in no release): a Transition; Of hands on to Glide's own.
package com.bumptech.glide.e.b;

import com.bumptech.glide.request.transition.Transition;

public interface b<R> extends Transition<R> {
    final class Of<R> implements b<R> {
        private final Transition<? super R> real;

        public Of(Transition<? super R> real) { this.real = real; }

        @Override
        @SuppressWarnings("unchecked")
        public boolean transition(R current, ViewAdapter adapter) { return ((Transition<R>) real).transition(current, adapter); }
    }
}
