/*
 * One appointment, which converts its date and times to epoch milliseconds in the system default
 * zone and builds the calendar description text.
 */
package art.dinkel.rehaplan

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

data class RehaAppointment(
    val date: LocalDate,
    val start: LocalTime,
    val end: LocalTime?,
    val title: String,
    val room: String?,
    val staff: String?,
    val note: String?,
    val confidence: Double = 0.8,
    val selected: Boolean = true
) {
    /**
     * Built from date, start, title and room when the object is created, and copy rebuilds it. Two
     * entries equal in these four fields share an id.
     */
    val id: String = listOf(date, start, title, room.orEmpty()).joinToString("|")

    fun beginMillis(): Long = date.atTime(start).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    fun endMillis(): Long {
        // With no end time, the end is the start plus the length from the title; for example,
        // 09:00 with "Frühstück" ends at 09:45.
        val calculatedEnd = end ?: start.plusMinutes(defaultDurationMinutes(title))
        return date.atTime(calculatedEnd).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /**
     * Room, staff and note each add a line only when they are not blank. The fixed import line is
     * always the last line.
     */
    fun description(): String = buildList {
        room?.takeIf { it.isNotBlank() }?.let { add("Ort: $it") }
        staff?.takeIf { it.isNotBlank() }?.let { add("Mitarbeiter: $it") }
        note?.takeIf { it.isNotBlank() }?.let { add(it) }
        add("Aus RehaPlan-Scan importiert")
    }.joinToString("\n")
}
