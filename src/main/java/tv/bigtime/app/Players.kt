/*
 * Builds ExoPlayer instances and media sources for live channels, on-demand items and local
 * recordings, and turns playback failures into a sentence for the viewer. create sets buffering,
 * decoding and audio behaviour. liveSource and vodSource pick HLS or progressive loading from the
 * URL, and both use the same HTTP and extractor setup. explain looks at a PlaybackException's
 * cause and error code and returns a Why.
 */
package tv.bigtime.app

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import org.json.JSONObject

/**
 * Media3 builders with length-appropriate buffering, plus the error translator.
 */
object Players {

    /**
     * Each call returns a fresh factory that allows 10 s to connect and 20 s per read, and lets
     * redirects switch between http and https.
     */
    private fun http() = DefaultHttpDataSource.Factory()
        .setUserAgent(Engine.userAgent)
        .setConnectTimeoutMs(10_000)
        .setReadTimeoutMs(20_000)
        .setAllowCrossProtocolRedirects(true)

    /**
     * Used only for progressive sources. The TS flags let streams whose keyframes aren't IDR
     * frames start and seek. Constant-bitrate seeking lets files with no seek index still seek, by
     * estimating position from the bitrate.
     */
    private fun extractors() = DefaultExtractorsFactory()
        .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
        .setConstantBitrateSeekingEnabled(true)

    fun create(ctx: Context, live: Boolean = true, audioFocus: Boolean = true): ExoPlayer {
        // Live playback buffers at least 4 s and at most 40 s, on-demand 15 s to 60 s. Playback
        // starts once 900 ms is buffered and resumes after a stall at 2.5 s. Time thresholds win
        // over byte limits.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (live) 4_000 else 15_000,
                if (live) 40_000 else 60_000,
                900, 2_500)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Decoder fallback tries another decoder when the first one fails to initialise. Extension
        // renderers are used when they are present.
        val renderers = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        val p = ExoPlayer.Builder(ctx, renderers)
            .setLoadControl(load)
            .build()

        // The second argument decides whether the player manages audio focus itself; passing false
        // leaves audio focus alone.
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            audioFocus)
        // Keeps the CPU and Wi-Fi awake during playback so network streaming keeps going with the
        // screen off.
        p.setWakeMode(C.WAKE_MODE_NETWORK)
        return p
    }

    /**
     * A match anywhere in the URL selects HLS; any other URL is loaded progressively.
     */
    private fun isHls(u: String) = RX_HLS_URL.containsMatchIn(u)

    fun liveSource(chId: String, slot: Int = 0): MediaSource {
        val url = Proxy.liveUrl(chId, slot)
        // The 256 KiB check interval makes the load control decide more often whether to keep
        // loading a continuous stream.
        return if (isHls(url))
            HlsMediaSource.Factory(http()).createMediaSource(MediaItem.fromUri(url))
        else
            ProgressiveMediaSource.Factory(http(), extractors())
                .setContinueLoadingCheckIntervalBytes(256 * 1024)
                .createMediaSource(MediaItem.fromUri(url))
    }

    fun vodSource(kind: String, id: String): MediaSource {
        // Kind "r" is the only local case; every other kind goes through Proxy.vodUrl.
        if (kind == "r") {
            // Recordings are a local file: no proxy, no service involved at all.
            return ProgressiveMediaSource.Factory(FileDataSource.Factory(), extractors())
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(Recorder.path(id))))
        }
        val url = Proxy.vodUrl(kind, id)
        return if (isHls(url))
            HlsMediaSource.Factory(http()).createMediaSource(MediaItem.fromUri(url))
        else
            ProgressiveMediaSource.Factory(http(), extractors())
                .createMediaSource(MediaItem.fromUri(url))
    }

    /**
     * text is the sentence to show, and retry and repair say which actions to offer. account is
     * non-empty only when the error body named an account.
     */
    class Why(val text: String, val retry: Boolean, val repair: Boolean = false, val account: String = "")

    /** Turns a playback failure into one sentence for the viewer plus whether
        to offer a retry or a repair. Where the error body carries JSON with
        "error" and "account", that explanation is quoted instead of guessing
        from the HTTP code. */
    fun explain(e: PlaybackException, what: String): Why {
        val cause = e.cause
        /**
         * InvalidResponseCodeException is a subclass of HttpDataSourceException, so this check
         * must come before the broader one below.
         */
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            // A missing or non-JSON body gives an empty object, so the optString lookups return
            // empty strings instead of throwing.
            val j = runCatching { JSONObject(String(cause.responseBody ?: ByteArray(0))) }.getOrElse { JSONObject() }
            val detail = j.optString("error")
            val account = j.optString("account")
            // A named account (other than "offline") means the account itself is the problem.
            if (account.isNotEmpty() && account != "offline")
                return Why(detail, false, account = account)
            val code = cause.responseCode
            val provider = "Your IPTV provider"
            return when (code) {
                // 401 is the only case that offers repair instead of retry.
                401 -> Why("$provider didn't accept the login. Check it in Settings → Your IPTV service.", false, repair = true)
                // All these codes are treated as the provider refusing the stream, and a retry is
                // offered.
                403, 429, 456, 458, 509 ->
                    Why("$provider refused the stream — all the streams your plan allows may be in use (on another app or device), or this channel is off air right now.", retry = true, repair = false)
                404 -> Why("$what isn't available on your service right now.", false)
                else -> Why("$provider answered ${cause.responseCode}.", true)
            }
        }
        if (cause is HttpDataSource.HttpDataSourceException)
            return Why("Can't reach your IPTV provider right now — check this device's internet connection.", true)
        /**
         * Failures that aren't HTTP errors are sorted by Media3 error code. Unknown codes fall
         * back to the code's name: ERROR_CODE_IO_UNSPECIFIED becomes "io unspecified".
         */
        return when (e.errorCode) {
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ->
                Why("This device couldn't decode the picture (it may be busy showing other channels).", true)
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                Why("The stream from your service was damaged.", retry = true, repair = false)
            else -> Why(e.errorCodeName.replace("ERROR_CODE_", "")
                .replace('_', ' ').lowercase(), true)
        }
    }
}
