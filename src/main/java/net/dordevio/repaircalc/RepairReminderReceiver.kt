/*
 * Posts reminder notifications when their alarms fire and sets the alarms again after broadcasts
 * that clear them. On the reminder action it looks up the id in the repair-reminders preferences,
 * and if an entry is still stored and notifications are allowed, it shows a notification that
 * opens MainActivity for that note. It then removes the entry so the reminder fires once. On boot,
 * package replacement or clock changes it rebuilds each stored alarm with the same action, data
 * URI and extra that cancelReminder matches.
 */
package net.dordevio.repaircalc

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import notifications.NotificationChannels
import org.json.JSONObject

class RepairReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "net.dordevio.repaircalc.REMIND") {
            val id = intent.getStringExtra("id") ?: return
            // A missing entry means the reminder was cancelled or already shown, so nothing is
            // posted.
            val pending = context.getSharedPreferences("repair-reminders", Context.MODE_PRIVATE).getString(id, null) ?: return
            try {
                val data = JSONObject(pending); val channel = data.getString("channel")
                val manager = context.getSystemService(NotificationManager::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.prepare()
                    manager.createNotificationChannel(NotificationChannels.create(channel.take(100)))
                    // When the channel is blocked the method returns before removing the entry, so
                    // the reminder stays stored.
                    if (NotificationChannels.existing(manager).importance == NotificationManager.IMPORTANCE_NONE) return
                }
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
                // The id in the data URI keeps tap intents for different notes apart even though
                // all use request code 0; the flags reuse an existing MainActivity instead of
                // stacking a new one.
                val open = Intent(context, MainActivity::class.java).putExtra("openNotes", true)
                    .putExtra("noteId", id).setData(Uri.parse("repaircalc-note://local/$id"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                val tap = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notification = NotificationCompat.Builder(context, "repair-notes-reminders")
                    .setSmallIcon(R.drawable.ic_repair_mark)
                    .setContentTitle(data.getString("title"))
                    .setContentText(data.getString("text"))
                    .setAutoCancel(true).setContentIntent(tap).setCategory(NotificationCompat.CATEGORY_REMINDER).build()
                // Tag id with number 1 is the pair that cancelReminder clears.
                context.getSystemService(NotificationManager::class.java).notify(id, 1, notification)
                context.getSharedPreferences("repair-reminders", Context.MODE_PRIVATE).edit().remove(id).commit()
            } catch (e: Exception) {}
        } else if (intent.action in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            // Alarms are lost on reboot and clock changes, so every stored reminder is scheduled again
            context.getSharedPreferences("repair-reminders", Context.MODE_PRIVATE).all.forEach { (id, raw) ->
                try { val time = JSONObject(raw as String).getLong("time")
                    // A time already past fires five seconds from now, for example a reminder due
                    // while the device was off.
                    val triggerAt = maxOf(time, System.currentTimeMillis() + 5_000)
                    val manager = context.getSystemService(AlarmManager::class.java)
                    val pending = PendingIntent.getBroadcast(context, 0, Intent(context, RepairReminderReceiver::class.java)
                        .setAction("net.dordevio.repaircalc.REMIND").setData(Uri.parse("repaircalc-reminder://local/$id"))
                        .putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // setAndAllowWhileIdle lets the alarm fire in Doze, though its timing may be
                    // inexact.
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                } catch (e: Exception) {}
            }
        }
    }
}
