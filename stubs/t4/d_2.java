// Stand-in for the store's ReviewManagerFactory: a gives the review manager.
package t4;

import android.content.Context;

public class d_2 {

    public static c_2 a(Context context) {
        return new c_2();
    }
}
