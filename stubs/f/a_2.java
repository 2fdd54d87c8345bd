// Stand-in for AndroidX AppCompat's ActionBar: t sets display options, r a custom view from a layout.
package f;

import android.app.ActionBar;

public class a_2 {
    public final ActionBar actionBar;

    public a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void t(int options) {
        actionBar.setDisplayOptions(options);
    }

    public void r(int layoutId) {
        actionBar.setCustomView(layoutId);
    }
}
