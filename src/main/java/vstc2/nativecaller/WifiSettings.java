/*
 * Holds one Wi-Fi configuration as public fields, with the security type stored as an int code
 * from the NO…WPA2_PSK_TKIP constants. parse builds an instance from a Bundle through
 * BundleWrapper, setSettings copies part of another instance into this one, and getModeString
 * turns a security code into a display label. It implements Serializable, so instances can be
 * passed as Java-serialized objects.
 */
package vstc2.nativecaller;

import android.os.Bundle;

import java.io.Serializable;

import object.chinav.client.common.BundleWrapper;

/**
 * [WIFI设置信息类]</br>
 */
@SuppressWarnings("unused")
public class WifiSettings implements Serializable {
    /**
     * Fixed identifier for Java serialization; changing it makes data serialized under the old
     * value fail to deserialize.
     */
    public static final long serialVersionUID = 1L;
    
    /**无安全模式*/
    public static final int NO = 0;
    /**WEP安全模式*/
    public static final int WEP = 1;
    /**WPA-PSK(AES)安全模式*/
    public static final int WPA_PSK_AES = 2;
    /**WPA-PSK(TKIP)安全模式*/
    public static final int WPA_PSK_TKIP = 3;
    /**WPA2-PSK(AES)安全模式*/
    public static final int WPA2_PSK_AES = 4;
    /**WPA2-PSK(TKIP)安全模式*/
    public static final int WPA2_PSK_TKIP = 5;
    
    /**是否已启用WIFI*/
    public int enable;
    /**WIFI的SSID*/
    public String ssid = "";
    /**WIFI连接的频道*/
    public int channel;
    /**WIFI连接的模式*/
    public int mode;
    /**WIFI连接安全类型*/
    public int security;
    /**WIFI连接加密方式*/
    public int encryp;
    /**密钥格式*/
    public int keyformat;
    /**默认密钥*/
    public int defkey;
    /**第1个密钥*/
    public String key1 = "";
    /**第2个密钥*/
    public String key2 = "";
    /**第3个密钥*/
    public String key3 = "";
    /**第4个密钥*/
    public String key4 = "";
    /**第1个密钥位数*/
    public int key1_bits;
    /**第2个密钥位数*/
    public int key2_bits;
    /**第3个密钥位数*/
    public int key3_bits;
    /**第4个密钥位数*/
    public int key4_bits;
    /**WPA的密钥*/
    public String wpa_key = "";
    /**WIFI信号*/
    public int signal;
    
    /**
     * toString prints this value under the label "did"; setSettings copies it along with the other
     * fields.
     */
    public String uid = "";
    
    public WifiSettings() {
    }
    
    /**获取加密方式的字符串描述*/
    public static String getModeString(int mode) {
        // Any code outside 0–5 matches no case and returns this empty string; for example, 4 gives
        // "WPA2_PSK(AES)" while 6 gives "".
        String modeString = "";
        switch (mode) {
            case WifiSettings.NO:
                modeString = "NONE"; 
                break;
            case WifiSettings.WEP:
                modeString = "WEP"; 
                break;
            case WifiSettings.WPA_PSK_AES:
                modeString = "WPA_PSK(AES)"; 
                break;
            case WifiSettings.WPA_PSK_TKIP:
                modeString = "WPA_PSK(TKIP)"; 
                break;
            case WifiSettings.WPA2_PSK_AES:
                modeString = "WPA2_PSK(AES)"; 
                break;
            case WifiSettings.WPA2_PSK_TKIP:
                modeString = "WPA2_PSK(TKIP)"; 
                break;
        }
        return modeString;
    }
    
    /**将设置值赋给Wifi*/
    public void setSettings(WifiSettings settings) {
        // Copies only these eleven fields, so keyformat, key2–key4 and the four key bit counts
        // keep this object's previous values; a null argument throws NullPointerException here.
        this.security = settings.security;
        this.channel = settings.channel;
        this.signal = settings.signal;
        this.defkey = settings.defkey;
        this.uid = settings.uid;
        this.enable = settings.enable;
        this.encryp = settings.encryp;
        this.key1 = settings.key1;
        this.mode = settings.mode;
        this.ssid = settings.ssid;
        this.wpa_key = settings.wpa_key;
    }
    
    @Override
    public String toString() {
        // The output labels security as "authtype" and wpa_key as "wpa_psk", and it includes the
        // key strings as they are.
        return "WifiBean [did=" + uid + ", enable=" + enable + ", ssid=" + ssid + ", channel="
                + channel + ", mode=" + mode + ", authtype=" + security + ", encryp=" + encryp
                + ", keyformat=" + keyformat + ", defkey=" + defkey + ", key1=" + key1 + ", key2="
                + key2 + ", key3=" + key3 + ", key4=" + key4 + ", key1_bits=" + key1_bits
                + ", key2_bits=" + key2_bits + ", key3_bits=" + key3_bits + ", key4_bits="
                + key4_bits + ", wpa_psk=" + wpa_key + "]";
    }
    
    /**解析Bundle*/
    public static WifiSettings parse(Bundle bundle) {
        BundleWrapper w = new BundleWrapper(bundle);
        WifiSettings settings = new WifiSettings();
        // Only ssid, security (from "wifi_authtype") and wpa_key come from the bundle; enable is
        // always 1, channel and every other int stays 0, and the key strings stay "".
        settings.enable = 1;
        settings.ssid = w.getString("wifi_ssid");
        settings.channel = 0;
        settings.security = w.getInt("wifi_authtype");
        settings.key1 = "";
        settings.wpa_key = w.getString("wifi_wpa_psk");
        return settings;
    }
    
}
