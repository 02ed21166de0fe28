/*
 * Shows either the password-reset screen or the registration screen inside a shared layout, chosen
 * by the launching intent's "type" extra. onCreate registers the back-stack listener before
 * placing the fragment, so the title falls back to the login title whenever the back stack
 * empties. A missing or unrecognised type places no fragment.
 */
package object.chinav.client.user;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;

public class UserActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {


    /**
     * Intent extra key read in onCreateView; only TYPE_FORGOT and TYPE_REGISTER select a fragment.
     */
    public static final String TYPE = "type";

    public static final String TYPE_FORGOT = "forgot";
    public static final String TYPE_REGISTER = "register";

    @Override
    public void onBackStackChanged() {
        final FragmentManager fragmentManager = this.getFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Fires when the last entry is popped, or when none was ever added.
        if (count <= 0) {
            setTitle(R.string.user_title_login);
        }
    }

    private void onCreateView() {
        final Intent intent = getIntent();
        final String type = intent.getStringExtra(TYPE);

        // equals is called on the constant, so a null extra is safe and simply matches neither
        // branch.
        if (TYPE_FORGOT.equals(type)) {
            showForgotFragment();
        } else if (TYPE_REGISTER.equals(type)) {
            showRegisterFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        getFragmentManager().addOnBackStackChangedListener(this);
        onCreateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating items, so the menu is shown but holds nothing.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed by the BaseActivity helper; every other item goes to the
        // default handling.
        if (onOptionsHomeSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    private void showForgotFragment() {
        final UserForgotFragment fragment = new UserForgotFragment();
        replaceFragment(fragment);
    }

    private void showRegisterFragment() {
        final UserRegisterFragment fragment = new UserRegisterFragment();
        replaceFragment(fragment);
    }
}
