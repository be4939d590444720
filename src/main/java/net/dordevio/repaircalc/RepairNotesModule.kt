/*
 * Records microphone audio, captures or imports audio and video files into a private repair-notes
 * folder, plays and deletes them, and picks, schedules and cancels reminder times for React Native
 * JavaScript. One MediaRecorder and one MediaPlayer live in fields; the lifecycle callbacks
 * release them on pause, destroy and invalidate. Camera capture and document picking share one
 * pending promise (picker), its kind and an optional capture file. ActivityListener settles that
 * promise when the activity result arrives and hands copying and metadata checks to a single
 * worker thread. JavaScript addresses stored files only by name, and every name it passes in goes
 * through safeFile first.
 */
package net.dordevio.repaircalc

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateFormat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import media.RecorderFactory
import notifications.NotificationChannels
import reminders.ReminderScheduler
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

class RepairNotesModule(val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), LifecycleEventListener {

    /**
     * Single thread, so imported files are copied and described one at a time off the UI thread;
     * invalidate shuts it down.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Either recorder or recordingFile being non-null counts as busy; stopRecorder clears recorder
     * but leaves recordingFile for finishRecording to collect.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var player: MediaPlayer? = null
    /**
     * Promise of the one camera or picker request in flight; while it is non-null, captureVideo
     * and pickMedia reject until onActivityResult clears it.
     */
    var picker: Promise? = null
    var pickerKind = ""
    /**
     * Set only by captureVideo; its presence tells onActivityResult that the result is a file
     * already written at a known path rather than a picked URI.
     */
    var captureFile: File? = null
    /**
     * Tags startActivityForResult calls so onActivityResult can ignore results meant for other
     * modules.
     */
    val requestCode = 7340

    override fun getName() = "RepairNotes"

    /**
     * The limit is exposed as a Double because JavaScript numbers are doubles; 100 * 1024 * 1024
     * gives 104857600.
     */
    override fun getConstants(): MutableMap<String, Any> =
        mutableMapOf("supported" to true, "maxAttachmentBytes" to MAX_BYTES.toDouble())

    @ReactMethod
    fun startRecording(promise: Promise) {
        // recordingFile stays set after a size or duration limit stops the recorder, so a new
        // recording is refused until finishRecording collects the old one.
        if (recorder != null || recordingFile != null) { promise.reject("BUSY", "Recording already exists"); return }
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) { promise.reject("PERMISSION", "Microphone permission required"); return }
        val file = File(directory, "${UUID.randomUUID()}.m4a")
        try {
            // On Android 12 and later the recorder comes from RecorderFactory with a context;
            // older versions use the deprecated no-argument constructor.
            val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) RecorderFactory.create(context) else @Suppress("DEPRECATION") MediaRecorder()
            // Fields are set before configuration so the catch block can release a half-configured
            // recorder.
            recorder = next; recordingFile = file
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // output file, all before prepare.
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(96_000)
            next.setAudioSamplingRate(44_100)
            next.setOutputFile(file.absolutePath)
            // 30 * 60 * 1000 = 1800000 ms, which is 30 minutes.
            next.setMaxDuration(30 * 60 * 1000)
            next.setMaxFileSize(MAX_BYTES)
            // When either limit is hit the recorder stops itself; stopRecorder then releases it,
            // and the file can still be described by finishRecording.
            next.setOnInfoListener { _, type, _ ->
                if (type == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    type == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) stopRecorder()
            }
            next.prepare(); next.start(); promise.resolve(true)
        } catch (e: Exception) {
            recorder?.release(); recorder = null; recordingFile = null; file.delete()
            promise.reject("RECORD_FAILED", "Recording failed")
        }
    }

    @ReactMethod fun finishRecording(promise: Promise) {
        // The recorder is stopped first so the file is finalized, and recordingFile is cleared
        // before describe so a failed describe cannot block the next recording.
        stopRecorder(); val file = recordingFile; recordingFile = null
        if (file == null) { promise.reject("NO_RECORDING", "No recording"); return }
        // describe throws when no positive duration can be read, for example when stopRecorder
        // already deleted a file whose stop failed.
        try { promise.resolve(describe(file, "audio")) }
        catch (e: Exception) { file.delete(); promise.reject("RECORD_FAILED", "Recording too short or unavailable") }
    }

    @ReactMethod fun pickReminder(epochMs: Double, promise: Promise) {
        val activity = context.currentActivity
        if (activity == null) { promise.reject("UNAVAILABLE", "No activity"); return }
        // The dialogs must be built and shown on the UI thread, so the promise is settled later
        // from their callbacks.
        activity.runOnUiThread {
            val chosen = Calendar.getInstance().apply {
                // Starts from the given time if it is in the future, otherwise one hour ahead (60
                // * 60_000 = 3600000 ms).
                timeInMillis = if (epochMs > System.currentTimeMillis()) epochMs.toLong() else System.currentTimeMillis() + 60 * 60_000
            }
            val date = DatePickerDialog(activity, { _, year, month, day ->
                chosen.set(year, month, day)
                val time = TimePickerDialog(activity, { _, hour, minute ->
                    chosen.set(Calendar.HOUR_OF_DAY, hour); chosen.set(Calendar.MINUTE, minute)
                    chosen.set(Calendar.SECOND, 0); chosen.set(Calendar.MILLISECOND, 0)
                    // minDate only blocks past days, so a time earlier today is caught here: at
                    // 14:30, choosing today at 14:00 rejects with PAST_DATE.
                    if (chosen.timeInMillis <= System.currentTimeMillis()) promise.reject("PAST_DATE", "Choose a future time")
                    else promise.resolve(chosen.timeInMillis.toDouble())
                }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity))
                // Cancelling the time dialog after a date was chosen still rejects the whole
                // request.
                time.setOnCancelListener { promise.reject("CANCELLED", "Cancelled") }
                time.show()
            }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH))
            date.datePicker.minDate = System.currentTimeMillis()
            date.setOnCancelListener { promise.reject("CANCELLED", "Cancelled") }
            date.show()
        }
    }

    @ReactMethod fun scheduleReminder(id: String, epochMs: Double, channelName: String, notificationTitle: String, notificationText: String, promise: Promise) {
        try {
            // The id becomes part of a URI, a preference key and a notification tag, so it is
            // limited to 1 to 80 letters, digits and hyphens.
            require(Pattern.compile("[A-Za-z0-9-]{1,80}").matcher(id).matches())
            // A failed require throws, and the catch turns it into REMINDER_FAILED; the isFinite
            // check also rejects NaN and infinite values.
            require(epochMs.isFinite() && epochMs > System.currentTimeMillis())
            require(ReminderScheduler.canNotify(context, channelName))
            ReminderScheduler.schedule(context, id, epochMs.toLong(), channelName, notificationTitle, notificationText); promise.resolve(true)
        } catch (e: Exception) { promise.reject("REMINDER_FAILED", "Notification permission or future time required") }
    }

    @ReactMethod fun cancelReminder(id: String, promise: Promise) {
        // The intent is built like the one the receiver uses when rescheduling, with the same
        // receiver, action and data URI; the id in the URI keeps each reminder's PendingIntent
        // distinct even though all use request code 0.
        val manager = context.getSystemService(AlarmManager::class.java); val intent=Intent(context,RepairReminderReceiver::class.java).setAction("net.dordevio.repaircalc.REMIND").setData(Uri.parse("repaircalc-reminder://local/$id")).putExtra("id",id)
        manager.cancel(PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // Removing the stored entry makes the receiver drop an alarm that still fires and skip
        // this id when rescheduling; the shown notification is cleared by tag id and number 1, as
        // the receiver posts it.
        context.getSharedPreferences("repair-reminders",Context.MODE_PRIVATE).edit().remove(id).commit(); context.getSystemService(NotificationManager::class.java).cancel(id,1); promise.resolve(true)
    }

    @ReactMethod fun notificationStatus(channelName: String, promise: Promise) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // A blocked channel counts as disabled; otherwise the app-wide setting decides
        val channelBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && run { NotificationChannels.prepare(); manager.createNotificationChannel(NotificationChannels.create(channelName.take(100))); NotificationChannels.existing(manager).importance == NotificationManager.IMPORTANCE_NONE }
        val enabled = !channelBlocked && NotificationManagerCompat.from(context).areNotificationsEnabled()
        promise.resolve(enabled)
    }

    /**
     * With no current activity nothing is opened, but the promise still resolves true.
     */
    @ReactMethod fun openNotificationSettings(promise: Promise) { try { val activity=context.currentActivity; activity?.startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE",context.packageName)); promise.resolve(true) }catch(e:Exception){ promise.reject("UNAVAILABLE","Settings unavailable") } }

    @ReactMethod fun captureVideo(promise: Promise) {
        // Only one camera or picker request may be pending at a time.
        val activity = context.currentActivity; if (activity == null || picker != null) { promise.reject("UNAVAILABLE", "Camera unavailable"); return }
        val file = File(directory, "${UUID.randomUUID()}.mp4")
        try {
            // The camera app writes into the app-private file through this FileProvider URI, whose
            // authority is the package name plus .fileprovider.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // 5 * 60 = 300 seconds; the size limit reuses the 100 MiB attachment cap.
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5 * 60)
                putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_BYTES)
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Setting clipData lets the read and write grant flags apply to the output URI.
                clipData = ClipData.newRawUri("Video", uri)
            }
            // Pending state is stored before launching so the result always finds it; the catch
            // block resets it if launching throws.
            picker = promise; pickerKind = "video"; captureFile = file
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) { picker = null; captureFile = null; file.delete(); promise.reject("UNAVAILABLE", "Camera unavailable") }
    }

    @ReactMethod fun pickMedia(kind: String, promise: Promise) {
        val activity = context.currentActivity; if (activity == null || picker != null || kind !in setOf("audio", "video")) { promise.reject("UNAVAILABLE", "Picker unavailable"); return }
        picker = promise; pickerKind = kind
        try { val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "$kind/*"; addCategory(Intent.CATEGORY_OPENABLE); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            activity.startActivityForResult(intent, requestCode) } catch (e: Exception) { picker = null; promise.reject("UNAVAILABLE", "Picker unavailable") }
    }

    @ReactMethod fun openVideo(name: String, errorMessage: String, promise: Promise) {
        // The name is checked and the file must exist before the player activity is started; the
        // error message passed along is capped at 300 characters.
        try { require(safeFile(name).exists()); val activity=context.currentActivity ?: throw IllegalStateException(); activity.startActivity(Intent(context,RepairVideoActivity::class.java).putExtra("file",name).putExtra("errorMessage",errorMessage.take(300))); promise.resolve(true) }catch(e:Exception){promise.reject("PLAY_FAILED","Playback unavailable")}
    }
    @ReactMethod
    fun playAudio(name: String, promise: Promise) {
        try {
            // Any earlier player is released so at most one clip plays at a time.
            player?.release(); player = null
            val source = safeFile(name); require(source.exists())
            val next = MediaPlayer()
            player = next
            next.setDataSource(source.absolutePath)
            // prepareAsync returns at once, so the promise resolves only when preparation finishes
            // and playback starts.
            next.setOnPreparedListener { it.start()
            promise.resolve(true)
            }
            // Returning true marks the error as handled; the field is cleared only if it still
            // points at this player, so a newer player is left alone.
            next.setOnErrorListener { failed, _, _ ->
                failed.release(); if (player === failed) player=null
                promise.reject("PLAY_FAILED", "Playback failed")
                true }
            next.setOnCompletionListener { done ->
                done.release(); if (player === done) player = null }; next.prepareAsync()
        } catch (e: Exception) { player?.release(); player = null; promise.reject("PLAY_FAILED", "Playback failed") }
    }

    @ReactMethod fun stopAudio(promise: Promise) { player?.release(); player = null; promise.resolve(true) }

    /**
     * A file that is already missing counts as success; a delete that returns false rejects.
     */
    @ReactMethod fun deleteMedia(name: String, promise: Promise) { try { val target=safeFile(name); if(target.exists())require(target.delete()); promise.resolve(true) }catch(e:Exception){promise.reject("DELETE_FAILED","Unable to delete attachment")} }

    /**
     * Synchronized because it can be entered from the recorder's info listener as well as from
     * bridge methods and lifecycle callbacks.
     */
    @Synchronized private fun stopRecorder() {
        val active = recorder ?: return
        // stop throws when no usable audio was captured, such as right after start; the file is
        // deleted then, and the recorder is released in every case.
        try { active.stop() } catch (e: Exception) { recordingFile?.delete() } finally { active.release(); recorder = null }
    }

    override fun onHostResume() = Unit
    /**
     * Pausing stops recording and playback but keeps recordingFile, so finishRecording can still
     * collect a recording cut short.
     */
    override fun onHostPause() { stopRecorder(); player?.release(); player = null }
    override fun onHostDestroy() { stopRecorder(); player?.release(); player = null }
    override fun invalidate() { stopRecorder(); player?.release(); context.removeActivityEventListener(listener); context.removeLifecycleEventListener(this); worker.shutdown(); super.invalidate() }

    private val listener = ActivityListener()

    /**
     * Runs after listener is initialized, because Kotlin runs property initializers and init
     * blocks in source order.
     */
    init {
        context.addActivityEventListener(listener)
        context.addLifecycleEventListener(this)
    }

    // Completes the pending picker or camera promise; file work runs on the worker thread
    private inner class ActivityListener : BaseActivityEventListener() {
        /**
         * Clearing picker before the file work lets a new request start while the copy still runs
         * on the worker.
         */
        override fun onActivityResult(activity: Activity, request: Int, result: Int, data: Intent?) {
            if (request != requestCode) return
            val pending = picker ?: return
            picker = null
            val kind = pickerKind
            // A cancelled or failed result deletes any camera file and clears capture state.
            if (result != Activity.RESULT_OK) {
                captureFile?.delete(); pending.reject("CANCELLED", "Cancelled"); captureFile=null; return
            }
            // For camera capture the output path is already known, so the returned intent is not
            // read.
            if (captureFile != null) {
                val file = captureFile!!; captureFile = null
                worker.execute { try { pending.resolve(describe(file,kind)) } catch (e: Exception) { file.delete(); pending.reject("IMPORT_FAILED", "Video unavailable") } }
                return
            }
            val source = data?.data
            if (source == null) { pending.reject("CANCELLED", "Cancelled"); return }
            worker.execute {
                // The application context is used so the copy does not depend on the activity that
                // delivered the result.
                try { pending.resolve(copy(activity.applicationContext, source, kind)) } catch (e: Exception) { pending.reject("IMPORT_FAILED", "Attachment unavailable or larger than 100 MB") }
            }
        }
    }

    /**
     * Streams the picked URI into a new UUID-named file in 8 KiB chunks, counting bytes; at
     * 104857601 bytes the require fails. Any failure, including a null input stream, deletes the
     * partial file and rethrows.
     */
    private fun copy(app: Context, source: Uri, kind: String): WritableMap {
        require(kind in setOf("audio", "video"))
        val target = File(directory, if (kind == "audio") "${UUID.randomUUID()}.m4a" else "${UUID.randomUUID()}.mp4")
        var copied = 0L
        return try { app.contentResolver.openInputStream(source)?.use { input ->
            FileOutputStream(target).use { output -> val buffer = ByteArray(8 * 1024); while (true) {
                val n=input.read(buffer); if(n<0)break; copied+=n; require(copied<=MAX_BYTES); output.write(buffer,0,n)
            } }
        } ?: error("unavailable"); describe(target, kind) } catch (e: Throwable) { target.delete(); throw e }
    }

    /**
     * Reads the duration with MediaMetadataRetriever and requires it to be positive, and for video
     * also a positive width; the retriever is released in every case. The map reports name, kind,
     * duration and size as doubles for JavaScript.
     */
    fun describe(file: File, kind: String): WritableMap {
        val metadata=MediaMetadataRetriever(); var duration=0L;try{metadata.setDataSource(file.absolutePath);duration=metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?:0L;require(duration>0);if(kind=="video")require((metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()?:0)>0)}finally{metadata.release()}
        return Arguments.createMap().apply { putString("file",file.name);putString("kind",kind);putDouble("durationMs",duration.toDouble());putDouble("bytes",file.length().toDouble()) }
    }

    /**
     * Recomputed on every access, so the folder is created again if it was removed.
     */
    val directory: File get() = File(context.filesDir, "repair-notes").apply { mkdirs() }
    /**
     * Names must look like a lowercase UUID (36 characters) plus one of the listed extensions, and
     * the resolved file must sit directly in the notes folder.
     */
    private fun safeFile(name: String): File { require(Pattern.compile("[0-9a-f-]{36}\\.(m4a|mp3|wav|ogg|flac|mp4|webm|3gp)").matcher(name).matches())
        return File(directory, name).also { require(it.canonicalFile.parentFile == directory.canonicalFile) } }

    /**
     * 100 * 1024 * 1024 = 104857600 bytes.
     */
    companion object { const val MAX_BYTES=100L*1024L*1024L }
}
