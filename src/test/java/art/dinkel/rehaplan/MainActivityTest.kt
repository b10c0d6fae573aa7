/*
 * Runs Robolectric tests of MainActivity's two calendar paths. One path inserts directly through a
 * CalendarStub content provider, and the other starts an ACTION_INSERT intent. Both tests check
 * that a reminder is written only for zero minutes or more, and that -1 writes none.
 */
package art.dinkel.rehaplan

import android.content.Intent
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import art.dinkel.rehaplan.stubs.CalendarStub
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val gym = RehaAppointment(LocalDate.of(2026, 6, 30), LocalTime.of(9, 30), null, "Einzelgymnastik", "Raum 146", null, null)

    @Test
    fun insertNeedsCalendarAndWritesRemindersOnlyFromZeroMinutes() {
        // Before the stub provider is registered, no calendar is found, so nothing is inserted and
        // the count is 0.
        assertEquals(0, activity.insertAppointmentsDirect(listOf(gym), 15))
        val calendar = Robolectric.setupContentProvider(CalendarStub::class.java, CalendarContract.AUTHORITY)
        // With -1 minutes both events are stored, with HAS_ALARM 0 and no reminder rows.
        assertEquals(2, activity.insertAppointmentsDirect(listOf(gym, gym.copy(title = "Rückenschule")), -1))
        assertEquals(listOf(0, 0), calendar.tables.getValue("events").map { it[Events.HAS_ALARM] })
        assertEquals(1, activity.insertAppointmentsDirect(listOf(gym), 0))
        val reminder = calendar.tables.getValue("reminders").single()
        // This call adds the third event in the stub, which carries id 3, and the single reminder
        // row points at it.
        assertEquals(3L, reminder[CalendarContract.Reminders.EVENT_ID])
        assertEquals(0, reminder[CalendarContract.Reminders.MINUTES])
        // events[2] is that third event, and its start equals beginMillis.
        assertEquals(gym.beginMillis(), calendar.tables.getValue("events")[2][Events.DTSTART])
    }

    @Test
    fun insertIntentCarriesEventAndReminderOnlyFromZeroMinutes() {
        activity.openInsertIntent(gym, -1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(gym.endMillis(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals(listOf("Raum 146", gym.description()),
            listOf(intent.getStringExtra(Events.EVENT_LOCATION), intent.getStringExtra(Events.DESCRIPTION)))
        // With -1 the intent carries neither a minutes extra nor HAS_ALARM.
        assertFalse(intent.hasExtra("minutes") || intent.hasExtra(Events.HAS_ALARM))
        activity.openInsertIntent(gym, 0)
        // The default of -1 tells a missing extra apart from a real 0.
        assertEquals(0, shadowOf(activity).nextStartedActivity.getIntExtra("minutes", -1))
    }
}
