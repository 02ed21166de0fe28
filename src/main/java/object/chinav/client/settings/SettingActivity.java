/*
 * Hosts the settings screen. It reads the camera type and uid from the launching intent, shows a
 * SettingMainFragment in the shared layout, binds the bridge service, and exposes the two values
 * through getters.
 */
package object.chinav.client.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;

public class SettingActivity extends BaseActivity{
	private String mCameraId;
	private int mCameraType;
	public String getCameraId() {
		return mCameraId;
	}
	public int getCameraType() {
		return mCameraType;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);

		// This runs before the fragment is created, so getCameraId and getCameraType return the
		// intent values from then on. A missing camera_type reads as 0.
		onInitParameters();

		SettingMainFragment fragment = new SettingMainFragment();
		replaceFragment(fragment);
		bindBridgeService();
	}
	private void onInitParameters() {
		Intent intent = getIntent();
		mCameraType = intent.getIntExtra("camera_type", 0);
		mCameraId = intent.getStringExtra("camera_uid");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (onOptionsHomeSelected(item)) {
            return true;
        }
		
		return super.onOptionsItemSelected(item);
	}
}
