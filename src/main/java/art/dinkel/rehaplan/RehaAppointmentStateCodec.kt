/*
 * Converts a list of RehaAppointment into a JSON array string and back, so the appointment list
 * can be stored as one string. encode writes every field and puts JSONObject.NULL for absent
 * optional values; decode reads entries with the same date format and RehaJsonParser.parseClock,
 * so times written as "H:mm" read back the same.
 */
package art.dinkel.rehaplan

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object RehaAppointmentStateCodec {
    private val dateFmt = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * "H" writes the hour without padding, so 9:05 is stored as "9:05", which parseClock accepts.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("H:mm", Locale.GERMANY)

    fun encode(items: List<RehaAppointment>): String {
        val arr = JSONArray()
        items.forEach { a ->
            arr.put(
                JSONObject()
                    .put("date", a.date.format(dateFmt))
                    .put("start_time", a.start.format(timeFmt))
                    .put("end_time", a.end?.format(timeFmt) ?: JSONObject.NULL)
                    .put("title", a.title)
                    .put("room", a.room ?: JSONObject.NULL)
                    .put("staff", a.staff ?: JSONObject.NULL)
                    .put("note", a.note ?: JSONObject.NULL)
                    .put("confidence", a.confidence)
                    .put("selected", a.selected)
            )
        }
        return arr.toString()
    }

    fun decode(encoded: String): List<RehaAppointment> {
        if (encoded.isBlank()) return emptyList()
        // Unparsable text gives an empty list; inside the array, an entry with a bad date or start
        // time is skipped on its own rather than failing the whole decode.
        val arr = runCatching { JSONArray(encoded) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val date = runCatching { LocalDate.parse(o.getString("date"), dateFmt) }.getOrNull() ?: continue
                val start = RehaJsonParser.parseClock(o.optString("start_time")) ?: continue
                add(
                    RehaAppointment(
                        date = date,
                        start = start,
                        end = RehaJsonParser.parseClock(o.optString("end_time")),
                        title = o.optString("title").ifBlank { "Reha-Termin" },
                        room = o.optNullableString("room"),
                        staff = o.optNullableString("staff"),
                        note = o.optNullableString("note"),
                        confidence = o.optDouble("confidence", 0.75).coerceIn(0.0, 1.0),
                        selected = o.optBoolean("selected", true)
                    )
                )
            }
        }
    }

    /**
     * Blank text and the literal "null", which org.json returns for a JSONObject.NULL value, both
     * read back as null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }
}
