/*
 * Builds the parts of the scan screen: the controls card, a strip of page thumbnails, a header
 * with the appointment and selection counts, and the calendar button. None of these functions
 * holds state of its own. Each one reads the lists it is given and writes back through the
 * caller's MutableState values: photoStrings for pages and appointmentsJson for appointments.
 * Writing to the calendar checks both calendar permissions on each click. If both are held,
 * writeSelected runs at once. Otherwise the permissions are requested, and the launcher's result
 * callback runs writeSelected after the grant.
 */
package art.dinkel.rehaplan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Both read and write are needed, so the button checks every entry and requests the pair together.
 */
private val calendarPermissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

/**
 * The card with the key status, the photo buttons and the analyze button.
 */
@Composable
internal fun ScanControls(
    photos: List<Uri>,
    screenName: MutableState<String>,
    apiKey: MutableState<String>,
    reminderMinutes: MutableState<Int>,
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    activity: MainActivity,
    pendingUriString: MutableState<String>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    appointmentsJson: MutableState<String>,
    snackbar: SnackbarHostState
) {
    Card(Modifier.fillMaxWidth()) {
        // Forwards every argument unchanged to PhotoCardContent and renders its Content in the
        // Card's column scope.
        PhotoCardContent(photos, screenName, apiKey, reminderMinutes, context, cameraPermission, activity,
            pendingUriString, takePicture, pickImages, scope, busy, appointmentsJson, snackbar).Content(this)
    }
}

/**
 * One small thumbnail per page, in the order they are sent; each page can be removed.
 */
@Composable
internal fun PhotoStrip(photos: List<Uri>, photoStrings: MutableState<List<String>>) {
    val context = LocalContext.current
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pages are addressed by position, which is also how the remove button below identifies
        // them.
        itemsIndexed(photos) { index, uri ->
            // Sampled down, since a camera photo is far larger than the thumbnail.
            val bitmap = remember(uri) {
                // A missing or unreadable stream, or data that BitmapFactory cannot decode, gives
                // a null bitmap; the page then shows only its label and remove button.
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use {
                        // inSampleSize 8 keeps every eighth pixel in each direction, so a
                        // 4000×3000 photo decodes to 500×375, a sixty-fourth of the pixels.
                        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 })
                    }
                }.getOrNull()
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Crop fills the 72×96 dp box while keeping the aspect ratio and cuts off the
                // overflow.
                bitmap?.let { Image(it.asImageBitmap(), null, Modifier.size(72.dp, 96.dp), contentScale = ContentScale.Crop) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Seite ${index + 1}")
                    // Removes by position rather than by value, so a picture picked twice loses
                    // only the clicked copy, and later pages move up by one.
                    IconButton(onClick = { photoStrings.value = photoStrings.value.filterIndexed { i, _ -> i != index } }) {
                        Icon(Icons.Default.Close, "Seite ${index + 1} entfernen")
                    }
                }
            }
        }
    }
}

/**
 * The number of appointments and how many are selected, with select all / none.
 */
@Composable
internal fun AppointmentsHeader(appointments: List<RehaAppointment>, appointmentsJson: MutableState<String>) {
    fun selectAll(selected: Boolean) {
        // Writes every appointment with the same flag and keeps the list order.
        appointmentsJson.value = RehaAppointmentStateCodec.encode(appointments.map { it.copy(selected = selected) })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both counts are recomputed from the list on every composition.
        Text("${appointments.size} Termine, ${appointments.count { it.selected }} ausgewählt", Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = { selectAll(true) }) { Text("Alle") }
        TextButton(onClick = { selectAll(false) }) { Text("Keine") }
    }
}

/**
 * Writes the selected appointments into the calendar, asking for the calendar permissions first
 * when they are missing.
 */
@Composable
internal fun CalendarActions(
    context: Context,
    activity: MainActivity,
    appointments: List<RehaAppointment>,
    reminderMinutes: MutableState<Int>,
    scope: CoroutineScope,
    calendarPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    snackbar: SnackbarHostState
) {
    // The count sets both the label and the enabled state, so with nothing selected the button
    // cannot be pressed.
    val selected = appointments.count { it.selected }
    Button(onClick = {
        if (calendarPermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            writeSelected(activity, appointments, reminderMinutes, scope, snackbar)
        } else {
            // The launcher's callback writes only when every requested permission comes back
            // granted.
            calendarPermission.launch(calendarPermissions)
        }
    }, Modifier.fillMaxWidth(), enabled = selected > 0) {
        Icon(Icons.Default.Event, null)
        // The leading space separates the text from the icon.
        Text(" $selected Termine in den Kalender schreiben")
    }
}
