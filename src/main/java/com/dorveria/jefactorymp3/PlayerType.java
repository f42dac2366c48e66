package com.dorveria.jefactorymp3;

/**
 * Kind of player the audio screen drives. Only streaming through the app's own service is
 * supported.
 */
public enum PlayerType {
    STREAM
}
