/*
 * Gives an app a blocking, static-method interface to Android Bluetooth Low Energy: scanning, one
 * GATT connection, service listing, notification subscription and characteristic writes, with
 * results returned as JSON text, binary data as base64 and success as booleans. All methods share
 * static state: the scan-result map, the single sGatt handle, the notification queue and one latch
 * per asynchronous operation. connect, setNotify and writeChar each create a fresh latch, start
 * the operation, then await it with a timeout, while the one GATT callback counts the latch down
 * and a disconnect releases every latch. connect must succeed before getServices, setNotify or
 * writeChar can do anything, and incoming notifications pile up in the queue until
 * drainNotifications is called.
 */
package com.garlalor.divestudio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-active-connection BLE bridge. Calls block where useful so the
 * caller gets synchronous results.
 */
public final class BleBridge {

    /**
     * Tag for every log line written here.
     */
    private static final String TAG = "ACDS-BLE";
    /**
     * Request code passed with the permission request so the activity's result can be matched to
     * it.
     */
    private static final int REQ_BLE_PERMISSIONS = 74;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing it tells the
     * peripheral to start or stop sending notifications or indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Only static members, so no instances.
     */
    private BleBridge() {}

    // --- state -----------------------------------------------------------
    private static final Map<String, String> sScanResults = new ConcurrentHashMap<>();
    /**
     * Kept because stopping a scan needs the same callback instance that started it.
     */
    private static ScanCallback sScanCallback;
    private static BluetoothLeScanner sScanner;

    /**
     * The only connection; readers copy it into a local first, so a concurrent disconnect nulling
     * it cannot break them mid-use.
     */
    private static volatile BluetoothGatt sGatt;
    /**
     * Checked after every latch wait, because a disconnect also releases the latches and must not
     * be mistaken for success.
     */
    private static volatile boolean sConnected;
    /**
     * Filled on the Bluetooth callback thread and emptied by drainNotifications; it grows until
     * drained.
     */
    private static final ConcurrentLinkedQueue<String> sNotifications = new ConcurrentLinkedQueue<>();
    /**
     * Each latch is created fresh with a count of one just before its operation starts; volatile
     * so the callback thread sees the newest one.
     */
    private static volatile CountDownLatch sConnectLatch;
    private static volatile CountDownLatch sServicesLatch;
    private static volatile CountDownLatch sMtuLatch;
    private static volatile CountDownLatch sDescriptorLatch;
    private static volatile CountDownLatch sWriteLatch;
    // Status of the last discovery, descriptor write and characteristic write, each set before its
    // latch is counted down.
    private static volatile int sServicesStatus;
    private static volatile int sDescriptorStatus;
    private static volatile int sWriteStatus;
    /**
     * Serialises descriptor and characteristic writes so only one create-latch, start, await
     * sequence runs at a time; connect does not take it.
     */
    private static final Object sOpLock = new Object();

    // --- availability / permissions --------------------------------------

    private static BluetoothAdapter adapter() {
        // Null when there is no activity instance or no Bluetooth service, and every caller treats
        // that as unavailable.
        MainActivity act = MainActivity.getInstance();
        if (act == null) return null;
        BluetoothManager mgr = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr == null ? null : mgr.getAdapter();
    }

    /**
     * A SecurityException from the adapter is reported as off.
     */
    public static boolean isBluetoothOn() {
        try {
            BluetoothAdapter a = adapter();
            return a != null && a.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    private static String[] neededPermissions() {
        // On API 31 and later scanning and connecting need their own runtime permissions; older
        // releases need fine location instead to get scan results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{ Manifest.permission.BLUETOOTH_SCAN,
                                 Manifest.permission.BLUETOOTH_CONNECT };
        }
        return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
    }

    /**
     * True only when every permission for this API level is granted; false when there is no
     * activity to ask.
     */
    public static boolean hasPermissions() {
        MainActivity act = MainActivity.getInstance();
        if (act == null) return false;
        for (String perm : neededPermissions()) {
            if (act.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static void requestPermissions() {
        MainActivity act = MainActivity.getInstance();
        if (act == null) return;
        // Posted to the UI thread and returns at once without the user's answer, so callers must
        // check hasPermissions again later.
        act.runOnUiThread(() ->
            act.requestPermissions(neededPermissions(), REQ_BLE_PERMISSIONS));
    }

    // --- scanning --------------------------------------------------------

    public static void clearScan() { sScanResults.clear(); }

    @SuppressLint("MissingPermission")
    public static boolean startScan() {
        try {
            BluetoothAdapter a = adapter();
            if (a == null || !a.isEnabled()) return false;
            // Stops any previous scan before its callback reference is overwritten, otherwise that
            // scan could no longer be stopped.
            stopScan();
            sScanner = a.getBluetoothLeScanner();
            if (sScanner == null) return false;
            sScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Keyed by device address, so repeated advertisements overwrite one entry; the
                    // name comes from the advertisement, then the device's cached name, then an
                    // empty string.
                    try {
                        BluetoothDevice dev = result.getDevice();
                        String name = null;
                        if (result.getScanRecord() != null) {
                            name = result.getScanRecord().getDeviceName();
                        }
                        if (name == null || name.isEmpty()) name = dev.getName();
                        sScanResults.put(dev.getAddress(), name == null ? "" : name);
                    } catch (SecurityException ignored) {}
                }
            };
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No filters are given, so every advertising device in range is recorded.
            sScanner.startScan(null, settings, sScanCallback);
            Log.i(TAG, "scan started");
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "startScan: missing permission", e);
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public static void stopScan() {
        try {
            // The scanner reference is kept and only the callback cleared, so a second call finds
            // no callback and does nothing.
            if (sScanner != null && sScanCallback != null) sScanner.stopScan(sScanCallback);
        } catch (Exception ignored) {}
        sScanCallback = null;
    }

    /** JSON array of {address, name} accumulated since clearScan(). */
    public static String getScanResults() {
        // One {address, name} object per map entry, in the map's unspecified iteration order; an
        // error leaves the array holding the entries added so far.
        JSONArray arr = new JSONArray();
        try {
            for (Map.Entry<String, String> e : sScanResults.entrySet()) {
                JSONObject o = new JSONObject();
                o.put("address", e.getKey());
                o.put("name", e.getValue());
                arr.put(o);
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    // --- connection ------------------------------------------------------

    private static final BluetoothGattCallback sGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "connection state=" + newState + " status=" + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sConnected = true;
                if (sConnectLatch != null) sConnectLatch.countDown();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sConnected = false;
                // Releasing every pending latch lets any blocked method return at once instead of
                // waiting out its timeout; each then sees sConnected false and fails.
                CountDownLatch[] ls = {sConnectLatch, sServicesLatch, sMtuLatch, sDescriptorLatch, sWriteLatch};
                for (CountDownLatch l : ls) if (l != null) l.countDown();
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Stored before the countdown, so a thread returning from await reads this operation's
            // status.
            sServicesStatus = status;
            if (sServicesLatch != null) sServicesLatch.countDown();
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "MTU=" + mtu + " status=" + status);
            // The negotiated MTU is only logged; the countdown just unblocks connect.
            if (sMtuLatch != null) sMtuLatch.countDown();
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            sDescriptorStatus = status;
            if (sDescriptorLatch != null) sDescriptorLatch.countDown();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            sWriteStatus = status;
            if (sWriteLatch != null) sWriteLatch.countDown();
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (v != null && v.length > 0) {
                // Empty or null values are dropped; NO_WRAP keeps each entry on one line with no
                // newline characters.
                sNotifications.add(Base64.encodeToString(v, Base64.NO_WRAP));
            }
        }
    };

    /** Connects synchronously (blocks up to ~40s). Returns true on success
     *  with services already discovered. */
    @SuppressLint("MissingPermission")
    public static boolean connect(String address) {
        try {
            MainActivity act = MainActivity.getInstance();
            BluetoothAdapter a = adapter();
            if (act == null || a == null) return false;
            // Drops any existing connection first, keeping a single active link, and clears
            // notifications left from it.
            disconnect();
            sNotifications.clear();

            BluetoothDevice dev = a.getRemoteDevice(address);
            sConnected = false;
            sConnectLatch = new CountDownLatch(1);
            // autoConnect false makes a direct attempt over LE transport; the callback counts
            // sConnectLatch down on connect or disconnect.
            sGatt = dev.connectGatt(act, false, sGattCallback, BluetoothDevice.TRANSPORT_LE);

            // A released latch alone is not success, because a disconnect also releases it.
            if (!sConnectLatch.await(20, TimeUnit.SECONDS) || !sConnected) {
                Log.e(TAG, "connect timeout/failure");
                disconnect();
                return false;
            }
            // request a larger MTU (best-effort)
            sMtuLatch = new CountDownLatch(1);
            // Asks for an MTU of 185 and waits up to 5 seconds, but goes on whatever the outcome.
            // With 20 seconds for connecting and 15 for discovery, this gives the roughly
            // 40-second worst case.
            if (sGatt.requestMtu(185)) sMtuLatch.await(5, TimeUnit.SECONDS);

            sServicesLatch = new CountDownLatch(1);
            if (!sGatt.discoverServices()) { disconnect(); return false; }
            // Success needs the callback within 15 seconds, the link still up and a GATT_SUCCESS
            // status.
            if (!sServicesLatch.await(15, TimeUnit.SECONDS) || !sConnected
                    || sServicesStatus != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "service discovery timeout/failure");
                disconnect();
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "connect failed", e);
            // Any exception, including a malformed address, tears the connection down and reports
            // failure.
            disconnect();
            return false;
        }
    }

    /**
     * Needs both the callback's connected flag and a live handle, since disconnect clears the
     * handle itself.
     */
    public static boolean isConnected() { return sConnected && sGatt != null; }

    @SuppressLint("MissingPermission")
    public static void disconnect() {
        // The field is cleared before tearing down so other threads see no connection right away;
        // disconnect then close frees the handle, and failures are ignored.
        BluetoothGatt g = sGatt;
        sGatt = null;
        sConnected = false;
        if (g != null) {
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); } catch (Exception ignored) {}
        }
    }

    // --- GATT introspection ---------------------------------------------

    /** JSON array of services: [{uuid, chars:[{uuid, props:[...]}]}]. */
    public static String getServices() {
        // Returns an empty array when not connected, and a partial array if building fails
        // partway.
        JSONArray out = new JSONArray();
        BluetoothGatt g = sGatt;
        if (g == null) return out.toString();
        try {
            for (BluetoothGattService s : g.getServices()) {
                JSONObject so = new JSONObject();
                so.put("uuid", s.getUuid().toString());
                JSONArray chars = new JSONArray();
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    JSONObject co = new JSONObject();
                    co.put("uuid", c.getUuid().toString());
                    JSONArray props = new JSONArray();
                    int p = c.getProperties();
                    // Property bits become names; a characteristic with none of these bits gets an
                    // empty props array.
                    if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0) props.put("read");
                    if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) props.put("write");
                    if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) props.put("write-without-response");
                    if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) props.put("notify");
                    if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) props.put("indicate");
                    co.put("props", props);
                    chars.put(co);
                }
                so.put("chars", chars);
                out.put(so);
            }
        } catch (Exception e) {
            Log.e(TAG, "getServices failed", e);
        }
        return out.toString();
    }

    /**
     * Returns the first characteristic with this UUID across services in discovery order; a
     * malformed UUID string throws, which the callers' catch blocks turn into false.
     */
    private static BluetoothGattCharacteristic findChar(String uuid) {
        BluetoothGatt g = sGatt;
        if (g == null) return null;
        UUID u = UUID.fromString(uuid);
        for (BluetoothGattService s : g.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(u);
            if (c != null) return c;
        }
        return null;
    }

    // --- notifications ---------------------------------------------------

    @SuppressLint("MissingPermission")
    public static boolean setNotify(String uuid, boolean enabled) {
        try {
            BluetoothGatt g = sGatt;
            BluetoothGattCharacteristic c = findChar(uuid);
            if (g == null || c == null) return false;
            // This only enables local delivery of changes; the descriptor write below is what
            // tells the peripheral.
            if (!g.setCharacteristicNotification(c, enabled)) return false;
            BluetoothGattDescriptor d = c.getDescriptor(CCCD);
            // Without a configuration descriptor only the local setting is changed, and that
            // counts as success.
            if (d == null) return true;
            // A characteristic without notify support sends indications, which take their own bit.
            d.setValue(enabled ? ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                               : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            synchronized (sOpLock) {
                sDescriptorLatch = new CountDownLatch(1);
                if (!g.writeDescriptor(d)) return false;
                // Succeeds only if the callback arrives within 5 seconds, the link is still up and
                // the peripheral reported GATT_SUCCESS.
                return sDescriptorLatch.await(5, TimeUnit.SECONDS) && sConnected
                        && sDescriptorStatus == BluetoothGatt.GATT_SUCCESS;
            }
        } catch (Exception e) {
            Log.e(TAG, "setNotify failed", e);
            return false;
        }
    }

    /** Returns and drains the queue of notifications as a JSON array of
     *  base64 strings. */
    public static String drainNotifications() {
        // Skips building a JSON array when nothing is queued.
        if (sNotifications.isEmpty()) return "[]";
        JSONArray arr = new JSONArray();
        String v;
        while ((v = sNotifications.poll()) != null) arr.put(v);
        return arr.toString();
    }

    // --- writes ----------------------------------------------------------

    @SuppressLint("MissingPermission")
    public static boolean writeChar(String uuid, String base64, boolean withResponse) {
        try {
            BluetoothGatt g = sGatt;
            BluetoothGattCharacteristic c = findChar(uuid);
            if (g == null || c == null || !sConnected) return false;
            // Invalid base64 throws IllegalArgumentException, which is caught and reported as
            // false.
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            synchronized (sOpLock) {
                c.setWriteType(withResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(data);
                sWriteLatch = new CountDownLatch(1);
                // False when the stack refuses to queue the write, for example while another GATT
                // operation is pending.
                if (!g.writeCharacteristic(c)) return false;
                // The latch is also released on disconnect, so success needs the link to still be
                // up and the device to have accepted the write.
                return sWriteLatch.await(5, TimeUnit.SECONDS) && sConnected
                        && sWriteStatus == BluetoothGatt.GATT_SUCCESS;
            }
        } catch (Exception e) {
            Log.e(TAG, "writeChar failed", e);
            return false;
        }
    }
}
