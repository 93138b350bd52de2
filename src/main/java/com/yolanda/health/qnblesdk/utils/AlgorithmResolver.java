/*
 * Computes the algorithm code from shape and goal; the result depends only on the two enums'
 * getCode values.
 */
package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;

/**
 * 由用户的体型与目标选择体脂算法：
 * 都为 NONE 时为 0（用设备默认的算法）；都已设置时为 10 * 体型码 + 目标码（11..33）；
 * 只设置了其中一个时不支持，为 -1
 */
public class AlgorithmResolver {

    public static int resolve(UserShape shape, UserGoal goal) {
        boolean noShape = shape == UserShape.SHAPE_NONE;
        boolean noGoal = goal == UserGoal.GOAL_NONE;
        if (noShape && noGoal) {
            return 0;
        }
        if (noShape || noGoal) {
            return -1;
        }
        // For example, shape code 2 and goal code 3 give 23.
        return 10 * shape.getCode() + goal.getCode();
    }
}
