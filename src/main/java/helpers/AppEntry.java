package helpers;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: the app's icon, label and package, and whether it keeps auto-rotate.
 */
public class AppEntry {
    public Drawable icon;
    public String label;
    public boolean checked;
    public String packageName;

    public AppEntry(Drawable icon, String label, boolean checked, String packageName) {
        this.icon = icon;
        this.label = label;
        this.checked = checked;
        this.packageName = packageName;
    }

    public void toggle() {
        checked = !checked;
    }
}
