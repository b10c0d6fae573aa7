/*
 * Turns model-produced JSON text, possibly wrapped in Markdown fences, into a list of
 * RehaAppointment sorted by date and start. parseAppointments accepts a bare array or an object
 * holding "appointments". It drops entries without a valid date or start time and skips entries
 * whose text marks them as suggestions. It then cleans room, staff and note through
 * normalizeExtractedFields. parseClock is also used by RehaAppointmentStateCodec to read times.
 */
package art.dinkel.rehaplan

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object RehaJsonParser {
    private val dateFmt = DateTimeFormatter.ISO_LOCAL_DATE
    private val timeFmt = DateTimeFormatter.ofPattern("H:mm", Locale.GERMANY)

    /**
     * Example: "```json\n{...}\n```" is cut to "{...}"; without fences both substring calls return
     * their input, so plain JSON passes through unchanged.
     */
    fun parseAppointments(jsonText: String): List<RehaAppointment> {
        // Strip Markdown code fences around the JSON payload
        val cleaned = jsonText
            .substringAfter("```json", jsonText.substringAfter("```"))
            .substringBeforeLast("```")
            .trim()

        // A bare array is wrapped under "appointments" so both shapes share one loop; other text
        // falls back to the span between its first '{' and last '}'.
        val root = when {
            cleaned.startsWith("[") -> JSONObject().put("appointments", JSONArray(cleaned))
            cleaned.startsWith("{") -> JSONObject(cleaned)
            else -> JSONObject(jsonText.substring(jsonText.indexOf('{'), jsonText.lastIndexOf('}') + 1))
        }

        val arr = root.optJSONArray("appointments") ?: JSONArray()
        val out = mutableListOf<RehaAppointment>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val date = runCatching { LocalDate.parse(o.getString("date"), dateFmt) }.getOrNull() ?: continue
            val start = parseClock(o.optString("start_time")) ?: continue
            val end = parseClock(o.optString("end_time"))
            val title = o.optString("title").ifBlank { "Reha-Termin" }
            val room = o.optString("room").takeUnless { it.isBlank() || it == "null" }
            val staff = o.optString("staff").takeUnless { it.isBlank() || it == "null" }
            val note = o.optString("note").takeUnless { it.isBlank() || it == "null" }
            // Suggestion filtering sees the raw note, before normalization adds any "unsicher"
            // text.
            if (isNonAppointmentSuggestion(title, note)) continue
            val normalized = normalizeExtractedFields(title, room, staff, note)
            out += RehaAppointment(
                date = date,
                start = start,
                end = end,
                title = title,
                room = normalized.room,
                staff = normalized.staff,
                note = normalized.note,
                confidence = o.optDouble("confidence", 0.75).coerceIn(0.0, 1.0)
            )
        }
        // Duplicates by id keep their first occurrence, and the rest are ordered by date, then
        // start time.
        return out.distinctBy { it.id }.sortedWith(compareBy({ it.date }, { it.start }))
    }

    private fun normalizeExtractedFields(
        title: String,
        room: String?,
        staff: String?,
        note: String?
    ): NormalizedFields {
        val notes = mutableListOf<String>()
        note?.let(notes::add)

        var cleanRoom = room?.trim()
        var cleanStaff = staff?.trim()

        // Example: room "Wartebereich" with note "Bitte pünktlich" ends with room null and note
        // "Bitte pünktlich; unsicher: als Ort gelesen, aber vermutlich Hinweis: Wartebereich".
        if (cleanRoom != null && cleanRoom.contains("warte", ignoreCase = true)) {
            notes += "unsicher: als Ort gelesen, aber vermutlich Hinweis: $cleanRoom"
            cleanRoom = null
        }

        // A title such as "Mittagessen" matches isMeal, so any staff value is moved into the note
        // instead.
        if (title.isMeal() && cleanStaff != null) {
            notes += "unsicher: Mitarbeiter bei Mahlzeit ignoriert: $cleanStaff"
            cleanStaff = null
        }

        return NormalizedFields(
            room = cleanRoom?.takeIf { it.isNotBlank() },
            staff = cleanStaff?.takeIf { it.isNotBlank() },
            note = notes.distinct().joinToString("; ").takeIf { it.isNotBlank() }
        )
    }

    private fun String.isMeal(): Boolean =
        contains("essen", ignoreCase = true) || contains("frühstück", ignoreCase = true)

    private fun isNonAppointmentSuggestion(title: String, note: String?): Boolean {
        val text = listOfNotNull(title, note).joinToString(" ").lowercase(Locale.GERMANY)
        val suggestionMarkers = listOf(
            "freie sporttherapie",
            "freies training",
            "kniependeln",
            "freie zeiteinteilung",
            "zeiteinteilung",
            "optimierungsvorsch",
            "öffnungszeit",
            "oeffnungszeit",
            "neuer plan",
            "postfach",
            "schriftliche anleitung",
            "patientendialog",
            "bewegungsbad",
            "laken"
        )
        // This is a plain substring match on the lowercased title and note, so a title like
        // "Freies Training 10:00" is dropped.
        return suggestionMarkers.any { text.contains(it) }
    }

    private data class NormalizedFields(
        val room: String?,
        val staff: String?,
        val note: String?
    )

    internal fun parseClock(raw: String?): LocalTime? {
        /**
         * Example: "9.30 Uhr" becomes "9:30" and parses to 09:30. "14 Uhr" becomes "14", which has
         * no minutes and returns null, as does any other text the pattern rejects.
         */
        val v = raw?.trim()?.replace(" Uhr", "", ignoreCase = true)?.replace('.', ':')
        if (v.isNullOrBlank() || v == "null") return null
        return runCatching { LocalTime.parse(v, timeFmt) }.getOrNull()
    }
}
