package com.dorveria.jefactorymp3;

/**
 * Decides whether network downloads are allowed. No setting of the app restricts them, so the
 * flag stays on.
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
