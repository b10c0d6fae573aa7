/*
 * Builds the photo section of the planning screen. A status row shows whether a Groq key is stored
 * and switches to settings. Below it, buttons take a photo, pick existing images, or start reading
 * the collected photos into appointments. Every piece of mutable state and every launcher comes in
 * through the constructor, so the caller owns them and this class only reads or writes them.
 * Reading busy and apiKey through their MutableState values during composition makes the card
 * redraw when either changes.
 */
package art.dinkel.rehaplan

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * photos is a plain list fixed for this instance, so the photo count and the analyze button
 * reflect only the list given at construction.
 */
internal class PhotoCardContent(
    private val photos: List<Uri>,
    private val screenName: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val reminderMinutes: MutableState<Int>,
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val activity: MainActivity,
    private val pendingUriString: MutableState<String>,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val appointmentsJson: MutableState<String>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    fun Content(card: ColumnScope) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Settings, null, tint = Color(0xFF2563EB))
                // isBlank treats an empty or whitespace-only key as missing. The weight lets the
                // text take the row's leftover width so the button keeps its place at the end.
                Text(if (apiKey.value.isBlank()) "Groq-Key fehlt – unter Einstellungen eintragen" else "Groq-Key gespeichert · Erinnerung: ${reminderLabel(reminderMinutes.value)}", Modifier.weight(1f), color = Color(0xFF475569))
                // Only writes the shared screenName state; whatever reads it decides what is
                // shown.
                Button(onClick = { screenName.value = "Settings" }) { Text("Einstellungen") }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { capture(context, cameraPermission, activity, takePicture, pendingUriString) }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.PhotoCamera, null); Text("Direkt fotografieren (kleiner Block)") }
                Button(onClick = { pickImages.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.PhotoLibrary, null); Text("Aus Galerie/Download wählen (großer Block)") }
                // All three conditions must hold, so two photos with a blank key stay disabled. A
                // true busy value also blocks starting a second run while one is active.
                Button(onClick = { analyzePhotos(scope, busy, context, photos, apiKey, snackbar, appointmentsJson) }, modifier = Modifier.fillMaxWidth(), enabled = photos.isNotEmpty() && !busy.value && apiKey.value.isNotBlank()) { Icon(Icons.Default.AutoAwesome, null); Text("Blöcke lesen und Termine eintragen") }
            }
            // The spinner follows busy and disappears once busy is set back to false.
            if (busy.value) Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(22.dp)); Text("  Plan wird gelesen…") }
            Text("Fotos: ${photos.size}. Du kannst direkt fotografieren oder bestehende Galerie-/Download-Fotos wählen. Ein Tag darf über mehrere Seiten gehen.", color = Color(0xFF475569))
        }
    }
}
