// Stand-in for AndroidX AppCompat's ActionBar, on the platform's action bar.
package androidx.appcompat.app;

/**
 * Concrete and forwarding to the platform, unlike AppCompat's abstract ActionBar.
 */
public class ActionBar {
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    public final android.app.ActionBar actionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayOptions(int options) {
        actionBar.setDisplayOptions(options);
    }

    public void setCustomView(int layoutId) {
        actionBar.setCustomView(layoutId);
    }
}
