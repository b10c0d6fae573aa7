/*
 * Shared helpers: the allowed reminder choices and their German labels, a fallback event length
 * picked from keywords in the title, and the check that turns edited form text into an updated
 * appointment.
 */
package art.dinkel.rehaplan

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * -1 stands for no reminder. Calendar code treats any value of 0 or more as a reminder.
 */
val reminderOptionsMinutes = listOf(-1, 5, 10, 15, 30, 60)

/**
 * The first matching branch wins, and matching ignores case. For example, "Frühstück" gives 45,
 * "Stressbewältigung" gives 50, and a title that matches none gives 30.
 */
fun defaultDurationMinutes(title: String): Long {
    return when {
        title.contains("essen", ignoreCase = true) ||
                title.contains("frühstück", ignoreCase = true) ||
                title.contains("entspann", ignoreCase = true) -> 45
        title.contains("streß", ignoreCase = true) ||
                title.contains("stress", ignoreCase = true) -> 50
        else -> 30
    }.toLong()
}

/**
 * Any value not in the list, such as 20, falls back to 15.
 */
fun normalizeReminderMinutes(minutes: Int): Int {
    return if (minutes in reminderOptionsMinutes) minutes else 15
}

fun reminderLabel(minutes: Int): String {
    return when (minutes) {
        -1 -> "Keine Erinnerung"
        5 -> "5 Min. vorher"
        10 -> "10 Min. vorher"
        15 -> "15 Min. vorher"
        30 -> "30 Min. vorher"
        60 -> "1 Std. vorher"
        else -> "$minutes Min. vorher"
    }
}

/**
 * A non-ISO date, a missing or bad start time, a bad end time, or a blank title throws inside
 * runCatching, so the caller gets a failed Result rather than an exception. A blank end becomes
 * null, which makes endMillis use the default length. A successful edit sets confidence to 1.0 and
 * selected to true.
 */
fun updateAppointmentFromUserInput(
    original: RehaAppointment,
    dateText: String,
    startText: String,
    endText: String,
    titleText: String,
    roomText: String,
    staffText: String,
    noteText: String
): Result<RehaAppointment> {
    return runCatching {
        val date = LocalDate.parse(dateText.trim(), DateTimeFormatter.ISO_LOCAL_DATE)
        val start = RehaJsonParser.parseClock(startText)
            ?: error("Startzeit fehlt oder ist ungültig")
        val end = endText.trim().takeIf { it.isNotBlank() }
            ?.let { RehaJsonParser.parseClock(it) ?: error("Endzeit ist ungültig") }
        val title = titleText.trim().takeIf { it.isNotBlank() } ?: error("Titel fehlt")

        original.copy(
            date = date,
            start = start,
            end = end,
            title = title,
            room = roomText.trim().ifBlank { null },
            staff = staffText.trim().ifBlank { null },
            note = noteText.trim().ifBlank { null },
            confidence = 1.0,
            selected = true
        )
    }
}
