/*
 * Shows the About screen: a version label plus a list with about-us, feedback and version-check
 * rows. Each click maps to an action through the row's title string id. On creation it asks
 * VersionManager for the latest version. Both the async callback and the immediate call rebuild
 * the list, so the version row reflects whatever check state VersionManager currently holds. The
 * check starts before the adapter exists, so rebuilds must tolerate a null adapter.
 */
package object.chinav.client;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.common.VersionManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
	private AboutListAdapter mListAdapter;
	private VersionManager mVersionManager;
	
	/**
	 * Rebuilds the list twice: once right away to show the current (possibly in-progress) check
	 * state, and again from the callback when loading finishes, whatever the result state.
	 */
	private void checkLastVersion() {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int requestId, int resultState, JSONObject jsonData) {
				reloadData();
			}
		};
		mVersionManager.getLatestVersion(this, callback);
		reloadData();
	}
	
	/**
	 * Joins the app name, " V" and the version name, so an app called "Cam" at version "2.1" shows
	 * "Cam V2.1".
	 */
	private String getVersionInfo() {
		String value = getString(R.string.app_name);
		value = "" + value + " V";
		value = "" + value + AndroidUtils.getAppVersionName(getActivity());
		return value;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must be set before checkLastVersion, which calls it immediately.
        mVersionManager = VersionManager.shareInstance(getActivity());
        checkLastVersion();
        
        setContentView(R.layout.activity_about);
    	// The adapter is created only after checkLastVersion, which is why reloadData checks it
    	// for null.
    	mListAdapter = new AboutListAdapter(this);
    	mListAdapter.onCreateListView(this);
        setViewText(R.id.logoTextView, getVersionInfo());
    }
    
    /**
     * The argument is the clicked row's id, matched against the title resources that the adapter's
     * reloadData passes to addItem; unmatched ids do nothing.
     */
    private void onListItemClick(int titleId) {
    	switch (titleId) {
		case R.string.action_about_us:
	    	startAboutWebActivity();
			break;
		case R.string.action_feedback:
			startFeedbackActivity();
			break;
		case R.string.action_version_check:
			onVersionCheckClick();
			break;
		default:
			break;
		}
    }
    
    private void onVersionCheckClick() {
    	// The check state is a string resource id; only version_has_new opens the upgrade dialog,
    	// and any other state restarts the check.
    	int checkState = mVersionManager.getVersionCheckState();
    	if (checkState == R.string.version_has_new) {
    		mVersionManager.showUpgradeConfirmDialog(this);
    	} else {
    		checkLastVersion();
    	}
    }
    
    private void reloadData() {
    	// Null during the first checkLastVersion call in onCreate, since the adapter is not built
    	// yet.
    	if (mListAdapter != null) mListAdapter.reloadData();
    }
    
    private void startAboutWebActivity() {
        String title = getString(R.string.action_about);
        String url = VisionManager.get(this).getAboutURL();
        startWebActivity(title, url);
    }
    
    private void startFeedbackActivity() {
    	VisionManager visionManager = VisionManager.get(getActivity());
        String title = getString(R.string.action_feedback);
        String url = visionManager.getFeedbackURL();
        startWebActivity(title, url);
    }
    
    public class AboutListAdapter extends BaseListAdapter {
    	public AboutListAdapter(Context context) {
    		super(context);
    	}
    	
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		onListItemClick((int) id);
    	}
    	
    	@Override
    	public void reloadData() {
    		// Clears every row and re-adds them in a fixed order (padding, about section, version
    		// row, padding), so repeated calls never duplicate entries.
    		clearDataSet();

    		addSectionPadding().setDivider(16);
    		reloadSectionAbout();
    		reloadSectionVersion();
    		
    		addSectionPadding();
    		notifyDataSetChanged();
    	}
    	
    	private void reloadSectionAbout() {
    		addItem(R.string.action_about_us, null, 0, R.drawable.ic_arrow_right, R.layout.list_item_detail, 16);
    		addItem(R.string.action_feedback, null, 0, R.drawable.ic_arrow_right, R.layout.list_item_detail, 16);
    	}
    	
    	private void reloadSectionVersion() {
    		int checkState = mVersionManager.getVersionCheckState();
    		// A positive state is shown as that string resource beside the row; zero or below
    		// shows no subtitle.
    		String title = checkState > 0 ? getString(checkState) : null;
    		// The "new" badge icon appears only when a newer version is known; otherwise 0 means
    		// no icon.
    		int icon = (checkState == R.string.version_has_new) ? R.drawable.icon_more_new : 0;
    		addItem(R.string.action_version_check, title, 0, icon).setDivider(16);
    	}
    }
}
