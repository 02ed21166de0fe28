/*
 * Hosts a single root fragment chosen by the "type" intent extra: timeline, album, groups, search,
 * or favorites as the fallback. The activity keeps that fragment in mRootFragment and lets it
 * build the options menu and handle its item clicks. It binds to the bridge service in onCreate
 * and unbinds in onDestroy.
 */
package object.chinav.client;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import object.chinav.client.fragment.AlbumFragment;
import object.chinav.client.global.FavoritesFragment;
import object.chinav.client.global.PublicSearchFragment;
import object.chinav.client.global.TimelineFragment;
import object.chinav.client.group.GroupListFragment;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;

public class CommonActivity extends BaseActivity {
	public static final String TYPE = "type";
	public static final String TYPE_FAVORITES = "favorites";
	public static final String TYPE_GROUPS = "groups";
	public static final String TYPE_SEARCH = "search";
	public static final String TYPE_TIMELINE = "timeline";
	private BaseFragment mRootFragment;
	
	@Override
	protected void onBridgeServiceConnected() {
		super.onBridgeServiceConnected();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // A blank title of spaces keeps the action bar title area empty.
        setTitle("   ");

        onCreateView();
        bindBridgeService();
    }

	private void onCreateView() {
        // Any unknown value, or a missing extra (null never equals a constant), falls through to
        // the favorites fragment.
        String fragmentType = getIntent().getStringExtra(TYPE);
        if (TYPE_TIMELINE.equals(fragmentType))
        	showTimelineFragment();
        else if ("album".equals(fragmentType))
        	showAlbumFragment();
        else if (TYPE_GROUPS.equals(fragmentType))
        	showGroupsFragment();
        else if (TYPE_SEARCH.equals(fragmentType))
        	showSearchFragment();
        else
        	showFavoritesFragment();
	}
	
    @Override
    protected void onDestroy() {
    	// Unbinds before the superclass teardown, pairing with the bind in onCreate.
    	unbindBridgeService();
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When a root fragment exists its return value replaces the superclass result, so the
        // fragment decides whether the menu is shown.
        boolean result = super.onCreateOptionsMenu(menu);
        if (mRootFragment != null)
        	result = mRootFragment.onCreateOptionsMenu(menu);
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (mRootFragment != null) {
    		// The fragment's return value is ignored; the superclass result is always what is
    		// returned.
    		mRootFragment.onOptionsItemSelected(item);
    	}
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Each show method stores the fragment before replacing, so menu callbacks reach the fragment
     * actually displayed.
     */
    private void showAlbumFragment() {
        mRootFragment = new AlbumFragment();
        replaceFragment(mRootFragment);
    }
    
    private void showFavoritesFragment() {
    	mRootFragment = new FavoritesFragment();
        replaceFragment(mRootFragment);
    }

    private void showGroupsFragment() {
    	mRootFragment = new GroupListFragment();
        replaceFragment(mRootFragment);
    }
    
    private void showTimelineFragment() {
    	mRootFragment = new TimelineFragment();
        replaceFragment(mRootFragment);
    }
    private void showSearchFragment() {
    	mRootFragment = new PublicSearchFragment();
        replaceFragment(mRootFragment);
    }
}
