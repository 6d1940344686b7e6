// Stand-in for youth banner's page-animation holder under its obfuscated name (in no release): a = plain paging.
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

public class b_2 {
    public static final Class<? extends ViewPager.PageTransformer> a = Plain.class;

    public static class Plain implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {}
    }
}
