/*
 * Splash screen that waits one second after becoming visible and then opens either the group main
 * screen or the default main screen, chosen by a mode string stored in the VisionManager cache.
 * setStartMode writes that string and getStartMode reads it back. The delay goes through
 * BaseActivity's handler as MSG_START, and the splash finishes itself once the next screen is
 * started.
 */
package object.chinav.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import object.chinav.client.common.VisionManager;
import object.chinav.client.group.GroupMainActivity;
import object.chinav.client.widget.BaseActivity;

public class StartActivity extends BaseActivity {
	
	protected static final String TAG = StartActivity.class.getSimpleName();
	
	public static final String START_GROUP_MODE = "group";
	public static final String START_PUBLIC_MODE = "public";
	public static final String START_MODE = "main_mode";
	public static final int MSG_START = 10001;
	
	/**
	 * Stores the mode under START_MODE; startMainActivity reads it on the next launch.
	 */
	public static void setStartMode(Context context, String mode) {
		VisionManager visionManager = VisionManager.get(context);
		visionManager.putCacheValue(START_MODE, mode);
	}
	
	public static String getStartMode(Context context) {
		VisionManager visionManager = VisionManager.get(context);
		return visionManager.getCacheString(START_MODE);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START:
			startMainActivity();
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// A new delayed MSG_START is posted each time the activity becomes visible.
		mBaseHandler.sendEmptyMessageDelayed(MSG_START, 1000);
	}
	
	public void startMainActivity() {
		Intent intent = null;
		String startMode = getStartMode(StartActivity.this);
		// Only the exact string "group" picks GroupMainActivity; null (nothing stored), "public"
		// or any other value opens MainActivity.
		if (START_GROUP_MODE.equals(startMode)) {
			intent = new Intent(StartActivity.this, GroupMainActivity.class);
		} else {
			intent = new Intent(StartActivity.this, MainActivity.class);	
		}
		
		startActivity(intent);
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		// Finishing removes the splash from the back stack.
		StartActivity.this.finish();
	}
}
