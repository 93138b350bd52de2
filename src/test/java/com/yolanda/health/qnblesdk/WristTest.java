/*
 * Drives the wrist-band path of the SDK end to end under Robolectric: a band is built from a fake
 * scan, connected through the public API, and its background service, GATT link and broadcast
 * receivers are checked. Each test observes the SDK through two recorders: connection-listener
 * events as strings, and callback results in arrival order. Broadcasts sent with send() stand in
 * for what the band service would report, so command-state, decoded-data, band-state and
 * firmware-update routing can be checked without a real band. Singletons are reset before each
 * test so no connection state or callback leaks between tests.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.wrist.ble.WristBleService;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.out.BleDeviceProvider;
import com.yolanda.health.qnblesdk.out.QNBandManager;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.utils.ConnectStateHolder;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WristTest extends SdkTestBase {

    /**
     * One address is used throughout: for the scanned device, the GATT lookup and the extras of
     * the fake broadcasts, so a different address in a broadcast tests the not-our-band path.
     */
    private static final String MAC = "C1:22:33:44:55:66";

    /**
     * Listener callbacks appended in order; tests compare the whole list, so any extra or missing
     * event fails.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    /**
     * resultCb keeps only the code and objCb keeps "data:code", so both kinds of callback land in
     * one ordered list.
     */
    private final QNResultCallback resultCb = (code, msg) -> results.add(code);
    private final QNObjCallback<Object> objCb = (data, code, msg) -> results.add(data + ":" + code);
    private QNBleDevice band;

    @Before
    public void setUpBand() throws Exception {
        // The three singletons hold callbacks, connection state and the band manager; resetting
        // them first keeps one test's connection from being seen by the next.
        resetStatic(CallbackManager.class, "instance");
        resetStatic(ConnectStateHolder.class, "instance");
        resetStatic(QNBandManager.class, "instance");
        unlockSdk();
        // A scan named "QNBand01" with no extra data at RSSI -60 is what the provider turns into a
        // band, asserted below as device type 200.
        ScanResult scan = new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(record("QNBand01", null)), -60);
        band = BleDeviceProvider.getInstance().getDevice().getBleDevice(scan, false);
        assertEquals(200, band.getDeviceType());
        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            public void onConnecting(QNBleDevice d) { events.add("connecting " + d.getMac()); }
            public void onConnected(QNBleDevice d) { events.add("connected " + d.getMac()); }
            public void onServiceSearchComplete(QNBleDevice d) { events.add("services " + d.getMac()); }
            public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
            public void onDisconnected(QNBleDevice d) { events.add("disconnected " + d.getMac()); }
            public void onConnectError(QNBleDevice d, int errorCode) { events.add("error " + errorCode); }
            public void onDeviceStateChange(QNBleDevice d, int state) { events.add("state " + d.getMac() + " " + state); }
        });
    }

    private QNUser user(String gender) {
        // Only the gender varies between calls; "other" is the value the SDK cannot convert for a
        // band.
        return new QNUser().initUser("u1", 170, gender, new Date(0), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE);
    }

    /**
     * The band accepts the link and offers a service. (acceptConnection would report the connection
     * twice: Robolectric's notifyConnection already calls onConnectionStateChange.)
     */
    private void bandAccepts() {
        acceptConnection(MAC, gattService(UUID.randomUUID(), UUID.randomUUID()));
    }

    private void connectBand() {
        // The 500 ms idle lets the band service start and open the GATT link before the band
        // accepts; accepting earlier would find no GATT to answer.
        api.connectDevice(band, user("male"), resultCb);
        idleFor(500);
        bandAccepts();
    }

    private void send(Intent intent) {
        // Pumping runs the receivers before the caller asserts, since local broadcasts are
        // delivered on the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        pump();
    }

    @Test
    public void connectingBandReachesReadyAndRefusesSecondConnect() {
        api.connectDevice(band, user("male"), resultCb);
        // The connect result is not given synchronously: it only appears after the looper runs.
        assertEquals(Collections.emptyList(), results);
        idleFor(500);
        assertNotNull(running(WristBleService.class));
        assertNotNull(gatt(MAC));
        assertEquals(List.of(0), results);
        assertEquals(List.of("connecting " + MAC), events);

        api.connectDevice(band, user("male"), resultCb);
        // A second connect while still connecting appends its own error and leaves the first 0 in
        // place.
        assertEquals(List.of(0, CheckStatus.ERROR_CONNECT_WHEN_CONNECTING.getCode()), results);

        bandAccepts();
        // The listener reports state 4 while the holder keeps 9; the two use different numbers for
        // the ready band.
        assertEquals(List.of("connecting " + MAC, "connected " + MAC, "services " + MAC, "state " + MAC + " 4"), events);
        assertEquals(9, ConnectStateHolder.getInstance().getState());

        api.connectDevice(band, user("male"), resultCb);
        // Index 2 is the third connect's result, after the 0 and the connecting error.
        assertEquals(CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED.getCode(), results.get(2));
    }

    @Test
    public void bandWithUnconvertibleUserIsIllegalArgument() {
        api.connectDevice(band, user("other"), resultCb);
        idleFor(500);
        // Conversion fails before the service is started, so no service is running afterwards.
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), results);
        assertNull(running(WristBleService.class));
    }

    @Test
    public void disconnectingBandClosesLinkAndStopsService() {
        connectBand();
        // getBandManager is called so the band manager and its receivers exist; the two callbacks
        // are set so any broadcast delivered after release would show up in results.
        api.getBandManager();
        CallbackManager.getInstance().setCallback1003(resultCb);
        CallbackManager.getInstance().setFetchDeviceInfoCallback(objCb);
        results.clear();

        events.clear();
        api.disconnectDevice(band, resultCb);
        // Listener events arrive after one pump, but the disconnect result only after another 200
        // ms.
        pump();
        assertEquals(List.of("disconnected " + MAC), events);
        assertNull(running(WristBleService.class));
        assertEquals(0, ConnectStateHolder.getInstance().getState());
        idleFor(200);
        assertEquals(List.of(0), results);

        // the band manager was released and the decode receiver unregistered
        send(cmdState(1003, 1, false));
        send(decoded(MAC, 1001, "info"));
        // Neither broadcast reaches a callback, and the 1003 callback is not consumed, which shows
        // nothing was listening.
        assertEquals(List.of(0), results);
        assertSame(resultCb, CallbackManager.getInstance().getCallback1003());
    }

    @Test
    public void bandDisconnectedWhileConnectingOrTimedOutConnectsAgain() {
        api.connectDevice(band, user("male"), resultCb);
        idleFor(500);
        // A disconnect before the band accepts gives connecting then disconnected, with no
        // connected event.
        api.disconnectDevice(band, resultCb);
        idleFor(200);
        assertEquals(List.of("connecting " + MAC, "disconnected " + MAC), events);
        assertNull(running(WristBleService.class));

        events.clear();
        api.connectDevice(band, user("male"), resultCb);
        idleFor(500);
        // The band never accepts, so after 10 s the connect times out, reporting the overtime
        // error before the disconnect.
        idleFor(10_000);
        assertEquals(List.of("connecting " + MAC, "error " + CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode(), "disconnected " + MAC), events);
        assertNull(running(WristBleService.class));

        events.clear();
        results.clear();
        // After both aborted attempts, a normal connection still goes through the full sequence,
        // so no state was left behind.
        connectBand();
        assertEquals(List.of(0), results);
        assertEquals(List.of("connecting " + MAC, "connected " + MAC, "services " + MAC, "state " + MAC + " 4"), events);
    }

    @Test
    public void initSdkDisconnectsRunningBandService() {
        connectBand();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, WristBleService.class);
        // The shadowed activity manager now lists the band service as running, which is what
        // initSdk checks before disconnecting it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));

        // The init result is not asserted; only the band shutdown it causes is.
        api.initSdk("app", "/none", resultCb);
        pump();
        assertEquals("disconnected " + MAC, events.get(events.size() - 1));
        assertNull(running(WristBleService.class));
        assertEquals(0, ConnectStateHolder.getInstance().getState());
    }

    private static Intent cmdState(int group, int status, boolean success) {
        // Only status, group and success vary; command type 3 and group index 10 are fixed for
        // every test.
        return new Intent("action_cmd_state").putExtra("extra_cmd_state_type", status)
                .putExtra("extra_cmd_group_type", group).putExtra("extra_wrist_cmd_type", 3).putExtra("extra_cmd_group_index", 10)
                .putExtra("extra_cmd_state_issuc", success);
    }

    @Test
    public void commandStatesAnswerTheirGroupWhileBandManagerIsInitialised() {
        CallbackManager.getInstance().setCallback1003(resultCb);
        // Before getBandManager there is no receiver, so the state is dropped and the callback
        // stays unanswered.
        send(cmdState(1003, 2, true));
        assertEquals(Collections.emptyList(), results);

        QNBandManager bandManager = api.getBandManager();
        send(cmdState(1003, 2, true));
        assertEquals(List.of(0), results);
        // A successful state answers the group's callback once and clears it.
        assertNull(CallbackManager.getInstance().getCallback1003());

        CallbackManager.getInstance().setCallback2001(resultCb);
        send(cmdState(2001, -1, false));
        // Status -1 is reported as a device response timeout rather than a plain failure.
        assertEquals(List.of(0, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode()), results);

        bandManager.release();
        CallbackManager.getInstance().setCallback2001(resultCb);
        send(cmdState(2001, 1, false));
        // After release the state is not delivered, so results stay at two entries.
        assertEquals(2, results.size());
    }

    private static Intent decoded(String mac, int group, String data) {
        return new Intent("action_decode_data").putExtra("extra_wrist_mac", mac)
                .putExtra("extra_cmd_group_type", group).putExtra("extra_decode_data", data);
    }

    @Test
    public void decodedDataAnswersItsGroupForTheConnectedBandOnly() {
        connectBand();
        CallbackManager.getInstance().setFetchDeviceInfoCallback(objCb);
        CallbackManager.getInstance().setCallback1017(objCb);
        results.clear();

        send(decoded("C1:00:00:00:00:01", 1001, "other"));
        // Data for another address is ignored even though a callback is waiting for group 1001.
        assertEquals(Collections.emptyList(), results);

        send(decoded(MAC, 1001, "info"));
        assertEquals(List.of("info:0"), results);
        // Group 1001 is one-shot: the callback is cleared after its first answer.
        assertNull(CallbackManager.getInstance().getFetchDeviceInfoCallback());

        // a sync group keeps its callback for the following parts
        send(decoded(MAC, 1017, "part1"));
        send(decoded(MAC, 1017, "part2"));
        assertEquals(List.of("info:0", "part1:0", "part2:0"), results);
        // Group 1017 delivers each part to the same callback and never clears it.
        assertSame(objCb, CallbackManager.getInstance().getCallback1017());
    }

    private static Intent wrist(String action, String mac) {
        return new Intent(action).putExtra("extra_wrist_mac", mac);
    }

    @Test
    public void bandStateAndFirmwareUpdateResultsReachTheirHolders() {
        api.connectDevice(band, user("male"), resultCb);
        results.clear();
        // The connect is not idled, yet the band-state broadcast for this address is still stored;
        // the one for another address on the next line is not.
        send(wrist("action_wrist_state", MAC).putExtra("extra_wrist_state", 7));
        assertEquals(7, ConnectStateHolder.getInstance().getState());
        send(wrist("action_wrist_state", "C1:00:00:00:00:01").putExtra("extra_wrist_state", 3));
        assertEquals(7, ConnectStateHolder.getInstance().getState());

        CallbackManager.getInstance().setDfuCallback(resultCb);
        send(wrist("ACTION_OTA_PROGRESS", MAC).putExtra("extra_ota_progress", 50));
        send(wrist("ACTION_OTA_COMPLETE", MAC).putExtra("extra_ota_success", true));
        // Progress gives no result; only the completion answers the firmware-update callback, with
        // 0 on success.
        assertEquals(List.of(0), results);
        assertNull(CallbackManager.getInstance().getDfuCallback());

        CallbackManager.getInstance().setDfuCallback(resultCb);
        send(wrist("ACTION_OTA_COMPLETE", MAC).putExtra("extra_ota_success", false));
        // A failed completion gives the firmware-update error and also clears the callback.
        assertEquals(List.of(0, CheckStatus.ERROR_DFU_FAIL.getCode()), results);
        assertNull(CallbackManager.getInstance().getDfuCallback());
    }
}
