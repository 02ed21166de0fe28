/*
 * Shows a camera's current Wi-Fi network, lists the access points the camera can scan, and sends a
 * chosen network's settings to the camera over its PPP channel. Replies arrive through
 * onMessageNotify as a PPPManager listener. They are parsed into mCurrentWifiSettings or mScanList
 * and turned into message codes on mBaseHandler, which handleMessage uses to redraw the list,
 * start a scan after settings are read, and hide the progress. Picking a list row fills
 * mNewWifiSettings, a dialog asks for a password or confirmation, and onConnectTo sends it. The
 * CGI_IESET_WIFI reply ends in a success dialog or a toast.
 */
package object.chinav.client.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import object.chinav.client.R;
import object.chinav.client.common.BundleWrapper;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import vstc2.nativecaller.PPPChannel.CgiCommand;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;
import vstc2.nativecaller.WifiSettings;

@SuppressLint("InflateParams")
public class SettingWifiActivity
	extends BaseActivity
	implements PPPManager.OnMessageListener
{
	private static final String TAG = "SettingWifiActivity";
	
    /**
     * Handler code for channel status changes; the status travels in arg1 and is handed to
     * onCameraChannelStateChange.
     */
    public static final int MSG_PPPP_STATUS = 10000;

    /**
     * Delay in milliseconds before MSG_TIMEOUT hides the progress started in onCreate, whether or
     * not any reply has come.
     */
    private static final int INIT_TIMEOUT = 10000;

    /**
     * Posted after current settings are parsed; the handler then redraws and chains a scan.
     */
    private static final int MSG_GET_WIFI_SETTINGS = 100001;

    /**
     * Posted once per scan reply, after its last access point (or an empty reply) is handled.
     */
    private static final int MSG_SCAN_COMPLETED = 100002;

    /**
     * Posted when the set-Wi-Fi reply arrives, with the reply's result in arg1.
     */
    private static final int MSG_SET_WIFI_COMPLETED = 100003;

    private static final int MSG_TIMEOUT = 100004;

    private ListViewAdapter mListAdapter;

    private String mCameraId;

    private String mCameraUri;

    /**
     * One instance kept for the activity's life and overwritten through setSettings, so the
     * adapter can read ssid without a null check.
     */
    private WifiSettings mCurrentWifiSettings = new WifiSettings();

    /**
     * Null until the user picks an access point; while null, onConnectTo only shows a toast.
     */
    private WifiSettings mNewWifiSettings;

    /**
     * Lets the current-network row tell "still loading" apart from "camera has no network" when
     * the ssid is empty.
     */
    private boolean mIsSettingsResponse = false;

    /**
     * Cleared before every scan request and re-sorted by name on each reloadData.
     */
    private ArrayList<WifiAccessPoint> mScanList = new ArrayList<WifiAccessPoint>();

    /**
     * Clears and redraws before sending the request, so stale entries disappear while the scan is
     * pending.
     */
    private void getWifiScanList()
    {
        mScanList.clear();
        reloadData();

        // 扫描WIFI
        PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IESET_WIFISCAN);
    }

    /**
     * Resets the flag so the current row shows loading again, and registers as listener because
     * the reply comes back through onMessageNotify.
     */
    private void getWifiSettings()
    {
        mIsSettingsResponse = false;

        PPPManager mgr = PPPManager.shareInstance();
        mgr.addListener(this);

        // 读取WIFI设置
        PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IEGET_PARAM);
    }

    /**
     * Handles the codes posted by onMessageNotify, the results it sends to itself and the init
     * timeout; it always returns false.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case MSG_PPPP_STATUS:
            onCameraChannelStateChange(mCameraId, 0, msg.arg1);
            break;

        case MSG_TIMEOUT:
            hideProgress();
            reloadData();
            break;

        // Reading the settings leads straight into a scan, so one request from onCreate fills both
        // sections.
        case MSG_GET_WIFI_SETTINGS:
            reloadData();
            getWifiScanList();
            break;

        case MSG_SCAN_COMPLETED:
            hideProgress();
            reloadData();
            break;

        case MSG_SET_WIFI_COMPLETED:
            onSetWifiSettingsResponse(msg.arg1);
            break;

        default:
            break;
        }

        return false;
    }

    private boolean isConnected()
    {
    	return PPPManager.isConnected(mCameraId);
    }
    
    /**
     * Status 2 redraws and starts a scan. Status 1 only redraws, and anything above 2 also hides
     * the progress. Status 0 and negative values do nothing.
     */
    private void onCameraChannelStateChange(String cameraUid, int type, int status)
    {
        if (status == 2)
        {
            reloadData();
            getWifiScanList();
        }
        else if (status == 1)
        {
            reloadData();
        }
        else if (status > 2)
        {
            hideProgress();
            reloadData();
        }
    }

    /**
     * Completes mNewWifiSettings with the camera uid and enable = 1, then places the password by
     * security: 0 clears both keys, 1 uses key1, any other value uses wpa_key. For example,
     * security 3 with "abcdefgh" sets wpa_key and leaves key1 as it was. A secured network with an
     * empty password shows a toast and sends nothing.
     */
    private void onConnectTo(final String password)
    {
        if (mNewWifiSettings == null)
        {
            showToast(R.string.wifi_message_not_change);
            return;
        }

        mNewWifiSettings.uid = mCameraId;
        mNewWifiSettings.enable = 1;

        if (mNewWifiSettings.security == 0)
        {
            mNewWifiSettings.wpa_key = "";
            mNewWifiSettings.key1 = "";
        }
        else if (!TextUtils.isEmpty(password))
        {
            if (mNewWifiSettings.security == 1)
                mNewWifiSettings.key1 = password;
            else
                mNewWifiSettings.wpa_key = password;
        }
        else
        {
            showToast(R.string.wifi_message_empty_password);
            return;
        }

        // Progress stays visible until the reply of type CGI_IESET_WIFI reaches onSetWifiSettingsResponse.
        try
        {
            showProgress();
            
            PPPControl.setWifiSettings(mCameraId, mNewWifiSettings);
            
            Log.w(TAG, "onConnectTo: " + mNewWifiSettings.ssid);
        }
        catch (Exception e)
        {
            Log.w(TAG, "onConnectTo: " + e.getMessage());
            showToast(R.string.wifi_connect_failed);
        }
    }

    /**
     * Reads the camera uid and uri from the intent extras; both are used for every later request
     * and for the listener's uid filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_refresh_list);

        Intent intent = getIntent();
        mCameraId = intent.getStringExtra("camera_uid");
        mCameraUri = intent.getStringExtra("camera_uri");

        mListAdapter = new ListViewAdapter(this);
        mListAdapter.onCreateListView(this);

        // 初始化刷新事件
        initRefreshing();

        // 启动PPPP服务
        bindBridgeService();

        // When the camera is not yet connected nothing is requested here; the list then shows the
        // offline row until a refresh connects.
        if (isConnected())
        {
            // 这里只做设置读取动作, 不进行端口连接动作.
            mBaseHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, INIT_TIMEOUT);

            showProgress();

            getWifiSettings();
        }

        // The result is RESULT_OK even if the user leaves without changing anything.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.settings_wifi, menu);
        return true;
    }

    /**
     * Unregisters so later replies for this camera no longer reach the finished activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        PPPManager mgr = PPPManager.shareInstance();
        mgr.removeListener(this);
    }

    /**
     * Reads "ap_number" and parses each indexed entry. Only the entry at index count - 1 is
     * flagged final, so MSG_SCAN_COMPLETED is posted once; for count 3, indices 0 and 1 are not
     * final and index 2 is. A count of zero or less posts the final flag with no entry.
     */
    private void onGetWifiScanList(Bundle bundle)
    {
    	BundleWrapper wrapper = new BundleWrapper(bundle);
        int count = wrapper.getInt("ap_number");

        if (count <= 0) // 没有可连接的WIFI
        {
            onGetWifiScanResult(null, true);
        }
        else
            for (int index = 0; index < count; ++index)
            {
                WifiAccessPoint ap = WifiAccessPoint.parse(bundle, index);

                onGetWifiScanResult(ap, index >= count - 1);
            }
    }

    private void onGetWifiScanResult(WifiAccessPoint ap, boolean isFinal)
    {
        if (ap != null)
            mScanList.add(ap);

        if (isFinal)
            sendEmptyMessage(MSG_SCAN_COMPLETED);
    }

    /**
     * If parsing returns null nothing is posted and the flag stays false, so the current row keeps
     * showing loading.
     */
    private void onGetWifiSettings(Bundle bundle)
    {
        WifiSettings settings = WifiSettings.parse(bundle);
        if (settings != null)
        {
            // The uid is set to this activity's camera so later sends address the same device.
            settings.uid = mCameraId;

            // store the settings as our current settings
            mCurrentWifiSettings.setSettings(settings);

            mIsSettingsResponse = true;

            Log.d(TAG, mCurrentWifiSettings.toString());

            sendEmptyMessage(MSG_GET_WIFI_SETTINGS);
        }
    }

    /**
     * Ignores notifications for other cameras, then dispatches on the reply type.
     */
    @Override
    public void onMessageNotify(String uid, int type, int result, Bundle bundle)
    {
        if (uid == null || !uid.equals(mCameraId))
            return;

        // Type 0 carries the channel status in result and is passed to the handler as arg1.
        if (type == 0)
        {
            Message obtain = obtainMessage(MSG_PPPP_STATUS, result);
            mBaseHandler.sendMessage(obtain);
        }
        else if (type == CgiCommand.CGI_IEGET_PARAM)
        {
            onGetWifiSettings(bundle);
        }
        else if (type == CgiCommand.CGI_IESET_WIFISCAN)
        {
            onGetWifiScanList(bundle);
        }
        else if (type == CgiCommand.CGI_IESET_WIFI)
        {
            Log.w(TAG, "MSG_TYPE_SET_WIFI: " + result + "/" + bundle);

            // The reply's result goes into arg1 so onSetWifiSettingsResponse can judge success on
            // the handler.
            Message message = mBaseHandler.obtainMessage();
            message.what = MSG_SET_WIFI_COMPLETED;
            message.arg1 = result;
            mBaseHandler.sendMessage(message);
        }
    }

    /**
     * The refresh menu item runs the same path as pull-to-refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.action_refresh:
            onRefresh();
            break;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the pull indicator at once and shows the progress instead. When connected, only a
     * rescan is started (settings are not reread); otherwise startConnect opens the channel, and
     * its status-2 notification later starts the scan through onCameraChannelStateChange.
     */
    @Override
    public void onRefresh()
    {
        endRefreshing();

        showProgress();

        if (PPPManager.isConnected(mCameraId))
        {
            getWifiScanList();
        }
        else
        {
            startConnect();
        }
    }

    /**
     * Confirming the success dialog finishes the activity with RESULT_OK.
     */
    private void onSetWifiSettingsCompleted()
    {
    	BaseDialogListener listener = new BaseDialogListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK);
				finish();
			}
    		
    	};
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.wifi_setup_successfully);
		builder.setTitle(R.string.done);
		builder.setPositiveButton(R.string.action_ok, listener);
		builder.show();
    }

    /**
     * A result of zero or more counts as success; a negative result shows a failure toast.
     */
    private void onSetWifiSettingsResponse(int result)
    {
        hideProgress();

        if (result >= 0)
        {
            onSetWifiSettingsCompleted();
        }
        else
        {
            showToast(R.string.wifi_setup_failed);
        }
    }

    /**
     * Copies ssid, security, channel and signal into fresh settings. Security above 0 asks for a
     * password; security 0 asks only for confirmation.
     */
    private void onWifiEntrySelected(WifiAccessPoint ap)
    {
        if (ap != null)
        {
        	WifiSettings settings = new WifiSettings();
        	
        	settings.ssid = ap.ssid;
        	settings.security = ap.security;
        	settings.channel = ap.channel;
        	settings.signal = ap.signal;
        	
            mNewWifiSettings = settings;

            if (ap.security > 0)
            {
                showEnterPasswordDialog(settings);
            }
            else
            {
                showConnectDialog(settings);
            }
        }
    }

    private void onWifiSettingsOther()
    {
    	// TODO: 手动添加WIFI
    }

    /**
     * Sorts before the adapter rebuilds, so access points appear by ssid, case-insensitive, with
     * null ssids first.
     */
    private void reloadData()
    {
        Collections.sort(mScanList, new NameComparator());

        mListAdapter.reloadData();
    }

    /**
     * For open networks the Connect button calls onConnectTo with an empty password, which is
     * accepted because security is 0.
     */
    private void showConnectDialog(WifiSettings wifi)
    {
    	BaseDialogListener listener = new BaseDialogListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConnectTo("");
			}
    		
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.wifi_no_protection);
    	builder.setTitle(wifi.ssid);
    	builder.setPositiveButton(R.string.action_connect, listener);
    	builder.setNeutralButton(R.string.action_cancel, null);
    	builder.show();
    }

    /**
     * The checkbox switches the field between hidden and visible input through
     * AndroidUtils.getPasswordType and keeps the cursor at the end. The Connect button passes the
     * listener's getValue() to onConnectTo.
     */
    private void showEnterPasswordDialog(WifiSettings wifi)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_password, null);

        final BaseDialogListener listener = new BaseDialogListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            EditText editText = findEditView(R.id.editText);
	            if (editText == null)
	            	Log.w(TAG, "'editText' not found!");
	            else
	            {
	                int type = AndroidUtils.getPasswordType(isChecked);
	                editText.setInputType(type);
	                editText.setSelection(editText.getText().length());
	            }
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
	            String password = getValue();
	            onConnectTo(password);
			}

        };

        listener.setView(view);
        EditText editText = listener.findEditView(R.id.editText);
        if (editText != null) {
            editText.setSelectAllOnFocus(true);
            editText.setInputType(AndroidUtils.getPasswordType(false));
        }
        
        CheckBox editCheck = listener.findCheckBox(R.id.checkDisplayPassword);
        if (editCheck != null) {
        	editCheck.setOnCheckedChangeListener(listener);
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(wifi.ssid);
		builder.setView(view);

		final AlertDialog dialog;
		builder.setPositiveButton(R.string.action_connect, listener);
		builder.setNegativeButton(R.string.action_cancel, null);
		// The dialog is created rather than shown from the builder so the watcher below can reach
		// its positive button.
		dialog = builder.create();

        // 监听输入事件(至少8位)
        class PasswordTextWatcher implements TextWatcher {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Connect is enabled only at 8 or more characters; for example, 7 characters
				// leaves it disabled.
				boolean enabled = (s.length() >= 8);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
        }
        
        editText.addTextChangedListener(new PasswordTextWatcher());

		dialog.show();
    }

    /**
     * 启动PPPP连接
     */
    private void startConnect()
    {
        int status = PPPManager.getStatus(mCameraId);
        // A new channel is opened only for a status below 0 or above 2; for 0 through 2 nothing is
        // started. The listener is added before startChannel so status notifications are received.
        if (status < 0 || status > 2)
        {
			showProgress();

			PPPManager mgr = PPPManager.shareInstance();
			mgr.addListener(this);

			mgr.startChannel(mCameraId, mCameraUri);
        }
    }

    /**
     * 列表适配器
     */
    private class ListViewAdapter extends BaseListAdapter {

		public ListViewAdapter(Context context) {
			super(context);
		}

		/**
		 * Rebuilds the whole list each time: current-network section, scan section, then padding.
		 */
		@Override
		public void reloadData() {
			clearDataSet();

			reloadSectionCurrent();

			reloadSectionList();

			addSectionPadding();

			notifyDataSetChanged();
		}

		/**
		 * Row ids come from setId or string ids. The current-network row does nothing, and rows
		 * carrying a WifiAccessPoint open its connect dialog.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			switch ((int) id)
			{
			case R.string.settings_wifi_current:
				break;
			case R.string.settings_other:
				onWifiSettingsOther();
				break;
				default:
					Object object = getItem(position).getObject();
					if (object instanceof WifiAccessPoint) {
						onWifiEntrySelected((WifiAccessPoint) object);
					}
					break;
			}
		}

		/**
		 * Offline gives an offline row and footer. Connected with an empty ssid shows "empty" once
		 * settings have arrived, otherwise "loading".
		 */
		private void reloadSectionCurrent()
		{
			addSectionHeader(R.string.settings_wifi_current);

			if (!isConnected())
			{
				addItem(R.string.camera_is_offline, null);

                addSectionFooter(R.string.settings_wifi_offline);
			}
			else
			{
				String ssid = mCurrentWifiSettings.ssid;
                if (TextUtils.isEmpty(ssid))
                {
    				if (mIsSettingsResponse)
    				{
    					addItem(R.string.settings_wifi_empty, null);
    				}
    				else
    				{
    					addItem(R.string.title_loading, null);
    				}
                }
                else
                {
    				addItem(ssid, null).setId(R.string.settings_wifi_current);
                }
			}
		}

		/**
		 * The section is added only when scan results exist. An entry with no ssid is titled by
		 * its mac, and its subtitle is the security mode string.
		 */
		private void reloadSectionList()
		{
			if (!mScanList.isEmpty())
			{
				addSectionDivider();

				addSectionHeader(R.string.settings_wifi_select);

				int layout = R.layout.list_item_subtitle;

				for (WifiAccessPoint bean : mScanList)
				{
					String ssid = bean.ssid;
					if (TextUtils.isEmpty(ssid))
					{
						ssid = bean.mac;
					}

					int arrow = getSignalImage(bean);

					String subtitle = WifiSettings.getModeString(bean.security);

					addItem(0, subtitle, arrow, 0, layout)
						.setTitle(ssid)
						.setObject(bean);
				}
			}
		}

		/**
		 * Maps signal into four buckets: below 20, below 40, below 60, and 60 or more. Open
		 * networks use the wifi_signal10–40 set, secured ones wifi_signal1–4; for example, a
		 * secured signal of 45 gives wifi_signal3 and a negative value gives the lowest bucket.
		 */
		public int getSignalImage(WifiAccessPoint item)
		{
			int singal = item.signal;
			int security = item.security;

			if (security == 0)
				return (singal < 20) ? R.drawable.wifi_signal10
						: (singal < 40) ? R.drawable.wifi_signal20 : (singal < 60) ? R.drawable.wifi_signal30 : R.drawable.wifi_signal40;

			return (singal < 20) ? R.drawable.wifi_signal1 : (singal < 40) ? R.drawable.wifi_signal2
					: (singal < 60) ? R.drawable.wifi_signal3 : R.drawable.wifi_signal4;
		}

    }

	/**
	 * Null ssids sort before named ones, and two nulls are equal; names compare ignoring case.
	 */
	public class NameComparator implements Comparator<WifiAccessPoint> {

		@Override
		public int compare(WifiAccessPoint o1, WifiAccessPoint o2) {
			if (o1.ssid == null)
				return (o2.ssid == null) ? 0 : -1;
			if (o2.ssid == null)
				return 1;
			return o1.ssid.compareToIgnoreCase(o2.ssid);
		}

	}

}
