/*
 * Exercises broadcast scales, which report only through advertising records fed in by advertise();
 * for some categories the phone advertises back through the shadowed LE advertiser. Everything the
 * app side hears, both the service's local broadcasts and the data listener when one is set, goes
 * into heard in order, so each test compares the complete sequence. Services start through
 * ScaleBroadcastService.start, through api.connectDevice, or through the food scale's own start
 * and stop. setUp resets the advertise manager's singleton so one test's advertising does not
 * carry into the next.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BroadcastScaleTest extends SdkTestBase {

    /**
     * Records from OTHER must never show up in heard; each test that sends one proves it is
     * ignored.
     */
    private static final String MAC = "C2:00:00:00:00:01", OTHER = "C2:00:00:00:00:02";
    /**
     * These are flag bits passed to scaleData: BOUND means the scale heard the phone, STEADY marks
     * a final reading, and PEEL and NEGATIVE appear in the food extras.
     */
    private static final int BOUND = 4, STEADY = 8, PEEL = 0x10, NEGATIVE = 0x20;

    /** What the app side hears: the presenter's broadcasts and the data listener. */
    private final List<String> heard = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                    // The -9 default makes a missing state extra visible in the log.
                    heard.add("state " + intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -9));
                    break;
                case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                    heard.add("weight " + intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0));
                    break;
                case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                    ScaleMeasuredBean bean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                    heard.add("data " + bean.getData().getWeight() + " " + bean.getData().getBodyfat());
                    break;
                case "com.dravanex.ble.BROADCAST_ERROR":
                    heard.add("error " + intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0));
                    break;
                case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA":
                    heard.add("food " + intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0) + " "
                            + intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false) + " "
                            + intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false) + " "
                            + intent.getIntExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", -1));
                    break;
            }
        }
    };

    private final QNDataListener dataListener = new QNDataListener() {
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            // Listener entries carry a "listener" prefix so they can be told apart from the
            // broadcast entries in the same list.
            heard.add("listener weight " + weight);
        }

        public void onGetScaleData(QNBleDevice device, QNScaleData data) {
            heard.add("listener data " + data.getWeight() + " " + data.getBmi() + " " + data.getBodyfat());
        }

        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list) {
        }

        public void onGetElectric(QNBleDevice device, int electric) {
        }

        public void onScaleStateChange(QNBleDevice device, int status) {
            heard.add("listener state " + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        resetStatic(QNAdvertiseManager.class, "instance");
        unlockSdk();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.dravanex.ble.BROADCAST_CONNECTION_STATE", "com.dravanex.ble.BROADCAST_ERROR",
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT",
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA",
                "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static byte[] body(int category, int flags, int weight, int resistance) {
        return record("QN-Broadcast", scaleData(category, flags, 0x0120, 1, weight, resistance));
    }

    private static BleUser user() {
        BleUser user = new BleUser();
        user.setHeight(175);
        user.setGender(BleUser.GENDER_MALE);
        return user;
    }

    /** Starts the broadcast scale service as the SDK does and lets its scan begin. */
    private void startService(String mac, int category) {
        BleScale scale = new BleScale();
        scale.setMac(mac);
        scale.setScaleCategory(category);
        ScaleBroadcastService.start(app, scale, user(), true, "title", "text");
        pump();
        // The 200 ms of idle time lets the service's scan begin before the test advertises.
        idleFor(200);
    }

    private BluetoothLeAdvertiser advertiser() {
        return adapter.getBluetoothLeAdvertiser();
    }

    @Test
    public void oneToOneBroadcastScaleWeighsThroughConnectDevice() {
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_JIN);
        api.setDataListener(dataListener);
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -50, body(120, 1, 0, 0), (c, m) -> { });
        QNUser user = new QNUser().initUser("u1", 175, "male", new Date(0), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE);
        api.connectDevice(device, user, (c, m) -> heard.add("connect " + c));
        // a second setting replaces the first: each reading is heard once
        api.setDataListener(dataListener);
        pump();
        idleFor(200);
        // the phone advertises back to this scale with the app's unit (jin)
        assertEquals(1, shadowOf(advertiser()).getAdvertisementRequestCount());
        assertArrayEquals(new byte[]{(byte) 0xC2, 0, 0, 0, 0, 1, 0, 0, 4}, shadowOf(advertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(QNAdvertiseManager.MANUFACTURER_ID));

        advertise(MAC, -50, body(120, 0, 3000, 0));
        // The OTHER record sits between readings, and no entry in heard comes from it.
        advertise(OTHER, -50, body(120, 0, 4000, 0));
        advertise(MAC, -50, body(120, 0, 6000, 0));
        advertise(MAC, -50, body(120, STEADY, 6543, 500));
        // The steady record is sent twice, but only one data pair is heard. The listener's BMI is
        // 65.43 / 1.75² = 21.37, rounded to 21.4.
        advertise(MAC, -50, body(120, STEADY, 6543, 500));
        // The service is still running 4900 ms after the steady reading and has stopped, along
        // with its advertising, by 5000 ms.
        idleFor(4900);
        assertNotNull(running(ScaleBroadcastService.class));
        idleFor(100);
        assertNull(running(ScaleBroadcastService.class));
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
        assertEquals(List.of("connect 0", "state 5", "listener state 5", "state 1", "state 6", "listener state 6",
                "weight 60.0", "listener weight 60.0", "state 9", "listener state 9", "data 65.4 14.2",
                "listener data 65.4 21.4 14.2", "state 0"), heard);
    }

    @Test
    public void otherBroadcastKindsReportTheSameWay() {
        startService(MAC, 122);
        advertise(MAC, -50, body(122, 0, 7000, 0));
        advertise(MAC, -50, body(122, STEADY, 7000, 450));
        // Category 122 never advertises back, and its unsteady record gives no weight entry; only
        // the steady one at resistance 450 gives data.
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
        ScaleBroadcastService.stop(app);
        pump();
        assertEquals(List.of("state 5", "state 1", "state 9", "data 70.0 13.2", "state 0"), heard);

        heard.clear();
        startService(MAC, 124);
        assertEquals(1, shadowOf(advertiser()).getAdvertisementRequestCount());
        // the scale counts as connected only once it says it heard the phone
        advertise(MAC, -50, body(124, 0, 5000, 0));
        advertise(MAC, -50, body(124, STEADY, 5000, 0));
        // For category 124 the unbound records give nothing. The bound 5500 becomes weight 55.0,
        // and the bound steady 5600 becomes data with fat 0.0 because the resistance is 0.
        advertise(MAC, -50, body(124, BOUND, 5500, 0));
        advertise(MAC, -50, body(124, BOUND | STEADY, 5600, 0));
        ScaleBroadcastService.stop(app);
        pump();
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
        assertEquals(List.of("state 5", "state 1", "state 6", "weight 55.0", "state 9", "data 56.0 0.0", "state 0"), heard);
    }

    @Test
    public void aStartForAnotherCategoryDecodesWithThatCategory() {
        startService(MAC, 122);
        // A second start for the same address switches the decoder to 124 and still advertises
        // only once.
        startService(MAC, 124);
        assertEquals(1, shadowOf(advertiser()).getAdvertisementRequestCount());
        advertise(MAC, -50, body(124, BOUND | STEADY, 5600, 0));
        assertEquals(List.of("state 5", "state 1", "state 9", "data 56.0 0.0"), heard);

        // a category that no decoder reads ends the service as a device error
        heard.clear();
        startService(MAC, 100);
        // Category 100 does not advertise; its first record ends the service with error 1212,
        // followed by state 0.
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
        advertise(MAC, -50, body(100, STEADY, 5600, 0));
        assertNull(running(ScaleBroadcastService.class));
        assertEquals(List.of("error 1212", "state 0"), heard);
    }

    @Test
    public void scanFailureAndMissingMacStopTheService() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        BleScale scale = new BleScale();
        scale.setMac(MAC);
        scale.setScaleCategory(120);
        // With location off and false as the fourth argument, the scan fails, giving error 7 and
        // then state 0 within 200 ms.
        ScaleBroadcastService.start(app, scale, user(), false, "title", "text");
        pump();
        idleFor(200);
        assertNull(running(ScaleBroadcastService.class));
        assertEquals(List.of("error 7", "state 0"), heard);

        heard.clear();
        // Without an address, the first record ends the service with error 1212.
        startService(null, 120);
        advertise(MAC, -50, body(120, 0, 6000, 0));
        assertNull(running(ScaleBroadcastService.class));
        assertEquals(List.of("error 1212", "state 0"), heard);
    }

    @Test
    public void kitchenScaleSendsEachWeighing() {
        ScaleFoodBroadcastService.startFoodScan(app, "title", "text");
        pump();
        idleFor(500);
        advertise(MAC, -50, record("KitchenScale", scaleData(123, 0, 0x0123, 0, 1234, 0)));
        // The peeled steady 2000 gives food 200.0 with peel true; the resistance argument 50 shows
        // up as the version, and the steady reading also sends data 0.2.
        advertise(MAC, -50, record("KitchenScale", scaleData(123, PEEL | STEADY, 0x0123, 0, 2000, 50)));
        // This record from OTHER has a different name and is dropped, even though it carries the
        // NEGATIVE flag.
        advertise(OTHER, -50, record("Other", scaleData(123, NEGATIVE, 0x0123, 0, 999, 0)));
        ScaleFoodBroadcastService.stopFoodScan(app);
        pump();
        assertNull(running(ScaleFoodBroadcastService.class));
        // Stopping the food scan also leaves no scan callback registered.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().hasNext());
        assertEquals(List.of("state 5", "state 5", "food 123.4 false false 0", "state 5", "food 200.0 true false 50",
                "data 0.2 0.0", "state 0"), heard);

        // started without notification texts, it stops itself and ignores what another scan sees meanwhile
        heard.clear();
        BleScanService.start(app, "title", "text");
        BleScanService.startScan(app, "other-id", true);
        pump();
        // The empty Intent carries no notification texts, so the service stops itself, and the
        // record seen by the other scan adds nothing to heard.
        ServiceController<ScaleFoodBroadcastService> early =
                Robolectric.buildService(ScaleFoodBroadcastService.class, new Intent()).create().startCommand(0, 1);
        advertise(MAC, -50, record("KitchenScale", scaleData(123, 0, 0x0123, 0, 1234, 0)));
        early.destroy();
        assertEquals(List.of(), heard);
    }
}
