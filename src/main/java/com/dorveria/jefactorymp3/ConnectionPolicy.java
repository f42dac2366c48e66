package com.dorveria.jefactorymp3;

/**
 * Decides whether network downloads are allowed. Nothing in the app restricts them, so the flag
 * stays on unless a test turns it off.
 */
final class ConnectionPolicy {

    static volatile boolean allowed = true;

    private ConnectionPolicy() {
    }

    static boolean isAllowed() {
        return allowed;
    }

    static boolean isDownloadAllowed() {
        return allowed;
    }
}
