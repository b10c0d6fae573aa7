package art.dinkel.rehaplan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's state, its activity-result launchers and the Scaffold around the current screen.
 * Photos, appointments and the pending camera uri are saveable, so they outlive a recreation of
 * the activity; the key and the reminder come from the preferences.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RehaPlanApp(activity: MainActivity) {
    val context: Context = activity
    val prefs = remember { activity.getSharedPreferences("rehaplan", Context.MODE_PRIVATE) }
    val apiKey = remember { mutableStateOf(prefs.getString("groq_key", "").orEmpty()) }
    val reminderMinutes = remember { mutableStateOf(normalizeReminderMinutes(prefs.getInt("reminder_minutes", 15))) }
    val screenName = rememberSaveable { mutableStateOf("Scan") }
    val photoStrings = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val pendingUriString = rememberSaveable { mutableStateOf("") }
    val appointmentsJson = rememberSaveable { mutableStateOf("") }
    val editingAppointmentId = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val screen = RehaScreen.valueOf(screenName.value)
    val photos = photoStrings.value.map(Uri::parse)
    // The rows are keyed by id, so an edit that makes two entries equal keeps only one.
    val appointments = RehaAppointmentStateCodec.decode(appointmentsJson.value)
        .distinctBy { it.id }
        .sortedWith(AppointmentStartThenByComparator(AppointmentDateComparator()))

    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && pendingUriString.value.isNotBlank()) photoStrings.value += pendingUriString.value
        pendingUriString.value = ""
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(activity, takePicture, pendingUriString)
    }
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        photoStrings.value += uris.map(Uri::toString)
    }
    val calendarPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) writeSelected(activity, appointments, reminderMinutes, scope, snackbar)
    }

    BackHandler(enabled = screen == RehaScreen.Settings) { screenName.value = "Scan" }
    MaterialTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    navigationIcon = {
                        if (screen == RehaScreen.Settings) {
                            IconButton(onClick = { screenName.value = "Scan" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
                        }
                    },
                    actions = {
                        RehaPlanTopBarActions(screen, screenName, menuOpen, context, cameraPermission, activity,
                            pendingUriString, takePicture, pickImages, photos, scope, busy, apiKey, appointmentsJson,
                            appointments, photoStrings, snackbar).invoke(this)
                    }
                )
            },
            snackbarHost = { SnackbarHost(snackbar) }
        ) { pad ->
            RehaPlanScreenContent(screen, apiKey, prefs, reminderMinutes, screenName, context, cameraPermission,
                activity, pendingUriString, takePicture, pickImages, photos, busy, scope, appointmentsJson,
                photoStrings, appointments, calendarPermission, editingAppointmentId, snackbar)(pad)
        }
    }
}

/**
 * Takes a photo when the CAMERA permission is held, otherwise asks for it first; the permission
 * launcher then takes the photo once it is granted.
 */
internal fun capture(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    activity: MainActivity,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingUriString: MutableState<String>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launchCamera(activity, takePicture, pendingUriString)
    } else {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

/**
 * The uri is kept in pendingUriString, so the TakePicture result can add it to the photos, also
 * after the activity was recreated meanwhile.
 */
private fun launchCamera(
    activity: MainActivity,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingUriString: MutableState<String>
) {
    val uri = activity.createScanUri()
    pendingUriString.value = uri.toString()
    takePicture.launch(uri)
}

/**
 * Sends the photos to Groq and replaces the appointments with the result. busy is set while the
 * request runs; every failure ends as a message in the snackbar. The state is written on the main
 * thread, also after GroqClient's IO work.
 */
internal fun analyzePhotos(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    photos: List<Uri>,
    apiKey: MutableState<String>,
    snackbar: SnackbarHostState,
    appointmentsJson: MutableState<String>
) {
    scope.launch(Dispatchers.Main) {
        busy.value = true
        val result = runCatching { GroqClient(context).parsePlan(apiKey.value, photos) }
        busy.value = false
        result.onSuccess { appointmentsJson.value = RehaAppointmentStateCodec.encode(it) }
        snackbar.showSnackbar(result.fold(
            { "${it.size} Termine erkannt." },
            { if (it is IOException) "Groq Fehler: ${it.message}" else it.message ?: it.toString() }
        ))
    }
}

/**
 * Writes the selected appointments into the first writable calendar and tells how many were stored.
 */
internal fun writeSelected(
    activity: MainActivity,
    appointments: List<RehaAppointment>,
    reminderMinutes: MutableState<Int>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState
) {
    val count = activity.insertAppointmentsDirect(appointments.filter { it.selected }, reminderMinutes.value)
    scope.launch {
        snackbar.showSnackbar(
            if (count == 0) "Kein beschreibbarer Kalender gefunden – nichts eingetragen."
            else "$count Termine in den Kalender eingetragen."
        )
    }
}
