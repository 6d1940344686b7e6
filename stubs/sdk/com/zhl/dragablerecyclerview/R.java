// Stand-in for the R class of the dragablerecyclerview library module that XRecyclerView came from: the id of the
// tag line that XRefreshHeader builds in code.
package com.zhl.dragablerecyclerview;

public final class R {
    public static final class id {
        public static final int header_tag = 0x7e000001;
    }
}
