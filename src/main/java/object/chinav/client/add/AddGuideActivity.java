/*
 * A four-step wizard walks the user through adding a device: a start page, a choice of network,
 * Wi-Fi credentials, and a step that sends data as sound. The activity hosts one fragment class
 * for every step. Each "next" handler builds a new fragment, sets its step field, and pushes it
 * onto the back stack. The list adapter rebuilds the page from that step in onStart. Both list
 * clicks and the header's help button go through onListItemClick, keyed by string resource ids.
 * The Wi-Fi step captures connection info and a password and hands them to the voice step, which
 * encodes the BSSID bytes and password as tones played through VoicePlayer.
 */
package object.chinav.client.add;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import object.chinav.client.R;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.garritia.utils.StringUtils;

import voice.encoder.NumberEncoder;
import voice.encoder.VoicePlayer;

public class AddGuideActivity extends BaseActivity
{
	/**
	 * Step values read by the adapter's reloadData to pick which page to build. The next-step
	 * handlers advance them in order: 0, then 1, 2 and 3.
	 */
	public static final int						GUIDE_STEP_START			= 0;
	public static final int						GUIDE_STEP_NETWORK			= 1;
	public static final int						GUIDE_STEP_WIFI				= 2;
	public static final int						GUIDE_STEP_VOICE			= 3;

	@Override
	protected void onBroadcastReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// This action is registered in onCreate, so a broadcast of it from elsewhere closes the
		// whole wizard.
		if ("com.chinav.client.add.finish".equals(action))
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_common_without_actionbar);
		setTitle("   ");

		registerReceiver("com.chinav.client.add.finish");

		// The first page keeps the default step GUIDE_STEP_START and goes in through
		// replaceFragment, not showFragment.
		replaceFragment(new AddGuideFragment());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.add_guide, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			FragmentManager fm = getFragmentManager();

			// Up returns to the previous step while a pushed step is on the back stack. On the
			// first page the count is 0, so the event falls through to the superclass.
			if (fm.getBackStackEntryCount() > 0)
			{
				fm.popBackStack();

				return true;
			}
			break;

		case R.id.action_cancel:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showFragment(Fragment fragment, int transition)
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Arguments are enter, exit, pop-enter and pop-exit, so going back plays the reverse
		// slide.
		transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		// The new step is added over the previous one, which stays in the container. Popping
		// removes the top step and shows the earlier page again. Every entry is named by the same
		// simple class name.
		transaction.add(R.id.container, fragment);
		transaction.addToBackStack(fragment.getClass().getSimpleName());
		transaction.commit();
	}

	private void startSearchActivity()
	{
		startActivity(AddSearchActivity.class);
	}

	public static class AddGuideFragment extends BaseFragment
	{
		private ListViewAdapter		mListAdapter;
		/**
		 * Set by the creating handler before the fragment is shown, so onCreateView and reloadData
		 * already see the right step.
		 */
		private int					mCurrentStep	= GUIDE_STEP_START;
		private VoicePlayer			mVoicePlayer;
		/**
		 * Time of the last accepted sonic send. It starts at 0, so the first send always passes
		 * the two-second check.
		 */
		private long				mLastSendTime;

		/**
		 * For the voice step, both the Wi-Fi info and the password are copied in by
		 * onGuideWiFiNextStep rather than read again.
		 */
		private WifiInfo			mWifiInfo;
		private String				mWifiPassword;

		/**
		 * Splits a colon-separated address such as "01:23:45:67:89:ab" into six groups, joins them
		 * to "0123456789ab" and passes that to StringUtils.decodeHex. A null address, or any group
		 * count other than six, returns null, which sendSonic ignores.
		 */
		private byte[] decodeMacAddress(String mac)
		{
			byte[] bytes = null;

			if (mac != null)
			{
				String[] array = mac.split(":");

				if (array != null && array.length == 6)
				{
					mac = StringUtils.join(array, "");
					bytes = StringUtils.decodeHex(mac);
				}
			}

			return bytes;
		}

		public View getRootView()
		{
			return getView();
		}

		private void getWifiInfo()
		{
			WifiManager wm = (WifiManager) ((AddGuideActivity) getActivity()).getSystemService(Context.WIFI_SERVICE);
			// A snapshot taken once when the view is created. Later network changes are not seen
			// until a new Wi-Fi step is built.
			mWifiInfo = wm.getConnectionInfo(); // 获取Wifi连接信息
		}

		private String getWifiSSID()
		{
			return mWifiInfo != null ? mWifiInfo.getSSID() : null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			int layout = R.layout.fragment_add_base_list;
			View rootView = inflater.inflate(layout, container, false);

			// Only the Wi-Fi step queries the connection. Earlier steps leave mWifiInfo null, and
			// the voice step receives it from the Wi-Fi step.
			if (mCurrentStep == GUIDE_STEP_WIFI)
			{
				getWifiInfo();
			}

			// The adapter starts empty here and is filled by reloadData from onStart.
			mListAdapter = new ListViewAdapter(getActivity());

			ListView listView = (ListView) rootView.findViewById(R.id.listView);
			listView.setAdapter(mListAdapter);
			listView.setOnItemClickListener(mListAdapter);

			return rootView;
		}

		private void onEditPassword()
		{
			// The current password pre-fills the dialog. Empty input is ignored so the old value
			// stays. A non-empty value is stored and the page rebuilt so the password row shows
			// it.
			String oldPassword = mWifiPassword;
			BaseDialogListener listener = new BaseDialogListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String newPassword = getValue();

					if (!TextUtils.isEmpty(newPassword))
					{
						AddGuideFragment.this.mWifiPassword = newPassword;
						AddGuideFragment.this.reloadData();
					}
				}
			};
			int title = R.string.settings_wifi_password;
			((AddGuideActivity) getActivity()).showEditDialog(title, oldPassword, listener);
		}

		private void onGuideNetworkHelp()
		{
			String title = getString(R.string.add_guide_alert_message);
			int messageId = R.string.add_guide_network_message;
			((AddGuideActivity) getActivity()).showAlertDialog(title, getString(messageId));
		}

		private void onGuideNetworkLan()
		{
			((AddGuideActivity) getActivity()).startSearchActivity();
		}

		private void onGuideNetworkNextStep()
		{
			AddGuideFragment fragment = new AddGuideFragment();
			fragment.mCurrentStep = GUIDE_STEP_WIFI;
			((AddGuideActivity) getActivity()).showFragment(fragment);
		}

		private void onGuideStartHelp()
		{
			String title = getString(R.string.add_guide_alert_message);
			int messageId = R.string.add_guide_start_message;
			((AddGuideActivity) getActivity()).showAlertDialog(title, getString(messageId));
		}

		private void onGuideStartNextStep()
		{
			AddGuideFragment fragment = new AddGuideFragment();
			fragment.mCurrentStep = GUIDE_STEP_NETWORK;
			((AddGuideActivity) getActivity()).showFragment(fragment);
		}

		private void onGuideVoiceHelp()
		{
			String title = getString(R.string.add_guide_alert_message);
			int messageId = R.string.add_guide_voice_message;
			((AddGuideActivity) getActivity()).showAlertDialog(title, getString(messageId));
		}

		private void onGuideVoiceNextStep()
		{
			((AddGuideActivity) getActivity()).finish();
			((AddGuideActivity) getActivity()).startSearchActivity();
		}

		private void onGuideWiFiHelp()
		{
			String title = getString(R.string.add_guide_alert_message);
			int messageId = R.string.add_guide_wifi_message;
			((AddGuideActivity) getActivity()).showAlertDialog(title, getString(messageId));
		}

		private void onGuideWiFiNextStep()
		{
			// Checks run in order: first a Wi-Fi connection (info present and a non-empty BSSID),
			// then a password of at least 8 characters. For example, "1234567" has 7 and is
			// rejected. Only when both pass is the voice step built, carrying both values.
			if (mWifiInfo == null || TextUtils.isEmpty(mWifiInfo.getBSSID()))
			{
				int messageId = R.string.add_guide_wifi_no_wifi;
				String title = getString(R.string.add_guide_alert_message);
				((AddGuideActivity) getActivity()).showAlertDialog(title, getString(messageId));
			}
			else if (mWifiPassword == null || mWifiPassword.length() < 8)
			{
				int messageId = R.string.add_guide_wifi_password_wrong;
				String title = getString(R.string.add_guide_alert_message);
				((AddGuideActivity) getActivity()).showAlertDialog(title, getString(messageId));
			}
			else
			{
				AddGuideFragment fragment = new AddGuideFragment();
				fragment.mCurrentStep = GUIDE_STEP_VOICE;
				fragment.mWifiPassword = mWifiPassword;
				fragment.mWifiInfo = mWifiInfo;
				((AddGuideActivity) getActivity()).showFragment(fragment);
			}
		}

		private void onListItemClick(long id)
		{
			// Item ids are the string resource ids the adapter added the rows with, and the help
			// button passes mButtonMoreId, so one switch serves both click paths.
			switch ((int) id)
			{
			case R.string.add_guide_network_help:
				onGuideNetworkHelp();
				break;

			case R.string.add_guide_network_lan:
				onGuideNetworkLan();
				break;

			case R.string.add_guide_network_next:
				onGuideNetworkNextStep();
				break;

			case R.string.add_guide_start_help:
				onGuideStartHelp();
				break;

			case R.string.add_guide_start_next:
				onGuideStartNextStep();
				break;

			case R.string.add_guide_voice_help:
				onGuideVoiceHelp();
				break;

			case R.string.add_guide_voice_next:
				onGuideVoiceNextStep();
				break;

			case R.string.add_guide_wifi_help:
				onGuideWiFiHelp();
				break;

			case R.string.add_guide_wifi_next:
				onGuideWiFiNextStep();
				break;

			case R.string.add_guide_wifi_password:
				onEditPassword();
				break;

			case R.string.add_guide_voice_send:
				onSendVoice();
				break;
			}
		}

		private void onSendVoice()
		{
			if (mVoicePlayer == null)
			{
				// The player is created on the first send and reused by later sends.
				mVoicePlayer = new VoicePlayer();
			}

			if (mWifiInfo != null)
			{
				// The BSSID may not decode, giving null; sendSonic then returns without playing.
				byte[] mac = decodeMacAddress(mWifiInfo.getBSSID());

				sendSonic(mac, mWifiPassword);
			}
		}

		@Override
		public void onStart()
		{
			super.onStart();

			// Rebuilding on every start also refreshes a page shown again after the step above it
			// is popped.
			reloadData();
		}

		private void reloadData()
		{
			// The dialog callback can arrive when the fragment is no longer attached, so the
			// rebuild is skipped then.
			if (!isFragmentDetached())
			{
				mListAdapter.reloadData();
			}
		}

		private void sendSonic(byte[] mac, String password)
		{
			// Accepts addresses of at most 6 bytes and any non-null password, including an empty
			// one.
			if ((mac == null) || (mac.length > 6) || (password == null))
			{
				return;
			}

			long currentTime = System.currentTimeMillis();

			// Ignore repeated sends within two seconds
			if (Math.abs(currentTime - mLastSendTime) < 2000)
			{
				return;
			}
			else
			{
				mLastSendTime = currentTime;
			}

			// Copies the first mac.length bytes into a new array of the same length; a six-byte
			// BSSID gives a six-byte copy. A zero-length address matches no branch, so bytes stays
			// null.
			byte[] bytes = null;

			if (mac.length == 2)
			{
				byte b0 = mac[0];
				byte b1 = mac[1];

				bytes = new byte[] { b0, b1 };
			}
			else if (mac.length == 3)
			{
				byte b0 = mac[0];
				byte b1 = mac[1];
				byte b2 = mac[2];

				bytes = new byte[] { b0, b1, b2 };
			}
			else if (mac.length == 4)
			{
				byte b0 = mac[0];
				byte b1 = mac[1];
				byte b2 = mac[2];
				byte b3 = mac[3];

				bytes = new byte[] { b0, b1, b2, b3 };
			}
			else if (mac.length == 5)
			{
				byte b0 = mac[0];
				byte b1 = mac[1];
				byte b2 = mac[2];
				byte b3 = mac[3];
				byte b4 = mac[4];

				bytes = new byte[] { b0, b1, b2, b3, b4 };
			}
			else if (mac.length == 6)
			{
				byte b0 = mac[0];
				byte b1 = mac[1];
				byte b2 = mac[2];
				byte b3 = mac[3];
				byte b4 = mac[4];
				byte b5 = mac[5];

				bytes = new byte[] { b0, b1, b2, b3, b4, b5 };
			}
			else if (mac.length == 1)
			{
				byte b0 = mac[0];

				bytes = new byte[] { b0 };
			}

			// Builds 19 tones 200 Hz apart: freqs[i] = 6500 + 200 * i, so freqs[18] is 6500 + 3600
			// = 10100 Hz.
			final int BASE_FREQ = 6500;
			int[] freqs = new int[19];
			freqs[0] = BASE_FREQ;

			for (int i = 0; i < 18; i++)
			{
				freqs[i + 1] = freqs[i] + 200;
			}

			mVoicePlayer.setFreqs(freqs);

			// The encoded address-and-password string is what the player turns into tones using
			// the frequencies set just above.
			String source = NumberEncoder.encodeMacWiFi(bytes, password);

			mVoicePlayer.play(source, 2, 1000);
		}

		private class ListViewAdapter extends BaseListAdapter implements View.OnClickListener
		{
			/**
			 * The string id of the current page's help button, kept so a click on it routes
			 * through onListItemClick like a list row.
			 */
			private int	mButtonMoreId;

			public ListViewAdapter(Context context)
			{
				super(context);
			}

			/**
			 * Writes straight into the fragment's fixed header views rather than adding list rows.
			 * An icon id of 0 or less leaves the image unchanged.
			 */
			private void addHeader(int titleId, int subtitleId, int iconId)
			{
				String title = AddGuideFragment.this.getString(titleId);
				UIUtils.setText(AddGuideFragment.this.getRootView(), R.id.textTitle, title);

				String subtitle = AddGuideFragment.this.getString(subtitleId);
				UIUtils.setText(AddGuideFragment.this.getRootView(), R.id.textSubtitle, subtitle);

				ImageView imageView = UIUtils.findImageView(AddGuideFragment.this.getRootView(), R.id.imageIcon);

				if (imageView != null && iconId > 0)
				{
					imageView.setImageResource(iconId);
				}
			}

			/**
			 * Fills the single buttonMore view, adds no row and returns null. The padding argument
			 * is not used. Each page calls this once, and the last call sets which id a click
			 * reports.
			 */
			private ListItemData addHelpItem(int id, int padding)
			{
				String text = AddGuideFragment.this.getString(id);
				UIUtils.setText(AddGuideFragment.this.getRootView(), R.id.buttonMore, text);
				UIUtils.setClickListener(AddGuideFragment.this.getRootView(), R.id.buttonMore, this);

				mButtonMoreId = id;

				return null;
			}

			/**
			 * The two add-next helpers differ only in row layout. The row's id is the string id,
			 * which onItemClick passes back.
			 */
			private ListItemData addNextItem(int id, int padding)
			{
				int layout = R.layout.list_item_button_noborder;

				return addItem(id, null, 0, 0, layout, padding);
			}

			private ListItemData addNextItem2(int id, int padding)
			{
				int layout = R.layout.list_item_detail;

				return addItem(id, null, 0, 0, layout, padding);
			}

			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.buttonMore:
					onListItemClick(mButtonMoreId);
					break;
				}
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onListItemClick(id);
			}

			@Override
			public void reloadData()
			{
				// Clearing first keeps repeated reloads from duplicating rows. A step value
				// outside the four constants leaves the list empty.
				clearDataSet();

				if (mCurrentStep == GUIDE_STEP_START)
				{
					reloadPageStart();
				}
				else if (mCurrentStep == GUIDE_STEP_NETWORK)
				{
					reloadPageNetwork();
				}
				else if (mCurrentStep == GUIDE_STEP_WIFI)
				{
					reloadPageWiFi();
				}
				else if (mCurrentStep == GUIDE_STEP_VOICE)
				{
					reloadPageVoice();
				}

				notifyDataSetChanged();
			}

			private void reloadPageNetwork()
			{
				int icon = R.drawable.ic_l_listen;
				int title = R.string.add_guide_network_title;
				int subtitle = R.string.add_guide_network_subtitle;
				addHeader(title, subtitle, icon);
				addHelpItem(R.string.add_guide_network_help, 16);
				addNextItem(R.string.add_guide_network_lan, 16);
				addNextItem(R.string.add_guide_network_next, 16);
			}

			private void reloadPageStart()
			{
				int icon = R.drawable.ic_l_camera;
				int title = R.string.add_guide_start_title;
				int subtitle = R.string.add_guide_start_subtitle;
				addHeader(title, subtitle, icon);
				addHelpItem(R.string.add_guide_start_help, 16);
				addNextItem(R.string.add_guide_start_next, 16);
			}

			private void reloadPageVoice()
			{
				int icon = R.drawable.ic_l_remote;
				int title = R.string.add_guide_voice_title;
				int subtitle = R.string.add_guide_voice_subtitle;
				addHeader(title, subtitle, icon);
				addSectionPadding();
				// The send row's id is add_guide_voice_send, which onListItemClick maps to
				// onSendVoice.
				addButton(R.string.add_guide_voice_send);
				addSectionPadding();
				addHelpItem(R.string.add_guide_voice_help, 16);
				addNextItem(R.string.add_guide_voice_next, 16);
			}

			private void reloadPageWiFi()
			{
				int icon = R.drawable.ic_l_wifi;
				int title = R.string.add_guide_wifi_title;
				int subtitle = R.string.add_guide_wifi_subtitle;
				addHeader(title, subtitle, icon);
				addHelpItem(R.string.add_guide_wifi_help, HIDE_DIVIDER);
				addSectionDivider();
				title = R.string.add_guide_wifi_ssid;

				String ssid = AddGuideFragment.this.getWifiSSID();

				// With no SSID, a single row shows the empty-Wi-Fi text and no password row is
				// offered. The item is null-checked before use. When connected, the SSID and
				// password rows appear; the password subtitle is null until the user edits it.
				if (TextUtils.isEmpty(ssid))
				{
					String text = AddGuideFragment.this.getString(R.string.add_guide_wifi_empty);
					ListItemData item = addNextItem2(title, HIDE_DIVIDER);

					if (item != null)
					{
						item.setSubTitle(text);
					}
				}
				else
				{
					addNextItem2(title, 16).setSubTitle(ssid);
					title = R.string.add_guide_wifi_password;
					addNextItem2(title, HIDE_DIVIDER).setSubTitle(mWifiPassword);
				}

				addSectionDivider();
				addNextItem(R.string.add_guide_wifi_next, 16);
			}
		}
	}
}
