package jp.gartenia.android.lib_mypermission;

import jp.gartenia.android.autorotatecontrolpro.R;

/**
 * Step number colours: active, and greyed out.
 */
public final class ColorRes {
    public static final int mp_textColor = R.color.mp_textColor;
    public static final int mp_textColor16 = R.color.mp_textColor16;
}
