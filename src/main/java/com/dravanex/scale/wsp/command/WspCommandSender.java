/*
 * Encodes commands for the dual-mode scale and hands them to WspBleManager, which runs them in
 * call order. Most commands go through write, which keeps only the low byte of each int, so
 * multi-byte values are passed as separate low and high parts. User lists are built by
 * usersCommand. Composite commands depend on that order. deleteUser and syncUserInfo grant consent
 * first. syncUserInfo ends with a read of the change increment, which makes the manager write it
 * back and report completion.
 */
package com.dravanex.scale.wsp.command;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 发给双模秤的命令。多字节整数都是小端。
 * <p>
 * Weight Scale Profile 的部分：Current Time 写 Exact Time 256（年 2 字节、月、日、时、分、秒、星期 1~7 从周一起、
 * 1/256 秒 0、调整原因 1）；User Control Point 写 01 key（注册）、02 序号 key（授权）、03（删除已授权的用户），
 * 秤以指示应答 20 请求码 结果 [注册成功时的用户序号]；用户资料写 Date of Birth（年 2 字节、月、日）、Gender
 * （0 男，1 女）、Height（cm，2 字节），再读 Database Change Increment。
 * <p>
 * 自有特征值 {@link WspBleManager#VENDOR}（可写、可通知），首字节是命令码：
 * <ul>
 * <li>01 WiFi 数据：01 名称长度 名称(UTF-8) 密码长度 密码(UTF-8)；秤连网后通知 81 状态（1 连上，0 失败）</li>
 * <li>02 单位：02 单位（1 kg，2 lb，4 斤，3 st）</li>
 * <li>03 扩展命令：03</li>
 * <li>04 删除多个用户：04 个数 (序号 key)×个数；秤通知 84 结果（1 成功）</li>
 * <li>05 自定义删除多个用户：05 个数 (序号 key)×个数；秤通知 85 结果（1 成功）</li>
 * </ul>
 */
public class WspCommandSender {

    private static final String TAG = WspCommandSender.class.getSimpleName();
    private final WspBleManager manager;

    public WspCommandSender(WspBleManager manager) {
        this.manager = manager;
    }

    public void syncTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        // Calendar 的星期从周日（1）起，WSP 从周一（1）起
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // Year low byte then high byte, e.g. 2000 gives D0 07; the last two values are fractions
        // of a second 0 and adjust reason 1.
        write(WspBleManager.CURRENT_TIME, year, year >> 8, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), dayOfWeek, 0, 1);
    }

    public void visitUser(int index, int key) {
        // Index is one byte and key two little-endian bytes. Example: index 1, key 1234 gives 02
        // 01 D2 04.
        write(WspBleManager.USER_CONTROL_POINT, 0x02, index, key, key >> 8);
    }

    public void registerUser(int key) {
        // Registration sends only the key; the scale picks the index and returns it in its reply.
        write(WspBleManager.USER_CONTROL_POINT, 0x01, key, key >> 8);
    }

    public void deleteUser(int index, int key) {
        // 只能删除已授权的用户：先授权再删除
        visitUser(index, key);
        // Relies on the queue sending consent before this bare delete code; the scale replies to
        // each one separately.
        write(WspBleManager.USER_CONTROL_POINT, 0x03);
    }

    public void deleteUsers(List<VisitUser> users) {
        manager.write(WspBleManager.VENDOR, usersCommand(0x04, users));
    }

    public void customDeleteUsers(List<VisitUser> users) {
        manager.write(WspBleManager.VENDOR, usersCommand(0x05, users));
    }

    public void syncUserInfo(UserInfo userInfo) {
        // Consent first, so the profile writes that follow apply to this user's slot.
        visitUser(userInfo.getUserIndex(), userInfo.getKey());
        Calendar c = Calendar.getInstance();
        c.setTime(userInfo.getBirthday());
        int year = c.get(Calendar.YEAR);
        write(WspBleManager.DATE_OF_BIRTH, year, year >> 8, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        write(WspBleManager.GENDER, userInfo.getGender());
        // Height in cm as two little-endian bytes. Example: 175 gives AF 00.
        write(WspBleManager.HEIGHT, userInfo.getHeight(), userInfo.getHeight() >> 8);
        // Must stay last: WspBleManager handles this read by incrementing the counter and firing
        // syncUserInfoComplete.
        manager.read(WspBleManager.DATABASE_CHANGE_INCREMENT);
    }

    public void readBodyData() {
        manager.read(WspBleManager.BODY_COMPOSITION_MEASUREMENT);
    }

    public void readWeightData() {
        manager.read(WspBleManager.WEIGHT_MEASUREMENT);
    }

    /**
     * Same read as readBodyData.
     */
    public void readBodyCompositionCharacteristic() {
        readBodyData();
    }

    /**
     * Same read as readWeightData.
     */
    public void readUserWeightCharacteristic() {
        readWeightData();
    }

    public void writeWifiData(byte[] data) {
        // Puts command code 01 in front of the length-prefixed name and password block.
        byte[] command = new byte[data.length + 1];
        command[0] = 0x01;
        System.arraycopy(data, 0, command, 1, data.length);
        manager.write(WspBleManager.VENDOR, command);
    }

    public void writeWeightUnit(int unit) {
        write(WspBleManager.VENDOR, 0x02, unit);
    }

    public void sendExtendedCommand() {
        write(WspBleManager.VENDOR, 0x03);
    }

    /**
     * The count and each index take one byte, and each key two little-endian bytes. Example: code
     * 04 with one user, index 2, key 0x0102, gives 04 01 02 02 01.
     */
    private static byte[] usersCommand(int code, List<VisitUser> users) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        out.write(users.size());
        for (VisitUser user : users) {
            out.write(user.getUserIndex());
            out.write(user.getKey());
            out.write(user.getKey() >> 8);
        }
        return out.toByteArray();
    }

    /**
     * Each int is cast to byte, keeping only its low eight bits, which is why callers shift by 8
     * for the high byte.
     */
    private void write(UUID characteristic, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        // Logs the exact bytes in hex before they are queued.
        QNLogUtils.log(TAG, "写入:" + QNLogUtils.byte2hex(data));
        manager.write(characteristic, data);
    }
}
