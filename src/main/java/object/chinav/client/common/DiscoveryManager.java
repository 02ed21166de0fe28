/*
 * Finds cameras on the local network by sending a small UDP probe to port 8600 and parsing
 * fixed-layout replies. start() launches a DiscoverTask on the AsyncTask thread pool. Its
 * background thread runs onDiscover, which alternates probes with waitResponse. Each parsed reply
 * goes through onDeviceFound into mCameras, keyed by uid, and then back to the main thread via
 * publishProgress to the Listener. mIsStarted and the task's cancel flag together end the loop,
 * and stop() or a new start() changes both. A camera that has not answered for more than twice the
 * timeout is dropped as later replies arrive.
 */
package object.chinav.client.common;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import object.chinav.client.common.model.CameraEntity;

public class DiscoveryManager {
    private final static String TAG = "VisionDiscovery";

    public interface Listener {
        void onDiscoveryStart();
        void onDiscoveryFound(CameraEntity newDevice);
        void onDiscoveryStop();
    }

    /**
     * Bridges the background loop to the listener. doInBackground runs on a pool thread, while
     * onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main thread, so
     * Listener callbacks arrive there.
     */
    public class DiscoverTask extends AsyncTask<Void, CameraEntity, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // False only when onDiscover throws SocketException, which happens when not even an
            // ephemeral socket can be opened; other errors are logged inside the loop.
            boolean result = false;
            try {
                onDiscover(this);
                result = true;
            } catch (SocketException e) {
                Log.e(TAG, e.getMessage(), e);
                result = false;
            }

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);

            // stop() cancels the task too; a task cancelled by a restart stays silent.
            if (mListener != null && !mIsStarted) {
                mListener.onDiscoveryStop();
            }
        }

        public void onDeviceFound(CameraEntity newDevice) {
            publishProgress(newDevice);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reached only when the task ends without being cancelled, including a false result
            // from a socket failure; the listener hears of the stop either way.
            super.onPostExecute(result);

            if (mListener != null) {
                mListener.onDiscoveryStop();
            }
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onDiscoveryStart();
            }
        }

        @Override
        protected void onProgressUpdate(CameraEntity... newDevices) {
            // publishProgress is called with one device at a time, so only the first element is
            // read.
            CameraEntity newDevice = newDevices[0];
            if (mListener != null) {
                mListener.onDiscoveryFound(newDevice);
            }
        }
    }

    private DiscoverTask mDiscoverTask;
    /**
     * Written by start() and stop() on the caller's thread and read by the background loop; false
     * ends the loop at the top of its next round.
     */
    private boolean mIsStarted;
    private Listener mListener;
    /**
     * Milliseconds. Bounds each receive wait and each round's collection window, and twice this
     * value is the age at which a camera is dropped.
     */
    private long mTimeout = 5000;// default
    /**
     * Allocated lazily by waitResponse, reused across rounds, and released when onDiscover ends.
     */
    private byte[] mReadBuffer;

    /**
     * Keyed by uid, so a camera that answers again replaces its earlier entry; concurrent because
     * the background loop writes it while other threads may read it.
     */
    private Map<String, CameraEntity> mCameras = new ConcurrentHashMap<String, CameraEntity>();

    public DiscoveryManager() {
        // This is a JVM-wide property, so it affects every later socket in the process, not just
        // this manager's.
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    public Collection<CameraEntity> getCameras() {
        // A live view backed by the map that reflects later additions and removals, not a
        // snapshot.
        return mCameras.values();
    }

    /**
     * Connecting a throwaway UDP socket sends nothing. getInetAddress then returns the connected
     * address, which is the reply's sender. Any failure yields null, and the caller keeps the IP
     * parsed from the payload.
     */
    private InetAddress getLocalAddress(SocketAddress sourceAddress) {
        InetAddress address = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.connect(sourceAddress);
            address = socket.getInetAddress();
            socket.disconnect();
        } catch (Exception e) {
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return address;
    }

    public long getTimeout() {
        return mTimeout;
    }

    /**
     * @return the mIsStarted
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    private void onDeviceFound(CameraEntity newDevice) {
        // Replies without a uid are dropped because uid is the map key.
        if (null == newDevice) {
            return;
        }

        String uid = newDevice.uid;
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        Log.i(TAG, "onDeviceFound: " + newDevice.ipAddress);
        // tirmCameras compares against this timestamp.
        newDevice.updated = System.currentTimeMillis();

        mCameras.put(uid, newDevice);
        tirmCameras();

        // Forwarded through the task so the listener hears of it on the main thread; with no task
        // the camera is still stored.
        if (mDiscoverTask != null) {
            mDiscoverTask.onDeviceFound(newDevice);
        }
    }

    /**
     * Port 1900 is tried first; if it cannot be bound, an ephemeral port is used, and replies
     * still come back to whichever port sent the probe. Each round sends two probes 300 ms apart,
     * then collects replies. Only a failure of the fallback socket propagates. The loop ends when
     * its task is cancelled; a restarted search waits here until the old loop has closed its socket.
     */
    private synchronized void onDiscover(DiscoverTask task) throws SocketException {
        DatagramSocket ssdpSocket = null;
        try {
            ssdpSocket = new DatagramSocket(1900);
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }

        if (ssdpSocket == null) {
            ssdpSocket = new DatagramSocket();
        }

        // The catch sits outside the while, so an error from sending or waiting ends the whole
        // loop, not just the round.
        try {
            while (mIsStarted && !task.isCancelled()) {
                sendSearchMessage(ssdpSocket);
                sleep(300);
                sendSearchMessage(ssdpSocket);

                waitResponse(ssdpSocket);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        finally {
            // Closing here frees port 1900 for the next onDiscover, which may already be waiting
            // on this method's lock.
            ssdpSocket.close();
            mReadBuffer = null;
        }
    }

    /**
     * Reads a fixed layout: two shorts, a 16-byte IP, four 16-byte and one 6-byte skipped fields,
     * a short, a 32-byte uid field of which 15 bytes are used, an 80-byte name and two trailing
     * 16-byte fields, 236 bytes in all. The buffer's limit is the received length, so a shorter
     * packet throws BufferUnderflowException, which waitResponse logs before dropping the reply.
     */
    private CameraEntity parseDevice(byte[] data, int pos) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, pos);

        String    ipAddressString;            //16
        byte    snBuffer[] = new byte[160];    //160
        String    uidString;

        buffer.getShort();
        buffer.getShort();

        buffer.get(snBuffer, 0, 16);
        ipAddressString = parseString(snBuffer, 16);

        // skip fields that are not used
        buffer.get(snBuffer, 0, 16);
        buffer.get(snBuffer, 0, 16);
        buffer.get(snBuffer, 0, 16);
        buffer.get(snBuffer, 0, 16);
        buffer.get(snBuffer, 0, 6);
        buffer.getShort();
        buffer.get(snBuffer, 0, 32);
        uidString = parseString(snBuffer, 15);
        buffer.get(snBuffer, 0, 80);
        String  nameString = parseString(snBuffer, 80);
        buffer.get(snBuffer, 0, 16);
        // Parsed and discarded; these reads still advance the buffer.
        parseString(snBuffer, 16);
        buffer.get(snBuffer, 0, 16);
        parseString(snBuffer, 16);

        CameraEntity newDevice = new CameraEntity();
        newDevice.uid = uidString;
        newDevice.name = nameString;
        newDevice.ipAddress = ipAddressString;

        return newDevice;
    }

    private CameraEntity parseDevice(DatagramPacket datagramPacket) {
        byte[] data = datagramPacket.getData();
        int length = datagramPacket.getLength();

        CameraEntity newDevice = null;

        // A reply not starting with 'D' yields null, which waitResponse skips.
        if (data[0] == 'D') {
            newDevice = parseDevice(data, length);
        }

        return newDevice;
    }

    private String parseString(byte[] szBuffer, int len) {
        // Stops at the first zero byte, or at len if there is none; bytes "cam1\0xyz" with len 16
        // give "cam1". Decoded with the platform default charset.
        int iSize = len;
        for (int i = 0; i < len; i++) {
            if (szBuffer[i] == 0) {
                iSize = i;
                break;
            }
        }
        return new String(szBuffer, 0, iSize);
    }

    private void sendSearchMessage(DatagramSocket ssdpSocket)
            throws IOException
    {
        byte msgStart[] = {'D', 'H', 1, 1};

        int size = msgStart.length;
        DatagramPacket dp = new DatagramPacket( msgStart, size );

        // The chinav.discovery.host system property can override the target host; otherwise the
        // probe goes to the limited broadcast address.
        InetSocketAddress iAddr = new InetSocketAddress( System.getProperty("chinav.discovery.host", "255.255.255.255"), 8600);
        dp.setSocketAddress(iAddr);

        ssdpSocket.send(dp);

        Log.i(TAG, "sendSearchMessage");
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * An interrupt is swallowed, so the loop stops only through mIsStarted or its task's cancel flag.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
        }
    }

    public void start() {
        // The old loop ends through its own cancel flag even though mIsStarted is set back to true
        // below; the new task's onDiscover then waits for the old one's lock.
        if (mDiscoverTask != null) {
            mDiscoverTask.cancel(true);
            mDiscoverTask = null;
        }

        if (mDiscoverTask == null) {
            mDiscoverTask = new DiscoverTask();
        }

        mIsStarted = true;
        // A restart forgets every earlier camera; cameras come back only as they answer again.
        mCameras.clear();

        mDiscoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stop() {
        // Set before cancelling so the old task's onCancelled reports the stop.
        mIsStarted = false;

        if (mDiscoverTask != null) {
            mDiscoverTask.cancel(true);
            mDiscoverTask = null;
        }
    }

    /**
     * Removes at most one entry per call, the first found older than twice mTimeout, iterating
     * over a copy of the values. With the default 5000 ms, a camera last seen 10,001 ms ago is
     * removed, while one seen 10,000 ms ago stays. The method runs only from onDeviceFound, so
     * nothing is removed while no camera replies.
     */
    private void tirmCameras() {
        List<CameraEntity> cameras = new ArrayList<CameraEntity>();
        cameras.addAll(mCameras.values());

        long now = System.currentTimeMillis();

        for (CameraEntity camera : cameras) {
            long period = Math.abs(now - camera.updated);
            if (period > mTimeout * 2) {
                mCameras.remove(camera.uid);
                break;
            }
        }
    }

    private void waitResponse(DatagramSocket ssdpSocket)
            throws SocketException {

        // The long is narrowed to int; a value of 0 would make each receive wait with no limit.
        int timeout = (int) mTimeout;
        ssdpSocket.setSoTimeout(timeout);

        if (mReadBuffer == null) {
            mReadBuffer = new byte[32768 * 2];
        }

        // A round ends when a receive times out or when more than mTimeout has passed. Steady
        // replies can stretch it to almost twice mTimeout, because the check comes before a
        // receive that may itself wait mTimeout.
        boolean fetchDevices = true;
        long start = System.currentTimeMillis();

        while (fetchDevices) {
            long now = System.currentTimeMillis();
            if (Math.abs(now - start) > mTimeout) {
                break;
            }

            // Every packet reuses mReadBuffer; parseDevice copies what it needs into Strings
            // before the next receive.
            DatagramPacket datagramPacket = new DatagramPacket(mReadBuffer, mReadBuffer.length);

            try {
                ssdpSocket.receive(datagramPacket);
                SocketAddress remoteSocket = datagramPacket.getSocketAddress();

                CameraEntity newDevice = parseDevice(datagramPacket);
                if (newDevice != null) {
                    InetAddress address = getLocalAddress(remoteSocket);
                    if (address != null) {
                        // Overwrites the IP from the payload; getHostName may do a reverse DNS
                        // lookup here and falls back to the textual IP.
                        newDevice.ipAddress = address.getHostName();
                    }

                    onDeviceFound(newDevice);
                }
            }
            catch (SocketTimeoutException e) {
                fetchDevices = false;
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
