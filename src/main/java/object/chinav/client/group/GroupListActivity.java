/*
 * Shows a single GroupSearchFragment in the common layout and forwards menu creation and item
 * selection to it, so the fragment decides what the action bar offers.
 */
package object.chinav.client.group;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;

/**
 * Hosts GroupSearchFragment: looking up a group by its invite code, or creating one.
 */
public class GroupListActivity extends BaseActivity {

    private GroupSearchFragment mRootFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // A new fragment instance is created on every onCreate.
        mRootFragment = new GroupSearchFragment();
        replaceFragment(mRootFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The fragment's answer decides whether the menu is shown at all.
        return mRootFragment.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment's result is ignored; the item also goes to the base class, whose answer is
        // returned.
        mRootFragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
