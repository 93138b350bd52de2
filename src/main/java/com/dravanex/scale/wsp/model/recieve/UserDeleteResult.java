/*
 * Immutable holder for the scale's reply to a user delete; the constructor stores result unchanged
 * and the getter returns it.
 */
package com.dravanex.scale.wsp.model.recieve;

/**
 * 秤对用户删除的应答，result 为 WSP 的应答值：1 成功，2 不支持，3 参数无效，4 操作失败，5 用户未授权
 */
public class UserDeleteResult {

    private final int result;

    public UserDeleteResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
