// Stand-in for the R class of the indoor-map library module (package com.amap.im.demo) that IMFloorListView
// was built against: its resources are the app's own.
package com.amap.im.demo;

public final class R {
    public static final class layout {
        public static final int indoor_floor_item = com.lorrelix.homeinn.R.layout.indoor_floor_item;
    }

    public static final class id {
        public static final int indoor_floor_flag = com.lorrelix.homeinn.R.id.indoor_floor_flag;
        public static final int indoor_floor_nano = com.lorrelix.homeinn.R.id.indoor_floor_nano;
        public static final int indoor_floor_up = com.lorrelix.homeinn.R.id.indoor_floor_up;
        public static final int indoor_floor_down = com.lorrelix.homeinn.R.id.indoor_floor_down;
        public static final int indoor_floor_list_container = com.lorrelix.homeinn.R.id.indoor_floor_list_container;
        public static final int indoor_floor_list = com.lorrelix.homeinn.R.id.indoor_floor_list;
    }
}
