/*
 * Drives one GATT connection and runs its operations one at a time. Connecting triggers service
 * discovery, and once the subclass confirms the required service, its initialize queues reads,
 * writes and notification enables. Each queued Runnable starts one GATT request, and the matching
 * completion callback, or a failed start, moves the queue on. Every system callback is posted to
 * the main looper and dropped if it comes from a gatt that is no longer current.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * 一条 GATT 连接：连接、发现服务、依次执行读写和开启通知（同一时刻只有一个 GATT 操作），
 * 所有系统回调都转到主线程后再交给 {@link Callbacks}。
 */
public abstract class BleManager {

    /**
     * Client Characteristic Configuration 描述符
     */
    protected static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 连接过程的回调，{@link BleProfileService} 实现它
     */
    public interface Callbacks {
        void onDeviceConnected();

        void onServicesDiscovered();

        void onDeviceReady();

        void onDeviceDisconnected();

        void onError(String message, int errorCode);
    }

    protected final Context context;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current connection, null before connect and after close; next refuses to run operations
     * while it is null, and callbacks from any other gatt object are ignored.
     */
    protected BluetoothGatt gatt;
    protected Callbacks callbacks;
    private final LinkedList<Runnable> queue = new LinkedList<>();
    /**
     * True while a dequeued operation waits for its completion; enqueue starts the queue only when
     * this is false, which keeps a single request in flight.
     */
    private boolean busy;

    public BleManager(Context context) {
        this.context = context;
    }

    public void setGattCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void connect(BluetoothDevice device) {
        // Closing first drops pending operations and the old gatt, so late callbacks from the
        // previous link fail the g != gatt check.
        close();
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Resets the queue and busy before releasing the gatt so a later connect begins with an empty,
     * idle queue; with no gatt it only clears the queue.
     */
    public void close() {
        queue.clear();
        busy = false;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * 从发现的服务里取出需要的特征值
     *
     * @return 设备是否有需要的服务
     */
    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /**
     * 服务发现后排入初始化操作（开启通知等），全部完成后回调 onDeviceReady
     */
    protected abstract void initialize();

    /**
     * 收到通知或指示
     */
    protected void onCharacteristicNotified(BluetoothGattCharacteristic characteristic) {
    }

    /**
     * 读取到特征值
     */
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
    }

    protected boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    protected boolean enableIndications(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private boolean setNotification(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (characteristic == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                // A missing CCCD, a rejected value or a write that cannot start yields no
                // onDescriptorWrite, so the queue is advanced here instead of stalling with busy
                // set.
                if (descriptor == null || !descriptor.setValue(value) || !gatt.writeDescriptor(descriptor)) {
                    nextLater();
                }
            }
        });
        return true;
    }

    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        if (characteristic == null || data == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The value is set when the operation runs, not when it is queued, so several
                // queued writes to one characteristic each send their own data.
                characteristic.setValue(data);
                if (!gatt.writeCharacteristic(characteristic)) {
                    nextLater();
                }
            }
        });
        return true;
    }

    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (!gatt.readCharacteristic(characteristic)) {
                    nextLater();
                }
            }
        });
        return true;
    }

    private void enqueue(Runnable operation) {
        queue.add(operation);
        if (!busy) {
            next();
        }
    }

    private void next() {
        // With no gatt nothing is polled and busy becomes false. An empty queue also clears busy,
        // so the next enqueue restarts processing.
        Runnable operation = gatt == null ? null : queue.poll();
        busy = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    /**
     * Defers next to the main looper, both from binder-thread completions and from inside a
     * running operation, where a direct call would start the following operation before run
     * returns.
     */
    private void nextLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                next();
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 已关闭或被新连接替换的连接不再回调
                    if (g != gatt) {
                        return;
                    }
                    // Any non-success status counts as a lost link, whatever newState is: the
                    // error is reported, pending operations are dropped and a disconnect is
                    // signalled.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        QNLogUtils.error("BleManager", "连接出错:" + status);
                        callbacks.onError("GATT error", status);
                        queue.clear();
                        busy = false;
                        callbacks.onDeviceDisconnected();
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        callbacks.onDeviceConnected();
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        queue.clear();
                        busy = false;
                        callbacks.onDeviceDisconnected();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    // Failure is reported as an error but the link stays up; nothing is queued, so
                    // onDeviceReady never fires.
                    if (status != BluetoothGatt.GATT_SUCCESS || !isRequiredServiceSupported(g)) {
                        callbacks.onError("Device is not supported", status);
                        return;
                    }
                    callbacks.onServicesDiscovered();
                    initialize();
                    // Appended after whatever initialize queued, so with FIFO order onDeviceReady
                    // runs only after every initialization step has completed or been skipped.
                    enqueue(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onDeviceReady();
                            // This step issues no GATT request, so no callback would call next;
                            // without it later operations would wait forever with busy set.
                            next();
                        }
                    });
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            // The value is captured on the callback thread and set back before the hook runs on
            // the main thread; notifications are not queue completions and never call next.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    onCharacteristicNotified(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
            // A failed read still calls next, so the queue moves on; only a successful read
            // reaches the subclass hook.
            final boolean success = status == BluetoothGatt.GATT_SUCCESS;
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        characteristic.setValue(value);
                        BleManager.this.onCharacteristicRead(characteristic);
                    }
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Write status is not inspected: success or failure both advance the queue on the main
            // looper, as do descriptor writes below.
            nextLater();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            nextLater();
        }
    };
}
