package object.chinav.stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the cameras on the local network: answers the UDP search ("DH" 1 1 on port 8600)
 * with one 236-byte reply per online camera, and serves each camera's snapshot.cgi over HTTP on
 * port 81, both on 127.0.0.1.
 */
class CameraDiscovery {

	static final String ADDRESS = "127.0.0.1";
	static final int SEARCH_PORT = 8600;
	static final int HTTP_PORT = 81;

	private final CameraStandIn mCameras;
	private DatagramSocket mSocket;
	private Thread mThread;
	private HttpServer mHttpServer;

	CameraDiscovery(CameraStandIn cameras) {
		mCameras = cameras;
	}

	void start() throws IOException {
		InetAddress address = InetAddress.getByName(ADDRESS);
		mSocket = new DatagramSocket(new InetSocketAddress(address, SEARCH_PORT));
		try {
			mHttpServer = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
		} catch (IOException e) {
			mSocket.close();
			throw e;
		}
		mHttpServer.createContext("/snapshot.cgi", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				onSnapshot(exchange);
			}
		});
		mHttpServer.start();
		final DatagramSocket socket = mSocket;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				onSearchLoop(socket);
			}
		}, "camera discovery");
		mThread.start();
	}

	void stop() {
		mSocket.close();
		mHttpServer.stop(0);
		try {
			mThread.join();
		} catch (InterruptedException e) {
		}
	}

	private void onSearchLoop(DatagramSocket socket) {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(probe);
				if (probe.getLength() >= 4 && buffer[0] == 'D' && buffer[1] == 'H') {
					for (CameraStandIn.Camera camera : mCameras.getCameras()) {
						if (camera.online) {
							byte[] reply = searchReply(camera);
							socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
						}
					}
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * "DH", type, IP, mask, gateway, dns1, dns2 (16 bytes each), MAC, HTTP port, uid (32), name
	 * (80), firmware and a spare field (16 each): 236 bytes.
	 */
	private static byte[] searchReply(CameraStandIn.Camera camera) {
		ByteBuffer b = ByteBuffer.allocate(236).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'D').put((byte) 'H').put((byte) 1).put((byte) 2);
		field(b, ADDRESS, 16);
		field(b, "255.0.0.0", 16);
		field(b, ADDRESS, 16);
		field(b, ADDRESS, 16);
		field(b, "", 16);
		int h = camera.uid.hashCode();
		b.put(new byte[] { 0x00, 0x1A, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h });
		b.putShort((short) HTTP_PORT);
		field(b, camera.uid, 32);
		field(b, camera.name, 80);
		field(b, camera.sys_ver, 16);
		field(b, "", 16);
		return b.array();
	}

	/** Text in a zero-padded field; longer text is cut. */
	private static void field(ByteBuffer b, String text, int size) {
		byte[] bytes = text.getBytes();
		int n = Math.min(bytes.length, size);
		b.put(bytes, 0, n);
		b.put(new byte[size - n]);
	}

	/** user/pwd of the query pick the camera whose user they are. */
	private void onSnapshot(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		byte[] body = null;
		for (CameraStandIn.Camera camera : mCameras.getCameras()) {
			if (camera.online && camera.level(query.get("user"), query.get("pwd")) > 0) {
				body = camera.snapshot();
				break;
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(401, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
