/*
 * Immutable pair of the scale's register reply code and the user index it assigned, both stored
 * exactly as passed in.
 */
package com.dravanex.scale.wsp.model.recieve;

/**
 * 秤对注册用户的应答，result 为 WSP 的应答值：1 成功，2 不支持，3 参数无效，4 操作失败；
 * 成功时 userIndex 为秤分配的用户序号
 */
public class UserRegisterResult {

    private final int result;
    /**
     * Stored whatever the result is, so only read it after result shows success.
     */
    private final int userIndex;

    public UserRegisterResult(int result, int userIndex) {
        this.result = result;
        this.userIndex = userIndex;
    }

    public int getResult() {
        return result;
    }

    public int getUserIndex() {
        return userIndex;
    }
}
