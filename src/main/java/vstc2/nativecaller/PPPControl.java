/*
 * Builds the camera's CGI command strings and sends them through the owning PPPChannel. The fixed
 * admin name and the stored password are attached only after the password has been confirmed. The
 * static helpers find the control of an already existing channel through PPPManager and do nothing
 * when there is none. Setting a new password clears the admin flag and sends check_user.cgi.
 * processCheckUser then sets the flag from the reply, and setAdmin reports each change through the
 * channel's status notification.
 */
package vstc2.nativecaller;

import android.net.Uri;
import android.text.TextUtils;

import object.chinav.client.utils.LogUtil;
import vstc2.nativecaller.PPPChannel.CgiCommand;

public class PPPControl {

	protected LogUtil log = LogUtil.getLog(getClass());

	private PPPChannel mPPPChannel;

	private String mAdminPassword;

	/**
	 * Becomes true only through processCheckUser with result 0; while it is false, sendMessage
	 * drops the credentials.
	 */
	private boolean mIsAdmin = false;

	/**
	 * The lookup never creates a channel, so this returns null for an unknown or empty uid and
	 * otherwise whatever control the channel holds.
	 */
	private static PPPControl getPPPControl(String uid, boolean create) {
		PPPControl control = null;
		PPPManager manager = PPPManager.shareInstance();
		PPPChannel channel = manager.getPPPChannel(uid,false);
		if(channel != null) {
			control = channel.getPPPControl();
		}
		return control;
	}

	/**
	 * 是否超级管理员账号
	 * @param uid
	 * @return
	 */
	public static boolean isAdmin(String uid) {
		boolean isadmin = false;
		PPPControl control = getPPPControl(uid, false);
		if(control != null) {
			isadmin = control.isAdmin();
		}
		return isadmin;
	}

	/**
	 * 重启摄像机
	 * @param uid
	 */
	public static void rebootDevice(String uid) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendRebootDevice();
		}
	}

	/**
	 * 镜头控制
	 * @param uid
	 * @param param
	 * @param value
	 */
	public static void sendCameraControl(String uid, int param, int value) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendCameraControl(param, value);
		}
	}

	/**
	 * 格式化摄像机SD卡
	 * @param uid
	 */
	public static void sendFormatCard(String uid) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendFormatCard();
		}
	}

	/**
	 * 获取快照
	 * @param uid
	 */
	public static void sendGetSnapshot(String uid) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendGetSnapshot();
		}
	}

	/**
	 * 镜头转动
	 * @param uid
	 * @param command
	 */
	public static void sendPtzControl(String uid, int command) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendPtzControl(command);
		}
	}

	/**
	 * 发送一条系统消息
	 * @param uid
	 * @param type
	 */
	public static void sendSystemMessage(String uid, int type) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendSystemMessage(type);
		}
	}

	/**
	 * 升级摄像机固件
	 * @param uid
	 */
	public static void sendUpgradeFirmware(String uid, String server, String file) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.sendUpgradeFirmware(server, file);
		}
	}

	/**
	 * 修改超级管理员密码
	 * @param uid
	 * @param password
	 */
	public static void setAdminPassword(String uid, String password) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.setAdminPassword(password);
		}
	}

	/**
	 * 修改摄像机用户设置
	 * @param uid
	 * @param public_password
	 * @param person_password
	 * @param admin_password
	 */
	public static void setUserSetting(String uid, String public_password
			,String person_password, String admin_password) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.setUserSetting(public_password,person_password,admin_password);
		}
	}

	/**
	 * 修改摄像机网络设置
	 * @param uid
	 * @param wifiSettings
	 */
	public static void setWifiSettings(String uid, WifiSettings wifiSettings) {
		PPPControl controll = getPPPControl(uid, false);
		if(controll != null) {
			controll.setWifiSettings(wifiSettings);
		}
	}

	/**
	 * The channel is kept both for sending and for status notifications, and every send goes
	 * through it.
	 */
	public PPPControl(PPPChannel channel) {
		mPPPChannel = channel;

	}

	private String getAdminName() {
		return "admin";
	}

	public String getAdminPassword() {
		return mAdminPassword;
	}

	public boolean isAdmin() {
		return mIsAdmin;
	}

	/**
	 * Example: param 5 and value 1 give camera_control.cgi?param=5&value=1&.
	 */
	public int sendCameraControl(int param, int value) {
		int ret = 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		String command = "camera_control.cgi?param=%d&value=%d&";
		command = String.format(command,param,value);
		ret = sendMessage(command, user, pwd);
		return ret;
	}

	/**
	 * This goes to the channel directly rather than through sendMessage. The admin flag is still
	 * false while the password is being checked, so sendMessage would drop the credentials.
	 * Returns -1 without sending when no password is stored.
	 */
	public int sendCheckUser() {
		int ret = -1;
		if(TextUtils.isEmpty(mAdminPassword)) {
			return ret;
		}

		String user = getAdminName();
		String pwd = getAdminPassword();
		String command = "check_user.cgi?";
		ret = mPPPChannel.sendMessage(command, user, pwd);
		return ret;
	}

	public int sendFormatCard() {
		int ret = 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		String command = "set_formatsd.cgi?";
		ret = sendMessage(command, user, pwd);
		return ret;
	}

	public int sendGetSnapshot() {
		// CGI_IESET_SNAPSHOT maps to snapshot.cgi in sendSystemMessage, which sends no credentials.
		return sendSystemMessage(CgiCommand.CGI_IESET_SNAPSHOT);
	}

	private int sendMessage(String command) {
		return sendMessage(command, null, null);
	}

	/**
	 * Credentials are sent only when the admin flag is set and pwd is non-empty; otherwise the
	 * form without user and password is used. The channel's return value is passed back unchanged.
	 */
	private int sendMessage(String command, String user, String pwd) {
		int ret = 0;
		boolean setted = mIsAdmin && !TextUtils.isEmpty(pwd);
		ret = setted ? mPPPChannel.sendMessage(command, user, pwd)
				: mPPPChannel.sendMessage(command);
		return ret;
	}

	public int sendPtzControl(int command) {
		int ret = 0;
		// Commands 0, 2, 4 and 6 get onestep=1 and all others get onestep=0. For example, command
		// 2 gives decoder_control.cgi?command=2&onestep=1&.
		int onestep =(command == 0 || command == 2
						|| command == 4 || command == 6) ? 1 : 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		String cmd = "decoder_control.cgi?command=%d&onestep=%d&";
		cmd = String.format(cmd, command, onestep);
		ret = sendMessage(cmd, user, pwd);
		return ret;
	}

	public int sendRebootDevice() {
		return sendSystemMessage(CgiCommand.CGI_IEREBOOT);
	}

	/**
	 * Status, record, snapshot and Wi-Fi scan requests are sent without credentials; the other
	 * cases go through the credentialed path. A type with no matching case sends nothing and
	 * returns 0.
	 */
	public int sendSystemMessage(int type) {
		int ret = 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		String command = null;
		switch(type) {
		case CgiCommand.CGI_IEGET_STATUS :
			command = "get_status.cgi?";
			ret = sendMessage(command);
			break;
		case CgiCommand.CGI_IEGET_PARAM :
			command = "get_params.cgi?";
			ret = sendMessage(command, user, pwd);
			break;
		case CgiCommand.CGI_IEGET_RECORD:
			command = "get_record.cgi?";
			ret = sendMessage(command);
			break;
		case CgiCommand.CGI_IESET_SNAPSHOT:
			command = "snapshot.cgi?";
			ret = sendMessage(command);
			break;
		case CgiCommand.CGI_IEGET_CAM_PARAMS:
			command = "get_camera_params.cgi?";
			ret = sendMessage(command, user, pwd);
			break;
		case CgiCommand.CGI_IEREBOOT:
			command = "reboot.cgi?";
			ret = sendMessage(command, user, pwd);
			break;
		case CgiCommand.CGI_IEFORMATSD :
			command = "set_formatsd.cgi?";
			ret = sendMessage(command, user, pwd);
			break;
		//wifi
		case CgiCommand.CGI_IESET_WIFISCAN :
			command = "wifi_scan.cgi?";
			ret = sendMessage(command);
			break;
		case CgiCommand.CGI_IEGET_RESTORE_FACTORY:
			command = "restore_factory.cgi?";
			ret = sendMessage(command, user, pwd);
			break;
		}
		return ret;
	}

	/**
	 * Example: server s and file f give auto_download_file.cgi?server=s&file=f&type=0&.
	 */
	public int sendUpgradeFirmware(String server, String file) {
		int ret = 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		int type = 0; // 系统固件
		String command = "auto_download_file.cgi?server=%s&file=%s&type=%d&";
		command = String.format(command,server,file,type);
		ret = sendMessage(command, user, pwd);
		return ret;
	}

	public void setAdmin(boolean isadmin) {
    	// Notifies only on an actual change, so repeated calls with the same value send no status
    	// update.
    	if(mIsAdmin != isadmin) {
    		mIsAdmin = isadmin;
    		mPPPChannel.notifyStatusChange(mPPPChannel.getPPPStatus());
    	}
	}

	/**
	 * An empty or null password clears the stored password and the admin flag. A different
	 * password is stored and the flag is cleared, so commands carry no credentials until
	 * confirmed; then check_user.cgi is sent. The same password again changes nothing and sends no
	 * check.
	 */
	public void setAdminPassword(String password) {
		if(TextUtils.isEmpty(password)) {
			mAdminPassword = null;
			setAdmin(false);
		} else if(!password.equals(mAdminPassword)) {
			mAdminPassword = password;
			setAdmin(false);
			sendCheckUser();
		}
	}

	public int setUserSetting(String public_password
			,String person_password, String admin_password) {
		int ret = 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		// The passwords are URL-encoded. String.format writes null arguments as the text "null".
		String command = "set_users.cgi?user1=%s&pwd1=%s&user2=%s&pwd2=%s&user3=%s&pwd3=%s&";
		// The three accounts are sent under the fixed names public, person and admin, in that
		// order.
		command = String.format(command,"public",Uri.encode(public_password)
				,"person",Uri.encode(person_password)
				,"admin",Uri.encode(admin_password));
		ret = sendMessage(command, user, pwd);
		return ret;
	}

	/**
	 * The fields of the given WifiSettings are read directly, so a null argument throws a
	 * NullPointerException.
	 */
	public int setWifiSettings(WifiSettings wifi) {
		int ret = 0;
		String user = getAdminName();
		String pwd = getAdminPassword();
		// Arguments must follow placeholder order: security fills authtype and encryp fills
		// encrypt. key2 to key4 are always sent empty. The texts are URL-encoded.
		String command = "set_wifi.cgi?enable=%d&ssid=%s&channel=%d&mode=%d&authtype=%d&encrypt=%d&keyformat=%d&defkey=%d&key1=%s&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=%s&";
		command = String.format(command
				,wifi.enable
				,Uri.encode(wifi.ssid)
				,wifi.channel
				,wifi.mode
				,wifi.security
				,wifi.encryp
				,wifi.keyformat
				,wifi.defkey
				,Uri.encode(wifi.key1)
				,Uri.encode(wifi.wpa_key));
		ret = sendMessage(command, user, pwd);
		return ret;
	}

	//##########################System Message Processor ###############
	public void processCheckUser(int result) {
        // Result 0 from the check reply confirms the password and enables credentialed commands;
        // any other value disables them.
        if(result != 0) {
			setAdmin(false);
        } else {
        	setAdmin(true);
        }
    }
}
