package com.dorveria.jefactorymp3;

/**
 * What a track-info lookup yields: StreamMetadata or TrackTags.
 */
abstract class AudioData {
}
