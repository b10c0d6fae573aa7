package art.dinkel.rehaplan.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Calendars

/**
 * Stand-in for the phone's calendar provider (CalendarContract's authority), for runs under
 * Robolectric, where no calendar app exists. It holds one visible calendar that takes events and
 * keeps inserted Events and Reminders rows in memory (no SQLite). Queries understand selections of
 * the form "a=1 AND b>=?". Register it with
 * `Robolectric.setupContentProvider(CalendarStub::class.java, CalendarContract.AUTHORITY)`.
 */
class CalendarStub : ContentProvider() {
    /** Rows of "calendars", "events" and "reminders", by the uri's first path segment. */
    val tables = mapOf(
        "calendars" to mutableListOf<Map<String, Any?>>(mapOf(Calendars._ID to 1L, Calendars.VISIBLE to 1,
            Calendars.CALENDAR_ACCESS_LEVEL to Calendars.CAL_ACCESS_OWNER, Calendars.CALENDAR_DISPLAY_NAME to "Reha")),
        "events" to mutableListOf(),
        "reminders" to mutableListOf()
    )

    private fun table(uri: Uri) = tables[uri.pathSegments.firstOrNull()] ?: throw IllegalArgumentException("Unbekannte Tabelle: $uri")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val args = selectionArgs.orEmpty().iterator()
        val conditions = selection.orEmpty().split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).filter { it.isNotBlank() }.map {
            val (column, op, value) = Regex("\\s*(\\w+)\\s*(>=|<=|=|>|<)\\s*(\\S+)\\s*").matchEntire(it)?.destructured
                ?: throw IllegalArgumentException("Nicht unterstützte Auswahl: $it")
            Triple(column, op, if (value == "?") args.next() else value)
        }
        val rows = table(uri).filter { row ->
            conditions.all { (column, op, value) ->
                val actual = row[column]?.toString()
                val c = actual?.toDoubleOrNull()?.let { a -> value.toDoubleOrNull()?.let(a::compareTo) }
                    ?: compareValues(actual, value.trim('\''))
                when (op) { "=" -> c == 0; ">=" -> c >= 0; "<=" -> c <= 0; ">" -> c > 0; else -> c < 0 }
            }
        }
        val columns = projection ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = table(uri)
        val id = rows.size + 1L
        rows += values?.keySet().orEmpty().associateWith { values?.get(it) } + (Calendars._ID to id)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
