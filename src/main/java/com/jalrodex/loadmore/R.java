package com.jalrodex.loadmore;

public final class R {

    public static final class layout {
        public static final int view_loadmore = 2130968662;
    }
    public static final class id {
        public static final int item_loadmore_placeholder = 2131558686;
        public static final int item_loadmore_retry = 2131558687;
        public static final int item_data_complete = 2131558688;
        public static final int item_loadmore_loading = 2131558689;
        public static final int item_data_empty = 2131558690;
        public static final int item_data_error = 2131558691;
        public static final int item_time_out = 2131558692;
        public static final int item_network_error = 2131558693;
        //自定义异常界面显示容器id
        public static final int item_custom_exception = 2131558694;
    }

}
