/*
 * Re-exports the two layout ids from the app's generated R class under the library package.
 */
package jp.gartenia.android.lib_mypermission;

import jp.gartenia.android.autorotatecontrolpro.R;

/**
 * The permission screen's layouts.
 */
public final class LayoutRes {
    public static final int mp_activity_permission = R.layout.mp_activity_permission;
    public static final int mp_access_dialog = R.layout.mp_access_dialog;
}
