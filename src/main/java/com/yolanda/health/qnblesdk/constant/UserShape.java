/*
 * Body shape options with codes 0 to 3, SHAPE_NONE being 0; codes follow declaration order, so
 * getCode() equals ordinal().
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * 用户体型
 */
public enum UserShape {
    SHAPE_NONE(0),
    SHAPE_SLIM(1),
    SHAPE_NORMAL(2),
    SHAPE_STRONG(3);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
