/*
 * Runs an Android service that keeps one dual-mode (WSP) scale connected for one scale and user
 * pair, both passed in as intent extras by start(). When a connection opens, it builds a decoder
 * and a command sender. When the device is ready, it syncs the time, runs the user flow (visit,
 * sync info, register, or delete then register) and writes the configured weight unit. Scale data
 * goes to the decoder, which calls back into this service through WspCallback, and each callback
 * is passed on to the WspMeasureListener if one exists. Commands from the rest of the app arrive
 * as local broadcasts with action "action_send_wsp_cmd".
 */
package com.dravanex.scale.wsp.ble;

import android.app.Notification;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.command.WspCommandSender;
import com.dravanex.scale.wsp.callback.WspCallback;
import com.dravanex.scale.wsp.callback.WspDecoderAdapter;
import com.dravanex.scale.wsp.callback.WspMeasureListener;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.util.WspUserInfoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 双模秤连接管理类
 */
public class ScaleWspBleService extends BleProfileService implements WspCallback, WspBleManager.Callback {

    private static final String TAG = ScaleWspBleService.class.getSimpleName();
    /**
     * Scale and user are replaced on each start intent that carries both extras, and the user flow
     * and callbacks read them from here.
     */
    private BleScale scale;
    private BleUser user;
    /**
     * Created lazily by initializeManager with the application context and reused for the life of
     * the service.
     */
    private WspBleManager bleManager;
    private WspMeasureListener listener;
    /**
     * Decoder and sender are rebuilt on every connection, so they stay null until the first
     * connection opens.
     */
    private WspDecoderAdapter decoder;
    private WspCommandSender sender;

    /**
     * 启动 双模蓝牙服务
     *
     * @param context  上下文
     * @param scale    体脂称
     * @param user     用户
     * @param title    前台服务标题
     * @param content  前台服务内容
     */
    public static boolean start(Context context, BleScale scale, BleUser user, String title, String content) {
        // On Android O and later the service must be started with startForegroundService, and
        // onStartCommand then calls startForeground. The result is true only when the platform
        // returned a component name; any exception is logged and gives false.
        try {
            Intent intent = new Intent(context, ScaleWspBleService.class);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_desc", content);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(intent) != null;
            } else {
                return context.startService(intent) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "启动wsp双模称服务失败");
        }
        return false;

    }

    /**
     * 停止 双模服务
     *
     * @param context 上下文
     */
    public static boolean stop(Context context) {
        try {
            // Returns what stopService reports, or false if it throws.
            return context.stopService(new Intent(context, ScaleWspBleService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver for command broadcasts lives as long as the service and is unregistered in
        // onDestroy.
        intentFilter.addAction("action_send_wsp_cmd");
        // 注册广播接收器
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no scale or user, so nothing is done and the service asks not to
        // be recreated.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String notificationTitle = intent.getStringExtra("notification_title");
        String notificationContent = intent.getStringExtra("notification_desc");
        // Without both notification strings no foreground notification can be built, so the
        // service stops itself.
        if (notificationTitle == null || notificationContent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Log.d(TAG, "--------------------1");
            // Meets the foreground requirement of startForegroundService by posting a notification
            // with id 1. stopForeground(true) then removes it at once, leaving the service running
            // in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuild build = new NotificationBuild(this);
                Notification notification = build.sendNotification(notificationTitle, notificationContent);
                startForeground(1, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "启动wsp双模称前台服务失败");
        }
        // 初始化 Scale 和 User 模型
        final BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        final BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
        // A start without a scale or user stops the service if no manager exists yet; otherwise it
        // only drops the current connection and leaves the service alive.
        if (user == null || scale == null) {
            // 如果没有设备或者用户，那么没有必要启动服务
            if (bleManager == null) {
                stopSelf();
            } else {
                bleManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        this.user = user;
        this.scale = scale;
        // The scale MAC is stored in the inherited address field before the call is handed to the
        // superclass.
        mDeviceAddress = scale.getMac();
        // 初始化WSP监听器
        if (listener == null) {
            // The listener survives later starts; only its device address is updated, so it keeps
            // the same callback target.
            listener = new WspMeasureListener(mDeviceAddress, this);
        } else {
            listener.setDeviceAddress(mDeviceAddress);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int dataStatus) {
        // Null characteristics, empty payloads, and anything that arrives before a connection has
        // built the decoder are all dropped.
        if (characteristic == null) {
            return;
        }

        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }

        if (decoder == null) {
            return;
        }

        // Logs the raw bytes as hex before decoding.
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(value));

        decoder.decode(characteristic, dataStatus);
    }


    @Override
    public void onReadyReadWeightAndBodyData() {
        if (null != listener) {
            listener.onReadyReadData();
        }
    }

    /**
     * 用户信息同步完成，通知监听器
     */
    @Override
    public void syncUserInfoComplete() {
        if (null != listener) {
            // Reports completion with the id of the user held by the service.
            listener.onSyncUserInfoComplete(user.getUserId());
        }
    }

    @Override
    protected BleManager initializeManager() {
        if (null == bleManager) {
            bleManager = new WspBleManager(getApplicationContext());
        }
        return bleManager;
    }


    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Built with the scale and user held at connect time, so a later start with a new user
        // takes effect only on the next connection. The decoder is also registered with
        // DecoderAdapterManager.
        decoder = new WspDecoderAdapter(scale, user, this);
        sender = new WspCommandSender(bleManager);

        // 设置双模秤解码器
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoder);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        if (null == decoder) {
            return;
        }
        // Records the decoder stored during the session are delivered once on disconnect. The list
        // is then cleared so a later disconnect cannot deliver them again.
        List<ScaleMeasuredBean> list = decoder.getStoredData();
        if (!list.isEmpty()) {
            onGetStoreData(list);
            decoder.getStoredData().clear();
        }
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // 同步时间
        sender.syncTime(new Date());
        sendUserCommand();

        // 先同步用户信息
        // 再同步单位
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != scaleConfig) {
            writeWeightUnit(mapUnit(scaleConfig.getScaleUnit()));
        }

    }

    /**
     * Converts a unit from the scale config to its WSP value: 8 becomes 3, and every other value
     * passes through unchanged. For example, config unit 8 writes 3 and config unit 1 writes 1.
     */
    private int mapUnit(int unit) {
        int scaleUnit = unit;
        if (unit == 8) {
            // 配置中的单位8，在wsp协议中为3
            scaleUnit = 3;
        }
        return scaleUnit;
    }

    /**
     * 增加同步用户的业务逻辑
     */
    private void sendUserCommand() {
        // Chooses the user command. Visitor mode visits index 0xAA with key 9999 and then reads
        // body composition. A known index with a known key either syncs user info or visits
        // directly; the body composition read is requested even when the key is -1. An index of -1
        // with a known key deletes pending users first, else registers. An index of -1 with a key
        // of -1 sends nothing.
        if (user.isVisitorMode()) {
            // 访客模式：访问访客用户
            sender.visitUser(0xAA, 9999);
            sender.readBodyCompositionCharacteristic();
        } else {
            if (user.getUserIndex() != -1) {
                if (user.getUserKey() != -1) {
                    // Syncing info is sent instead of a visit, not before it.
                    if (user.isNeedSyncUserInfo()) {
                        // 如果需要同步用户信息，那么先同步用户信息
                        sender.syncUserInfo(WspUserInfoUtils.buildUserInfo(this.user));
                    } else {
                        // 如果不需要同步用户信息，那么直接访问用户
                        sender.visitUser(this.user.getUserIndex(), this.user.getUserKey());
                    }
                }
                sender.readBodyCompositionCharacteristic();
            } else {
                // 新用户：有待删除的用户时先删除，否则注册用户
                if (this.user.getUserKey() != -1) {
                    // Pending deletions come from the shared WspUserDeleteConfig.
                    List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (null != deleteUser && !deleteUser.isEmpty()) {
                        // The list is copied before being cleared because clear empties the shared
                        // list itself. Setting the config to null means each pending batch is sent
                        // only once.
                        ArrayList<VisitUser> userArrayList = new ArrayList<>(deleteUser);
                        deleteUser.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        // Registration is not sent here; getUserDefinedDeleteResult sends it when
                        // the scale answers this delete.
                        sender.customDeleteUsers(userArrayList);
                    } else {
                        sender.registerUser(this.user.getUserKey());
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // The decoder is dropped and unregistered first, so any data arriving during teardown is
        // ignored by onReceiveData.
        decoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);

        // The manager is released, then disconnected only if a connection is open, and the flag is
        // reset.
        bleManager.release();
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;
        if (listener != null) {
            // The listener gets state 0 before it is dropped.
            listener.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        listener = null;

        // 解绑广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // 设备已经断开了，直接返回
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes are not passed on once the connection flag is false.
        if (!mConnected) {
            return;
        }
        if (listener != null) {
            listener.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightKg) {
        if (listener != null) {
            listener.onGetRealTimeWeight(weight, weightKg);
        }
    }

    /**
     * 获取测量数据
     *
     * @param measuredBean 测量数据
     */
    @Override
    public void onGetData(final ScaleMeasuredBean measuredBean) {
        if (listener != null) {
            listener.onGetData(measuredBean);
        }
    }

    /**
     * 回传存储的测量数据
     *
     * @param list 存储数据
     */
    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (listener != null) {
            listener.onGetStoreData(list);
        }
    }

    /**
     * 返回用户注册结果
     */
    @Override
    public void getUserRegisterResult(UserRegisterResult result) {
        if (listener != null) {
            listener.onUserRegisterResult(result);
        }

    }

    /**
     * 返回用户删除结果
     */
    @Override
    public void getUserDeleteResult(UserDeleteResult result) {
        if (listener != null) {
            listener.onUserDeleteResult(result);
        }
    }

    /**
     * 返回用户访问结果
     */
    @Override
    public void getUserVisitResult(UserVisitResult result) {
        if (listener != null) {
            listener.onUserVisitResult(result);
        }
    }

    @Override
    public void readBodyData() {
        // These callbacks from the decoder turn straight into sender commands.
        sender.readBodyData();
    }

    @Override
    public void readWeightData() {
        sender.readWeightData();
    }

    @Override
    public void onWriteWIFIData(byte[] data) {
        sender.writeWifiData(data);
    }

    @Override
    public void visitUser() {
        // The decoder can ask for the whole user flow to run again through this callback.
        sendUserCommand();
    }

    /**
     * Expects a WSP unit value; onDeviceReady maps the config value through mapUnit first.
     */
    public void writeWeightUnit(int weightUnit) {
        sender.writeWeightUnit(weightUnit);
    }

    @Override
    public void getWIFIConnectStatus(boolean status) {
        // wifi 配置是否成功
        if (listener != null) {
            listener.onWifiConnectStatus(status);
        }
    }

    /**
     * 回调用户删除
     * 是否成功删除
     *
     * @param result 自定义删除结果
     */
    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        if (listener != null) {
            listener.onUserDefinedDeleteResult(result);
        }
        // Completes the delete-then-register path by registering the current user whenever its key
        // is known, whether or not the deletion succeeded.
        if (user.getUserKey() != -1) {
            sender.registerUser(user.getUserKey());
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        // Stable weight is passed on only in visitor mode.
        if(user.isVisitorMode() && listener != null){
            listener.onStableWeight(weight);
        }
    }

    /**
     * Handles commands broadcast by the rest of the app while the service runs.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_send_wsp_cmd": // 广播接收到了前端发送过来的命令
                    // A missing type defaults to 0, which matches no case, so the broadcast is
                    // ignored.
                    int wspCmdType = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // Every command is dropped while disconnected or before the first connection
                    // has built the sender and decoder.
                    if (!mConnected || sender == null || decoder == null) {
                        // 当双模未连接的时候，直接返回
                        QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
                        return;
                    }
                    switch (wspCmdType) {
                        case 800: // 设置时间
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (null != syncTime) {
                                sender.syncTime(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;
                        case 801: // 注册用户
                            // After registering, the in-memory user key is updated, so later flows
                            // such as getUserDefinedDeleteResult and sendUserCommand use the new
                            // key.
                            int userKey = intent.getIntExtra("extra_type_user_register", -1);
                            if (userKey != -1) {
                                sender.registerUser(userKey);
                                user.setUserKey(userKey);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                            }
                            break;
                        case 802: // 访问用户
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (null != visitUser) {
                                sender.visitUser(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                            }
                            break;
                        case 808: // 删除用户
                            VisitUser deleteUser = intent.getParcelableExtra("extra_type_user_delete");
                            if (null != deleteUser) {
                                sender.deleteUser(deleteUser.getUserIndex(), deleteUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除用户，但是传递对象为空");
                            }
                            break;
                        case 813: // 删除多个用户
                            // Type 813 uses sender.deleteUsers, while type 816 below uses
                            // customDeleteUsers. Only the custom path leads to
                            // getUserDefinedDeleteResult and then registration.
                            ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (null != userArrayList && !userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                sender.deleteUsers(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 816: // 自定义删除多个用户
                            // This extra key is uppercase, unlike the others, so callers must send
                            // exactly this string.
                            ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (null != deleteUserArrayList && !deleteUserArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                sender.customDeleteUsers(deleteUserArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 814://修改用户信息
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (null != userInfo) {
                                sender.syncUserInfo(userInfo);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;
                        case 815:
                            // Type 815 takes no extras.
                            sender.sendExtendedCommand();
                            break;
                        case 809: //读取用户体重特征值
                            // Types 809 and 810 request reads of the user weight and body
                            // composition characteristics. Any type not listed falls through the
                            // switch without effect.
                            sender.readUserWeightCharacteristic();
                            QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                            break;
                        case 810: //读取人体成分特征值
                            sender.readBodyCompositionCharacteristic();
                            QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                            break;
                    }
            }
        }
    };

}
