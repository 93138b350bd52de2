/*
 * Immutable holder for the scale's reply to a custom multi-user delete; result is stored exactly
 * as received, with no range check.
 */
package com.dravanex.scale.wsp.model.recieve;

/**
 * 秤对自定义删除多个用户的应答，result 为 WSP 的应答值：1 成功，2 不支持，3 参数无效，4 操作失败，5 用户未授权
 */
public class UserDefinedDeleteResult {

    private final int result;

    public UserDefinedDeleteResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
