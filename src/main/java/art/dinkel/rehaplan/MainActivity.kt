/*
 * Hosts the Compose UI and hands itself to RehaPlanApp, so the UI can call back into its public
 * methods. It supplies a content URI for a new scan image file in the cache directory. It can put
 * appointments into the calendar in two ways: it writes every item directly through the calendar
 * content provider, or it opens one prefilled insert screen in a calendar app. On the direct path,
 * the code first finds a target calendar, then inserts each event, then adds a reminder for each
 * event that was written.
 */
package art.dinkel.rehaplan

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import java.io.File
import java.util.TimeZone

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RehaPlanApp(this@MainActivity) }
    }

    /**
     * Each call creates a new empty temp file under cache/scans. FileProvider can only map it if a
     * provider with the authority packageName.fileprovider covers that directory.
     */
    fun createScanUri(): Uri {
        val dir = File(cacheDir, "scans").apply { mkdirs() }
        val file = File.createTempFile("reha-plan-", ".jpg", dir)
        return FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
    }

    /**
     * Returns how many events were written. It returns 0 when no suitable calendar exists, and an
     * item whose insert returns null is skipped without being counted.
     */
    fun insertAppointmentsDirect(items: List<RehaAppointment>, reminderMinutes: Int): Int {
        val calendarId = firstWritableCalendarId() ?: return 0
        var inserted = 0

        items.forEach { item ->
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, item.title)
                put(CalendarContract.Events.EVENT_LOCATION, item.room.orEmpty())
                put(CalendarContract.Events.DESCRIPTION, item.description())
                put(CalendarContract.Events.DTSTART, item.beginMillis())
                put(CalendarContract.Events.DTEND, item.endMillis())
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                // A reminderMinutes of -1 is the "no reminder" option, so only values of 0 or more
                // turn the alarm flag on.
                put(CalendarContract.Events.HAS_ALARM, if (reminderMinutes >= 0) 1 else 0)
            }
            val uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            if (uri != null) {
                if (reminderMinutes >= 0) {
                    // The reminder needs the new event's row id, which comes from the returned
                    // URI, so the reminder can only be added after the event insert. The reminder
                    // insert's result is not checked, and the event counts either way.
                    insertReminder(ContentUris.parseId(uri), reminderMinutes)
                }
                inserted += 1
            }
        }
        return inserted
    }

    private fun insertReminder(eventId: Long, minutes: Int) {
        val values = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, minutes)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
    }

    /**
     * Takes the first visible calendar whose access level is at least contributor. No sort order
     * is given, so the provider's row order decides which calendar is picked.
     */
    private fun firstWritableCalendarId(): Long? {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        )
        val selection = "${CalendarContract.Calendars.VISIBLE}=1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}"
        contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            selection,
            null,
            null
        )?.use { cursor -> return if (cursor.moveToFirst()) cursor.getLong(0) else null }
        // Reached only when the query returns no cursor; the return inside use closes the cursor
        // on the other path.
        return null
    }

    /**
     * Nothing is written here. The receiving calendar app shows the prefilled event, and the user
     * saves it there.
     */
    fun openInsertIntent(a: RehaAppointment, reminderMinutes: Int) {
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, a.beginMillis())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, a.endMillis())
            .putExtra(CalendarContract.Events.TITLE, a.title)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, a.room.orEmpty())
            .putExtra(CalendarContract.Events.DESCRIPTION, a.description())
        if (reminderMinutes >= 0) {
            intent.putExtra(CalendarContract.Reminders.MINUTES, reminderMinutes)
            intent.putExtra(CalendarContract.Events.HAS_ALARM, true)
        }
        startActivity(intent)
    }
}
