/*
 * Turns state broadcasts about wristband commands into result callbacks for the code that
 * registered them. onReceive keeps only the action_cmd_state action and reads the status, group
 * type, command type, group index and success flag from the Intent extras. It then switches on the
 * group type to pick the matching callback slot in the CallbackManager singleton. Failures with
 * status 1 or -1 become a send-failure or response-timeout CheckStatus, while CheckStatus.OK is
 * sent only by QNResultCallback groups, and only for status 2 with groupIndex 10 or 13. A callback
 * must be stored in CallbackManager before the broadcast arrives, since a null slot turns the
 * event into a no-op, and many branches clear their slot after reporting.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBindResultCallback;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

/************************************************************************
 * 接收手环命令交互状态的广播，并回调对应的结果
 ************************************************************************/
public class WristCmdReceiver extends BroadcastReceiver {


    /**
     * Called by the Android framework for each broadcast this receiver gets. All work is
     * synchronous, so every onResult below runs inside onReceive before it returns, and a slow
     * callback delays the rest of the method.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null Intent ends processing quietly, without the error log that an empty action gets.
        if (intent == null) return;
        String action = intent.getAction();
        // TextUtils.isEmpty is true for both a null action and a zero-length one, so either case
        // is logged as an error and dropped before any extra is read.
        if (TextUtils.isEmpty(action)) {
            QNLogUtils.error("WristCmdReceiver", "获取的action为空");
            return;
        }
        // Only action_cmd_state is processed; any other non-empty action passes through the method
        // with no log line and no callback.
        if (action.equals("action_cmd_state")) {
            // getIntExtra returns the supplied default 0 when an extra is absent, so a missing
            // status, group type, command type or group index reads as 0 and is rejected by the
            // guards below.
            int status = intent.getIntExtra("extra_cmd_state_type", 0);
            int groupType = intent.getIntExtra("extra_cmd_group_type", 0);
            // cmdType plays no part in the dispatch; besides the log line, its only role is that
            // it must be non-zero for the broadcast to be handled.
            int cmdType = intent.getIntExtra("extra_wrist_cmd_type", 0);
            int groupIndex = intent.getIntExtra("extra_cmd_group_index", 0);
            // A missing success flag reads as false, which sends the broadcast down the failure
            // branch of whichever group handles it.
            boolean cmdSuccess = intent.getBooleanExtra("extra_cmd_state_issuc", false);
            // The log line comes before the guards, so every state broadcast is recorded,
            // including those the next checks discard.
            QNLogUtils.log("WristCmdReceiver", "返回交互状态信息--groupType：" + groupType + ";status:" + status + ";cmdType:" + cmdType + ";groupIndex:" + groupIndex);
            // Status 0 is never dispatched, and because 0 is also the default for a missing extra,
            // a broadcast without a status ends here. As a result the failure branches below never
            // see status 0, only 1, -1 or some other non-zero value.
            if (status == 0) return;
            // These guards leave a waiting callback untouched. For example, groupType 1003 with
            // groupIndex 0 returns here, and the 1003 callback stays registered for a later
            // broadcast.
            if (groupType == 0) return;
            if (cmdType == 0) return;
            if (groupIndex == 0) return;

            // Dispatch uses the group type alone. Each case reads its own slot from
            // CallbackManager, so commands in different groups can wait for results at the same
            // time, while commands in one group share that group's single slot.
            switch (groupType) {
                // Uses a QNObjCallback. On success this receiver only logs and neither calls nor
                // clears the callback. On failure it reports a null object with an error code and
                // then clears the slot.
                case 1001://获取设备信息

                    // The slot is read into a local variable once, so clearing the slot later in
                    // this case does not change the reference used for this broadcast.
                    QNObjCallback cb_fetchDeviceInfo = CallbackManager.getInstance().getFetchDeviceInfoCallback();
                    if (cb_fetchDeviceInfo != null) {
                        // cmdSuccess is checked before status, so a successful broadcast never
                        // reaches the status-to-error mapping, whatever its status value.
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "GROUP_TYPE_FETCH_DEVICE_INFO--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            // Status 1 maps to ERROR_DEVICE_SEND_CMD_FAIL and status -1 to
                            // ERROR_DEVICE_RESPONSE_OVERTIME, each passed with its code and
                            // message and a null object.
                            if (status == 1) {
                                cb_fetchDeviceInfo.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_fetchDeviceInfo.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                // Any other failing status, for example 3, notifies nobody but
                                // still reaches the clearing step that follows, so the registered
                                // callback is removed without ever being called.
                                QNLogUtils.error("WristCmdReceiver", "GROUP_TYPE_FETCH_DEVICE_INFO--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setFetchDeviceInfoCallback(null);
                        }
                    }
                    break;
                // Groups 1002, 1004 and 1005 are explicit cases that break at once. They touch no
                // callback, and because they match a case label they never reach the default
                // callback either.
                case 1002:
                case 1004:
                case 1005:
                    break;
                // Group 1003 follows the pattern shared by 1007, 2012, 2001 to 2008, 2010, 2014,
                // 2016, 2018, 2019 and the default case. Success is reported only for status 2
                // with groupIndex 10 or 13, and any failure is reported or logged and then clears
                // the slot.
                case 1003:

                    // QNResultCallback receives only a code and a message, so these groups carry
                    // no result object in either outcome.
                    QNResultCallback cb_1003 = CallbackManager.getInstance().getCallback1003();
                    if (null != cb_1003) {
                        if (cmdSuccess) {
                            // A successful broadcast with a status other than 2 is ignored and
                            // keeps the callback registered, so a later broadcast of the same
                            // group can still complete it.
                            if (status == 2) {
                                // Example: cmdSuccess true, status 2 and groupIndex 10 call
                                // onResult with CheckStatus.OK and clear the slot. The same
                                // broadcast with groupIndex 5 does nothing and leaves the callback
                                // in place.
                                if (groupIndex == 10 || groupIndex == 13) {
                                    // The callback runs before the slot is cleared. If onResult
                                    // stores a new callback for group 1003, the
                                    // setCallback1003(null) that follows removes it again.
                                    cb_1003.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback1003(null);
                                }
                            }
                        } else {
                            // The failure mapping matches the other groups: 1 gives
                            // ERROR_DEVICE_SEND_CMD_FAIL and -1 gives
                            // ERROR_DEVICE_RESPONSE_OVERTIME.
                            if (status == 1) {
                                cb_1003.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1003.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                // Any other failing status is only logged, and the clearing below
                                // still runs, so the caller gets no result for that command.
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback1003(null);
                        }
                    }
                    break;
                // Same rules as 1003. Example: cmdSuccess false with status -1 reports
                // ERROR_DEVICE_RESPONSE_OVERTIME and clears the 1007 slot, so a repeated timeout
                // broadcast then finds null and does nothing.
                case 1007:

                    QNResultCallback cb_1007 = CallbackManager.getInstance().getCallback1007();
                    if (cb_1007 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                // Both groupIndex values 10 and 13 count as completion. Any other
                                // index under status 2 leaves the 1007 callback waiting.
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_1007.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback1007(null);
                                }
                            }
                        } else {
                            // On failure the slot is cleared after whichever branch runs,
                            // including the log-only branch for an unexpected status.
                            if (status == 1) {
                                cb_1007.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1007.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback1007(null);
                        }
                    }
                    break;
                // Failure reports an error code through QNBindResultCallback, but this case never
                // clears the slot. The same callback stays registered, so a second failure
                // broadcast of this group calls it again.
                case 1008://1008：绑定设备

                    QNBindResultCallback cb_1008 = CallbackManager.getInstance().getCallback1008();
                    if (null != cb_1008) {
                        // Success only logs; the bind callback is neither invoked nor cleared by
                        // this receiver.
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_BIND_DEVICE--发送命令成功：" + status + "；groupIndex：" + groupIndex);

                        } else {
                            // Status 1 and -1 map to the send-failure and timeout codes.
                            // QNBindResultCallback is called with a code and a message only.
                            if (status == 1) {
                                cb_1008.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1008.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                // An unexpected failing status is only logged, and the callback
                                // stays registered because this case has no clearing step.
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_BIND_DEVICE--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // 1010 has no body and falls through into 1009, so both group types share the
                // bind-phone slot, and a failure in either one clears that single slot.
                case 1010:
                case 1009://绑定手机、解绑设备
                    QNObjCallback cb_bindPhone = CallbackManager.getInstance().getBindPhoneCallback();
                    if (cb_bindPhone != null) {
                        // Success only logs, so on success the bind-phone callback stays
                        // registered here for both 1009 and 1010.
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_BIND_PHONE--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                // This group passes false as the first onResult argument where the
                                // other QNObjCallback groups pass null.
                                cb_bindPhone.onResult(false, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_bindPhone.onResult(false, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                // The log text names both command kinds because the 1009 and 1010
                                // paths cannot be told apart at this point.
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_BIND_PHONE|CMD_TYPE_UNBIND_DEVICE--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setBindPhoneCallback(null);
                        }
                    }
                    break;

                // Same flow as the device-info case: success only logs, while failure reports a
                // null object with the mapped error and then clears the 1011 slot.
                case 1011://1011：实时数据
                    QNObjCallback cb_1011 = CallbackManager.getInstance().getCallback1011();
                    if (cb_1011 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_REAL_TIME_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            // Example: cmdSuccess false with status 1 calls onResult(null,
                            // ERROR_DEVICE_SEND_CMD_FAIL code, message), then clears the slot so
                            // later 1011 broadcasts find no callback.
                            if (status == 1) {
                                cb_1011.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1011.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_REAL_TIME_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback1011(null);
                        }
                    }
                    break;

                case 1016://先回调第一个回调，没有时回调第二个

                    // Both slots are read before either is used. The second is consulted only when
                    // the first is null, so if both are registered a failure clears only the
                    // first, and the second waits for the next 1016 broadcast.
                    QNResultCallback cb_1016 = CallbackManager.getInstance().getCallback1016();
                    QNResultCallback cb_1016_2 = CallbackManager.getInstance().getCallback1016Second();
                    if (cb_1016 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                // The first slot follows the same completion rule as group 1003:
                                // status 2 with groupIndex 10 or 13 reports OK and clears only the
                                // first slot.
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_1016.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback1016(null);
                                }
                            }
                        } else {
                            // A failure here clears only the first slot. Example: both slots are
                            // set and status 1 arrives, so the first callback gets
                            // ERROR_DEVICE_SEND_CMD_FAIL and the second stays untouched.
                            if (status == 1) {
                                cb_1016.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1016.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback1016(null);
                        }
                    } else if (null != cb_1016_2) {
                        // The second slot uses the same rules as the first: OK only for status 2
                        // with groupIndex 10 or 13, and clearing after any failure, through
                        // setCallback1016Second.
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_1016_2.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback1016Second(null);
                                }
                            }
                        } else {
                            // The failure mapping matches the first slot, so the two 1016
                            // callbacks report identical codes for identical broadcasts.
                            if (status == 1) {
                                cb_1016_2.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1016_2.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback1016Second(null);
                        }
                    }
                    break;

                // Group 2012 uses the same success and failure handling as group 1003, with its
                // own slot in CallbackManager.
                case 2012:

                    QNResultCallback cb_2012 = CallbackManager.getInstance().getCallback2012();
                    if (cb_2012 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                // Example: status 2 with groupIndex 13 and cmdSuccess true reports
                                // OK and clears the 2012 slot. The same broadcast with cmdSuccess
                                // false would go to the failure branch instead and log the status
                                // 2.
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2012.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2012(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2012.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2012.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2012(null);
                        }
                    }
                    break;

                // Groups 1017 to 1032 and 2020 use a QNObjCallback that this receiver never
                // clears. Success is only logged, and failure reports a null object with the
                // mapped error while the slot stays set.
                case 1017://1017：同步今天运动数据
                    QNObjCallback cb_1017 = CallbackManager.getInstance().getCallback1017();
                    if (cb_1017 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_SPORT_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                // Because nothing is cleared, each failing 1017 broadcast with
                                // status 1 or -1 calls the same callback again.
                                cb_1017.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1017.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_SPORT_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Example: cmdSuccess false with status -1 calls onResult(null,
                // ERROR_DEVICE_RESPONSE_OVERTIME code, message); an identical second broadcast
                // calls it again because the 1018 slot is kept.
                case 1018: //1018：同步今天睡眠数据
                    QNObjCallback cb_1018 = CallbackManager.getInstance().getCallback1018();
                    if (cb_1018 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_SLEEP_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1018.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1018.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_SLEEP_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // A failing status such as 3 is only logged, so the 1019 callback is neither
                // invoked nor removed.
                case 1019://1019：同步今天心率数据

                    QNObjCallback cb_1019 = CallbackManager.getInstance().getCallback1019();
                    if (cb_1019 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_RATE_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1019.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1019.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_RATE_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow as 1017. On success the 1020 callback is not called by
                // this receiver, so any data for it has to arrive by some other path.
                case 1020://1020：同步今天跑步数据
                    QNObjCallback cb_1020 = CallbackManager.getInstance().getCallback1020();
                    if (cb_1020 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_RUNNING_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1020.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1020.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_RUNNING_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Same non-clearing flow as 1017; a successful 1021 broadcast only adds a log
                // line.
                case 1021://1021：同步今天走路数据

                    QNObjCallback cb_1021 = CallbackManager.getInstance().getCallback1021();
                    if (cb_1021 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_WALK_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1021.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1021.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_WALK_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow as 1017 for the 1022 slot. Status 1 maps to send failure
                // and -1 to timeout.
                case 1022://1022：同步今天健身数据

                    QNObjCallback cb_1022 = CallbackManager.getInstance().getCallback1022();
                    if (cb_1022 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_FITNESS_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1022.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1022.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_FITNESS_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Same non-clearing flow as 1017. The 1023 callback stays registered after both
                // success and failure.
                case 1023://1023：同步今天球的数据
                    QNObjCallback cb_1023 = CallbackManager.getInstance().getCallback1023();
                    if (cb_1023 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_BALL_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1023.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1023.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_BALL_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Same non-clearing flow as 1017 for the 1024 slot; an unknown failing status is
                // only logged.
                case 1024://1024：同步今天游泳数据

                    QNObjCallback cb_1024 = CallbackManager.getInstance().getCallback1024();
                    if (cb_1024 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_SWIM_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1024.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1024.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_TODAY_SWIM_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // The history groups 1025 to 1032 repeat the non-clearing pattern of the today
                // groups 1017 to 1024, each with its own slot.
                case 1025://1025：同步历史运动数据

                    QNObjCallback cb_1025 = CallbackManager.getInstance().getCallback1025();
                    if (cb_1025 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_SPORT_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                // Example: cmdSuccess false with status 1 reports
                                // ERROR_DEVICE_SEND_CMD_FAIL with a null object, and the 1025 slot
                                // keeps the callback.
                                cb_1025.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1025.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_SPORT_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Same non-clearing flow for the 1026 slot; success only logs.
                case 1026://1026：同步历史睡眠数据

                    QNObjCallback cb_1026 = CallbackManager.getInstance().getCallback1026();
                    if (cb_1026 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_SLEEP_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1026.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1026.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_SLEEP_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow for the 1027 slot. A failing status other than 1 or -1 is
                // only logged.
                case 1027://1027：同步历史心率数据

                    QNObjCallback cb_1027 = CallbackManager.getInstance().getCallback1027();
                    if (cb_1027 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_RATE_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1027.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1027.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_RATE_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow for the 1028 slot; failure reports a null object with the
                // mapped code.
                case 1028://1028：同步历史跑步数据

                    QNObjCallback cb_1028 = CallbackManager.getInstance().getCallback1028();
                    if (cb_1028 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_RUNNING_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1028.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1028.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_RUNNING_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Same non-clearing flow for the 1029 slot, so repeated failures reach the same
                // callback each time.
                case 1029://1029：同步历史走路数据
                    QNObjCallback cb_1029 = CallbackManager.getInstance().getCallback1029();
                    if (cb_1029 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_WALK_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1029.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1029.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_WALK_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow for the 1030 slot; success is only logged.
                case 1030://1030：同步历史健身数据

                    QNObjCallback cb_1030 = CallbackManager.getInstance().getCallback1030();
                    if (cb_1030 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_FITNESS_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1030.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1030.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_FITNESS_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow for the 1031 slot, with status 1 mapped to send failure
                // and -1 to timeout.
                case 1031://1031：同步历史球的数据

                    QNObjCallback cb_1031 = CallbackManager.getInstance().getCallback1031();
                    if (cb_1031 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_BALL_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1031.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1031.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_BALL_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;
                // Same non-clearing flow for the 1032 slot, the last of the history groups.
                case 1032://1032：同步历史游泳数据
                    QNObjCallback cb_1032 = CallbackManager.getInstance().getCallback1032();
                    if (cb_1032 != null) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_SWIM_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_1032.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_1032.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SYN_HISTORY_SWIM_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }

                    break;

                // Groups 2001 to 2008 each use the 1003 pattern with their own slot: OK for status
                // 2 with groupIndex 10 or 13, an error or log line on failure, and clearing after
                // any failure.
                case 2001:

                    QNResultCallback cb_2001 = CallbackManager.getInstance().getCallback2001();
                    if (cb_2001 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                // Example: cmdSuccess true, status 2 and groupIndex 10 report OK
                                // and clear the 2001 slot; status 2 with groupIndex 11 leaves it
                                // waiting.
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2001.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2001(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2001.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2001.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2001(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2002 slot.
                case 2002:

                    QNResultCallback cb_2002 = CallbackManager.getInstance().getCallback2002();
                    if (cb_2002 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2002.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2002(null);
                                }
                            }
                        } else {
                            // Failure clears the 2002 slot after reporting or logging, so a retry
                            // has to store a fresh callback first.
                            if (status == 1) {
                                cb_2002.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2002.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2002(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2003 slot.
                case 2003:

                    QNResultCallback cb_2003 = CallbackManager.getInstance().getCallback2003();
                    if (cb_2003 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2003.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2003(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2003.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2003.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2003(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2004 slot.
                case 2004:

                    QNResultCallback cb_2004 = CallbackManager.getInstance().getCallback2004();
                    if (cb_2004 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2004.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2004(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2004.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2004.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2004(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2005 slot.
                case 2005:

                    QNResultCallback cb_2005 = CallbackManager.getInstance().getCallback2005();
                    if (cb_2005 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2005.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2005(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2005.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2005.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2005(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2006 slot.
                case 2006:

                    QNResultCallback cb_2006 = CallbackManager.getInstance().getCallback2006();
                    if (cb_2006 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2006.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2006(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2006.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2006.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2006(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2007 slot.
                case 2007:

                    QNResultCallback cb_2007 = CallbackManager.getInstance().getCallback2007();
                    if (cb_2007 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2007.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2007(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2007.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2007.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2007(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2008 slot.
                case 2008:

                    QNResultCallback cb_2008 = CallbackManager.getInstance().getCallback2008();
                    if (cb_2008 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2008.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2008(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2008.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2008.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2008(null);
                        }
                    }
                    break;
                // 2010, 2014, 2016, 2018 and 2019 each have their own slot and the same handling
                // as 2001. Group 2009 has no case of its own and goes to the default branch.
                case 2010:

                    QNResultCallback cb_2010 = CallbackManager.getInstance().getCallback2010();
                    if (cb_2010 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2010.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2010(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2010.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2010.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2010(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2014 slot.
                case 2014:

                    QNResultCallback cb_2014 = CallbackManager.getInstance().getCallback2014();
                    if (cb_2014 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2014.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2014(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2014.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2014.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2014(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2016 slot.
                case 2016:

                    QNResultCallback cb_2016 = CallbackManager.getInstance().getCallback2016();
                    if (cb_2016 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2016.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2016(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2016.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2016.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2016(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2018 slot.
                case 2018:

                    QNResultCallback cb_2018 = CallbackManager.getInstance().getCallback2018();
                    if (cb_2018 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2018.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2018(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2018.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2018.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2018(null);
                        }
                    }
                    break;
                // Same handling as 2001, with the 2019 slot.
                case 2019:
                    QNResultCallback cb_2019 = CallbackManager.getInstance().getCallback2019();
                    if (cb_2019 != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_2019.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setCallback2019(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_2019.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2019.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setCallback2019(null);
                        }
                    }
                    break;
                // Uses the non-clearing QNObjCallback pattern of 1017: success only logs, and
                // failure reports a null object with the mapped code while the 2020 slot stays
                // set.
                case 2020://2020：app发送运动数据
                    QNObjCallback cb_2020 = CallbackManager.getInstance().getCallback2020();
                    if (null != cb_2020) {
                        if (cmdSuccess) {
                            QNLogUtils.log("WristCmdReceiver", "CMD_TYPE_SEND_SPORT_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                cb_2020.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_2020.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "CMD_TYPE_SEND_SPORT_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                        }
                    }
                    break;
                // Every group type without its own case above, such as 1006 or 2009, shares the
                // single default slot. Example: groupType 2009 with status 1 and cmdSuccess false
                // reports ERROR_DEVICE_SEND_CMD_FAIL and clears the default slot.
                default:
                    QNResultCallback cb_default = CallbackManager.getInstance().getDefaultCallback();
                    if (cb_default != null) {
                        if (cmdSuccess) {
                            if (status == 2) {
                                // Because one slot serves all unmatched groups, a completion from
                                // any unmatched group type reports OK to whatever default callback
                                // is stored at that moment.
                                if (groupIndex == 10 || groupIndex == 13) {
                                    cb_default.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                    //移除回调
                                    CallbackManager.getInstance().setDefaultCallback(null);
                                }
                            }
                        } else {
                            if (status == 1) {
                                cb_default.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                cb_default.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error("WristCmdReceiver", "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            //移除回调
                            CallbackManager.getInstance().setDefaultCallback(null);
                        }
                    }
                    break;

            }
        }
    }
}
