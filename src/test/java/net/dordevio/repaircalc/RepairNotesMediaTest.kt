/*
 * Checks RepairNotesModule's media notes: microphone recording, video capture, picking audio or
 * video, playback, deletion and the module constants. MediaFileRetriever replaces
 * MediaMetadataRetriever, so a test file's text supplies its duration and width. field reads
 * private module state by reflection, and stored writes a uniquely named file into the notes
 * directory. pickerResult answers the pending activity request, then waits on an empty task on the
 * module's worker before the test checks the promise.
 */
package net.dordevio.repaircalc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/** Stands in for the device's codecs: a test media file holds "durationMs,width" as text. */
@Implements(MediaMetadataRetriever::class)
class MediaFileRetriever {
    /**
     * Empty until setDataSource runs; extractMetadata reads whichever path was set last.
     */
    private var path = ""
    @Implementation fun setDataSource(path: String) { this.path = path }
    /**
     * The duration comes from the first comma-separated field and every other key from the second,
     * so a text with a single field yields null for the width.
     */
    @Implementation fun extractMetadata(key: Int): String? =
        File(path).readText().split(",").getOrNull(if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) 0 else 1)
    @Implementation fun release() {}
}

@Config(shadows = [MediaFileRetriever::class])
class RepairNotesMediaTest : StartedAppTest() {
    private val notes: RepairNotesModule get() = module("RepairNotes")

    private fun field(name: String) = RepairNotesModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(notes)

    /**
     * The default text reads as a 1000 ms duration and a width of 320.
     */
    private fun stored(extension: String, content: String = "1000,320") =
        File(notes.directory, "${UUID.randomUUID()}.$extension").apply { writeText(content) }

    private fun pickerResult(resultCode: Int, data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, resultCode, data)
        notes.worker.submit {}.get()
    }

    @Test
    fun recordingStoppedByLeavingTheScreenComesBackDescribed() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, call { notes.startRecording(it) }.value)
        assertEquals("BUSY", call { notes.startRecording(it) }.code)
        // The microphone's output.
        val file = field("recordingFile") as File
        // The four bytes of '1500' read as a 1500 ms duration, which is why the description below
        // reports 4 bytes.
        file.writeText("1500")
        // Pausing releases the recorder but leaves the recording unfinished, so starting stays
        // BUSY until finishRecording describes it.
        controller.pause()
        assertNull(field("recorder"))
        assertEquals("BUSY", call { notes.startRecording(it) }.code)
        val described = call { notes.finishRecording(it) }.map()
        assertEquals(mapOf("file" to file.name, "kind" to "audio", "durationMs" to 1500.0, "bytes" to 4.0), described)
        assertTrue(file.name.endsWith(".m4a") && file.parentFile == notes.directory)
        // Once described, the recording is no longer pending, so a second finish finds none.
        assertEquals("NO_RECORDING", call { notes.finishRecording(it) }.code)
    }

    @Test
    fun recordingNeedsTheMicrophoneAndAReadableDuration() {
        assertEquals("PERMISSION", call { notes.startRecording(it) }.code)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call { notes.startRecording(it) }
        // The file is emptied so no duration can be read, and finishing must then fail and remove
        // it.
        val file = (field("recordingFile") as File).apply { writeText("") }
        assertEquals("RECORD_FAILED", call { notes.finishRecording(it) }.code)
        assertFalse(file.exists())
    }

    @Test
    fun capturedVideoIsDescribedAndACancelledOneDeleted() {
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val promise = call { notes.captureVideo(it) }
            val request = shadowOf(activity).peekNextStartedActivityForResult().intent
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.action)
            // The camera is asked to write into a FileProvider URI whose last segment is the
            // file's name in the notes directory.
            val uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("net.dordevio.repaircalc.fileprovider", uri.authority)
            // The camera app writes the video.
            val file = File(notes.directory, uri.lastPathSegment!!).apply { writeText("2000,640") }
            // The result carries no data, so the description rests on the output file alone.
            pickerResult(result, null)
            if (result == Activity.RESULT_OK) {
                // The text '2000,640' gives 2000 ms and is 8 bytes long.
                assertEquals(mapOf("file" to file.name, "kind" to "video", "durationMs" to 2000.0, "bytes" to 8.0), promise.map())
            } else {
                assertEquals("CANCELLED", promise.code)
                assertFalse(file.exists())
            }
        }
    }

    @Test
    fun pickedMediaIsCopiedIntoNotesAndDescribed() {
        // A kind other than audio or video is refused.
        assertEquals("UNAVAILABLE", call { notes.pickMedia("image", it) }.code)
        for ((kind, content) in listOf("audio" to "900", "video" to "3000,320", "video" to "3000,0")) {
            val promise = call { notes.pickMedia(kind, it) }
            assertEquals("$kind/*", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
            val uri = Uri.parse("content://media/picked/$kind")
            shadowOf(activity.contentResolver).registerInputStream(uri, content.byteInputStream())
            pickerResult(Activity.RESULT_OK, Intent().setData(uri))
            if (content.endsWith(",0")) {
                // A video without a width is refused, and nothing of it is kept.
                assertEquals("IMPORT_FAILED", promise.code)
                // Two copies remain, the audio and the first video, so the refused video left
                // nothing behind.
                assertEquals(2, notes.directory.list()!!.size)
                continue
            }
            val copy = File(notes.directory, promise.map()["file"] as String)
            // The copy's extension follows the requested kind rather than the source URI.
            assertEquals(if (kind == "audio") "m4a" else "mp4", copy.extension)
            assertEquals(content, copy.readText())
        }
        // A source that fails partway leaves no partial copy behind.
        val kept = notes.directory.list()!!.size
        val promise = call { notes.pickMedia("audio", it) }
        val uri = Uri.parse("content://media/picked/broken")
        // Yields ten bytes and then throws, so the copy fails after part of it has already been
        // written.
        shadowOf(activity.contentResolver).registerInputStream(uri, object : InputStream() {
            var sent = 0
            override fun read() = if (sent++ < 10) 'x'.code else throw IOException("source gone")
        })
        pickerResult(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("IMPORT_FAILED", promise.code)
        assertEquals(kept, notes.directory.list()!!.size)
    }

    @Test
    fun playAudioResolvesOncePlaybackStartsAndStopAudioReleasesIt() {
        val file = stored("m4a")
        // Registers the file with the media player shadow with a 1000 ms duration and no
        // preparation delay, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        val promise = call { notes.playAudio(file.name, it) }
        // The promise stays open until the main looper runs the player's preparation callbacks.
        assertFalse(promise.settled)
        idle()
        assertEquals(true, promise.value)
        assertEquals(true, call { notes.stopAudio(it) }.value)
        assertNull(field("player"))
        assertEquals("PLAY_FAILED", call { notes.playAudio("${UUID.randomUUID()}.m4a", it) }.code)
    }

    @Test
    fun openVideoPlaysAStoredVideoAndShowsTheErrorMessageWhenPlaybackFails() {
        val file = stored("mp4")
        assertEquals("PLAY_FAILED", call { notes.openVideo("${UUID.randomUUID()}.mp4", "", it) }.code)
        assertEquals(true, call { notes.openVideo(file.name, "Video cannot be played", it) }.value)
        // The started intent is fed into a real RepairVideoActivity to check which path it plays.
        val player = Robolectric.buildActivity(RepairVideoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val video = shadowOf(player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView)
        assertEquals(file.absolutePath, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Raising a playback error must show the message passed to openVideo and close the player.
        video.onErrorListener.onError(null, 1, 0)
        assertEquals("Video cannot be played", ShadowToast.getTextOfLatestToast())
        assertTrue(player.isFinishing)
    }

    @Test
    fun deleteMediaRemovesStoredFilesAndRefusesUnsafeNames() {
        val file = stored("m4a")
        assertEquals(true, call { notes.deleteMedia(file.name, it) }.value)
        assertFalse(file.exists())
        // Deleting a file that is already gone still resolves true.
        assertEquals(true, call { notes.deleteMedia(file.name, it) }.value)
        val kept = stored("m4a")
        // A path that climbs out of the notes directory and back into it is refused, as is a
        // stored name with a different extension, and neither deletes the kept file.
        for (name in listOf("../repair-notes/${kept.name}", kept.name.replace("m4a", "txt"))) {
            assertEquals("DELETE_FAILED", call { notes.deleteMedia(name, it) }.code)
        }
        assertTrue(kept.exists())
    }

    @Test
    fun constantsTellSupportAndTheAttachmentLimit() {
        // 104,857,600 bytes is 100 × 1024 × 1024, a 100 MiB limit.
        assertEquals(mapOf("supported" to true, "maxAttachmentBytes" to 104_857_600.0), notes.getConstants())
    }
}
