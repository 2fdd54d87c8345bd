// Stand-in for AndroidX AppCompat's AppCompatActivity: J sets the support action bar, B gives it.
package f;

import android.app.Activity;
import android.widget.Toolbar;

public class b_2 extends Activity {

    public void J(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public a_2 B() {
        return getActionBar() == null ? null : new a_2(getActionBar());
    }
}
