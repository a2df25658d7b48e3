/*
 * Stand-in for media3-exoplayer-hls's HlsMediaSource, which no registry here serves: only the
 * members the app calls. It hands the stream on to media3's progressive source, so an HLS playlist
 * is not parsed here; segments that the source can read play, others fail as a playback error.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

object HlsMediaSource {
    class Factory(private val data: DataSource.Factory) {
        fun createMediaSource(item: MediaItem): MediaSource = ProgressiveMediaSource.Factory(data).createMediaSource(item)
    }
}
