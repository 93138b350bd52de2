/*
 * Drives the dual-mode WSP scale from start to disconnect. start launches ScaleWspBleService with
 * a user, and accept lets the shadowed scale answer with weight, body composition, user data and
 * current time services, preloaded with stored records. App commands reach the service as local
 * "action_send_wsp_cmd" broadcasts with a type number, and scale replies are injected as
 * notifications. Every broadcast the service sends back is kept in got. written() renders and then
 * clears the write log, so each assertion sees only the writes since the previous call. setUp
 * clears the scale config, pending deletes and decoder adapter so no test inherits another's
 * state.
 */
package com.dravanex.scale.wsp.ble;

import static com.dravanex.scale.wsp.ble.WspBleManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.yolanda.health.qnblesdk.SdkTestBase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The WSP dual-mode scale: ScaleWspBleService started as the app starts it, with WspBleManager,
 * WspCommandSender and WspDecoderAdapter, the scale played through the GATT shadows.
 */
public class WspScaleTest extends SdkTestBase {
    private static final String MAC = "C4:00:00:00:00:0A";
    /**
     * C prefixes extra names and A prefixes action names; got(action) and result(action) add A
     * themselves.
     */
    private static final String C = "com.dravanex.scale.constant.";
    private static final String A = C + "BROADCAST_";
    /**
     * Passing empty values to accept means the scale offers no stored record.
     */
    private static final byte[] NONE = new byte[0];
    /** A stored weight of 71.0 kg taken 2026-12-01 08:30:00, and a body composition of 500 Ω. */
    private static final byte[] STORED_WEIGHT = b(0x02, 0x78, 0x37, 0xEA, 0x07, 12, 1, 8, 30, 0);
    private static final byte[] STORED_BODY = b(0x00, 0x02, 0, 0, 0x88, 0x13);

    /**
     * Intents are kept in arrival order and never cleared within a test, so the indexes used count
     * from the first broadcast.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * gatt is only set by accept, so disconnectScale and the direct characteristic edits need
     * accept first.
     */
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        ScaleConfigManager.getInstance().setScaleConfig(null);
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"WSP_READY_READ_DATA", "WSP_SYNC_USER_INFO_COMPLETE", "WSP_USER_REGISTER",
                "WSP_USER_DELETE", "WSP_USER_VISIT", "WSP_USER_DEFINED_DELETE", "WSP_WIFI_CONNECT_STATUS",
                "GET_STABLE_WEIGHT", "GET_REAL_TIME_WEIGHT", "GET_REAL_TIME_DATA", "GET_STORE_DATA"}) {
            filter.addAction(A + action);
        }
        // The connection-state action has a different prefix from A, so it is added in full.
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static BleUser user(int index, int key) {
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setUserIndex(index);
        // An index or key of -1 stands for an unknown value. The tests use (-1, -1) for the
        // visitor and (-1, key) for a user to register. A key of 1234 = 0x04D2 is written low byte
        // first, as d204.
        user.setUserKey(key);
        user.setHeight(175);
        user.setGender(BleUser.GENDER_MALE);
        Calendar birthday = Calendar.getInstance();
        // Calendar.set changes only year, month and day, leaving the current time of day in the
        // birthday.
        birthday.set(1990, Calendar.MAY, 20);
        user.setBirthday(birthday.getTime());
        return user;
    }

    /** Starts the service as the app does. */
    private void start(BleUser user) {
        BleScale scale = new BleScale();
        scale.setMac(MAC);
        // ScaleWspBleService.start must return true; the test fails here otherwise.
        assertTrue(ScaleWspBleService.start(app, scale, user, "t", "c"));
        pump();
    }

    /** The scale accepts with the WSP services and these stored records. */
    private void accept(byte[] storedWeight, byte[] storedBody) {
        BluetoothGattService weight = gattService(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT, VENDOR);
        BluetoothGattService body = gattService(BODY_COMPOSITION_SERVICE, BODY_COMPOSITION_MEASUREMENT);
        BluetoothGattService userData = gattService(USER_DATA_SERVICE, USER_CONTROL_POINT, DATABASE_CHANGE_INCREMENT,
                DATE_OF_BIRTH, GENDER, HEIGHT);
        weight.getCharacteristic(WEIGHT_MEASUREMENT).setValue(storedWeight);
        body.getCharacteristic(BODY_COMPOSITION_MEASUREMENT).setValue(storedBody);
        // The database change increment starts at 4; a user-info sync writes 5 back, as 05000000.
        userData.getCharacteristic(DATABASE_CHANGE_INCREMENT).setValue(b(4, 0, 0, 0));
        gatt = acceptConnection(MAC, weight, body, userData, gattService(CURRENT_TIME_SERVICE, CURRENT_TIME));
    }

    private void connect(BleUser user) {
        start(user);
        accept(NONE, NONE);
    }

    private void reconnect(BleUser user) {
        // The running service is stopped and pumped first, so the next start builds a fresh one
        // with the new user.
        ScaleWspBleService.stop(app);
        pump();
        connect(user);
    }

    /** The writes so far as "characteristic:hex", the current time's value left out, then forgotten. */
    private String written() {
        StringBuilder out = new StringBuilder();
        for (Pair<UUID, byte[]> write : writes) {
            // Characters 4–8 of a 128-bit Bluetooth base UUID hold its 16-bit short form, for
            // example 2a9f, so the output stays short.
            out.append(write.first.equals(VENDOR) ? "vendor" : write.first.toString().substring(4, 8)).append(':');
            // The current time is clock-dependent, so its write is shown as "2a2b:" with no hex.
            for (int i = 0; !write.first.equals(CURRENT_TIME) && i < write.second.length; i++) {
                out.append(String.format("%02x", write.second[i]));
            }
            out.append(' ');
        }
        // This clears the inherited write log, so the next written() or writtenTo call starts
        // empty.
        writes.clear();
        return out.toString().trim();
    }

    private void scale(UUID service, UUID characteristic, int... value) {
        notifyValue(MAC, service, characteristic, b(value));
    }

    private void disconnectScale() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        pump();
    }

    private List<Intent> got(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(A + action)) {
                result.add(intent);
            }
        }
        return result;
    }

    private int result(String action) {
        List<Intent> intents = got(action);
        // This reads the newest matching intent and returns -1 if it lacks the result extra; it
        // throws if none arrived.
        return intents.get(intents.size() - 1).getIntExtra("extra_wsp_result", -1);
    }

    private static Intent cmd(int type) {
        return new Intent("action_send_wsp_cmd").putExtra("extra_wsp_cmd_type", type);
    }

    private void send(Intent command) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(command);
        pump();
    }

    @Test
    public void visitorIsGreetedWithTimeConsentAndUnitAndGetsStableWeight() {
        BleScaleConfig config = new BleScaleConfig();
        config.setScaleUnit(8);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleUser visitor = user(-1, -1);
        visitor.setVisitorMode(true);
        connect(visitor);
        // A visitor with unit 8 gets the current time, then a control-point write, then a vendor
        // write, and nothing user-specific.
        assertEquals("2a2b: 2a9f:02aa0f27 vendor:0203", written());

        // The flags byte 0x00 means SI units, and 0x36B0 = 14000 × 0.005 kg = 70.0 kg per the
        // Bluetooth Weight Scale resolution.
        scale(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT, 0x00, 0xB0, 0x36);
        assertEquals(70.0, got("GET_STABLE_WEIGHT").get(0).getDoubleExtra(C + "STABLE_WEIGHT", 0), 0.001);
    }

    @Test
    public void knownUsersAreVisitedOrSyncedAndNewUsersRegistered() {
        connect(user(3, 1234));
        // A known user (index 3, key 1234) is visited with 02, the index 03 and the key d204.
        assertEquals("2a2b: 2a9f:0203d204", written());

        BleUser sync = user(3, 1234);
        sync.setNeedSyncUserInfo(true);
        reconnect(sync);
        // With a sync requested, the visit is followed by birthday, gender, height 175 = 0xAF
        // (af00) and the increment raised from 4 to 5.
        assertEquals("2a2b: 2a9f:0203d204 2a85:c6070514 2a8c:00 2a8e:af00 2a99:05000000", written());
        assertEquals("u1", got("WSP_SYNC_USER_INFO_COMPLETE").get(0).getStringExtra(C + "EXTRA_USER_ID"));

        reconnect(user(3, -1));
        // A known index with key -1 can neither be visited nor registered, so only the time is
        // written.
        assertEquals("2a2b:", written());

        reconnect(user(-1, 1234));
        // An unknown index with a known key is registered with 01 and the key.
        assertEquals("2a2b: 2a9f:01d204", written());
    }

    @Test
    public void pendingDeletesGoFirstThenTheUserIsRegisteredAndVisited() {
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>(List.of(new VisitUser(1, 1111), new VisitUser(2, 2222))));
        connect(user(-1, 1234));
        // Both pending deletes go out in one vendor write before any register. The stored list is
        // consumed, so the next line sees null.
        assertEquals("2a2b: vendor:050201570402ae08", written());
        assertNull(WspUserDeleteConfig.getInstance().getDeleteUser());

        // a failed delete still registers the user
        scale(WEIGHT_SCALE_SERVICE, VENDOR, 0x85, 0x04);
        assertEquals(4, result("WSP_USER_DEFINED_DELETE"));
        assertEquals("2a9f:01d204", written());

        // 0x20 marks a control-point response, the next byte names the request it answers (0x01
        // register, 0x02 the visit), and then comes the result. A failed register writes nothing
        // further.
        scale(USER_DATA_SERVICE, USER_CONTROL_POINT, 0x20, 0x01, 0x04);
        assertEquals(4, result("WSP_USER_REGISTER"));
        assertEquals("", written());

        // A successful register carries the new index, 7, which is then used for the visit write
        // 02 07 d204.
        scale(USER_DATA_SERVICE, USER_CONTROL_POINT, 0x20, 0x01, 0x01, 0x07);
        assertEquals(7, got("WSP_USER_REGISTER").get(1).getIntExtra("extra_wsp_user_index", -1));
        assertEquals("2a9f:0207d204", written());

        scale(USER_DATA_SERVICE, USER_CONTROL_POINT, 0x20, 0x02, 0x05);
        assertEquals(5, result("WSP_USER_VISIT"));
        // A failed visit must not announce that data can be read; only the result-1 visit does.
        assertTrue(got("WSP_READY_READ_DATA").isEmpty());
        scale(USER_DATA_SERVICE, USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        assertEquals(1, result("WSP_USER_VISIT"));
        assertEquals(1, got("WSP_READY_READ_DATA").size());
    }

    @Test
    public void measurementsReachTheAppAndStoredRecordsArriveOnDisconnect() {
        start(user(3, 1234));
        // The stored records are present from the moment of connection, but they are only
        // broadcast after the link drops.
        accept(STORED_WEIGHT, STORED_BODY);

        // 154.32 lb, then body composition with user id and basal metabolism before the impedance
        scale(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT, 0x01, 0x48, 0x3C);
        assertEquals(70.0, got("GET_REAL_TIME_WEIGHT").get(0).getDoubleExtra(C + "EXTRA_WEIGHT", 0), 0.01);
        assertTrue(got("GET_STABLE_WEIGHT").isEmpty());
        scale(BODY_COMPOSITION_SERVICE, BODY_COMPOSITION_MEASUREMENT, 0x0C, 0x02, 0xB4, 0x00, 3, 0x40, 0x06, 0x88, 0x13);
        BleScaleData data = ((ScaleMeasuredBean) got("GET_REAL_TIME_DATA").get(0)
                .getParcelableExtra(C + "EXTRA_MEASURED_DATA")).getData();
        assertEquals(500, data.getResistance());
        // The impedance 0x1388 = 5000 in tenths of an ohm gives 500, and 70 kg at 175 cm gives BMI
        // 70 / 1.75² = 22.86, rounded to 22.9.
        assertEquals(22.9, data.getBmi(), 0.001);
        assertTrue(got("GET_STORE_DATA").isEmpty());
        scale(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT, 0x00, 0xB0, 0x36);
        scale(BODY_COMPOSITION_SERVICE, BODY_COMPOSITION_MEASUREMENT, 0x00, 0x02, 0xB4, 0x00, 0x88, 0x13);

        disconnectScale();
        List<Integer> states = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().endsWith("CONNECTION_STATE")) {
                states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));
            }
        }
        // Each of the two measurement rounds adds a 7 then a 9, and the disconnect adds the final
        // 0.
        assertEquals(List.of(2, 1, 7, 9, 7, 9, 0), states);
        List<ScaleMeasuredBean> stored = got("GET_STORE_DATA").get(0).getParcelableArrayListExtra(C + "EXTRA_STORE_DATAS");
        assertEquals(1, stored.size());
        assertEquals(71.0, stored.get(0).getData().getWeight(), 0.001);
        assertEquals(500, stored.get(0).getData().getResistance());
        Calendar time = Calendar.getInstance();
        time.clear();
        // time.clear() zeroes the milliseconds, so the stored record's time can compare equal.
        time.set(2026, Calendar.DECEMBER, 1, 8, 30, 0);
        assertEquals(time.getTime(), stored.get(0).getData().getMeasureTime());
        assertNull(running(ScaleWspBleService.class));
    }

    @Test
    public void appCommandsAreWrittenOnlyWhileConnected() {
        start(user(3, 1234));
        // A command sent before the scale accepts writes nothing; the next written() shows only
        // the connect writes.
        send(cmd(815));
        accept(NONE, NONE);
        assertEquals("2a2b: 2a9f:0203d204", written());

        Calendar date = Calendar.getInstance();
        date.set(2026, Calendar.JANUARY, 2, 3, 4, 5);
        send(cmd(800).putExtra("extra_type_sync_time", new SyncTime(date.getTime())));
        // The time command writes to the current-time characteristic with the year low byte first;
        // this write is checked here and then cleared.
        assertArrayEquals(b(0xEA, 0x07, 1, 2, 3, 4, 5, 5, 0, 1), writtenTo(CURRENT_TIME).get(0));
        writes.clear();
        send(cmd(801).putExtra("extra_type_user_register", 4321));
        send(cmd(802).putExtra("extra_type_user_visit", new VisitUser(4, 1111)));
        send(cmd(808).putExtra("extra_type_user_delete", new VisitUser(4, 1111)));
        send(cmd(813).putParcelableArrayListExtra("extra_type_user_list_delete", new ArrayList<>(List.of(new VisitUser(4, 1111), new VisitUser(5, 2222)))));
        send(cmd(814).putExtra("extra_type_user_info_modify", new UserInfo(4, 1111, date.getTime(), 1, 160)));
        send(cmd(815));
        send(cmd(816).putParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE", new ArrayList<>(List.of(new VisitUser(6, 1)))));
        // Each command maps to its writes in send order: register 4321 = 0x10E1 gives e110, the
        // key 1111 = 0x0457 gives 5704, and the user-info modify ends with the increment 05000000.
        assertEquals("2a9f:01e110 2a9f:02045704 2a9f:02045704 2a9f:03 vendor:040204570405ae08 2a9f:02045704"
                + " 2a85:ea070102 2a8c:01 2a8e:a000 2a99:05000000 vendor:03 vendor:0501060100", written());
        // the custom delete's answer registers the user with the key of command 801
        scale(WEIGHT_SCALE_SERVICE, VENDOR, 0x85, 0x01);
        assertEquals("2a9f:01e110", written());

        // The delete answers come from two paths, the control point and the vendor characteristic;
        // both are broadcast, and the last one carries result 4.
        scale(USER_DATA_SERVICE, USER_CONTROL_POINT, 0x20, 0x03, 0x01);
        scale(WEIGHT_SCALE_SERVICE, VENDOR, 0x84, 0x04);
        assertEquals(2, got("WSP_USER_DELETE").size());
        assertEquals(4, result("WSP_USER_DELETE"));
    }

    @Test
    public void readCommandsPairStoredWeightAndBodyComposition() {
        connect(user(3, 1234));
        // The stored values are set after connecting, so only the read commands 809 and 810 can
        // pick them up.
        gatt.getService(WEIGHT_SCALE_SERVICE).getCharacteristic(WEIGHT_MEASUREMENT).setValue(STORED_WEIGHT);
        gatt.getService(BODY_COMPOSITION_SERVICE).getCharacteristic(BODY_COMPOSITION_MEASUREMENT).setValue(STORED_BODY);
        send(cmd(809));
        send(cmd(810));
        disconnectScale();
        List<ScaleMeasuredBean> stored = got("GET_STORE_DATA").get(0).getParcelableArrayListExtra(C + "EXTRA_STORE_DATAS");
        // Two stored records arrive, and the second holds the stored 71.0 kg weight.
        assertEquals(2, stored.size());
        assertEquals(71.0, stored.get(1).getData().getWeight(), 0.001);
    }

    @Test
    public void wifiConfigIsWrittenToTheScaleAndItsStatusReported() {
        connect(user(3, 1234));
        // This call only empties the connect writes.
        written();
        DecoderAdapterManager.getInstance().setWiFiConfig("home", "pw1");
        // The Wi-Fi config is written as 01, then length 04 with "home" in ASCII (68 6f 6d 65),
        // then length 03 with "pw1".
        assertEquals("vendor:0104686f6d6503707731", written());
        scale(WEIGHT_SCALE_SERVICE, VENDOR, 0x81, 0x01);
        // The vendor answer 0x81 with 0x01 becomes a true Wi-Fi connect status.
        assertTrue(got("WSP_WIFI_CONNECT_STATUS").get(0).getBooleanExtra(C + "EXTRA_WIFI_CONNECT_STATUS", false));
    }
}
