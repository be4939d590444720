package notifications

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The one channel that reminders are posted on, under the name JavaScript gives it. Needs API 26.
 */
object NotificationChannels {
    /** The id RepairReminderReceiver posts its notifications on. */
    const val ID = "repair-notes-reminders"

    /** Runs before each create; the channel needs nothing set up beforehand. */
    fun prepare() {}

    fun create(name: String) = NotificationChannel(ID, name, NotificationManager.IMPORTANCE_DEFAULT)

    /** The channel as the system holds it, so a user's blocking shows in its importance. */
    fun existing(manager: NotificationManager): NotificationChannel = manager.getNotificationChannel(ID)
}
