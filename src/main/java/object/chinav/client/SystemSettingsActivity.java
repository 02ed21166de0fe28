/*
 * Settings screen with two single-choice groups: the decode mode (software or hardware) and when
 * to play HD (always, on Wi-Fi, never). Choices are saved in CacheManager under SETTINGS_DECODE
 * and SETTINGS_PLAY_HD and mirrored in two fields. The inner adapter builds its rows from those
 * fields and puts a check icon on the chosen row. A tap goes from onItemClick to onListItemClick,
 * which maps the row to a mode string; the selection handler stores the field, writes the cache
 * and rebuilds the list.
 */
package object.chinav.client;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.common.CacheManager;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

public class SystemSettingsActivity extends BaseActivity {
	
	public static final String SETTINGS_DECODE = "settings_decode_mode";
	public static final String SETTINGS_PLAY_HD = "settings_hd_mode";
	
	private SettingsListAdapter mListAdapter;
	
	/**
	 * Hold the raw stored strings, which are null when nothing was saved yet.
	 */
	private String mSettingsDecodeMode;
	private String mSettingsPlayMode;
	
	private CacheManager getCacheManager() {
		return CacheManager.get(this);
	}
	
	private String getSettingString(String key) {
		CacheManager cacheManager = getCacheManager();
		return cacheManager.getAsString(key);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_list);
		
		// The adapter's icon lookups read the two fields, so they are loaded before the adapter
		// exists.
		onLoadSettings();
		
		mListAdapter = new SettingsListAdapter(this);
		mListAdapter.onCreateListView(this);
	}
	
	private void onDecodeModeSelected(String mode) {
		mSettingsDecodeMode = mode;
		setSettingString(SETTINGS_DECODE, mode);
		
		reloadData();
	}
	
	/**
	 * The cases are the string resource ids given to addItem as row labels, so a row's id is its
	 * label resource; ids with no case do nothing.
	 */
	private void onListItemClick(int id) {
		switch (id) {
		case R.string.settings_play_hd_always:
			onPlayModeSelected("always");			
			break;
		case R.string.settings_play_hd_wifi:
			onPlayModeSelected("on_wifi");
			break;
		case R.string.settings_play_hd_never:
			onPlayModeSelected("never");
			break;
		case R.string.settings_decode_software:
			onDecodeModeSelected("software");
			break;
		case R.string.settings_decode_hardware:
			onDecodeModeSelected("hardware");
			break;
		}
	}
	
	private void onLoadSettings() {
		mSettingsDecodeMode = getSettingString(SETTINGS_DECODE);
		mSettingsPlayMode = getSettingString(SETTINGS_PLAY_HD);
	}
	
	private void onPlayModeSelected(String mode) {
		mSettingsPlayMode = mode;
		setSettingString(SETTINGS_PLAY_HD, mode);
		
		reloadData();
	}
	
	/**
	 * mListAdapter is null until onCreate assigns it.
	 */
	private void reloadData() {
		if (mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}
	
	private void setSettingString(String key, String value) {
		CacheManager cacheManager = getCacheManager();
		cacheManager.put(key, value);
	}
	
	public class SettingsListAdapter extends BaseListAdapter {

		public SettingsListAdapter(Context context) {
			super(context);
		}
		
		/**
		 * Maps the stored play mode to an index: "always" gives 0, "on_wifi" 1, "never" 2, and
		 * null or any other value falls back to 0, so "always" shows as chosen by default. With
		 * "on_wifi" only getSettingPlayArrow(1) returns the accept icon; indexes 0 and 2 get -1.
		 */
		private int getSettingPlayArrow(int id) {
			int settings = 0;
			if ("always".equals(mSettingsPlayMode)) {
				settings = 0;
			} else if ("on_wifi".equals(mSettingsPlayMode)) {
				settings = 1;
			} else if ("never".equals(mSettingsPlayMode)) {
				settings = 2;
			}
			
			return settings == id ? R.drawable.ic_action_accept : -1;
		}
		
		/**
		 * Same scheme with two values: "hardware" gives 1, while "software", null or anything else
		 * gives 0, so software is checked by default.
		 */
		private int getSettingPlayDecodeArrow(int id) {
			int settings = 0;
			if ("software".equals(mSettingsDecodeMode)) {
				settings = 0;
			} else if ("hardware".equals(mSettingsDecodeMode)) {
				settings = 1;
			}
			
			return settings == id ? R.drawable.ic_action_accept : -1;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Narrows the long row id back to the int resource id that onListItemClick switches
			// on.
			SystemSettingsActivity.this.onListItemClick((int) id);
		}

		@Override
		public void reloadData() {
			// The whole list is rebuilt on each change, so the check icon moves to the newly
			// chosen row.
			clearDataSet();
			
			addSectionPadding();

			// Rows appear in this order: padding, the decode header with two rows, a divider, the
			// play header with three rows, then padding.
			reloadSectionDecodeMode();
			reloadSectionPlayMode();

			addSectionPadding();
			
			notifyDataSetChanged();
		}
		
		private void reloadSectionDecodeMode() {
			addSectionHeader(R.string.settings_decode_mode);
			
			addItem(R.string.settings_decode_software, null, 0, getSettingPlayDecodeArrow(0));
			addItem(R.string.settings_decode_hardware, null, 0, getSettingPlayDecodeArrow(1));
			
			addSectionDivider();
		}

		private void reloadSectionPlayMode() {
			addSectionHeader(R.string.settings_play_hd_mode);
			
			addItem(R.string.settings_play_hd_always, null, 0, getSettingPlayArrow(0));
			addItem(R.string.settings_play_hd_wifi, null, 0, getSettingPlayArrow(1));
			addItem(R.string.settings_play_hd_never, null, 0, getSettingPlayArrow(2));
		}
	}
}
