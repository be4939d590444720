package media

import android.content.Context
import android.media.MediaRecorder

/**
 * Creates the MediaRecorder bound to a context, the constructor of API 31 and up.
 */
object RecorderFactory {
    fun create(context: Context): MediaRecorder = MediaRecorder(context)
}
