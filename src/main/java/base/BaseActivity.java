package base;

import android.app.Activity;

/**
 * The activity the permission library's screens extend.
 */
public class BaseActivity extends Activity {
}
