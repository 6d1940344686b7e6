// Stand-in for youth banner's Banner (names as the app calls them; in no release): a paged image banner.
// a(loader), a(listener), a(pageAnimation), a(autoPlay), a(images) configure; e() builds the pages; f()/g() start and
// stop auto-play. a(), b(), c(), d() are set-up calls whose effect the callers don't rely on.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private static final long DELAY = 2000;
    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> images = new ArrayList<>();
    private com.youth.banner.b.a_2 loader;
    private com.youth.banner.a.a_2 listener;
    private boolean autoPlay = true;
    private boolean playing;

    /**
     * Auto-play keeps running while the user drags a page, because this stub does not override
     * touch handling; youth banner's own Banner stops auto-play when a touch goes down and starts
     * it again when the touch is released.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (playing && count > 1) {
                // From the last page this jumps straight back to page 0, so the pager animates
                // backwards across the pages; youth banner's own Banner adds an extra page at each
                // end and jumps without animation, so its loop keeps moving forward.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
                handler.postDelayed(this, DELAY);
            }
        }
    };

    public Banner(Context context) { this(context, null); }

    public Banner(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Banner a() { return this; }
    public Banner b() { return this; }
    public Banner c() { return this; }
    public Banner d() { return this; }

    public Banner a(com.youth.banner.b.a_2 imageLoader) { loader = imageLoader; return this; }

    public Banner a(com.youth.banner.a.a_2 bannerListener) { listener = bannerListener; return this; }

    public Banner a(Class<? extends ViewPager.PageTransformer> animation) {
        try {
            pager.setPageTransformer(true, animation.newInstance());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Banner a(boolean isAutoPlay) { autoPlay = isAutoPlay; return this; }

    public Banner a(List<?> imageUrls) {
        images.clear();
        if (imageUrls != null) images.addAll(imageUrls);
        return this;
    }

    /** Builds one page per image and starts auto-play when it is on. */
    public Banner e() {
        final List<Object> shown = new ArrayList<>(images);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() { return shown.size(); }

            @Override
            public boolean isViewFromObject(View view, Object object) { return view == object; }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (loader != null) loader.a(getContext(), shown.get(position), view);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.a(position);
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        if (autoPlay) f();
        return this;
    }

    /** Starts auto-play. */
    public void f() {
        if (!autoPlay) return;
        g();
        playing = true;
        handler.postDelayed(next, DELAY);
    }

    /** Stops auto-play. */
    public void g() {
        playing = false;
        handler.removeCallbacks(next);
    }
}
