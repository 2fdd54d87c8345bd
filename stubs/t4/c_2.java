// Stand-in for the store's in-app ReviewManager. No store runs here: a requests a review and b
// launches it, both complete at once, the launch with nothing shown.
package t4;

import android.app.Activity;

import q3.j_2;

public class c_2 {

    public j_2<b_2> a() {
        return new j_2<>(new b_2());
    }

    public j_2<Void> b(Activity activity, b_2 reviewInfo) {
        return new j_2<>(null);
    }
}
