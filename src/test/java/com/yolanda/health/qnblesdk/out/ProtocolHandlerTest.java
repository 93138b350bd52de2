/*
 * Exercises the protocol handler used when the app runs its own Bluetooth stack: raw frames go
 * into receiveBleData and decoded results come out through the data listener. Writes and reads the
 * handler needs go back out through the delegate, where they are recorded for checking.
 * buildProtocolHandler is first checked against each missing or bad argument, each of which gives
 * null and its own code.
 */
package com.yolanda.health.qnblesdk.out;

import static com.dravanex.scale.measure.ble.BleScaleManager.*;
import static org.junit.Assert.*;

import android.util.Pair;

import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.measure.ble.GattScaleTest;
import com.yolanda.health.qnblesdk.SdkTestBase;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.*;

import org.junit.Test;

import java.util.*;

/** The app's own Bluetooth stack feeds the handler; writes and reads leave by the delegate. */
public class ProtocolHandlerTest extends SdkTestBase {

    /**
     * Collects data-listener events as strings in arrival order.
     */
    private final GattScaleTest.Recorder recorder = new GattScaleTest.Recorder();
    private final List<UUID> reads = new ArrayList<>();

    private final QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() {
        public void writeData(UUID characteristic, byte[] data) { writes.add(Pair.create(characteristic, data)); }
        public void readData(UUID characteristic) { reads.add(characteristic); }
    };

    private QNBleDevice device(int type, int flags) {
        // Scale type and flags vary per test; the other advertised values stay fixed.
        return api.buildDevice(adapter.getRemoteDevice("C4:00:00:00:00:09"), -60,
                record("QN-Scale", scaleData(type, flags, 0x0123, 1, 0, 0)), (code, msg) -> { });
    }

    @Test
    public void handlerDecodesFramesTheAppHandsIn() {
        unlockSdk();
        LevelAdapterManager.getInstance().setLevelAdapter(null);
        List<Integer> codes = new ArrayList<>();
        QNResultCallback cb = (code, msg) -> codes.add(code);
        // Birthday is about thirty years back, counting 366-day years.
        Date birthday = new Date(System.currentTimeMillis() - 30L * 366 * 86400000);
        QNUser user = api.buildUser("u1", 180, "male", birthday, 72.0, cb);
        QNUser other = new QNUser().initUser("u2", 180, "other", birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE);
        QNBleDevice device = device(100, 0);
        assertNull(api.buildProtocolHandler(null, user, delegate, cb));
        assertNull(api.buildProtocolHandler(device, user, delegate, cb));
        api.setDataListener(recorder);
        assertNull(api.buildProtocolHandler(device, null, delegate, cb));
        assertNull(api.buildProtocolHandler(device, user, null, cb));
        assertNull(api.buildProtocolHandler(device, other, delegate, cb));
        QNBleProtocolHandler handler = api.buildProtocolHandler(device, user, delegate, cb);
        // Codes trace the calls above: 0 from buildUser, 1003 for the null device, 1011 with no
        // data listener yet, 1003 for the null user, 1003 for the null delegate, 1015 for the
        // "other" gender, and 0 when the handler is built.
        assertEquals(List.of(0, 1003, 1011, 1003, 1003, 1015, 0), codes);

        handler.receiveBleData(NOTIFY_UUID, new byte[]{0x12, 0});
        handler.receiveBleData(BATTERY_LEVEL_UUID, new byte[]{77});
        handler.receiveBleData(NOTIFY_UUID, new byte[]{0x10, 6, 0x1B, 0x58, 0, 0});
        handler.receiveBleData(NOTIFY_UUID, new byte[]{0x10, 9, 0x1C, 0x20, 0x01, (byte) 0xF4});
        pump();
        // The battery frame comes back as a read request; the rest produce states, a weight and
        // the final measurement in order.
        assertEquals(List.of("electric 77", "state 6", "weight 70.0", "state 9", "data 72.0 22.2 16.4"), recorder.events);
        assertEquals(List.of(BATTERY_LEVEL_UUID), reads);
        assertEquals(1, writtenTo(WRITE_BLE_UUID).size());
        List<byte[]> scale = writtenTo(WRITE_SCALE_UUID);
        assertArrayEquals(new byte[]{0x13, 1}, scale.get(0));
        assertArrayEquals(new byte[]{0x17, 0, (byte) 164, 2, 0, (byte) 222, 2}, scale.get(1));

        // 130: dual-mode decoder
        recorder.events.clear();
        // Type 130 with flag 0x02 is handled by the dual-mode decoder, so the same kind of frame
        // gives a different state.
        api.buildProtocolHandler(device(130, 0x02), user, delegate, cb).receiveBleData(NOTIFY_UUID, new byte[]{0x32, 1});
        pump();
        assertEquals(List.of("state 11"), recorder.events);
    }
}
