package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {

        public static int fastScrollEnabled = 2130969115;

        public static int fastScrollHorizontalThumbDrawable = 2130969116;

        public static int fastScrollHorizontalTrackDrawable = 2130969117;

        public static int fastScrollVerticalThumbDrawable = 2130969118;

        public static int fastScrollVerticalTrackDrawable = 2130969119;

        public static int layoutManager = 2130969282;

        public static int recyclerViewStyle = 2130969655;

        public static int reverseLayout = 2130969667;

        public static int spanCount = 2130969764;

        public static int stackFromEnd = 2130969776;

        private attr() {
        }
    }

    public static final class dimen {

        public static int fastscroll_default_thickness = 2131165467;

        public static int fastscroll_margin = 2131165468;

        public static int fastscroll_minimum_range = 2131165469;

        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165477;

        public static int item_touch_helper_swipe_escape_max_velocity = 2131165478;

        public static int item_touch_helper_swipe_escape_velocity = 2131165479;

        private dimen() {
        }
    }

    public static final class id {

        public static int item_touch_helper_previous_elevation = 2131362502;

        private id() {
        }
    }

    public static final class styleable {

        public static int[] RecyclerView;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        static {
            int[] attrs = new int[12];
            attrs[0] = 16842948;
            attrs[1] = 16842987;
            attrs[2] = 16842993;
            attrs[3] = 2130969115;
            attrs[4] = 2130969116;
            attrs[5] = 2130969117;
            attrs[6] = 2130969118;
            attrs[7] = 2130969119;
            attrs[8] = 2130969282;
            attrs[9] = 2130969667;
            attrs[10] = 2130969764;
            attrs[11] = 2130969776;
            RecyclerView = attrs;
        }

        private styleable() {
        }
    }
}
