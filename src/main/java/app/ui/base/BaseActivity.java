package app.ui.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Root of the app's activities: the plain AppCompat host that the login screens use directly and
 * that {@link BaseFragmentHostActivity} builds the fragment-host behaviour on.
 */
public class BaseActivity extends AppCompatActivity {
}
