/*
 * Checks the licence gate that initSdk sets, the user rules in buildUser, weight text conversion,
 * the notification text passed to the scan service, and the routing of SDK log lines. Tests start
 * with the gate closed; some call initSdk with files written to the app's files dir, others open
 * the gate with unlockSdk. Every callback code lands in codes, and most assertions compare that
 * whole ordered list or its last entry. initSdk's file read runs inline because of runTasksInline,
 * so pump() is enough to see its answer.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleApi;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.utils.BirthdayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * initSdk's licence check, buildUser, weight conversion, config, notification and logs.
 */
public class InitSdkTest extends SdkTestBase {

    /**
     * Every code any callback receives, in order; last() reads the newest.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback callback = (code, msg) -> codes.add(code);
    /**
     * Thirty years back, inside the 3 to 80 age range, so buildUser does not move it.
     */
    private final Date birthday = yearsAgo(30);

    /**
     * Set before each test so pump() alone is enough to see initSdk's answer.
     */
    @Before
    public void runTasksInline() {
        // initSdk reads its file in an AsyncTask: run its background step on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The log listener sits on a singleton that outlives the test, so it is cleared to keep one
     * test's list from collecting the next test's lines.
     */
    @After
    public void dropLogListener() {
        QNExternalLogManager.getInstance().setQnExternalLogListener(null);
    }

    /**
     * Moves today back a whole number of calendar years, so yearsAgo(95) is 95 years old by the
     * calendar.
     */
    private static Date yearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        return c.getTime();
    }

    /**
     * Throws IndexOutOfBoundsException if no callback has answered yet.
     */
    private int last() {
        return codes.get(codes.size() - 1);
    }

    /**
     * Writes the text, encoded with the default charset, to a new temp file in the app's files
     * dir.
     */
    private File file(String content) throws Exception {
        File f = File.createTempFile("licence", ".txt", app.getFilesDir());
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void initSdkRefusesEveryFileAndKeepsTheGateClosed() throws Exception {
        // A readable licence file holding plain JSON, given once as a path and once as a URI; both
        // answer ERROR_INIT_FILE and leave hasInitSuc false.
        String plainLicence = "{\"appId\":\"app\",\"packageNames\":\"\",\"minVersion\":1,\"netCheckFlag\":1}";
        api.initSdk("app", file(plainLicence).getAbsolutePath(), callback);
        pump();
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), last());
        api.initSdk("app", file(plainLicence).toURI(), callback);
        pump();
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), last());
        assertFalse(QNBleApi.hasInitSuc);

        // A path to no file and an empty file both answer ERROR_FIRST_DATA_FILE_URI, a different
        // code from the plain-JSON case.
        api.initSdk("app", new File(app.getFilesDir(), "none").getAbsolutePath(), callback);
        pump();
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), last());
        api.initSdk("app", file("").toURI(), callback);
        pump();
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), last());
        assertFalse(QNBleApi.hasInitSuc);

        // every gated call answers with the stored status
        codes.clear();
        assertNull(api.buildUser("u", 170, "male", birthday, callback));
        api.setNotificationInfo("t", "c", callback);
        api.startBleDeviceDiscovery(callback);
        api.disconnectDevice("AA:BB:CC:DD:EE:FF", callback);
        pump();
        // The last initSdk failure is the status each gated call repeats, and the refused
        // discovery start never starts the scan service.
        int stored = CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode();
        assertEquals(List.of(stored, stored, stored, stored), codes);
        assertFalse(QNBleApi.hasInitSuc);
        assertNull(running(BleScanService.class));
    }

    @Test
    public void initSdkRejectsBadArgumentsAndPhonesWithoutBle() {
        // A null app id answers ERROR_INVALIDATE_APP_ID for both overloads, a null path or URI
        // ERROR_ILLEGAL_ARGUMENT, and valid arguments on a phone without BLE
        // ERROR_BLUETOOTH_UNSUPPORTED.
        api.initSdk(null, "/x", callback);
        api.initSdk(null, URI.create("file:/x"), callback);
        api.initSdk("app", (String) null, callback);
        api.initSdk("app", (URI) null, callback);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        api.initSdk("app", "/x", callback);
        api.initSdk("app", URI.create("file:/x"), callback);
        pump();
        assertEquals(List.of(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED.getCode(), CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED.getCode()), codes);
        assertFalse(QNBleApi.hasInitSuc);
    }

    @Test
    public void everyBuildUserOverloadBuildsTheUserTheServicesTake() {
        // Only the gate is opened; the nine overloads run from the plain one up to the one with
        // athlete type, shape, goal and clothes weight 1.5.
        unlockSdk();
        List<QNUser> users = List.of(
                api.buildUser("u", 170, "male", birthday, callback),
                api.buildUser("u", 170, "male", birthday, 1, callback),
                api.buildUser("u", 170, "male", birthday, 60.0, callback),
                api.buildUser("u", 170, "male", birthday, 1, 60.0, callback),
                api.buildUser("u", 170, "male", birthday, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, callback),
                api.buildUser("u", 170, "male", birthday, 60.0, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, callback),
                api.buildUser("u", 170, "male", birthday, 1, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, callback),
                api.buildUser("u", 170, "male", birthday, 1, 60.0, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, callback),
                api.buildUser("u", 170, "female", birthday, 1, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, 1.5, callback));
        for (QNUser user : users) {
            assertNotNull(user);
            assertEquals("u", user.getUserId());
        }
        // Every successful build answers code 0.
        assertTrue(codes.stream().allMatch(c -> c == 0));
        QNUser last = users.get(users.size() - 1);
        assertEquals(UserShape.SHAPE_SLIM, last.getUserShape());
        assertEquals(UserGoal.GOAL_LOSE_FAT, last.getUserGoal());
        // toBleUser converts the user passed in rather than the receiver, so the last assertion
        // checks a different user.
        BleUser bleUser = last.toBleUser(last);
        assertEquals("u", bleUser.getUserId());
        assertEquals(170, bleUser.getHeight());
        assertEquals(BleUser.GENDER_FEMALE, bleUser.getGender());
        assertEquals(birthday, bleUser.getBirthday());
        assertEquals(1, bleUser.getAthleteType());
        assertEquals(1.5, bleUser.getClothesWeight(), 0);
        assertEquals(BleUser.GENDER_MALE, users.get(0).toBleUser(users.get(0)).getGender());
        // A user built directly through initUser with gender "other" maps to no BleUser; buildUser
        // itself refuses such a gender, as the next test shows with "man".
        assertNull(last.toBleUser(new QNUser().initUser("u", 170, "other", birthday, 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE)));
    }

    @Test
    public void buildUserAnswersEachRuleWithItsOwnStatus() {
        // Before unlock the answer is ERROR_NOT_INIT_SDK, whose code is the 1001 at the head of
        // the expected list.
        assertNull(api.buildUser("u", 170, "male", birthday, callback));
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), last());
        unlockSdk();
        // A full day ahead, so the birthday is in the future whatever the time of day.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        // Each call breaks one rule and keeps the rest valid: height 39 and 241 fail, "man" fails,
        // a future birthday fails, weight 0.0 fails, athlete type 2 fails, shape and goal with
        // only one of them NONE fail, and clothes weight -0.1 fails.
        assertNull(api.buildUser(null, 170, "male", birthday, callback));
        assertNull(api.buildUser("u", 39, "male", birthday, callback));
        assertNull(api.buildUser("u", 241, "male", birthday, 60.0, callback));
        assertNull(api.buildUser("u", 170, "man", birthday, callback));
        assertNull(api.buildUser("u", 170, "male", tomorrow, callback));
        assertNull(api.buildUser("u", 170, "male", birthday, 0.0, callback));
        assertNull(api.buildUser("u", 170, "male", birthday, 2, callback));
        assertNull(api.buildUser("u", 170, "male", birthday, 0, UserShape.SHAPE_SLIM, UserGoal.GOAL_NONE, 0, callback));
        assertNull(api.buildUser("u", 170, "male", birthday, UserShape.SHAPE_NONE, UserGoal.GOAL_GAIN_MUSCLE, callback));
        assertNull(api.buildUser("u", 170, "male", birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, -0.1, callback));
        assertEquals(List.of(1001, CheckStatus.ERROR_USER_ID_EMPTY.getCode(), CheckStatus.ERROR_USER_HEIGHT.getCode(),
                CheckStatus.ERROR_USER_HEIGHT.getCode(), CheckStatus.ERROR_USER_GENDER.getCode(),
                CheckStatus.ERROR_USER_BIRTHDAY.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_USER_ATHLETE_TYPE.getCode(), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode(),
                CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);

        // age is clamped to 3..80 by moving the birthday; 40 and 240 cm are allowed
        QNUser baby = api.buildUser("u", 40, "male", yearsAgo(1), 60.0, callback);
        // The overload with clothes weight 0 and shape and goal both NONE passes, along with the
        // 240 cm upper height.
        QNUser elder = api.buildUser("u", 240, "female", yearsAgo(95), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
        assertEquals(3, BirthdayUtils.getAge(baby.getBirthday()));
        assertEquals(80, BirthdayUtils.getAge(elder.getBirthday()));
    }

    @Test
    public void convertWeightWithTargetUnitShowsTheWeightInThatUnit() {
        // The text has one decimal: 60 kg is about 132.28 lb, shown as 132.3, and 120.0 jin, twice
        // the kg value.
        assertEquals("60.0", api.convertWeightWithTargetUnit(60, QNUnit.WEIGHT_UNIT_KG));
        assertEquals("132.3", api.convertWeightWithTargetUnit(60, QNUnit.WEIGHT_UNIT_LB));
        assertEquals("120.0", api.convertWeightWithTargetUnit(60, QNUnit.WEIGHT_UNIT_JIN));
        // Stone is shown as stones:pounds at 14 lb a stone: 132.28 lb is 9 st (126 lb) plus 6.28
        // lb, shown as 6.3, and 63.5029 kg is 140.0 lb, exactly 10 st.
        assertEquals("9:6.3", api.convertWeightWithTargetUnit(60, QNUnit.WEIGHT_UNIT_ST));
        assertEquals("10:0.0", api.convertWeightWithTargetUnit(63.5029, QNUnit.WEIGHT_UNIT_ST));
        // An unknown unit, 9, falls back to the kg text.
        assertEquals("60.0", api.convertWeightWithTargetUnit(60, 9));
    }

    @Test
    public void configAndNotificationTextReachTheScanService() {
        List<Integer> scan = new ArrayList<>();
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice device) { }
            public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) { }
            public void onKitchenDeviceDiscover(QNBleKitchenDevice device) { }
            public void onStartScan() { scan.add(0); }
            public void onStopScan() { }
            public void onScanFail(int code) { scan.add(code); }
        });
        // Before unlock this answers ERROR_NOT_INIT_SDK; after unlock it answers 0 and the text is
        // kept for the scan service.
        api.setNotificationInfo("Title", "Body", callback);
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), last());
        unlockSdk();
        api.setNotificationInfo("Title", "Body", callback);
        // Location is off, yet the start answers 0: the failure arrives later, through onScanFail,
        // once the service runs.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        api.startBleDeviceDiscovery(callback);
        // the scan service is started with the app's notification text, shown on a channel
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals("Title", started.getStringExtra("notification_title"));
        assertEquals("Body", started.getStringExtra("notification_desc"));
        pump();
        idleFor(300);
        // After the failure the service still exists but has left the foreground, and one
        // notification channel was created for its notification.
        assertTrue(running(BleScanService.class) != null && shadowOf(running(BleScanService.class)).isForegroundStopped());
        assertEquals(1, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
        assertEquals(List.of(BleScanService.SCAN_FAIL_LOCATION_CLOSED), scan);

        // With notCheckGPS set, the same phone with location off starts scanning and onStartScan
        // adds 0.
        api.getConfig().setNotCheckGPS(true);
        api.startBleDeviceDiscovery(callback);
        pump();
        idleFor(300);
        assertEquals(List.of(BleScanService.SCAN_FAIL_LOCATION_CLOSED, 0), scan);
        // 1001 from the call before unlock, then 0 for the notification text and for each
        // discovery start.
        assertEquals(List.of(1001, 0, 0, 0), codes);
    }

    @Test
    public void everySdkLogLineReachesTheLogListener() throws Exception {
        List<String> lines = new ArrayList<>();
        // The first initSdk gives the null-appId error line; the second reads a file whose content
        // is no licence and gives the other three.
        api.setLogListener(lines::add);
        api.initSdk(null, "/x", callback);
        api.initSdk("app", file("secret").getAbsolutePath(), callback);
        pump();
        // Joined so each fragment is found whichever line holds it.
        String all = String.join("\n", lines);
        assertTrue(all.contains("initSdk--appId为null"));       // error
        assertTrue(all.contains("初始化文件读取数据:secret"));      // log
        assertTrue(all.contains("decodeFileData：null"));        // companyLog
        assertTrue(all.contains("解析出来的数据异常"));              // logAndWrite
    }
}
