/*
 * Draws a stateless settings form: it shows the key and reminder it is given and reports edits
 * through onKeyChange and onReminderChange. The screen changes only when the caller stores the new
 * value and passes it back.
 */
package art.dinkel.rehaplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The Groq key and one choice per reminder option. Every change goes straight to the callbacks,
 * which keep it.
 */
@Composable
internal fun SettingsScreen(
    modifier: Modifier,
    key: String,
    reminder: Int,
    onKeyChange: (String) -> Unit,
    onReminderChange: (Int) -> Unit
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Einstellungen", style = MaterialTheme.typography.headlineSmall)
        // The password transformation only masks the display; onKeyChange receives the plain text.
        OutlinedTextField(key, onKeyChange, Modifier.fillMaxWidth(), label = { Text("Groq API Key") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        Text("Erinnerung vor jedem Termin", style = MaterialTheme.typography.titleMedium)
        // A reminder that is not among reminderOptionsMinutes leaves every radio button unmarked.
        reminderOptionsMinutes.forEach { minutes ->
            Row(Modifier.fillMaxWidth().selectable(minutes == reminder) { onReminderChange(minutes) },
                verticalAlignment = Alignment.CenterVertically) {
                RadioButton(minutes == reminder, onClick = null)
                Text(reminderLabel(minutes))
            }
        }
    }
}
