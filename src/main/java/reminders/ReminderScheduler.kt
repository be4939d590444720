/*
 * Checks whether a reminder can be shown, and arms one. On API 26 and up, canNotify recreates the
 * reminder channel and refuses if the channel has no importance; it then defers to the app-wide
 * notification switch. schedule writes the reminder as a JSON entry keyed by its id, then sets an
 * alarm whose broadcast carries that id.
 */
package reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import net.dordevio.repaircalc.RepairReminderReceiver
import notifications.NotificationChannels
import org.json.JSONObject

/**
 * Stores reminders in the preferences "repair-reminders" and arms their alarms the way
 * RepairReminderReceiver re-arms them, so cancelReminder finds them.
 */
object ReminderScheduler {
    /** The rule of notificationStatus: the channel is not blocked and notifications are enabled. */
    fun canNotify(context: Context, channelName: String): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            manager.createNotificationChannel(NotificationChannels.create(channelName.take(100)))
            // The channel is read back from the manager because recreating an existing channel
            // does not reset the importance the user chose, so a block survives the create above.
            if (NotificationChannels.existing(manager).importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun schedule(context: Context, id: String, time: Long, channelName: String, title: String, text: String) {
        val data = JSONObject().put("time", time).put("channel", channelName).put("title", title).put("text", text)
        // commit writes synchronously, so the entry exists before the alarm is armed.
        context.getSharedPreferences("repair-reminders", Context.MODE_PRIVATE).edit().putString(id, data.toString()).commit()
        // Every reminder uses request code 0, and the per-id data URI keeps each PendingIntent
        // distinct. FLAG_UPDATE_CURRENT refreshes the extras when the same id is scheduled again.
        val pending = PendingIntent.getBroadcast(context, 0, Intent(context, RepairReminderReceiver::class.java)
            .setAction("net.dordevio.repaircalc.REMIND").setData(Uri.parse("repaircalc-reminder://local/$id"))
            .putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending)
    }
}
