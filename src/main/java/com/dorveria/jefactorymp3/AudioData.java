package com.dorveria.jefactorymp3;

/**
 * Earlier name of what a track-info lookup yields (StreamMetadata, TrackTags).
 */
abstract class AudioData {
}
