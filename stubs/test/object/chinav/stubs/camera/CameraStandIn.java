package object.chinav.stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import java.awt.image.BufferedImage;

import vstc2.nativecaller.PPPInterface;

/**
 * Stands in for the P2P IP camera and for its native library (libPPPP_API, libchinav, libffmpeg)
 * behind PPPInterface: the cameras that the installing run adds, their sessions, the CGI commands
 * of channel 0, the H.264 stream of channel 1 and the decoder of that stream. Install it after
 * PPPManager.shareInstance() with PPPInterface.sPPPHandler = new CameraStandIn().
 */
public class CameraStandIn extends PPPInterface {

	/** connect() result for a uid that no camera has (status 5, invalid id). */
	public static final int ERROR_INVALID_ID = -9;
	/** connect() result for a camera that is offline (status 6). */
	public static final int ERROR_NOT_ONLINE = -6;
	/** read()/write() result on a closed or unknown session. */
	public static final int ERROR_SESSION_CLOSED = -11;

	/** Ten frames a second, a key frame every second. */
	static final int FRAME_INTERVAL = 100;
	static final int KEY_FRAME_INTERVAL = 10;

	/**
	 * An access point that a camera sees.
	 */
	public static class AccessPoint {
		public String ssid;
		public String mac;
		/** 0..5, the WifiSettings security constants */
		public int security;
		/** strength 0..100 */
		public int dbm0;
		public int mode;

		public AccessPoint(String ssid, String mac, int security, int dbm0) {
			this.ssid = ssid;
			this.mac = mac;
			this.security = security;
			this.dbm0 = dbm0;
		}
	}

	/**
	 * One camera's state; fields are named after the keys the camera reports them under.
	 */
	public static class Camera {
		public final String uid;
		public String name;
		public volatile boolean online = true;
		/** user1..user3: public, person and admin; an empty password cannot log in */
		public final String[] user_name = { "public", "person", "admin" };
		public final String[] user_pwd = { "public", "", "888888" };
		public String wifi_ssid = "";
		public int wifi_authtype;
		public String wifi_wpa_psk = "";
		public final List<AccessPoint> aps = new ArrayList<AccessPoint>();
		public int resolution;
		public int flip;
		public int ircut;
		public int real_width;
		/** SD card size and free space in MB */
		public int sdtotal = 7580;
		public int sdfree = 5120;
		public int record_sd_status;
		public String sys_ver = "48.53.64.170";
		/** How long a session's connect() blocks, in ms, as the P2P handshake does. */
		public volatile int connect_ms;
		/**
		 * Size of the video picture, even numbers. Key frames carry raw I_PCM samples (1.5 bytes a
		 * pixel) and the client takes frames of at most 256 KiB, so at most about 480x360.
		 */
		public int width = 320;
		public int height = 240;
		/** Background of the picture; a lighter square sits in its middle. */
		public int color;
		/** Every request received, without its credentials, e.g. "decoder_control.cgi?command=0&onestep=1&". */
		public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		public Camera(String uid, String name) {
			this.uid = uid;
			this.name = name;
			float hue = (uid.hashCode() & 0xFFFF) / 65536f;
			color = java.awt.Color.HSBtoRGB(hue, 0.7f, 0.6f) | 0xFF000000;
			real_width = width;
			aps.add(new AccessPoint("ChinaNet-" + uid.substring(Math.max(0, uid.length() - 4)),
					"00:1A:2B:3C:4D:5E", 4, 82));
			aps.add(new AccessPoint("Office", "00:1A:2B:3C:4D:6F", 2, 47));
			aps.add(new AccessPoint("Guest", "00:1A:2B:3C:4D:70", 0, 18));
		}

		/** The picture as ARGB pixels, width x height. */
		public int[] picture() {
			int[] argb = new int[width * height];
			int light = 0xFF000000 | ((color & 0xFEFEFE) >> 1) + 0x7F7F7F;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					boolean inside = Math.abs(row - height / 2) < height / 4 && Math.abs(col - width / 2) < height / 4;
					argb[row * width + col] = inside ? light : color;
				}
			}
			return argb;
		}

		/** A JPEG of the picture, under 64 KiB. */
		public byte[] snapshot() {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, picture(), 0, width);
			for (float quality = 0.8f;; quality -= 0.2f) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
				try {
					MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
					writer.setOutput(stream);
					ImageWriteParam param = writer.getDefaultWriteParam();
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(Math.max(quality, 0.05f));
					writer.write(null, new IIOImage(image, null, null), param);
					stream.close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				} finally {
					writer.dispose();
				}
				if (out.size() <= 65535 || quality <= 0.05f) {
					return out.toByteArray();
				}
			}
		}

		/** 1 public, 2 person, 3 admin, 0 when the credentials match no user. */
		int level(String user, String pwd) {
			for (int i = 0; i < 3; i++) {
				if (user_name[i].equals(user) && !user_pwd[i].isEmpty() && user_pwd[i].equals(pwd)) {
					return i + 1;
				}
			}
			return 0;
		}
	}

	/**
	 * A P2P session with one camera. Guarded by its own monitor; reads wait on it.
	 */
	private static class Session {
		final int handle;
		final Camera camera;
		boolean closed;
		final ArrayDeque<byte[]> replies = new ArrayDeque<byte[]>();
		int replyPos;
		/** 0 before the first live start, 1 live, 2 stopped */
		int live;
		byte[] frame;
		int framePos;
		long nextFrameTime;
		int frameNo;
		int idrPicId;
		AvcStream.Picture picture;

		Session(int handle, Camera camera) {
			this.handle = handle;
			this.camera = camera;
		}
	}

	private final Map<String, Camera> mCameras = new ConcurrentHashMap<String, Camera>();
	private final Map<Integer, Session> mSessions = new ConcurrentHashMap<Integer, Session>();
	private final AtomicInteger mNextHandle = new AtomicInteger(1);
	private final Object mDecoderLock = new Object();
	private AvcStream.Decoder mDecoder;
	private CameraDiscovery mDiscovery;
	private int[] mPixelOrder;

	public Camera addCamera(String uid, String name) {
		Camera camera = new Camera(uid, name);
		mCameras.put(uid, camera);
		return camera;
	}

	public Camera getCamera(String uid) {
		return mCameras.get(uid);
	}

	public List<Camera> getCameras() {
		return new ArrayList<Camera>(mCameras.values());
	}

	/**
	 * Answers the LAN search on 127.0.0.1:8600 and serves http://127.0.0.1:81/snapshot.cgi.
	 */
	public synchronized void startDiscovery() throws IOException {
		if (mDiscovery == null) {
			mDiscovery = new CameraDiscovery(this);
			mDiscovery.start();
		}
	}

	public synchronized void stopDiscovery() {
		if (mDiscovery != null) {
			mDiscovery.stop();
			mDiscovery = null;
		}
	}

	// ---------------------------------------------------------------- P2P

	@Override
	public void init(String initString) {
	}

	@Override
	public void deinitial() {
		for (Session s : mSessions.values()) {
			close(s.handle);
		}
	}

	/**
	 * port 0 opens a session (a handle > 0); port 0x7F only asks whether the camera is online
	 * (0 when it is).
	 */
	@Override
	public int connect(String uid, int port) {
		Camera camera = uid == null ? null : mCameras.get(uid);
		if (camera == null) {
			return ERROR_INVALID_ID;
		}
		if (!camera.online) {
			return ERROR_NOT_ONLINE;
		}
		if (port == 0x7F) {
			return 0;
		}
		try {
			Thread.sleep(camera.connect_ms);
		} catch (InterruptedException e) {
			return ERROR_INVALID_ID;
		}
		Session s = new Session(mNextHandle.getAndIncrement(), camera);
		mSessions.put(s.handle, s);
		return s.handle;
	}

	@Override
	public void close(int handle) {
		Session s = mSessions.remove(handle);
		if (s != null) {
			synchronized (s) {
				s.closed = true;
				s.notifyAll();
			}
		}
	}

	/**
	 * Copies at most size bytes of the channel into data[offset..]; waits up to waitms for them
	 * and returns 0 when none came.
	 */
	@Override
	public int read(int handle, int channel, byte[] data, int offset, int size, int waitms) {
		Session s = mSessions.get(handle);
		if (s == null) {
			return ERROR_SESSION_CLOSED;
		}
		long deadline = System.currentTimeMillis() + waitms;
		synchronized (s) {
			while (true) {
				if (s.closed) {
					return ERROR_SESSION_CLOSED;
				}
				long now = System.currentTimeMillis();
				long until = deadline;
				if (channel == 0) {
					byte[] head = s.replies.peek();
					if (head != null) {
						int n = Math.min(size, head.length - s.replyPos);
						System.arraycopy(head, s.replyPos, data, offset, n);
						s.replyPos += n;
						if (s.replyPos == head.length) {
							s.replies.poll();
							s.replyPos = 0;
						}
						return n;
					}
				} else if (channel == 1 && s.frame != null && s.framePos < s.frame.length) {
					// a frame once begun is read to its end, across a stop or a new start
					int n = Math.min(size, s.frame.length - s.framePos);
					System.arraycopy(s.frame, s.framePos, data, offset, n);
					s.framePos += n;
					return n;
				} else if (channel == 1 && s.live == 1) {
					if (now >= s.nextFrameTime) {
						nextFrame(s, now);
						continue;
					}
					until = Math.min(deadline, s.nextFrameTime);
				}
				if (now >= deadline) {
					return 0;
				}
				try {
					s.wait(Math.max(1, until - now));
				} catch (InterruptedException e) {
					return 0;
				}
			}
		}
	}

	/**
	 * Takes one request of channel 0 (8-byte header, then the text) and queues its reply.
	 */
	@Override
	public int write(int handle, int channel, byte[] data, int size) {
		Session s = mSessions.get(handle);
		if (s == null || s.closed) {
			return ERROR_SESSION_CLOSED;
		}
		if (channel == 0 && size >= 8) {
			int len = Math.min((data[4] & 0xFF) | (data[5] & 0xFF) << 8, size - 8);
			onRequest(s, new String(data, 8, len));
		}
		return size;
	}

	private void reply(Session s, int cmd, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0x0A01).putShort((short) cmd).putShort((short) body.length).putShort((short) 0);
		b.put(body);
		synchronized (s) {
			s.replies.add(b.array());
			s.notifyAll();
		}
	}

	private void reply(Session s, int cmd, String text) {
		reply(s, cmd, text.getBytes());
	}

	/**
	 * "GET /name.cgi?k=v&...": the camera's answer, read from and written into its state. Values
	 * are URL-decoded, as a CGI reads them.
	 */
	private void onRequest(Session s, String text) {
		Camera c = s.camera;
		int q = text.indexOf('?');
		String cgi = text.substring(text.startsWith("GET /") ? 5 : 0, q < 0 ? text.length() : q);
		Map<String, String> p = new LinkedHashMap<String, String>();
		StringBuilder logged = new StringBuilder(cgi).append('?');
		for (String pair : q < 0 ? new String[0] : text.substring(q + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String key = pair.substring(0, eq);
				p.put(key, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				if (!key.equals("loginuse") && !key.equals("loginpas") && !key.equals("user") && !key.equals("pwd")) {
					logged.append(pair).append('&');
				}
			}
		}
		c.requests.add(logged.toString());

		int level = c.level(p.get("loginuse"), p.get("loginpas"));
		int need;
		int cmd;
		switch (cgi) {
		case "check_user.cgi":
			reply(s, 24736, "var result=" + (level > 0 ? 0 : -1) + ";");
			return;
		case "livestream.cgi": need = 1; cmd = 0; break;
		case "get_status.cgi": need = 1; cmd = 24577; break;
		case "get_params.cgi": need = 3; cmd = 24578; break;
		case "get_camera_params.cgi": need = 1; cmd = 24579; break;
		case "get_record.cgi": need = 1; cmd = 24582; break;
		case "snapshot.cgi": need = 1; cmd = 0; break;
		case "wifi_scan.cgi": need = 1; cmd = 24618; break;
		case "camera_control.cgi": need = 2; cmd = 0; break;
		case "decoder_control.cgi": need = 2; cmd = 0; break;
		case "set_users.cgi": need = 3; cmd = 24590; break;
		case "set_wifi.cgi": need = 3; cmd = 24593; break;
		case "set_formatsd.cgi": need = 3; cmd = 24616; break;
		case "reboot.cgi": need = 3; cmd = 0; break;
		case "auto_download_file.cgi": need = 3; cmd = 0; break;
		default:
			return;
		}
		if (level < need) {
			if (cmd != 0) {
				reply(s, cmd, "var result=" + (level == 0 ? -1 : -2) + ";");
			}
			return;
		}

		switch (cgi) {
		case "livestream.cgi":
			synchronized (s) {
				if ("10".equals(p.get("streamid"))) {
					s.live = 1;
					s.frameNo = 0;
					s.nextFrameTime = 0;
					s.picture = AvcStream.Picture.fromArgb(c.picture(), c.width, c.height);
				} else if ("16".equals(p.get("streamid"))) {
					s.live = 2;
				}
				s.notifyAll();
			}
			break;
		case "get_status.cgi":
			reply(s, cmd, "var sys_ver=\"" + c.sys_ver + "\";");
			break;
		case "get_params.cgi": {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				b.append("var user").append(i + 1).append("_name=\"").append(c.user_name[i]).append("\";");
				b.append("var user").append(i + 1).append("_pwd=\"").append(c.user_pwd[i]).append("\";");
			}
			b.append("var wifi_ssid=\"").append(c.wifi_ssid).append("\";");
			b.append("var wifi_authtype=").append(c.wifi_authtype).append(';');
			b.append("var wifi_wpa_psk=\"").append(c.wifi_wpa_psk).append("\";");
			reply(s, cmd, b.toString());
			break;
		}
		case "get_camera_params.cgi":
			reply(s, cmd, "var resolution=" + c.resolution + ";var flip=" + c.flip + ";var ircut=" + c.ircut
					+ ";var real_width=" + c.real_width + ";");
			break;
		case "get_record.cgi":
			reply(s, cmd, "var sdtotal=" + c.sdtotal + ";var sdfree=" + c.sdfree + ";var record_sd_status="
					+ c.record_sd_status + ";");
			break;
		case "snapshot.cgi":
			reply(s, 24597, c.snapshot());
			break;
		case "wifi_scan.cgi": {
			StringBuilder b = new StringBuilder("var ap_number=" + c.aps.size() + ";");
			for (int i = 0; i < c.aps.size(); i++) {
				AccessPoint ap = c.aps.get(i);
				b.append("var ap_ssid[").append(i).append("]=\"").append(ap.ssid).append("\";");
				b.append("var ap_mac[").append(i).append("]=\"").append(ap.mac).append("\";");
				b.append("var ap_security[").append(i).append("]=").append(ap.security).append(';');
				b.append("var ap_dbm0[").append(i).append("]=").append(ap.dbm0).append(';');
				b.append("var ap_mode[").append(i).append("]=").append(ap.mode).append(';');
			}
			reply(s, cmd, b.toString());
			break;
		}
		case "camera_control.cgi": {
			int value = Integer.parseInt(p.get("value"));
			switch (Integer.parseInt(p.get("param"))) {
			case 16: // quality 1, 3, 4 is reported as resolution 3 (HD), 0 (SD), 1 (LD)
				c.resolution = value == 1 ? 3 : value == 3 ? 0 : value == 4 ? 1 : c.resolution;
				break;
			case 14:
				c.ircut = value;
				break;
			case 5:
				c.flip = value;
				break;
			}
			break;
		}
		case "set_users.cgi":
			for (int i = 0; i < 3; i++) {
				if (p.containsKey("user" + (i + 1))) {
					c.user_name[i] = p.get("user" + (i + 1));
					c.user_pwd[i] = p.containsKey("pwd" + (i + 1)) ? p.get("pwd" + (i + 1)) : "";
				}
			}
			reply(s, cmd, "var result=0;");
			break;
		case "set_wifi.cgi":
			c.wifi_ssid = p.get("ssid");
			c.wifi_authtype = Integer.parseInt(p.get("authtype"));
			c.wifi_wpa_psk = c.wifi_authtype == 1 ? p.get("key1") : p.get("wpa_psk");
			reply(s, cmd, "var result=0;");
			break;
		case "set_formatsd.cgi":
			c.sdfree = c.sdtotal;
			c.record_sd_status = 0;
			reply(s, cmd, "var result=0;");
			break;
		case "reboot.cgi":
			// Rebooting drops every session of the camera; it accepts new ones at once.
			for (Session other : mSessions.values()) {
				if (other.camera == c) {
					close(other.handle);
				}
			}
			break;
		}
	}

	/** Builds the next frame of channel 1: 32-byte header, then the H.264 body. */
	private void nextFrame(Session s, long now) {
		boolean key = s.frameNo % KEY_FRAME_INTERVAL == 0;
		byte[] body = key ? AvcStream.keyFrame(s.picture, s.idrPicId++ & 0xFFFF)
				: AvcStream.skipFrame(s.picture, s.frameNo % KEY_FRAME_INTERVAL);
		ByteBuffer b = ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xA815AA55);
		b.put((byte) (key ? 0 : 1));
		b.put((byte) 0);
		b.putShort((short) (now % 1000));
		b.putInt((int) (now / 1000));
		b.putInt(s.frameNo);
		b.putInt(body.length);
		b.put((byte) 1);
		b.put((byte) s.handle);
		b.position(32);
		b.put(body);
		s.frame = b.array();
		s.framePos = 0;
		s.frameNo++;
		// A reader that fell a whole frame behind restarts the clock instead of getting a burst.
		long next = s.nextFrameTime + FRAME_INTERVAL;
		s.nextFrameTime = next < now ? now + FRAME_INTERVAL : next;
	}

	// ---------------------------------------------------------------- decoder

	@Override
	public void avcInit() {
		synchronized (mDecoderLock) {
			mDecoder = new AvcStream.Decoder();
		}
	}

	@Override
	public void avcRelease() {
		synchronized (mDecoderLock) {
			mDecoder = null;
		}
	}

	/** attr[0], attr[1] = width, height of the picture once one is decoded. */
	@Override
	public void avcDecode(byte[] input, int size, int[] attr) {
		synchronized (mDecoderLock) {
			if (mDecoder != null && mDecoder.decode(input, size)) {
				attr[0] = mDecoder.getWidth();
				attr[1] = mDecoder.getHeight();
			}
		}
	}

	/** The picture as YV12 (Y, then V, then U). */
	@Override
	public void avcGetFrame(byte[] buffer, int format) {
		synchronized (mDecoderLock) {
			if (mDecoder != null) {
				mDecoder.getFrame(buffer);
			}
		}
	}

	/**
	 * YV12 to the bytes of an ARGB_8888 Bitmap (BT.601 studio range): R,G,B,A on a device; the
	 * Bitmap of the host running the app may keep another order, which pixelOrder() finds.
	 */
	@Override
	public int decodeYV12(byte[] rgb, byte[] yuv, int width, int height) {
		int[] order = pixelOrder();
		int n = width * height;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = (row / 2) * (width / 2) + col / 2;
				int y = 298 * ((yuv[row * width + col] & 0xFF) - 16);
				int v = (yuv[n + c] & 0xFF) - 128;
				int u = (yuv[n + n / 4 + c] & 0xFF) - 128;
				int i = (row * width + col) * 4;
				rgb[i + order[0]] = clamp((y + 409 * v + 128) >> 8);
				rgb[i + order[1]] = clamp((y - 100 * u - 208 * v + 128) >> 8);
				rgb[i + order[2]] = clamp((y + 516 * u + 128) >> 8);
				rgb[i + order[3]] = (byte) 0xFF;
			}
		}
		return 0;
	}

	/** Byte positions of R, G, B and A in a pixel that Bitmap.copyPixelsFromBuffer takes. */
	private synchronized int[] pixelOrder() {
		if (mPixelOrder == null) {
			Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			probe.copyPixelsFromBuffer(ByteBuffer.wrap(new byte[] { 0x10, 0x20, 0x30, (byte) 0xFF }));
			int p = probe.getPixel(0, 0);
			mPixelOrder = new int[] { slot(Color.red(p)), slot(Color.green(p)), slot(Color.blue(p)), slot(Color.alpha(p)) };
		}
		return mPixelOrder;
	}

	private static int slot(int value) {
		return value == 0x10 ? 0 : value == 0x20 ? 1 : value == 0x30 ? 2 : 3;
	}

	private static byte clamp(int v) {
		return (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
	}
}
