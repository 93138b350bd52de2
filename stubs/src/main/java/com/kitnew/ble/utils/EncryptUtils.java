package com.kitnew.ble.utils;

/**
 * STAND-IN for the maker's decryption library, which this project cannot have.
 * It holds no key and no decoder: {@link #decrypt(String)} decrypts nothing and returns null,
 * so no licence file or server answer is ever read as valid.
 */
public class EncryptUtils {

    /**
     * @return always null: nothing is decrypted
     */
    public static String decrypt(String content) {
        return null;
    }
}
