package net.dordevio.repaircalc

import android.app.Activity
import android.os.Bundle
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import java.io.File

/**
 * Plays the stored video named by the extra "file" from filesDir/repair-notes full screen with
 * playback controls. When playback fails it shows the extra "errorMessage" and closes.
 */
class RepairVideoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = VideoView(this)
        setContentView(video)
        video.setMediaController(MediaController(this).apply { setAnchorView(video) })
        video.setOnErrorListener { _, _, _ ->
            Toast.makeText(this, intent.getStringExtra("errorMessage"), Toast.LENGTH_LONG).show()
            finish()
            true
        }
        video.setVideoPath(File(File(filesDir, "repair-notes"), intent.getStringExtra("file") ?: "").absolutePath)
        video.start()
    }
}
