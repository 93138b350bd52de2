/*
 * Keeps the raw advertising bytes and extracts the local name and manufacturer data by walking the
 * length-type-data structures; ScanResult parcels only the raw bytes and re-parses them.
 */
package com.dravanex.qnble.scanner;

/**
 * 广播包：原始字节，以及从中取出的本地名称和厂商数据（AD 类型 0x08/0x09 与 0xFF）
 */
public class ScanRecord {

    private final byte[] bytes;
    private String localName;
    private byte[] manufacturerData;

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return 解析出的广播包；null 时为 null
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord(scanRecord);
        int index = 0;
        while (index < scanRecord.length) {
            // Each structure begins with a length counting the type byte plus data. A zero length
            // is padding, and a structure running past the array ends parsing with what was found.
            // Example: 03 09 xx yy at index 0 gives type 0x09 with two data bytes, next index 4.
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, index + 2, data, 0, length - 1);
            // 0x09 always overwrites the name, 0x08 only fills an empty one, and only the first
            // 0xFF block is kept.
            if ((type == 0x08 || type == 0x09) && (record.localName == null || type == 0x09)) {
                record.localName = new String(data);
            } else if (type == 0xFF && record.manufacturerData == null) {
                record.manufacturerData = data;
            }
            index += length + 1;
        }
        return record;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getLocalName() {
        return localName;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }
}
