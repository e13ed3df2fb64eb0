/*
 * Drives BleBridge's static entry points against Robolectric's shadowed adapter, scanner and GATT.
 * Each test starts from a launched host activity, with Bluetooth on and both permissions granted.
 * connectDevice installs an interceptor that builds the fake device when the bridge opens its GATT
 * link. It keeps that GATT so tests can read descriptor values and written bytes, or swap its
 * callback. Error-path tests replace the bridge's callback with wrappers that falsify statuses or
 * turn a write into a disconnect, then check the bridge's boolean answers and connection state.
 */
package com.garlalor.divestudio;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Each job of BleBridge, with Robolectric's Bluetooth shadows as the phone's stack and the device. */
@RunWith(RobolectricTestRunner.class)
public class BleBridgeTest {

    /**
     * The interceptor is installed on this address, so connect must use the same one for the fake
     * device to appear.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    private static final UUID INDICATE = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor into which the bridge is expected to write the enable value when
     * notifications or indications are switched on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] PERMISSIONS =
            { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };

    private ActivityController<?> app;
    private BluetoothAdapter adapter;
    /**
     * Set by the connection interceptor during connect, so it stays null until connectDevice has
     * run.
     */
    private BluetoothGatt gatt;

    @Before
    public void startApp() throws Exception {
        // A running host is needed because BleBridge reaches Android through MainActivity's
        // instance.
        app = MainActivityTest.launch();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Error tests undo these settings themselves, so every test starts from the working case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopApp() {
        // The bridge's entry points are static, so the connection, scan list and notification
        // queue are reset here to keep one test from leaking into the next; the activity is
        // destroyed last.
        BleBridge.disconnect();
        BleBridge.stopScan();
        BleBridge.clearScan();
        BleBridge.drainNotifications();
        app.destroy();
    }

    /** The stand-in device: one service holding a notifying, a writable and an indicating characteristic. */
    private boolean connectDevice() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ);
        // Each notifying characteristic carries the descriptor, because setNotify is checked by
        // reading the value written into it.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // Both write properties are set, so one characteristic can test writes with and without
        // response.
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE));
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATE, PROPERTY_INDICATE, PERMISSION_READ);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(indicate);
        shadowOf(adapter.getRemoteDevice(ADDR)).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            // The shadow accepts enabling notification only on characteristics allowed here.
            shadowOf(g).allowCharacteristicNotification(notify);
            shadowOf(g).allowCharacteristicNotification(indicate);
            // Services are added before the link is reported up, so the bridge's discovery can
            // find them.
            shadowOf(g).notifyConnection(ADDR);
        });
        // Tests treat a true result as a finished connection with services discovered, since they
        // call getServices and setNotify straight after.
        return BleBridge.connect(ADDR);
    }

    /** Hands the bridge each answer of the device to discovery and writes with an error status. */
    private static BluetoothGattCallback rejecting(BluetoothGattCallback bridge) {
        // Only MTU changes pass through unchanged. Discovery, descriptor-write and
        // characteristic-write replies reach the bridge as GATT_FAILURE whatever the device said.
        // Connection-state events are dropped, because the base callback does nothing with them.
        return new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                bridge.onMtuChanged(g, mtu, status);
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                bridge.onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
            }
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                bridge.onDescriptorWrite(g, d, BluetoothGatt.GATT_FAILURE);
            }
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                bridge.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
            }
        };
    }

    private static ScanResult advert(BluetoothDevice dev, byte[] record) {
        // The signal strength and timestamp are fixed; the tests check only address and name.
        return new ScanResult(dev, ScanRecord.parseFromBytes(record), -60, 0L);
    }

    @Test
    public void availabilityFollowsTheAdapter() {
        assertTrue(BleBridge.isBluetoothOn());
        shadowOf(adapter).setEnabled(false);
        assertFalse(BleBridge.isBluetoothOn());
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // Denying on the application context must make hasPermissions false, and granting later
        // must make it true, so the answer is read at call time.
        assertFalse(BleBridge.hasPermissions());

        BleBridge.requestPermissions();
        // Runs queued main-thread work, so the request is recorded even if the bridge posts it
        // instead of making it directly.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(app.get()).getLastRequestedPermission();
        // Both permissions must go out in one request, with the request code the test pins.
        assertArrayEquals(PERMISSIONS, req.requestedPermissions);
        assertEquals(74, req.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertTrue(BleBridge.hasPermissions());
    }

    @Test
    public void scanCollectsAdvertisedAndCachedNames() throws Exception {
        BluetoothDevice named = adapter.getRemoteDevice("AA:00:00:00:00:01");
        BluetoothDevice cached = adapter.getRemoteDevice("AA:00:00:00:00:02");
        shadowOf(cached).setName("Cached");
        // The first advertisement carries the name the test expects. The second carries none, so
        // that device's name has to come from the adapter's cached name.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                advert(named, new byte[]{ 5, 0x09, 'D', 'i', 'v', 'e' }));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                advert(cached, new byte[]{ 2, 0x01, 0x06 }));

        // Results queued on the shadow scanner are read right after startScan returns, with no
        // waiting.
        assertTrue(BleBridge.startScan());
        JSONArray found = new JSONArray(BleBridge.getScanResults());
        assertEquals(2, found.length());
        JSONObject byAddress = new JSONObject();
        // Matching by address keeps the test independent of the order in which the bridge reports
        // devices.
        for (int i = 0; i < found.length(); i++) {
            byAddress.put(found.getJSONObject(i).getString("address"), found.getJSONObject(i).getString("name"));
        }
        assertEquals("Dive", byAddress.getString("AA:00:00:00:00:01"));
        assertEquals("Cached", byAddress.getString("AA:00:00:00:00:02"));

        BleBridge.stopScan();
        // Stopping must unregister the bridge's scan callback; clearScan is a separate step that
        // empties the collected list.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BleBridge.clearScan();
        assertEquals("[]", BleBridge.getScanResults());
    }

    @Test
    public void connectAndDisconnect() {
        assertTrue(connectDevice());
        assertTrue(BleBridge.isConnected());

        BleBridge.disconnect();
        assertFalse(BleBridge.isConnected());
        // disconnect must also close the GATT, not just drop the link.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void servicesListCharacteristicsWithTheirProperties() throws Exception {
        assertTrue(connectDevice());
        JSONArray services = new JSONArray(BleBridge.getServices());
        assertEquals(1, services.length());
        assertEquals(SERVICE.toString(), services.getJSONObject(0).getString("uuid"));
        JSONArray chars = services.getJSONObject(0).getJSONArray("chars");
        assertEquals(NOTIFY.toString(), chars.getJSONObject(0).getString("uuid"));
        // Property names follow a fixed order: read before notify, write before
        // write-without-response. The indicating characteristic is not checked.
        assertEquals("[\"read\",\"notify\"]", chars.getJSONObject(0).getJSONArray("props").toString());
        assertEquals(WRITE.toString(), chars.getJSONObject(1).getString("uuid"));
        assertEquals("[\"write\",\"write-without-response\"]", chars.getJSONObject(1).getJSONArray("props").toString());
    }

    @Test
    public void notificationsAreQueuedUntilDrained() {
        assertTrue(connectDevice());
        assertTrue(BleBridge.setNotify(NOTIFY.toString(), true));
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // Enabling must write the notification value into the descriptor, not only switch local
        // delivery on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(CCCD).getValue());

        BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
        // Three values are sent through the callback the bridge registered, the middle one empty.
        // The drain holds only two, so an empty value is not queued.
        for (byte[] value : new byte[][]{ {1, 2}, {}, {3} }) {
            c.setValue(value);
            device.onCharacteristicChanged(gatt, c);
        }
        // Values come back as a JSON array of Base64 strings in arrival order: {1,2} gives AQI=
        // and {3} gives Aw==. Draining empties the queue, so a second call gives [].
        assertEquals("[\"AQI=\",\"Aw==\"]", BleBridge.drainNotifications());
        assertEquals("[]", BleBridge.drainNotifications());

        // A characteristic that only indicates must get the indication value instead.
        assertTrue(BleBridge.setNotify(INDICATE.toString(), true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                gatt.getService(SERVICE).getCharacteristic(INDICATE).getDescriptor(CCCD).getValue());
    }

    @Test
    public void writesSendDecodedBytesWithTheRequestedType() {
        assertTrue(connectDevice());
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(WRITE);

        // AQID decodes to 1, 2, 3; true asks for a write with response, which must leave the write
        // type at WRITE_TYPE_DEFAULT.
        assertTrue(BleBridge.writeChar(WRITE.toString(), "AQID", true));
        assertArrayEquals(new byte[]{ 1, 2, 3 }, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(WRITE_TYPE_DEFAULT, c.getWriteType());

        // BAU= decodes to 4, 5, and false switches the same characteristic to
        // WRITE_TYPE_NO_RESPONSE.
        assertTrue(BleBridge.writeChar(WRITE.toString(), "BAU=", false));
        assertArrayEquals(new byte[]{ 4, 5 }, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(WRITE_TYPE_NO_RESPONSE, c.getWriteType());
    }

    // --- error paths -------------------------------------------------------

    @Test
    public void bluetoothOffRefusesToScan() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, startScan must refuse to start and leave the list empty.
        assertFalse(BleBridge.startScan());
        assertEquals("[]", BleBridge.getScanResults());
    }

    @Test
    public void refusingDeviceFailsToConnect() {
        // The device answers the connection attempt with a non-success status and a disconnected
        // state, so connect must return false.
        shadowOf(adapter.getRemoteDevice(ADDR)).setGattConnectionInterceptor(g ->
                shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(BleBridge.connect(ADDR));
        assertFalse(BleBridge.isConnected());

        shadowOf(adapter.getRemoteDevice(ADDR)).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(g).notifyConnection(ADDR);
            // The wrapper goes in only after the connection report, so the bridge sees the link
            // come up and then gets the failing discovery reply. connect must still return false
            // and leave the bridge disconnected.
            shadowOf(g).setGattCallback(rejecting(shadowOf(g).getGattCallback()));
        });
        assertFalse(BleBridge.connect(ADDR));
        assertFalse(BleBridge.isConnected());
    }

    @Test
    public void callsWhileNotConnectedFail() {
        assertFalse(BleBridge.isConnected());
        // Without a connection the service list is an empty JSON array, not an error.
        assertEquals("[]", BleBridge.getServices());
        assertFalse(BleBridge.setNotify(NOTIFY.toString(), true));
        assertFalse(BleBridge.writeChar(WRITE.toString(), "AQID", true));
    }

    @Test
    public void unknownOrMalformedInputIsRefused() {
        assertTrue(connectDevice());
        // Each bad input is refused without dropping the link: an unparseable UUID, a UUID naming
        // a service instead of a characteristic, and a single character that is not valid Base64.
        assertFalse(BleBridge.setNotify("not-a-uuid", true));
        assertFalse(BleBridge.writeChar(SERVICE.toString(), "AQID", true));
        assertFalse(BleBridge.writeChar(WRITE.toString(), "A", true));
        assertTrue(BleBridge.isConnected());
    }

    @Test
    public void writesRejectedByTheDeviceFail() {
        assertTrue(connectDevice());
        // The wrapper takes over after connecting, so both the descriptor write behind setNotify
        // and the characteristic write come back failed, while the link stays up.
        shadowOf(gatt).setGattCallback(rejecting(shadowOf(gatt).getGattCallback()));
        assertFalse(BleBridge.setNotify(NOTIFY.toString(), true));
        assertFalse(BleBridge.writeChar(WRITE.toString(), "AQID", true));
        assertTrue(BleBridge.isConnected());
    }

    @Test
    public void linkDroppedDuringDescriptorWriteFailsSetNotify() {
        assertTrue(connectDevice());
        BluetoothGattCallback bridge = shadowOf(gatt).getGattCallback();
        // This replacement drops every event except the descriptor-write reply, which it turns
        // into a disconnection carrying the write's status.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                bridge.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        // setNotify must give up when the link drops mid-write and leave the bridge disconnected.
        assertFalse(BleBridge.setNotify(NOTIFY.toString(), true));
        assertFalse(BleBridge.isConnected());
    }
}
