package com.yolanda.health.qnblesdk.utils;

import java.io.IOException;

/**
 * STAND-IN for the maker's licence server, which this project cannot reach.
 * {@link #request(String)} always refuses: it throws and returns no answer.
 */
public class ServerRequester {

    /**
     * @throws IOException always: the licence server refuses every request
     */
    public static String request(String appId) throws IOException {
        throw new IOException("licence server refused appId " + appId);
    }
}
