/*
 * Plays one local audio file at a time through a single Android MediaPlayer and tracks whether it
 * is idle, playing or paused. play first tears down any current player through stopInternal, so at
 * most one player is held. When a track ends or errors, the listeners release the player, reset
 * the fields and invoke the caller's callback. stop and release cancel the track without invoking
 * that callback.
 */
package ralvelin.mobile.player

import android.media.MediaPlayer
import java.io.File

class AudioPlayer {

    enum class State { IDLE, PLAYING, PAUSED }

    private var player: MediaPlayer? = null

    /**
     * Volatile so that reads from other threads see the latest value, while writes stay inside
     * this class.
     */
    @Volatile
    var state: State = State.IDLE
        private set

    private var currentFile: File? = null
    private var completionListener: (() -> Unit)? = null

    fun play(file: File, onCompletion: () -> Unit) {
        // The old track's callback is dropped here, not invoked, so switching tracks never reports
        // the previous one as finished.
        stopInternal()
        try {
            // Held in player from the start, so the catch below can release it.
            MediaPlayer().also { player = it }.apply {
                setDataSource(file.absolutePath)
                // The listener reads completionListener at callback time; it was set after start,
                // so it holds this call's onCompletion.
                setOnCompletionListener {
                    try { it.release() } catch (_: Exception) { }
                    this@AudioPlayer.player = null
                    this@AudioPlayer.currentFile = null
                    this@AudioPlayer.state = State.IDLE
                    this@AudioPlayer.completionListener?.invoke()
                }
                setOnErrorListener { _, _, _ ->
                    try { this@apply.release() } catch (_: Exception) { }
                    this@AudioPlayer.player = null
                    this@AudioPlayer.currentFile = null
                    this@AudioPlayer.state = State.IDLE
                    this@AudioPlayer.completionListener?.invoke()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepare()
                start()
            }
            // The other fields are set only after prepare and start succeed; a failure releases
            // the player and leaves it IDLE with no listener.
            currentFile = file
            completionListener = onCompletion
            state = State.PLAYING
        } catch (_: Exception) {
            player?.release()
            player = null
            state = State.IDLE
            currentFile = null
            completionListener = null
        }
    }

    fun pause() {
        // Calls in the wrong state are ignored, and if pause throws, state stays PLAYING.
        if (state != State.PLAYING) return
        try {
            player?.pause()
            state = State.PAUSED
        } catch (_: Exception) { }
    }

    fun resume() {
        if (state != State.PAUSED) return
        try {
            player?.start()
            state = State.PLAYING
        } catch (_: Exception) { }
    }

    fun stop() {
        stopInternal()
    }

    fun release() {
        stopInternal()
    }

    /**
     * Null whenever the player is idle, including after completion or an error.
     */
    val currentFilePath: String? get() = currentFile?.absolutePath

    /**
     * Listeners are cleared first so a cancelled track runs no callback, and the fields are reset
     * even if stop or release throws.
     */
    private fun stopInternal() {
        try {
            player?.apply {
                setOnCompletionListener(null)
                setOnErrorListener(null)
                stop()
                release()
            }
        } catch (_: Exception) { }
        player = null
        currentFile = null
        completionListener = null
        state = State.IDLE
    }
}
