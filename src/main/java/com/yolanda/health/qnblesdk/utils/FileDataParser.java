/*
 * Turns the decrypted file text into DecodedFileData, with every failure reported as null.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.bean.DecodedFileData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把解密后的初始化文件文本解析为 {@link DecodedFileData}。文本是一个 JSON 对象：
 * <pre>
 * {"appId": "...", "packageNames": "a.b,c.d", "minVersion": 1, "netCheckFlag": 0}
 * </pre>
 * appId 必须有；packageNames 缺省为空（不限制包名），minVersion、netCheckFlag 缺省为 0。
 */
public class FileDataParser {

    /**
     * @return 解析结果；文本为 null 或不可读时为 null
     */
    public static DecodedFileData parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // A missing appId makes getString throw, so that case returns null just like malformed
            // JSON. The opt calls supply defaults instead, so {"appId":"x"} gives "", 0 and 0.
            return new DecodedFileData(json.getString("appId"), json.optString("packageNames", ""),
                    json.optInt("minVersion"), json.optInt("netCheckFlag"));
        } catch (JSONException e) {
            QNLogUtils.logAndWrite("FileDataParser", "初始化文件内容无法解析:" + e);
            return null;
        }
    }
}
