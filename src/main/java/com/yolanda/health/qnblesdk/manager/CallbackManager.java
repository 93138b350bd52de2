/*
 * Keeps one pending callback per slot in a process-wide singleton. A caller stores its callback
 * with a setter before a command goes out, and the reply handler later fetches it with the
 * matching getter and invokes it. Each slot holds only the latest callback, so setting it again
 * drops the earlier one. Nothing in this class clears a slot after a reply, so a consumer that
 * wants a callback to fire once must set the slot to null itself. Only getInstance is
 * synchronized; every getter and setter is a plain field access.
 */
package com.yolanda.health.qnblesdk.manager;

import com.yolanda.health.qnblesdk.listener.QNBindResultCallback;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

/**
 * 保存等待手环结果的回调：每个命令组一个位置，由 WristCmdReceiver、DecodeDataReceiver 按组取出并回调
 */
public class CallbackManager {

    /**
     * Created on the first getInstance call and never replaced or reset, so stored callbacks stay
     * reachable for the life of the process until overwritten.
     */
    private static CallbackManager instance;

    /**
     * Typed as the full connection listener, so a consumer can report every lifecycle step through
     * this one reference.
     */
    private QNBleConnectionChangeListener connectionChangeListener;
    private QNResultCallback dfuCallback;
    /**
     * Declared with the raw QNObjCallback type, as are the other QNObjCallback slots. onResult
     * therefore takes a plain Object as data, and the compiler checks nothing about the payload
     * type.
     */
    private QNObjCallback fetchDeviceInfoCallback;
    private QNObjCallback bindPhoneCallback;
    /**
     * Stands apart from the numbered slots; no method here falls back to it when a numbered slot
     * is empty.
     */
    private QNResultCallback defaultCallback;
    private QNResultCallback callback1003;
    private QNResultCallback callback1007;
    /**
     * The only slot typed QNBindResultCallback. Its onResult(int, String) matches
     * QNResultCallback, but the two interfaces are distinct, so a QNResultCallback cannot be
     * stored here.
     */
    private QNBindResultCallback callback1008;
    /**
     * callback1011 and callback1017 to callback1032 are the numbered QNObjCallback slots, each
     * delivering a data value along with the code and message.
     */
    private QNObjCallback callback1011;
    /**
     * callback1016 and callback1016Second are separate fields, so two callbacks for the same group
     * can wait at once without one overwriting the other.
     */
    private QNResultCallback callback1016;
    private QNResultCallback callback1016Second;
    private QNObjCallback callback1017;
    private QNObjCallback callback1018;
    private QNObjCallback callback1019;
    private QNObjCallback callback1020;
    private QNObjCallback callback1021;
    private QNObjCallback callback1022;
    private QNObjCallback callback1023;
    private QNObjCallback callback1024;
    private QNObjCallback callback1025;
    private QNObjCallback callback1026;
    private QNObjCallback callback1027;
    private QNObjCallback callback1028;
    private QNObjCallback callback1029;
    private QNObjCallback callback1030;
    private QNObjCallback callback1031;
    private QNObjCallback callback1032;
    /**
     * In the 2000 series every slot is a QNResultCallback except callback2020, and no slots exist
     * for 2009, 2011, 2013, 2015 or 2017.
     */
    private QNResultCallback callback2001;
    private QNResultCallback callback2002;
    private QNResultCallback callback2003;
    private QNResultCallback callback2004;
    private QNResultCallback callback2005;
    private QNResultCallback callback2006;
    private QNResultCallback callback2007;
    private QNResultCallback callback2008;
    private QNResultCallback callback2010;
    private QNResultCallback callback2012;
    private QNResultCallback callback2014;
    private QNResultCallback callback2016;
    private QNResultCallback callback2018;
    private QNResultCallback callback2019;
    private QNObjCallback callback2020;

    /**
     * The synchronized keyword makes the null check and the assignment one step, so two threads
     * calling this first still end up with the same instance.
     */
    public static synchronized CallbackManager getInstance() {
        if (instance == null) {
            instance = new CallbackManager();
        }
        return instance;
    }

    /**
     * Returns null until a listener is set, so a consumer must check before calling any of its
     * methods.
     */
    public QNBleConnectionChangeListener getConnectionChangeListener() {
        return connectionChangeListener;
    }

    /**
     * Replaces any earlier listener outright; storing null empties the slot, and later reads
     * return null.
     */
    public void setConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        this.connectionChangeListener = connectionChangeListener;
    }

    public QNResultCallback getDfuCallback() {
        return dfuCallback;
    }

    /**
     * Overwrites the pending DFU callback; if an earlier request still waits, its callback can no
     * longer be reached through this slot.
     */
    public void setDfuCallback(QNResultCallback dfuCallback) {
        this.dfuCallback = dfuCallback;
    }

    public QNObjCallback getFetchDeviceInfoCallback() {
        return fetchDeviceInfoCallback;
    }

    /**
     * The stored callback is raw, so whoever invokes it chooses the data object passed as T.
     */
    public void setFetchDeviceInfoCallback(QNObjCallback fetchDeviceInfoCallback) {
        this.fetchDeviceInfoCallback = fetchDeviceInfoCallback;
    }

    public QNObjCallback getBindPhoneCallback() {
        return bindPhoneCallback;
    }

    /**
     * Overwrites any earlier bind-phone callback; as with every setter here, a dropped callback is
     * neither cancelled nor answered.
     */
    public void setBindPhoneCallback(QNObjCallback bindPhoneCallback) {
        this.bindPhoneCallback = bindPhoneCallback;
    }

    public QNResultCallback getDefaultCallback() {
        return defaultCallback;
    }

    public void setDefaultCallback(QNResultCallback defaultCallback) {
        this.defaultCallback = defaultCallback;
    }

    public QNResultCallback getCallback1003() {
        return callback1003;
    }

    public void setCallback1003(QNResultCallback callback1003) {
        this.callback1003 = callback1003;
    }

    public QNResultCallback getCallback1007() {
        return callback1007;
    }

    public void setCallback1007(QNResultCallback callback1007) {
        this.callback1007 = callback1007;
    }

    public QNBindResultCallback getCallback1008() {
        return callback1008;
    }

    /**
     * Accepts only a QNBindResultCallback, so the result reaches the caller as a code and message
     * with no data object.
     */
    public void setCallback1008(QNBindResultCallback callback1008) {
        this.callback1008 = callback1008;
    }

    public QNObjCallback getCallback1011() {
        return callback1011;
    }

    public void setCallback1011(QNObjCallback callback1011) {
        this.callback1011 = callback1011;
    }

    public QNResultCallback getCallback1016() {
        return callback1016;
    }

    /**
     * Leaves callback1016Second untouched; each of the pair has to be set and cleared on its own.
     */
    public void setCallback1016(QNResultCallback callback1016) {
        this.callback1016 = callback1016;
    }

    public QNResultCallback getCallback1016Second() {
        return callback1016Second;
    }

    /**
     * Setting this does not replace callback1016, so a reply handler that reads only one of the
     * two will not see the other.
     */
    public void setCallback1016Second(QNResultCallback callback1016Second) {
        this.callback1016Second = callback1016Second;
    }

    public QNObjCallback getCallback1017() {
        return callback1017;
    }

    public void setCallback1017(QNObjCallback callback1017) {
        this.callback1017 = callback1017;
    }

    public QNObjCallback getCallback1018() {
        return callback1018;
    }

    public void setCallback1018(QNObjCallback callback1018) {
        this.callback1018 = callback1018;
    }

    public QNObjCallback getCallback1019() {
        return callback1019;
    }

    public void setCallback1019(QNObjCallback callback1019) {
        this.callback1019 = callback1019;
    }

    public QNObjCallback getCallback1020() {
        return callback1020;
    }

    public void setCallback1020(QNObjCallback callback1020) {
        this.callback1020 = callback1020;
    }

    public QNObjCallback getCallback1021() {
        return callback1021;
    }

    public void setCallback1021(QNObjCallback callback1021) {
        this.callback1021 = callback1021;
    }

    public QNObjCallback getCallback1022() {
        return callback1022;
    }

    public void setCallback1022(QNObjCallback callback1022) {
        this.callback1022 = callback1022;
    }

    public QNObjCallback getCallback1023() {
        return callback1023;
    }

    public void setCallback1023(QNObjCallback callback1023) {
        this.callback1023 = callback1023;
    }

    public QNObjCallback getCallback1024() {
        return callback1024;
    }

    public void setCallback1024(QNObjCallback callback1024) {
        this.callback1024 = callback1024;
    }

    public QNObjCallback getCallback1025() {
        return callback1025;
    }

    public void setCallback1025(QNObjCallback callback1025) {
        this.callback1025 = callback1025;
    }

    public QNObjCallback getCallback1026() {
        return callback1026;
    }

    public void setCallback1026(QNObjCallback callback1026) {
        this.callback1026 = callback1026;
    }

    public QNObjCallback getCallback1027() {
        return callback1027;
    }

    public void setCallback1027(QNObjCallback callback1027) {
        this.callback1027 = callback1027;
    }

    public QNObjCallback getCallback1028() {
        return callback1028;
    }

    public void setCallback1028(QNObjCallback callback1028) {
        this.callback1028 = callback1028;
    }

    public QNObjCallback getCallback1029() {
        return callback1029;
    }

    public void setCallback1029(QNObjCallback callback1029) {
        this.callback1029 = callback1029;
    }

    public QNObjCallback getCallback1030() {
        return callback1030;
    }

    public void setCallback1030(QNObjCallback callback1030) {
        this.callback1030 = callback1030;
    }

    public QNObjCallback getCallback1031() {
        return callback1031;
    }

    public void setCallback1031(QNObjCallback callback1031) {
        this.callback1031 = callback1031;
    }

    public QNObjCallback getCallback1032() {
        return callback1032;
    }

    public void setCallback1032(QNObjCallback callback1032) {
        this.callback1032 = callback1032;
    }

    /**
     * Returns whatever was last set for this slot, or null if nothing was ever set; the getter
     * never consumes or clears the slot.
     */
    public QNResultCallback getCallback2001() {
        return callback2001;
    }

    /**
     * A later call replaces this callback, so when two requests overlap only the latest callback
     * can be fetched.
     */
    public void setCallback2001(QNResultCallback callback2001) {
        this.callback2001 = callback2001;
    }

    public QNResultCallback getCallback2002() {
        return callback2002;
    }

    public void setCallback2002(QNResultCallback callback2002) {
        this.callback2002 = callback2002;
    }

    public QNResultCallback getCallback2003() {
        return callback2003;
    }

    public void setCallback2003(QNResultCallback callback2003) {
        this.callback2003 = callback2003;
    }

    public QNResultCallback getCallback2004() {
        return callback2004;
    }

    public void setCallback2004(QNResultCallback callback2004) {
        this.callback2004 = callback2004;
    }

    public QNResultCallback getCallback2005() {
        return callback2005;
    }

    public void setCallback2005(QNResultCallback callback2005) {
        this.callback2005 = callback2005;
    }

    public QNResultCallback getCallback2006() {
        return callback2006;
    }

    public void setCallback2006(QNResultCallback callback2006) {
        this.callback2006 = callback2006;
    }

    public QNResultCallback getCallback2007() {
        return callback2007;
    }

    public void setCallback2007(QNResultCallback callback2007) {
        this.callback2007 = callback2007;
    }

    public QNResultCallback getCallback2008() {
        return callback2008;
    }

    public void setCallback2008(QNResultCallback callback2008) {
        this.callback2008 = callback2008;
    }

    public QNResultCallback getCallback2010() {
        return callback2010;
    }

    public void setCallback2010(QNResultCallback callback2010) {
        this.callback2010 = callback2010;
    }

    public QNResultCallback getCallback2012() {
        return callback2012;
    }

    public void setCallback2012(QNResultCallback callback2012) {
        this.callback2012 = callback2012;
    }

    public QNResultCallback getCallback2014() {
        return callback2014;
    }

    public void setCallback2014(QNResultCallback callback2014) {
        this.callback2014 = callback2014;
    }

    public QNResultCallback getCallback2016() {
        return callback2016;
    }

    public void setCallback2016(QNResultCallback callback2016) {
        this.callback2016 = callback2016;
    }

    public QNResultCallback getCallback2018() {
        return callback2018;
    }

    public void setCallback2018(QNResultCallback callback2018) {
        this.callback2018 = callback2018;
    }

    public QNResultCallback getCallback2019() {
        return callback2019;
    }

    public void setCallback2019(QNResultCallback callback2019) {
        this.callback2019 = callback2019;
    }

    /**
     * The only 2000-series getter returning a QNObjCallback, so this reply can hand a data object
     * to the caller.
     */
    public QNObjCallback getCallback2020() {
        return callback2020;
    }

    /**
     * Stores the raw callback as given; a null argument empties the slot.
     */
    public void setCallback2020(QNObjCallback callback2020) {
        this.callback2020 = callback2020;
    }
}
