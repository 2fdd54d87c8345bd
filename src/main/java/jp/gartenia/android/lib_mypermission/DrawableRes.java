package jp.gartenia.android.lib_mypermission;

import jp.gartenia.android.autorotatecontrolpro.R;

/**
 * Step number backgrounds: active, and greyed out.
 */
public final class DrawableRes {
    public static final int mp_rounded_textview = R.drawable.mp_rounded_textview;
    public static final int mp_rounded_textview2 = R.drawable.mp_rounded_textview2;
}
