/*
 * Renders one appointment as a card. The card shows either a read-only row with a selection
 * checkbox and edit, delete and calendar buttons, or an inline form of seven text fields while the
 * shared editingAppointmentId equals this appointment's id. Every change goes through the local
 * store function. It re-encodes the whole appointments list, with this entry replaced or dropped,
 * into appointmentsJson, and the caller redraws all rows from that state. Saving parses the fields
 * with updateAppointmentFromUserInput. A success stores the result and clears
 * editingAppointmentId, and a failure shows its message under the fields.
 */
package art.dinkel.rehaplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Full German weekday name, then day, month and year separated by dots; Locale.GERMANY keeps the
 * weekday German whatever the device language is.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", Locale.GERMANY)

/**
 * The order must match the seven values built for the form and the seven arguments passed to
 * updateAppointmentFromUserInput, because index i of each refers to the same field.
 */
private val editLabels = listOf("Datum (JJJJ-MM-TT)", "Beginn (H:mm)", "Ende (H:mm, leer = Standarddauer)", "Titel",
    "Ort", "Mitarbeiter", "Hinweis")

/**
 * One appointment with its selection, or its edit form while editingAppointmentId is its id.
 * Every change writes the whole list back into appointmentsJson.
 */
@Composable
internal fun AppointmentRow(
    appointment: RehaAppointment,
    editingAppointmentId: MutableState<String>,
    appointmentsJson: MutableState<String>,
    appointments: List<RehaAppointment>,
    activity: MainActivity,
    reminderMinutes: MutableState<Int>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState
) {
    // null leaves this appointment out.
    fun store(replacement: RehaAppointment?) {
        // Maps over the full list passed in, so every other appointment is written back unchanged
        // and in the same order; mapNotNull drops the entry when replacement is null.
        appointmentsJson.value = RehaAppointmentStateCodec.encode(
            appointments.mapNotNull { if (it.id == appointment.id) replacement else it }
        )
    }

    Card(Modifier.fillMaxWidth()) {
        if (editingAppointmentId.value == appointment.id) {
            // Keyed on the id, so typed text survives recompositions while editing; a null end,
            // room, staff or note starts as an empty field, and leaving this branch forgets the
            // state, so reopening starts from the stored values.
            val fields = remember(appointment.id) {
                listOf(appointment.date.toString(), appointment.start.toString(), appointment.end?.toString().orEmpty(),
                    appointment.title, appointment.room.orEmpty(), appointment.staff.orEmpty(), appointment.note.orEmpty())
                    .map { mutableStateOf(it) }
            }
            // Holds the message of the last failed save; a successful save closes the form, so the
            // message never outlives the form.
            var error by remember(appointment.id) { mutableStateOf<String?>(null) }
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                fields.forEachIndexed { i, field ->
                    OutlinedTextField(field.value, { field.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(editLabels[i]) }, singleLine = true)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row {
                    Button(onClick = {
                        val v = fields.map { it.value }
                        updateAppointmentFromUserInput(appointment, v[0], v[1], v[2], v[3], v[4], v[5], v[6])
                            .onSuccess {
                                store(it)
                                // Clearing the shared id switches this row back to its read-only
                                // branch.
                                editingAppointmentId.value = ""
                                // showUpdatedSnackbar is launched in scope, so the click handler
                                // does not wait for the snackbar.
                                scope.launch { showUpdatedSnackbar(snackbar) }
                            }
                            .onFailure { error = it.message }
                    }) { Text("Speichern") }
                    // Cancel stores nothing, and the remembered field values are dropped with the
                    // branch.
                    TextButton(onClick = { editingAppointmentId.value = "" }) { Text("Abbrechen") }
                }
            }
        } else {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Rewrites the whole list with only this entry's selected flag changed.
                Checkbox(appointment.selected, { store(appointment.copy(selected = it)) })
                Column(Modifier.weight(1f)) {
                    // Prints "start–end Uhr", or "start Uhr" when end is null; LocalTime.toString
                    // gives two-digit hours, so 9:30 shows as "09:30".
                    Text("${appointment.date.format(dayFmt)} · ${appointment.start}${appointment.end?.let { "–$it" }.orEmpty()} Uhr",
                        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    Text(appointment.title, style = MaterialTheme.typography.titleMedium)
                    // Room and staff are joined by " · ", and the line is skipped entirely when
                    // both are null.
                    listOfNotNull(appointment.room, appointment.staff).takeIf { it.isNotEmpty() }
                        ?.let { Text(it.joinToString(" · ")) }
                    appointment.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                Column {
                    // Only one id is held, so opening this form closes any other row's form and
                    // discards its unsaved text.
                    IconButton(onClick = { editingAppointmentId.value = appointment.id }) { Icon(Icons.Default.Edit, "Bearbeiten") }
                    // Deleting stores null and drops the entry at once, with no confirmation step.
                    IconButton(onClick = {
                        store(null)
                        scope.launch { showDeletedSnackbar(snackbar) }
                    }) { Icon(Icons.Default.Delete, "Löschen") }
                    // Passes the reminder value current at click time, not the value from when the
                    // row was composed.
                    IconButton(onClick = { activity.openInsertIntent(appointment, reminderMinutes.value) }) {
                        Icon(Icons.Default.EditCalendar, "In der Kalender-App öffnen")
                    }
                }
            }
        }
    }
}
