/*
 * Provides the single entry point an app uses to initialise the SDK, scan for devices, build users
 * and devices, and connect to or disconnect from scales and wrist devices over Bluetooth LE.
 * initSdk hands the encrypted first-data file to an InitFileTask, which decrypts and parses it and
 * checks the app id and package list. It may refresh the file from the server at most once an
 * hour, and finishInit then sets hasInitSuc and starts BleScanService. Nearly every other public
 * method refuses to run until hasInitSuc is true. Results go back through QNResultCallback using
 * the code and message of the static checkStatus, which each call overwrites. Connection, data,
 * discovery, switch and wrist events arrive through broadcast receivers held in fields; the cached
 * scaleDevice, wristDevice and user are pushed into those receivers whenever a device or listener
 * changes, and delayed steps run on the handler.
 */
package com.yolanda.health.qnblesdk.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.wrist.ble.WristBleService;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.WristDevice;
import com.yolanda.health.qnblesdk.bean.DecodedFileData;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.config.UnitConverter;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.core.WristModelConverter;
import com.yolanda.health.qnblesdk.wristcmd.BleEventReceiver;
import com.yolanda.health.qnblesdk.wristcmd.BleSwitchEventReceiver;
import com.yolanda.health.qnblesdk.wristcmd.DataEventReceiver;
import com.yolanda.health.qnblesdk.wristcmd.DeviceReceiver;
import com.yolanda.health.qnblesdk.wristcmd.DecodeDataReceiver;
import com.yolanda.health.qnblesdk.wristcmd.WristStateReceiver;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.utils.AppConfig;
import com.yolanda.health.qnblesdk.utils.BirthdayUtils;
import com.yolanda.health.qnblesdk.utils.ConnectStateHolder;
import com.yolanda.health.qnblesdk.utils.DataFileUtils;
import com.yolanda.health.qnblesdk.utils.FileDataParser;
import com.yolanda.health.qnblesdk.utils.ServerRequester;
import com.yolanda.health.qnblesdk.utils.WeightFormatter;
import com.yolanda.health.qnblesdk.utils.ScanResultFilter;
import com.yolanda.health.qnblesdk.utils.TimestampStore;
import com.yolanda.health.qnblesdk.utils.AlgorithmResolver;
import com.yolanda.health.qnblesdk.utils.BaseAsyncTask;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.listener.QNLogListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 蓝牙操作对外接口类
 *
 */

public class QNBleApi implements QNUnit {

    private static final String TAG = "QNBleApi";

    /**
     * Scan identifier passed to BleScanService.startScan for every discovery started by
     * startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Shared result of the most recent check anywhere in this class. Methods that fail early
     * report it unchanged; for example, startBleDeviceDiscovery before a successful init reports
     * the error that initSdk left here. Before initSdk it reports ERROR_NOT_INIT_SDK.
     */
    public static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Gate for most public methods. Only finishInit sets it to true, and only after verifyAppId
     * returned OK; verifyAppId clears it at the start of every check, so a failed re-init also
     * disables the API.
     */
    public static boolean hasInitSuc = false;
    /**
     * Always the application context, set once in the constructor, so broadcast registration and
     * service starts do not depend on the component that first called getInstance.
     */
    private Context context;
    /**
     * Recreated on every wrist connect so that the OTA and wrist-state actions are tied to the
     * device being connected; the previous instance is unregistered first.
     */
    private WristStateReceiver wristStateReceiver;
    //蓝牙连接状态
    private BleEventReceiver bleEventReceiver;
    //手机蓝牙开关状态
    private BleSwitchEventReceiver switchEventReceiver;
    //蓝牙设备发现
    private DeviceReceiver deviceReceiver;
    //智能体重秤数据接收
    private DataEventReceiver mDataEventReceiver;
    //腕表和心率带数据解析接收
    private DecodeDataReceiver decodeReceiver;
    /**
     * Stays set after setBleDeviceDiscoveryListener(null), so startBleDeviceDiscovery also tests
     * deviceReceiver to learn whether a listener is really active.
     */
    private QNBleDeviceDiscoveryListener deviceDiscoveryListener;
    /**
     * Runs every delayed step (scan start, wrist connect, disconnect completion); see
     * ContextHandler for which thread that is.
     */
    private Handler handler;
    //缓存连接的秤
    private QNBleDevice scaleDevice;
    //缓存腕表
    private QNBleDevice wristDevice;
    //设置秤用户
    private QNUser user;
    //配置请求控制
    private TimestampStore timestampStore;
    /**
     * Notification title and content are read only when this class starts a background service, so
     * setNotificationInfo has no effect on a service that is already running.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * Stored by initSdk before the async task starts, because decodeFileData, requestFirstData and
     * finishInit read it from this field rather than from a parameter.
     */
    private String appId;
    /**
     * Package names taken from the decoded file, split on commas. An empty list means verifyAppId
     * accepts any package.
     */
    private List<String> allowedPackages = new ArrayList<>();
    /**
     * Created lazily by getBandManager and released when the cached wrist device is disconnected,
     * after which the next getBandManager call initialises a new one.
     */
    private QNBandManager mQNBandManager;
    /**
     * Holds the callback of the latest initSdk call until InitFileTask.onPostExecute clears it; a
     * second initSdk before that point replaces it for the running task as well.
     */
    private QNResultCallback initCallback;

    private QNBleApi(Context context) {
        // The field keeps the application context because the singleton outlives the caller.
        this.context = context.getApplicationContext();
        // ContextHandler calls the no-argument Handler constructor, so it is bound to the Looper
        // of the thread that first calls getInstance; on a thread without a Looper that
        // constructor throws.
        handler = new ContextHandler(context.getApplicationContext());
        timestampStore = TimestampStore.getInstance(context.getApplicationContext());
        // Seeds ConfigManager with a default QNConfig so that unit lookups and getConfig find a
        // config before the app sets one. This runs once, because the constructor runs only once.
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取QNBleApi单例对象
     */
    public static QNBleApi getInstance(Context context) {
        // Only the first call builds the instance; the context passed to later calls is ignored.
        SingletonHolder.create(context.getApplicationContext());
        return SingletonHolder.instance;
    }

    /**
     * 监听蓝牙设备连接状态
     */
    private void registerBleEventReceiver() {
        // A repeated initSdk keeps the receiver that is registered, with its listener.
        if (bleEventReceiver != null) {
            return;
        }
        bleEventReceiver = new BleEventReceiver();
        // These action strings must match, character for character, the ones the SDK services
        // broadcast; a mismatch silently stops delivery to bleEventReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("action_wrist_state");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");

        //注册广播事件
        LocalBroadcastManager.getInstance(context).registerReceiver(bleEventReceiver, filter);
    }

    /**
     * 监听数据接收
     */
    private void registerDataEventReceiver() {
        // Precondition: mDataEventReceiver is non-null. Only setDataListener calls this method,
        // and it does so right after creating the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");

        LocalBroadcastManager.getInstance(context).registerReceiver(mDataEventReceiver, filter);

    }

    /**
     * Accepts the first-data file as a path. Synchronous checks report failures at once; the file
     * work itself runs in InitFileTask, which ends in finishInit or an error callback.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        // The @NonNull annotations do not stop a null at run time. With no callback there is
        // nowhere to report, so the call is only logged and nothing changes.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (firstDataFilePath == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //断开所有连接
        if (ServiceUtils.isServiceRunning(context, WristBleService.class.getName())) {
            WristBleService.disconnect(context);
            ConnectStateHolder.getInstance().setState(0);
        }

        // This check comes before appId is stored, so on a phone without BLE the previously stored
        // appId stays in place.
        if (!BleUtils.isSupportBLE(context)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // The callback must be stored before execute, because doInBackground reads
            // initCallback and skips all work when it is null.
            initCallback = callback;
            // Everything after this point (reading the file, decrypting, the optional server
            // request, finishInit) happens inside the task, so the result reaches the callback
            // later from there.
            new QNBleApi.InitFileTask(this).execute(firstDataFilePath);

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        // Runs whenever the BLE check passed, including after the catch, so the connection
        // receiver exists even if initialisation later fails.
        registerBleEventReceiver();
    }

    /**
     * BaseAsyncTask passes the owning QNBleApi into each hook, so the task reaches the SDK state
     * through that argument instead of through an inner-class reference.
     */
    private static class InitFileTask extends BaseAsyncTask<String, Integer, Void, QNBleApi> {

        public InitFileTask(QNBleApi api) {
            super(api);
        }

        @Override
        protected void onPreExecute(QNBleApi api) {
        }

        @Override
        protected Void doInBackground(QNBleApi api, String... params) {
            String firstDataFilePath = params[0];
            // An empty path or an already cleared callback skips the work with only a log line,
            // and the caller of initSdk then receives no result at all.
            if (!TextUtils.isEmpty(firstDataFilePath) && null != api.initCallback) {
                api.loadFirstDataFile(params[0], false, api.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + firstDataFilePath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi api, Void result) {
            // Cleared after the run so that a stale callback is not reused by a later task.
            api.initCallback = null;
        }
    }

    /**
     * Shared by the caller-supplied file (isLocal false) and by the cached server copy (isLocal
     * true); isLocal is passed unchanged to decodeFileData, where it decides whether an online
     * check may follow.
     */
    private void loadFirstDataFile(@NonNull String filePath, boolean isLocal, QNResultCallback callback) {
        // An invalid location, a null read and an empty read all report ERROR_FIRST_DATA_FILE_URI,
        // so the caller cannot tell them apart from the code.
        if (!DataFileUtils.isFileUriValid(context, filePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        String content = DataFileUtils.readFileContent(context, filePath);
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + content + "；isLocal：" + isLocal);
        if (content == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;

        } else if (content.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        decodeFileData(content, isLocal, callback);
    }

    /**
     * Same flow as the path overload; the only difference is that the URI is first converted to an
     * absolute file path.
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (firstDataFileUri == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        //断开所有连接
        if (ServiceUtils.isServiceRunning(context, WristBleService.class.getName())) {
            WristBleService.disconnect(context);
            ConnectStateHolder.getInstance().setState(0);
        }

        if (!BleUtils.isSupportBLE(context)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // file-scheme URI. The catch below turns that into ERROR_ILLEGAL_ARGUMENT before any
            // task starts.
            String firstDataFilePath = new File(firstDataFileUri).getAbsolutePath();
            initCallback = callback;
            new QNBleApi.InitFileTask(this).execute(firstDataFilePath);

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        registerBleEventReceiver();
    }

    /**
     * Decrypts and parses the file content, then applies the checks in a fixed order: the
     * local-copy shortcut, the app id, the package name, saving, building the package list, and
     * finally either the online check or finishInit.
     */
    private void decodeFileData(String content, boolean isLocal, QNResultCallback callback) {
        String result = EncryptUtils.decrypt(content);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + result);
        DecodedFileData fileData = FileDataParser.parse(result);
        // A null parse result means the decrypted text was not a usable data file, whatever the
        // cause.
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "解析出来的数据异常：" + result);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "fileData：" + fileData);

        // 本地读取的初始化文件是旧版本或appId不一致时，不重新检测，直接使用已保存的数据
        if (isLocal && (AppConfig.minVersion > fileData.getMinVersion() || !AppConfig.defaultAppId.equals(fileData.getAppId()))) {
            finishInit(callback);
            return;
        }

        // The comparison here ignores case, while verifyAppId later compares exactly against
        // AppConfig.defaultAppId.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // A plain substring test on the raw comma-separated text; the exact match against each
        // entry happens later in verifyAppId.
        if (!TextUtils.isEmpty(fileData.getPackageNames()) && !fileData.getPackageNames().contains(context.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The parsed data is saved before the online decision, so it stays saved even if the
        // server later rejects the app id.
        AppConfig.saveFileData(fileData);

        // Only a caller-supplied file with netCheckFlag 0 goes online. Cached copies arrive with
        // isLocal true and never reach requestFirstData again, which ends the chain
        // requestFirstData to loadFirstDataFile to decodeFileData.
        boolean needCheckWithOnline = fileData.getNetCheckFlag() == 0 && !isLocal;
        // The list is rebuilt on every decode; entries are not trimmed, so "a.b, c.d" yields "
        // c.d", which does not equal "c.d" in verifyAppId.
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNames())) {
            allowedPackages.addAll(Arrays.asList(fileData.getPackageNames().split(",")));
        }

        if (needCheckWithOnline) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            requestFirstData(appId, callback);
        } else {
            finishInit(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Final step of every successful path through init: it turns the stored appId and
     * allowedPackages into checkStatus and hasInitSuc, then reports to the callback when there is
     * one.
     */
    private void finishInit(QNResultCallback callback) {
        verifyAppId(appId);
        if (checkStatus.equals(CheckStatus.OK)) {
            //设置为默认的扫描配置
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());

            //启动后台扫描服务
            if (!BleScanService.start(context, notificationTitle, notificationContent)) {
                QNLogUtils.logAndWrite(TAG, "初始化之后,启动扫描服务失败");
            }
            //包名校验成功
            hasInitSuc = true;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            hasInitSuc = false;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + checkStatus.getMsg());
        }
    }

    /**
     * Called only for a caller-supplied file that asks for an online check. It prefers a cached
     * server copy younger than an hour, otherwise fetches a new one, and falls back to the cache
     * or the supplied file on any failure.
     */
    private void requestFirstData(String appId, QNResultCallback callback) {
        // 3_600_000 ms is one hour. If the last fetch was 30 minutes ago, 1_800_000 < 3_600_000
        // and the cached copy is loaded. With no stored timestamp the default 0 makes the
        // difference huge, so the server is asked.
        if (System.currentTimeMillis() - timestampStore.getTimestamp(appId, 0) < 3_600_000) {
            loadFirstDataFile(DataFileUtils.getLocalPath(context), true, callback);
        } else {
            try {
                String responseText = ServerRequester.request(appId);

                //解析内容,并解析code
                String decode = EncryptUtils.decrypt(responseText);
                QNLogUtils.companyLog(TAG, "请求结果:", decode);
                // getString throws when "code" is missing, and the catch below then handles that
                // like a failed request.
                JSONObject reader = new JSONObject(decode);
                String code = reader.getString("code");
                if (code.equalsIgnoreCase("50000")) {
                    //错误码为50000表示appid校验失败,直接返回错误
                    checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                } else if (code.equalsIgnoreCase("20001")) {
                    //错误码为20001表示请求频繁,按请求失败处理
                    QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                    // Thrown into this method's own catch so that the throttled case uses the same
                    // local-file fallback as a network error.
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                } else {
                    // The timestamp is stored before the file write, so if the write fails,
                    // requests for the next hour still load the local copy, which may be an older
                    // one.
                    timestampStore.putTimestamp(appId, System.currentTimeMillis());
                    // 写到本地
                    if (!DataFileUtils.writeLocalFile(context, responseText)) {
                        QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                        throw new Exception("写文件到本地时出错");
                    }
                    // The fresh copy is decoded with isLocal true, so it is checked again but
                    // cannot trigger another request.
                    loadFirstDataFile(DataFileUtils.getLocalPath(context), true, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());

                //如果请求失败,尝试读本地文件
                if (!DataFileUtils.hasLocalRecord(context)) {
                    QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                    finishInit(callback);
                } else {
                    loadFirstDataFile(DataFileUtils.getLocalPath(context), true, callback);
                }
            }
        }
    }

    /**
     * 校验appid
     *
     * @param appId appid
     */
    private void verifyAppId(String appId) {
        // The flag is cleared first so that every early return leaves the API disabled; only
        // finishInit turns it back on, after an OK here.
        hasInitSuc = false;
        String defaultAppId = AppConfig.defaultAppId;
        //检查appid是否有效
        if (appId == null || !appId.equals(defaultAppId)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        // No packages listed in the file means any application package is accepted.
        if (allowedPackages.isEmpty()) {
            checkStatus = CheckStatus.OK;
            return;
        }

        String packageName = context.getPackageName();
        // Each entry must equal getPackageName exactly; for example, allowedPackages ["a.b",
        // "c.d"] accepts "c.d" but rejects "c.d.x".
        for (String p : allowedPackages) {
            if (p.equals(packageName)) {
                checkStatus = CheckStatus.OK;
                return;
            }
        }
        checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 开始蓝牙设备扫描，设备监听使用{@link #setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener)}
     */
    public void startBleDeviceDiscovery(@NonNull final QNResultCallback callback) {
        // Precondition order: a callback, a successful init, a discovery listener, then Bluetooth
        // readiness. Only after all of these is the scan service used.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // Reports the stored checkStatus without changing it, so the caller sees why init failed.
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Both are needed because clearing the listener removes the receiver but keeps the old
        // listener reference.
        if (deviceDiscoveryListener == null || deviceReceiver == null) {
            checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBluetoothReady(callback)) {
            return;
        }

        // A running scan service is reused; otherwise it is started with the current notification
        // text.
        boolean isSuccess = ServiceUtils.isServiceRunning(context, BleScanService.class.getName());
        if (!isSuccess) {
            isSuccess = BleScanService.start(context, notificationTitle, notificationContent);
        }

        if (isSuccess) {
            // The scan starts 200 ms later on the handler, and the config is read at that moment,
            // so a config change made within those 200 ms still applies. The callback fires only
            // after the scan has been requested.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean notCheckGps = false;
                    final QNConfig config = ConfigManager.getInstance().getConfig();
                    if (null != config) {
                        notCheckGps = config.isNotCheckGPS();
                        // Advertising runs only when the enhanced-broadcast flag is set;
                        // stopBleDeviceDiscovery uses the same flag to decide whether to stop it.
                        if (config.isEnhanceBleBroadcast()) {
                            startAdvertise(config);
                        }
                    }
                    //不检测GPS
                    if (notCheckGps) {
                        BleScanService.startScan(context, SCAN_ID, notCheckGps);
                    } else {
                        BleScanService.startScan(context, SCAN_ID);
                    }
                    QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
                    // OK means the scan was requested; it does not mean any device was found.
                    checkStatus = CheckStatus.OK;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                }
            }, 200);
        } else {
            checkStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Does nothing below API 21 (Lollipop), and the callback ignores both start outcomes. The only
     * value that changes the advertisement is the unit from the config, converted by
     * UnitTransform.
     */
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, "00:00:00:00:00:00", "0000",
                    UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Uses the same API 21 guard as startAdvertise, so on older phones both calls do nothing.
     */
    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    /**
     * Order matters: BLE support, then adapter enabled, then location permission, each reported
     * with its own code. Location services being switched off is only logged, and true is still
     * returned.
     */
    private boolean checkBluetoothReady(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有开启蓝牙");
            return false;
        }
        if (!BleUtils.hasLocationPermission(context)) {
            checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有定位权限");
            return false;
        }

        if (!BleUtils.isLocationOpen(context)) {
            QNLogUtils.error(TAG, "没有开启定位功能，可能导致扫描不到设备");
        }
        return true;
    }

    /**
     * 设置扫描监听接口
     *
     * @param listener 扫描监听接口
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops the current scan, unregisters the receiver and drops it, which
        // makes startBleDeviceDiscovery report ERROR_MISS_DISCOVERY_LISTENER until a new listener
        // is set.
        if (listener == null) {
            if (deviceReceiver != null) {
                deviceReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deviceReceiver = null;
            }
            QNLogUtils.error(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // When one listener replaces another, the old receiver is unregistered without stopScan,
        // unlike the null path above.
        if (deviceReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceDiscoveryListener = listener;
        // A new receiver is built for each listener; it gets the handler and context, and it is
        // registered for the four discovery actions below.
        deviceReceiver = new DeviceReceiver(listener, handler, context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceReceiver, filter);
        QNLogUtils.log(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 监听手机蓝牙的开关状态
     */
    private void registerSwitchEventReceiver() {
        // This receiver uses Context.registerReceiver rather than LocalBroadcastManager, because
        // the adapter on/off broadcast is system-wide and LocalBroadcastManager only delivers
        // intents sent through it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(switchEventReceiver, filter);
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Advertising is stopped only if the flag is still set now. If the flag was turned off
        // after the scan started, advertising keeps running.
        final QNConfig config = ConfigManager.getInstance().getConfig();
        if (null != config && config.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }
        // Without a discovery receiver the scan is not stopped here.
        if (deviceReceiver != null) {
            deviceReceiver.stopScan();
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (null == callback) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            // Reports the current checkStatus, which may still hold an error from an earlier call.
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 连接蓝牙设备
     *
     * @param bleDevice 蓝牙设备
     * @param qnUser    用户信息
     * @param callback  连接蓝牙结果回调
     */
    public void connectDevice(@NonNull QNBleDevice bleDevice, @NonNull QNUser qnUser, @NonNull QNResultCallback callback) {
        // Checks the arguments and the current link state, then chooses by device type: type 200
        // goes through the wrist path and connectWrist, every other type goes through the scale
        // path and connectScale.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (bleDevice == null || bleDevice.getMac() == null || bleDevice.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (qnUser == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The link-state check runs only while bleEventReceiver exists; after
        // setBleConnectionChangeListener(null) it is skipped entirely.
        if (bleEventReceiver != null) {
            int connectState;

            // 200为心率带/腕表类设备
            if (bleDevice.getDeviceType() == 200) {
                connectState = bleEventReceiver.getBackupDeviceState();
            } else {
                connectState = bleEventReceiver.getDeviceState();
            }

            // State 2 is rejected as connecting, and 1 or 4 as connected (as the log tags say);
            // any other value lets the connect continue.
            if (connectState == 2) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else if (connectState == 1 || connectState == 4) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTED");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The cached scale is dropped for every device type as soon as the state check passes,
            // even when the new device is a wrist device.
            scaleDevice = null;
        }

        if (!checkBluetoothReady(callback)) {
            return;
        }
        // The user is stored before the type branch; setDataListener hands it to a new
        // DataEventReceiver.
        user = qnUser;

        if (bleDevice.getDeviceType() == 200) {
            // The decode receiver is registered once and reused for later wrist connects;
            // disconnectByMac unregisters it.
            if (decodeReceiver == null) {
                decodeReceiver = new DecodeDataReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("action_decode_data");
                LocalBroadcastManager.getInstance(context).registerReceiver(decodeReceiver, filter);
            }

            if (decodeReceiver != null) {
                decodeReceiver.setDevice(bleDevice);
            }

            // The wrist device is the backup device on bleEventReceiver but the main device on
            // switchEventReceiver. The scale uses the mirrored roles below, and
            // setBleConnectionChangeListener replays the same mapping.
            if (bleEventReceiver != null) {
                bleEventReceiver.setBackupDevice(bleDevice);
            }

            if (null != switchEventReceiver) {
                switchEventReceiver.setDevice(bleDevice);
            }

            // Any previous wrist-state receiver is removed so that its events are not delivered
            // for an old device.
            if (wristStateReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(wristStateReceiver);
                    wristStateReceiver = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            wristStateReceiver = new WristStateReceiver(bleDevice);
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_wrist_state");
            filter.addAction("ACTION_OTA_PROGRESS");
            filter.addAction("ACTION_OTA_COMPLETE");
            //注册广播事件
            LocalBroadcastManager.getInstance(context).registerReceiver(wristStateReceiver, filter);

            connectWrist(bleDevice, qnUser, callback);
        } else {
            // The scale path needs a data listener; without one nothing is cached or started.
            if (mDataEventReceiver == null) {
                QNLogUtils.error(TAG, "connectDevice--mScaleDataEventReceiver==null");
                checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The scale is cached before its service starts, so disconnectByMac can match it even
            // if the service fails to start.
            scaleDevice = bleDevice;

            if (mDataEventReceiver != null) {
                mDataEventReceiver.setDevice(bleDevice);
                mDataEventReceiver.setUser(qnUser);
            }
            // Scale is the main device on bleEventReceiver and the backup device on
            // switchEventReceiver, the reverse of the wrist path.
            if (bleEventReceiver != null) {
                bleEventReceiver.setDevice(bleDevice);
            }

            if (switchEventReceiver != null) {
                switchEventReceiver.setBackupDevice(bleDevice);
            }

            connectScale(bleDevice, qnUser, callback);
        }
    }

    /**
     * 连接智能秤
     *
     * @param bleDevice 蓝牙设备
     * @param qnUser    用户
     * @param callback  回调
     */
    private void connectScale(@NonNull QNBleDevice bleDevice, @NonNull QNUser qnUser,
                              @NonNull QNResultCallback callback) {
        //在用户设置之前调用此方法检测用户的性别设置是否正确
        BleUser bleUser = qnUser.toBleUser(qnUser);
        // toBleUser returning null is treated as an invalid gender on the user.
        if (bleUser == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // With no config, unit 0 is passed to UnitConverter.
        int unit = UnitConverter.toScaleUnit(null == qnConfig ? 0 : qnConfig.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        // The unit config is applied before the algorithm check, so it stays in effect even if the
        // check below fails.
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmResolver.resolve(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The resolved values 0 and 10 are replaced by the device's own default algorithm. For
        // example, a resolve result of 0 becomes bleDevice.getDefaultAlgorithm().
        if (algorithm == 0 || algorithm == 10) {
            algorithm = bleDevice.getDefaultAlgorithm();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(bleDevice.getMac());
        // The category is the raw device type, and the same type picks the service below.
        scale.setScaleCategory(bleDevice.getDeviceType());
        scale.setModelId(bleDevice.getModeId());

        boolean isSuccess;

        // 120、121为广播秤
        if (bleDevice.getDeviceType() == 120 ||
                bleDevice.getDeviceType() == 121) {
            // Each service is stopped before it is started, so a running service always picks up
            // the new scale and user.
            ScaleBroadcastService.stop(context);
            isSuccess = ScaleBroadcastService.start(context, scale, bleUser,
                    false, notificationTitle, notificationContent);
        } else {
            ScaleBleService.stop(context);
            isSuccess = ScaleBleService.start(context, scale, bleUser,
                    notificationTitle, notificationContent);
        }

        // OK means the background service started; whether the link comes up is reported later
        // through the connection listener.
        if (isSuccess) {
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            checkStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 连接腕表
     *
     * @param bleDevice 蓝牙设备
     * @param qnUser    用户信息
     * @param callback  连接蓝牙结果回调
     */
    private void connectWrist(@NonNull QNBleDevice bleDevice, @NonNull QNUser qnUser,
                              @NonNull QNResultCallback callback) {

        // Conversion failures return ERROR_ILLEGAL_ARGUMENT directly without updating checkStatus.
        WristBleUser wristBleUser = WristModelConverter.toWristUser(qnUser);
        final WristDevice wristDevice = WristModelConverter.toWristDevice(bleDevice);
        if (wristDevice == null || wristBleUser == null) {
            QNLogUtils.error(TAG, "connectDevice--异常device:" + bleDevice + ";qnUser:" + qnUser);
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        // A wrist device cached from an earlier connect is disconnected before the new one.
        if (this.wristDevice != null) {
            WristBleService.disconnect(context);
        }

        // The connect request is sent 500 ms later, and the wrist device is cached only then. A
        // disconnectByMac within those 500 ms does not find it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WristBleService.connectDev(context, wristDevice, true);
                // The local wristDevice shadows the field, so QNBleApi.this is needed to cache the
                // QNBleDevice rather than the converted WristDevice.
                QNBleApi.this.wristDevice = bleDevice;
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 500);
    }

    /**
     * 断开当前连接的设备
     */
    public void disconnectDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (bleDevice == null) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备为Null");
            return;
        }
        // The shared connect state is reset before matching, so it is reset even when the MAC
        // matches no cached device.
        ConnectStateHolder.getInstance().setState(0);
        disconnectByMac(bleDevice.getMac(), callback);
    }

    private void disconnectByMac(String mac, QNResultCallback callback) {
        // With nothing cached there is nothing to stop, and the call reports OK at once.
        if (scaleDevice == null && wristDevice == null) {
            QNLogUtils.error(TAG, "还没有设置连接设备就调用断开连接");
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if ((scaleDevice != null && mac.equals(scaleDevice.getMac())) ||
                (wristDevice != null && mac.equals(wristDevice.getMac()))) {
            // Both scale services are stopped, because the cache does not record which of the two
            // was started.
            if (scaleDevice != null && mac.equals(scaleDevice.getMac())) {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
            }

            // For the wrist device, the band manager and the decode receiver are released before
            // the service disconnect; getBandManager builds a fresh manager afterwards.
            if (wristDevice != null && mac.equals(wristDevice.getMac())) {
                if (null != mQNBandManager) {
                    mQNBandManager.release();
                    mQNBandManager = null;
                }
                if (null != decodeReceiver) {
                    try {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(decodeReceiver);
                        decodeReceiver = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                WristBleService.disconnect(context);
            }
            // After 200 ms both caches are cleared, even when only one of them matched. For
            // example, disconnecting the scale also forgets a connected wrist device.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wristDevice = null;
                    scaleDevice = null;
                    checkStatus = CheckStatus.OK;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                }
            }, 200);
        } else {
            // A MAC that matches neither cached device changes nothing and reports
            // ERROR_ILLEGAL_ARGUMENT.
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备不是当前连接的设备");
        }
    }

    /**
     * 断开设备
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // TextUtils.isEmpty rejects both null and "". Unlike the device overload, this one does
        // not reset ConnectStateHolder.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * 设置蓝牙连接监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // On a phone without BLE the listener is ignored, with only a log line and no callback.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        // A null listener removes both receivers; CallbackManager is cleared only if
        // bleEventReceiver existed.
        if (listener == null) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            if (bleEventReceiver != null) {
                CallbackManager.getInstance().setConnectionChangeListener(null);
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(bleEventReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bleEventReceiver = null;
            }

            if (null != switchEventReceiver) {
                context.unregisterReceiver(switchEventReceiver);
                switchEventReceiver = null;
            }
            return;
        }

        // The receiver is dropped first because registerBleEventReceiver returns early while the
        // field is non-null; clearing it forces a fresh registration.
        if (bleEventReceiver != null) {
            CallbackManager.getInstance().setConnectionChangeListener(null);
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(bleEventReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bleEventReceiver = null;
        }

        if (null != switchEventReceiver) {
            context.unregisterReceiver(switchEventReceiver);
            switchEventReceiver = null;
        }

        registerBleEventReceiver();

        // The receiver built by registerBleEventReceiver has no listener of its own until it is
        // set here.
        bleEventReceiver.setConnectionChangeListener(listener);

        // Cached devices are replayed so that a connection made before this listener was set still
        // reports its events.
        if (null != wristDevice) {
            bleEventReceiver.setBackupDevice(wristDevice);
        }
        if (null != scaleDevice) {
            bleEventReceiver.setDevice(scaleDevice);
        }
        //设置蓝牙连接监听
        CallbackManager.getInstance().setConnectionChangeListener(listener);

        // A new switch receiver is created for each listener, with the device roles mirrored as in
        // connectDevice.
        switchEventReceiver = new BleSwitchEventReceiver(listener);

        if (null != wristDevice) {
            switchEventReceiver.setDevice(wristDevice);
        }
        if (null != scaleDevice) {
            switchEventReceiver.setBackupDevice(scaleDevice);
        }
        registerSwitchEventReceiver();
    }

    /**
     * 设置数据监听
     */
    public void setDataListener(QNDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters and drops the data receiver; a scale connect then fails with
        // ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            try {
                if (mDataEventReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mDataEventReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mDataEventReceiver != null) {
                mDataEventReceiver = null;
            }
            return;
        }

        // Unlike the null path, this unregister is not wrapped in a try.
        if (mDataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mDataEventReceiver);
        }
        // The receiver starts with the scale and user cached at this moment; connectDevice and
        // buildProtocolHandler update it later through its setters.
        mDataEventReceiver = new DataEventReceiver(scaleDevice, user, listener);
        registerDataEventReceiver();
    }

    /**
     * 获取当前的设置配置
     */
    public QNConfig getConfig() {
        // The fallback QNConfig is not stored back in ConfigManager, so changes made to it do not
        // reach scans or connects.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (null == config) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 构造用户对象
     *
     * @param userId   用户id {@link QNUser#getUserId}
     * @param height   身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender   性别{@link QNUser#getGender}
     * @param birthday 用户出生日期 {@link QNUser#getBirthday}
     * @param weight   体重，需大于0
     * @param callback 回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, double weight,
                            @NonNull QNResultCallback callback) {
        // Passes athleteType 0 to the overload that also checks weight, and from there to the full
        // weight validator.
        return buildUser(userId, height, gender, birthday, 0, weight, callback);
    }

    /**
     * 构造用户对象
     *
     * @param userId      用户id {@link QNUser#getUserId}
     * @param height      身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender      性别{@link QNUser#getGender}
     * @param birthday    用户出生日期 {@link QNUser#getBirthday}
     * @param athleteType 运动员模式 {@link QNUser#getAthleteType()}
     * @param weight      体重，需大于0
     * @param callback    回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, double weight,
                            @NonNull QNResultCallback callback) {
        // Fills in SHAPE_NONE and GOAL_NONE, then goes to the validator that checks weight.
        return buildUser(userId, height, gender, birthday, athleteType,
                weight, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, callback);
    }

    /**
     * 构造用户对象
     *
     * @param userId    用户id {@link QNUser#getUserId}
     * @param height    身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender    性别{@link QNUser#getGender}
     * @param birthday  用户出生日期{@link QNUser#getBirthday}
     * @param weight    体重（未使用）
     * @param userShape 用户的体型{@link QNUser#getUserShape}
     * @param userGoal  用户的目标 {@link QNUser#getUserGoal}
     * @param callback  回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, double weight,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        // Calls the overload without a weight parameter, so the weight given here is not checked
        // or stored.
        return buildUser(userId, height, gender, birthday, 0,
                userShape, userGoal, callback);
    }

    /**
     * 构造用户对象
     *
     * @param userId      用户id {@link QNUser#getUserId}
     * @param height      身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender      性别{@link QNUser#getGender}
     * @param birthday    用户出生日期{@link QNUser#getBirthday}
     * @param athleteType 运动员模式 {@link QNUser#getAthleteType()}
     * @param weight      体重，需大于0
     * @param userShape   用户的体型{@link QNUser#getUserShape}
     * @param userGoal    用户的目标 {@link QNUser#getUserGoal}
     * @param callback    回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType,
                            double weight, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {

        // Full validator for the weight overloads. Checks run in a fixed order, and the first
        // failure is stored in checkStatus and reported; only this validator also reports OK on
        // success.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.error(TAG, "buildUser--userShape==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.error(TAG, "buildUser--userGoal==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // The range is inclusive: 40 and 240 pass, while 39 and 241 fail.
        if (height < 40 || height > 240) {
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Only the exact lowercase strings "male" and "female" are accepted.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // A negative age is rejected. Ages outside 3 to 80 are clamped instead, and the birthday
        // is rebuilt to match. For example, an age of 1 becomes 3 with birthdayOfAge(3), and 90
        // becomes 80.
        int age = BirthdayUtils.getAge(birthday);
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            age = 3;
            birthday = BirthdayUtils.birthdayOfAge(age);
        }
        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            age = 80;
            birthday = BirthdayUtils.birthdayOfAge(age);
        }

        // Weight must be strictly positive, but it is checked only; it is not passed to QNUser.
        if (weight <= 0) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Athlete type must be 0 or 1.
        if (athleteType != 0 && athleteType != 1) {
            checkStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // The resolved algorithm is only checked here; QNUser keeps the shape and goal, and
        // connectScale resolves the algorithm again.
        int algorithm = AlgorithmResolver.resolve(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.error(TAG, "buildUser--userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser().initUser(userId,
                height, gender, birthday, athleteType, userShape, userGoal);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return qnUser;
    }

    /**
     * 通过计量单位转换体重
     *
     * @param value    原体重
     * @param unitType 单位类型
     * @return
     */
    public String convertWeightWithTargetUnit(double value, int unitType) {
        // unitType is first mapped to the scale unit by UnitConverter, and WeightFormatter formats
        // the value in that unit.
        return WeightFormatter.format(value, UnitConverter.toScaleUnit(unitType));
    }

    /**
     * 构造用户对象
     *
     * @param userId   用户id {@link QNUser#getUserId}
     * @param height   身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender   性别{@link QNUser#getGender}
     * @param birthday 用户出生日期 {@link QNUser#getBirthday}
     * @param callback 回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // Defaults athleteType to 0, then passes through the shape-and-goal overload to the
        // validator without weight.
        return buildUser(userId, height, gender, birthday, 0, callback);
    }

    /**
     * 构造用户对象
     *
     * @param userId      用户id {@link QNUser#getUserId}
     * @param height      身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender      性别{@link QNUser#getGender}
     * @param birthday    用户出生日期 {@link QNUser#getBirthday}
     * @param athleteType 运动员模式 {@link QNUser#getAthleteType()}
     * @param callback    回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType,
                            @NonNull QNResultCallback callback) {
        // Fills in SHAPE_NONE and GOAL_NONE for the validator without weight.
        return buildUser(userId, height, gender, birthday, athleteType,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, callback);
    }

    /**
     * 构造用户对象
     *
     * @param userId    用户id {@link QNUser#getUserId}
     * @param height    身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender    性别{@link QNUser#getGender}
     * @param birthday  用户出生日期{@link QNUser#getBirthday}
     * @param userShape 用户的体型{@link QNUser#getUserShape}
     * @param userGoal  用户的目标 {@link QNUser#getUserGoal}
     * @param callback  回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Defaults athleteType to 0.
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, callback);
    }

    /**
     * 构造用户对象
     *
     * @param userId      用户id {@link QNUser#getUserId}
     * @param height      身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender      性别{@link QNUser#getGender}
     * @param birthday    用户出生日期{@link QNUser#getBirthday}
     * @param athleteType 运动员模式 {@link QNUser#getAthleteType()}
     * @param userShape   用户的体型{@link QNUser#getUserShape}
     * @param userGoal    用户的目标 {@link QNUser#getUserGoal}
     * @param callback    回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {

        // Same checks as the weight validator, minus the weight check. Success is reported only
        // through the returned user; the callback is called only on failure.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.error(TAG, "buildUser--userShape==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.error(TAG, "buildUser--userGoal==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (height < 40 || height > 240) {
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        int age = BirthdayUtils.getAge(birthday);
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            age = 3;
            birthday = BirthdayUtils.birthdayOfAge(age);
        }
        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            age = 80;
            birthday = BirthdayUtils.birthdayOfAge(age);
        }

        if (athleteType != 0 && athleteType != 1) {
            checkStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        int algorithm = AlgorithmResolver.resolve(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.error(TAG, "buildUser--userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser().initUser(userId,
                height, gender, birthday, athleteType, userShape, userGoal);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        return qnUser;
    }

    /**
     * 携带服装重量和用户属性构造用户对象
     *
     * @param userId        用户id {@link QNUser#getUserId}
     * @param height        身高，单位：cm,范围是(40cm -- 240cm )
     * @param gender        性别{@link QNUser#getGender}
     * @param birthday      用户出生日期{@link QNUser#getBirthday}
     * @param isAthleteMode 是否为运动员模式 {@link QNUser#getAthleteType()}
     * @param shape         用户的体型{@link QNUser#getUserShape}
     * @param goal          用户的目标 {@link QNUser#getUserGoal}
     * @param clothesWeight 服装重量 {@link QNUser#getClothesWeight}
     * @param callback      创建结果回调
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int isAthleteMode, @NonNull UserShape shape,
                            @NonNull UserGoal goal, double clothesWeight, @NonNull QNResultCallback callback) {

        // Same checks as the other validators, plus a clothes-weight check. On success it returns
        // the user without calling the callback.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (shape == null) {
            QNLogUtils.error(TAG, "buildUser--userShape==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (goal == null) {
            QNLogUtils.error(TAG, "buildUser--userGoal==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (height < 40 || height > 240) {
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "buildUser--用户身高设置异常");
            return null;
        }

        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        int age = BirthdayUtils.getAge(birthday);
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;

        }
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            age = 3;
            birthday = BirthdayUtils.birthdayOfAge(age);
        }
        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + BirthdayUtils.formatBirthday(birthday));
            age = 80;
            birthday = BirthdayUtils.birthdayOfAge(age);
        }

        if (isAthleteMode != 0 && isAthleteMode != 1) {
            checkStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        int algorithm = AlgorithmResolver.resolve(shape, goal);
        if (algorithm == -1) {
            QNLogUtils.error(TAG, "buildUser--算法匹配失败:" + "userShape:" + shape.getCode() +
                    ";userGoal:" + goal.getCode());
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // Zero clothes weight is accepted; only negative values fail.
        if (clothesWeight < 0) {
            QNLogUtils.error(TAG, "buildUser--clothesWeight:" + clothesWeight);
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser().initUser(userId,
                height, gender, birthday, isAthleteMode, shape, goal, clothesWeight);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        return qnUser;
    }

    /**
     * 构建设备对象
     *
     * @param device     扫描的蓝牙设备对象 {@link BluetoothDevice}
     * @param rssi       信号强度
     * @param scanRecord 扫描的广播包数据  {@link ScanRecord}
     * @param callback   构建结果回调
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback callback) {
        // parseFrom turns the raw advertisement into a device; a null result means the bytes could
        // not be used and is reported as ERROR_ILLEGAL_ARGUMENT.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice().parseFrom(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * 获取{@link QNBandManager}，可以获取手环管理器对象，就可以使用所有的手环接口
     *
     * @return {@link QNBandManager}
     */
    public QNBandManager getBandManager() {
        // A manager released by disconnectByMac is null again here, so this call initialises a new
        // one.
        if (null == mQNBandManager) {
            mQNBandManager = QNBandManager.getInstance();
            mQNBandManager.init(context);
        }
        return mQNBandManager;
    }

    /**
     * 设置后台服务常驻通知的标题和内容
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "setNotificationInfo--" + checkStatus.getMsg());
            return;
        }
        // The values apply only to services started after this call.
        notificationTitle = title;
        notificationContent = content;
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

    }

    /**
     * 构建广播设备对象
     *
     * @param device     扫描的蓝牙设备对象  {@link BluetoothDevice}
     * @param rssi       信号强度          {@link QNBleDevice#getRssi()}
     * @param scanRecord 扫描的广播包数据    {@link ScanRecord}
     * @param callback   构建出结果回调
     * @return {@link QNBleBroadcastDevice}
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi,
                                                     @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // There is no null-callback guard here, and the init failure replaces checkStatus with
        // ERROR_NOT_INIT_SDK, hiding the original init error.
        if (!hasInitSuc) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, sr, rssi);
        int type = ScaleBleUtils.checkScaleType(result);

        // The advertisement must pass both the scale check and ScanResultFilter. Only types 120
        // and 121 (the broadcast scales per connectScale) are built; any other accepted scale
        // gives ERROR_DEVICE_TYPE.
        if (ScaleBleUtils.isQNScale(result) && ScanResultFilter.accept(result)) {
            if (type == 121 ||
                    type == 120) {

                // This local shadows the scaleDevice field, so building a broadcast device never
                // touches the connection cache.
                QNBleBroadcastDevice scaleDevice = new QNBleBroadcastDevice();
                scaleDevice.buildData(context, result);
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return scaleDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
                checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
    }

    /**
     * 构建厨房秤对象
     *
     * @param device     扫描的蓝牙设备对象  {@link BluetoothDevice}
     * @param rssi       信号强度         {@link QNBleDevice#getRssi()}
     * @param scanRecord 扫描的广播包数据   {@link ScanRecord}
     * @param callback   构建出结果回调
     * @return {@link QNBleKitchenDevice}
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi,
                                                 @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Follows the same sequence as buildBroadcastDevice, but accepts only type 123.
        if (!hasInitSuc) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, sr, rssi);
        int type = ScaleBleUtils.checkScaleType(result);

        if (ScaleBleUtils.isQNScale(result) && ScanResultFilter.accept(result)) {
            // 123为厨房秤
            if (type == 123) {
                QNBleKitchenDevice scaleDevice = new QNBleKitchenDevice();
                scaleDevice.buildData(result);
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());

                return scaleDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
                checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());

                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
    }

    /**
     * 连接双模称并配网
     *
     * @param bleDevice 连接的设备
     * @param qnUser    连接的用户
     * @param config    配网密码
     * @param callback  结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser qnUser, QNWiFiConfig config, QNResultCallback callback) {
        // WiFi support and the SSID and password are checked before anything else, then the normal
        // connectDevice path runs.
        if (!bleDevice.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" +
                    CheckStatus.ERROR_DEVICE_TYPE.getMsg());

        } else if (!config.checkPWDVail() || !config.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" +
                    CheckStatus.ERROR_WIFI_PARAMS.getMsg());

        } else {
            // The WiFi config is stored on the connection receiver before connecting, and it stays
            // set even if connectDevice fails.
            if (bleEventReceiver != null) {
                bleEventReceiver.setWiFiConfig(config);
            }
            connectDevice(bleDevice, qnUser, callback);
        }
    }

    /**
     * 设置外部日志监听，SDK的日志内容通过该监听回调
     *
     * @param listener 监听
     */
    public void setLogListener(final QNLogListener listener) {
        // A new wrapper replaces any earlier one, and a null listener gives a wrapper that drops
        // log lines instead of removing the wrapper.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String content) {
                if (null != listener) {
                    listener.onLog(content);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    /**
     * 构件协议处理对象，协议对象处理后返回结果，对外使用，其他蓝牙接口不可使用
     *
     * @param qnBleDevice 设备对象
     * @param qnUser      用户对象
     * @param delegate    处理结果返回
     * @return
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice qnBleDevice, QNUser qnUser,
                                                     QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Logged at error level on every call, whatever the outcome.
        QNLogUtils.error(TAG, "buildProtocolHandler---------------");

        // Like buildBroadcastDevice, this overwrites checkStatus with ERROR_NOT_INIT_SDK.
        if (!hasInitSuc) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (qnBleDevice == null || qnBleDevice.getMac() == null || qnBleDevice.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "buildProtocolHandler--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (qnUser == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--user==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--delegate==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // A data listener must already be set, because the device and user are pushed into its
        // receiver below.
        if (mDataEventReceiver == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Caches the device and user like connectDevice, but starts no service and skips the
        // Bluetooth checks and link-state checks.
        scaleDevice = qnBleDevice;
        user = qnUser;
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(qnBleDevice);
            mDataEventReceiver.setUser(qnUser);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(null == qnConfig ? 0 : qnConfig.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        // Same unit and algorithm steps as connectScale, including replacing 0 or 10 with the
        // device default.
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmResolver.resolve(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "buildProtocolHandler--匹配算法失败:" + checkStatus.getMsg());
            return null;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(qnBleDevice.getMac());
        // The category comes from WiFi support (130 or 100) rather than from the device type that
        // connectScale uses.
        if (qnBleDevice.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }

        scale.setModelId(qnBleDevice.getModeId());

        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        // The returned handler gets the scale, the BLE user, the delegate and the application
        // context.
        return new QNBleProtocolHandler(scale, bleUser, delegate, context);
    }

    /**
     * Lazily holds the singleton; the lint suppression covers the static reference to an object
     * that holds a Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static QNBleApi instance;

        private static void create(Context context) {
            // Builds the instance on the first call only; later calls keep the existing one.
            if (null == instance) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Holds its Context weakly. Runnables posted with postDelayed are dispatched through the
     * message callback, so they run without reaching handleMessage.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            // handleMessage only returns when the context has been collected; no plain messages
            // are handled.
            Context context = contextRef.get();
            if (null == context) {
                return;
            }

        }
    }
}
