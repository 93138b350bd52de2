package com.dravanex.scale.wsp.callback;

import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * 蓝牙返回数据的回调
 */
public interface WspCallback extends ScaleDecoderListener {
    /**
     * 用户注册数据返回
     *
     * @param result 用户注册数据
     */
    void getUserRegisterResult(UserRegisterResult result);

    /**
     * 用户删除数据返回
     *
     * @param result 用户删除数据
     */
    void getUserDeleteResult(UserDeleteResult result);

    /**
     * 返回用户访问结果
     *
     * @param result 访问结果
     */
    void getUserVisitResult(UserVisitResult result);

    /**
     * 准备读取人体成分数据
     */
    void readBodyData();

    /**
     * 准备读取体重数据
     */
    void readWeightData();

    /**
     * 写入wifi数据
     *
     * @param data 要写入的数据
     */
    void onWriteWIFIData(byte[] data);

    /**
     * 同步用户信息到体脂称
     */
    void visitUser();

    /**
     * WIFI连接状态返回结果
     *
     * @param status 结果
     */
    void getWIFIConnectStatus(boolean status);

    /**
     * 回调 自定义删除用户
     * 是否成功
     *
     * @param result 自定义删除结果
     */
    void getUserDefinedDeleteResult(UserDefinedDeleteResult result);


    /**
     * 返回稳定体重
     * @param weight 稳定体重
     */
    void getStableWeightData(double weight);
}
