// Stand-in for youth banner's BannerAdapter (names as the app calls them): a() = count, b(data) = page views,
// a(view, position) = bind; b() = context, c() = data, d() = inflater.
package com.youth.banner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public abstract class BannerAdapter {
    private final Context context;
    private final List<Object> data = new ArrayList<>();

    public BannerAdapter(Context context) { this.context = context; }

    public abstract int a();
    public abstract List<View> b(List<Object> data);
    public abstract void a(View view, int position);

    public Context b() { return context; }
    public List<Object> c() { return data; }
    public LayoutInflater d() { return LayoutInflater.from(context); }
}
