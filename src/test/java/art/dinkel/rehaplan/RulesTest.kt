/*
 * Checks the app's pure helpers with plain JUnit assertions under the default runner. It covers
 * RehaJsonParser turning a model reply into sorted appointments and RehaAppointmentStateCodec
 * round-tripping a list. It also covers updateAppointmentFromUserInput validating an edit,
 * normalizeReminderMinutes, the default durations behind beginMillis/endMillis, description text
 * and the date-then-start comparator. Most tests build variants of the shared gym fixture with
 * copy, so each expectation differs from it only in the changed fields.
 */
package art.dinkel.rehaplan

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The rules the jobs rest on: reading Groq's reply, keeping the list as a string, editing, reminders,
 * durations and the order of the list.
 */
class RulesTest {
    /**
     * Starts with confidence 0.6, selected false and null end and note, so the edit test can show
     * confidence rising to 1.0 and selected turning true.
     */
    private val gym = RehaAppointment(LocalDate.of(2026, 6, 30), LocalTime.of(9, 30), null, "Einzelgymnastik", "Raum 146",
        "Frau Adler", null, confidence = 0.6, selected = false)

    /**
     * The extra text is spliced in before the closing brace, so it must begin with a comma; for
     * example, extra ,"note":"erste" gives {…,"title":"Einzelgymnastik","note":"erste"}.
     */
    private fun row(date: String, start: String, title: String, extra: String = "") =
        """{"date":"$date","start_time":"$start","title":"$title"$extra}"""

    @Test
    fun parserReadsFencedBareAndProseReplies() {
        val rows = "[${row("2026-06-30", "9.30 Uhr", "Einzelgymnastik")}]"
        // Covers four reply shapes: an object inside a json fence, an array inside a bare fence,
        // an array inside a json fence, and an object surrounded by prose.
        listOf("```json\n{\"appointments\":$rows}\n```", "```\n$rows\n```", "```json\n$rows\n```", "Gern: {\"appointments\":$rows} Gruß").forEach {
            assertEquals(listOf("Einzelgymnastik"), RehaJsonParser.parseAppointments(it).map { a -> a.title })
        }
    }

    @Test
    fun parserSkipsInvalidSuggestionAndDuplicateRowsAndSorts() {
        // Only three of these eight rows should survive. The dotted German date, the "früh" start,
        // the free-training row, the mailbox-note row and the second 9.30 Einzelgymnastik are all
        // expected to be gone.
        val reply = "[" + listOf(
            row("2026-07-01", "7.20 Uhr", "Frühstück"),
            row("2026-06-30", "13.30 Uhr", "Stressbewältigung"),
            row("30.06.2026", "8.00 Uhr", "Falsches Datum"),
            row("2026-06-30", "früh", "Ohne Zeit"),
            row("2026-06-30", "17.30 Uhr", "Freies Training"),
            row("2026-06-30", "10.00 Uhr", "Kurs", ""","note":"Bitte ins Postfach schauen""""),
            row("2026-06-30", "9.30 Uhr", "Einzelgymnastik", ""","note":"erste""""),
            row("2026-06-30", "9.30 Uhr", "Einzelgymnastik", ""","note":"zweite"""")
        ).joinToString(",") + "]"
        val parsed = RehaJsonParser.parseAppointments(reply)
        assertEquals(listOf("Einzelgymnastik", "Stressbewältigung", "Frühstück"), parsed.map { it.title })
        // The first of the two identical date, time and title rows is kept, so its note "erste"
        // wins.
        assertEquals("erste", parsed[0].note)
    }

    @Test
    fun parserMovesWaitingZoneToNoteAndDropsStaffAtMeals() {
        val parsed = RehaJsonParser.parseAppointments("[" +
            row("2026-06-30", "9.30 Uhr", "Einzelgymnastik", ""","room":"Wartezone vor Raum 150","note":"Hose"""") + "," +
            row("2026-06-30", "11.45 Uhr", "Mittagessen", ""","room":"Speisesaal 1","staff":"Frau Berger"""") + "]")
        assertNull(parsed[0].room)
        // The waiting-zone text is appended to the existing note after "; " with the unsicher
        // prefix, and room becomes null.
        assertEquals("Hose; unsicher: als Ort gelesen, aber vermutlich Hinweis: Wartezone vor Raum 150", parsed[0].note)
        assertNull(parsed[1].staff)
        assertEquals("Speisesaal 1", parsed[1].room)
        // For a meal title, staff is dropped into the note while the room stays.
        assertEquals("unsicher: Mitarbeiter bei Mahlzeit ignoriert: Frau Berger", parsed[1].note)
    }

    @Test
    fun parseClockReadsGermanTimesOnly() {
        assertEquals(LocalTime.of(9, 30), RehaJsonParser.parseClock("9.30 Uhr"))
        assertEquals(LocalTime.of(13, 5), RehaJsonParser.parseClock(" 13:05 "))
        // A one-digit minute, an hour of 25, a word, blank text and the literal "null" all count
        // as no time.
        listOf(null, "", "null", "9:3", "25.00 Uhr", "mittags").forEach { assertNull(RehaJsonParser.parseClock(it)) }
    }

    @Test
    fun codecKeepsNullsAndSelectionAndDropsBadInput() {
        val items = listOf(gym, gym.copy(start = LocalTime.of(9, 5), end = LocalTime.of(10, 0), room = null, staff = null, note = "n"))
        assertEquals(items, RehaAppointmentStateCodec.decode(RehaAppointmentStateCodec.encode(items)))
        // Blank text, broken JSON and an array holding a number plus a row with a bad date each
        // decode to an empty list.
        listOf("", "  ", "{kaputt", "[1,{\"date\":\"x\",\"start_time\":\"9:30\"}]").forEach {
            assertEquals(emptyList<RehaAppointment>(), RehaAppointmentStateCodec.decode(it))
        }
    }

    @Test
    fun editFailsOnBadInput() {
        // Every default is valid, so each call breaks exactly one field and returns that failure's
        // message, or null on success.
        fun error(date: String = "2026-07-01", start: String = "10.15", end: String = "", title: String = "Kurs") =
            updateAppointmentFromUserInput(gym, date, start, end, title, "", "", "").exceptionOrNull()?.message
        assertEquals(true, error(date = "01.07.2026")?.contains("could not be parsed"))
        assertEquals("Startzeit fehlt oder ist ungültig", error(start = " "))
        assertEquals("Endzeit ist ungültig", error(end = "halb elf"))
        assertEquals("Titel fehlt", error(title = "  "))
    }

    @Test
    fun editConfirmsAndStoresBlanksAsNull() {
        // Inputs are trimmed, a blank end stays null and a blank room becomes null.
        val edited = updateAppointmentFromUserInput(gym, " 2026-07-01 ", "10.15 Uhr", " ", " Rückenschule ", " ", "Herr Brandt", "")
        assertEquals(gym.copy(date = LocalDate.of(2026, 7, 1), start = LocalTime.of(10, 15), title = "Rückenschule", room = null,
            staff = "Herr Brandt", confidence = 1.0, selected = true), edited.getOrThrow())
    }

    @Test
    fun reminderOutsideOptionsFallsBackTo15() {
        // 20 is not an option and falls back to 15, while -1 and 60 are kept as given.
        assertEquals(-1, normalizeReminderMinutes(-1))
        assertEquals(60, normalizeReminderMinutes(60))
        assertEquals(15, normalizeReminderMinutes(20))
    }

    @Test
    fun endWithoutEndTimeFollowsTitleGroup() {
        fun minutes(title: String, end: LocalTime? = null) = gym.copy(title = title, end = end).let { (it.endMillis() - it.beginMillis()) / 60_000 }
        assertEquals(45, minutes("Abendessen"))
        assertEquals(45, minutes("Entspannung nach Stress"))
        assertEquals(50, minutes("Streßbewältigung"))
        assertEquals(30, minutes("Einzelgymnastik"))
        // An explicit end wins over the title rule: 9:30 to 10:45 gives 75 minutes.
        assertEquals(75, minutes("Abendessen", LocalTime.of(10, 45)))
    }

    @Test
    fun descriptionListsNonBlankFieldsThenMarker() {
        assertEquals("Ort: Raum 146\nMitarbeiter: Frau Adler\nHose mitbringen\nAus RehaPlan-Scan importiert",
            gym.copy(note = "Hose mitbringen").description())
        assertEquals("Aus RehaPlan-Scan importiert", gym.copy(room = " ", staff = null).description())
    }

    @Test
    fun comparatorOrdersByDateThenStart() {
        // This row has the earlier clock time but the later date, so date must decide first; it
        // sorts last.
        val late = gym.copy(start = LocalTime.of(7, 0), date = LocalDate.of(2026, 7, 1))
        val early = gym.copy(start = LocalTime.of(8, 0))
        val sorted = listOf(late, gym, early).sortedWith(AppointmentStartThenByComparator(AppointmentDateComparator()))
        assertEquals(listOf(early, gym, late), sorted)
    }
}
