/*
 * Drives reminders end to end through RepairNotesModule. It covers the date and time dialogs,
 * scheduling with its stored JSON entry and alarm, the notification posted when the alarm fires
 * and the tap that reopens the note. It also covers cancelling, a blocked channel, the settings
 * screen and re-arming after boot. The helpers play the system's part: block recreates the
 * reminder channel with no importance, fire sends the reminder broadcast directly, and pick
 * answers both dialogs in turn.
 */
package net.dordevio.repaircalc

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

class RemindersTest : StartedAppTest() {
    private val notes: RepairNotesModule get() = module("RepairNotes")
    private val alarms get() = shadowOf(activity.getSystemService(AlarmManager::class.java))
    private val notifications get() = activity.getSystemService(NotificationManager::class.java)
    private val stored get() = activity.getSharedPreferences("repair-reminders", 0)
    /**
     * Computed once per test instance, so every use within a test names the same instant, one hour
     * ahead.
     */
    private val inAnHour = System.currentTimeMillis() + 3_600_000

    private fun schedule(id: String, time: Long) =
        call { notes.scheduleReminder(id, time.toDouble(), "Repair reminders", "Order tiles", "Kitchen, 12 m²", it) }

    /**
     * Uses the reminder channel's id with IMPORTANCE_NONE, which canNotify reads as a block.
     */
    private fun block() = notifications.createNotificationChannel(
        NotificationChannel("repair-notes-reminders", "Repair reminders", NotificationManager.IMPORTANCE_NONE))

    private fun fire(id: String) {
        // The intent names the receiver directly and carries only the action and the id, without
        // the data URI that a scheduled alarm carries.
        activity.sendBroadcast(Intent(activity, RepairReminderReceiver::class.java).setAction("net.dordevio.repaircalc.REMIND").putExtra("id", id))
        idle()
    }

    /**
     * The date dialog is confirmed first and the looper idled, so the time dialog it opens becomes
     * the latest dialog. The month is zero-based, as Calendar gives it.
     */
    private fun pick(year: Int, month: Int, day: Int, hour: Int, minute: Int) = call { notes.pickReminder(0.0, it) }.also {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun pickReminderResolvesAFutureTimeAndRejectsAPastOneOrACancel() {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(tomorrow.timeInMillis.toDouble(), pick(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 9, 30).value)
        val today = Calendar.getInstance()
        // Midnight today has already passed when the test runs, so PAST_DATE is expected.
        assertEquals("PAST_DATE", pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0).code)
        val cancelled = call { notes.pickReminder(0.0, it) }
        // Cancelling the first dialog, the date one, rejects with CANCELLED.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("CANCELLED", cancelled.code)
    }

    @Test
    fun scheduledReminderFiresItsNotificationWhoseTapOpensTheNote() {
        assertEquals(true, schedule("note-1", inAnHour).value)
        val entry = JSONObject(stored.getString("note-1", null)!!)
        assertEquals(listOf<Any>(inAnHour, "Repair reminders", "Order tiles", "Kitchen, 12 m²"), listOf("time", "channel", "title", "text").map { entry.get(it) })
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(listOf<Any>(AlarmManager.RTC_WAKEUP, inAnHour), listOf(alarm.type, alarm.triggerAtTime))

        // Sending the alarm's own PendingIntent exercises the data URI and extras that schedule
        // put into it.
        alarm.operation!!.send()
        idle()
        // Looked up with the reminder id as the tag and 1 as the notification id.
        val posted = shadowOf(notifications).getNotification("note-1", 1)!!
        assertEquals(listOf("repair-notes-reminders", "Order tiles", "Kitchen, 12 m²"),
            listOf(posted.channelId, posted.extras.getString(Notification.EXTRA_TITLE), posted.extras.getString(Notification.EXTRA_TEXT)))
        assertFalse(stored.contains("note-1"))
        // Delivering the tap's saved intent to the activity as a new intent must emit
        // repairOpenNote with the note id.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals(listOf("repairOpenNote" to "note-1"), react.jsEvents)
    }

    @Test
    fun scheduleReminderRejectsBadIdsPastTimesAndABlockedChannel() {
        // An id containing a space, a slash and dots is refused, as is a time 1 ms in the past;
        // after that, a blocked channel refuses an otherwise valid request.
        assertEquals("REMINDER_FAILED", schedule("note 1/..", inAnHour).code)
        assertEquals("REMINDER_FAILED", schedule("note-1", System.currentTimeMillis() - 1).code)
        block()
        assertEquals("REMINDER_FAILED", schedule("note-1", inAnHour).code)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun cancelReminderRemovesAlarmEntryAndShownNotification() {
        schedule("note-1", inAnHour)
        fire("note-1")
        assertNotNull(shadowOf(notifications).getNotification("note-1", 1))
        // Scheduled again after firing, so cancel must remove a pending alarm and entry as well as
        // the notification already shown.
        schedule("note-1", inAnHour)
        assertEquals(true, call { notes.cancelReminder("note-1", it) }.value)
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(stored.contains("note-1"))
        assertNull(shadowOf(notifications).getNotification("note-1", 1))
    }

    @Test
    fun blockedChannelShowsInStatusAndKeepsTheReminderUnposted() {
        assertEquals(true, call { notes.notificationStatus("Repair reminders", it) }.value)
        schedule("note-1", inAnHour)
        block()
        assertEquals(false, call { notes.notificationStatus("Repair reminders", it) }.value)
        fire("note-1")
        assertNull(shadowOf(notifications).getNotification("note-1", 1))
        assertTrue(stored.contains("note-1"))
    }

    @Test
    fun openNotificationSettingsShowsTheAppsSettings() {
        assertEquals(true, call { notes.openNotificationSettings(it) }.value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals("net.dordevio.repaircalc", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun bootArmsEveryStoredReminderAgainAndAPastDueOneSoon() {
        val now = System.currentTimeMillis()
        // One entry is an hour ahead and one a minute overdue, each written directly in the JSON
        // form that schedule stores.
        for ((id, time) in listOf("future" to inAnHour, "past" to now - 60_000)) {
            stored.edit().putString(id, JSONObject().put("time", time).put("channel", "c").put("title", "t").put("text", "x").toString()).commit()
        }
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // Alarms are keyed by the id extra of each one's intent, so their order does not matter.
        val armed = alarms.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.getStringExtra("id") to it.triggerAtTime }
        assertEquals(inAnHour, armed["future"])
        // The overdue reminder must be armed about five seconds after the boot broadcast: the
        // lower bound uses the time taken before it, the upper bound the time after.
        assertTrue(armed["past"]!! in now + 5_000..System.currentTimeMillis() + 5_000)
    }
}
