/*
 * Renders the main screen body as a composable that takes the outer padding, switching between a
 * settings form and a scrolling scan list according to the fixed screen value. Settings edits
 * update the shared MutableState so the form recomposes at once, then persist the value to
 * SharedPreferences so it is still there on the next launch. The scan list hands the shared
 * states, permission launchers, coroutine scope and snackbar host down to its child composables,
 * which read and update them. Whether the photos and appointments lists are empty decides which
 * list items are emitted.
 */
package art.dinkel.rehaplan

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope

/**
 * Scaffold content: shows either the settings form or the scan screen with
 * photos and the extracted appointments, depending on [screen].
 */
public class RehaPlanScreenContent(
  private val screen: RehaScreen,
  private val apiKey: MutableState<String>,
  private val prefs: SharedPreferences,
  private val reminderMinutes: MutableState<Int>,
  private val screenName: MutableState<String>,
  private val context: Context,
  private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
  private val activity: MainActivity,
  private val pendingUriString: MutableState<String>,
  private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
  private val pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
  private val photos: List<Uri>,
  private val busy: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val appointmentsJson: MutableState<String>,
  private val photoStrings: MutableState<List<String>>,
  private val appointments: List<RehaAppointment>,
  private val calendarPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val editingAppointmentId: MutableState<String>,
  private val snackbar: SnackbarHostState,
) : @Composable (PaddingValues) -> Unit {
  @Composable
  public override operator fun invoke(pad: PaddingValues) {
    // The background is applied before both paddings, so the gradient fills the whole area
    // including the scaffold insets, while content is inset by the scaffold padding plus 16dp on
    // each side.
    val modifier = Modifier
        .fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color(0xFF_F8_FA_FC), Color(0xFF_EF_F6_FF))))
        .padding(pad)
        .padding(16.dp)
    // The two branches share one modifier, so both screens get the same gradient and insets.
    when (screen) {
      RehaScreen.Settings -> {
        // State is updated first so the text field reflects each keystroke immediately; the
        // core-ktx edit block applies the write asynchronously by default, keeping disk work off
        // the typing path.
        val onKeyChange = { key: String ->
            apiKey.value = key
            
            prefs.edit { putString("groq_key", key) }
        }
        
        // Stored as an Int under its own preference key, separate from the API key, so either
        // value can change without rewriting the other.
        val onReminderChange = { minutes: Int ->
            reminderMinutes.value = minutes
            
            prefs.edit { putInt("reminder_minutes", minutes) }
        }
        
        // The form receives plain values plus callbacks, so its edits reach state and preferences
        // only through the two lambdas above.
        SettingsScreen(
          modifier = modifier,
          key = apiKey.value,
          reminder = reminderMinutes.value,
          onKeyChange = onKeyChange,
          onReminderChange = onReminderChange
        )
      }
      RehaScreen.Scan -> {
        // Spacing is added between every item, including the spacer, so the gap between the
        // calendar actions and the first appointment row is 14 + 4 + 14 = 32dp.
        LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
          item {
            Icon(Icons.Outlined.CalendarMonth, null, modifier = Modifier.size(54.dp), tint =
                MaterialTheme.colorScheme.primary)
          }
          item {
            ScanControls(photos = photos, screenName = screenName, apiKey = apiKey, reminderMinutes
                = reminderMinutes, context = context, cameraPermission = cameraPermission,
                activity = activity, pendingUriString = pendingUriString, takePicture =
                takePicture, pickImages = pickImages, scope = scope, busy = busy, appointmentsJson
                = appointmentsJson, snackbar = snackbar)
          }
          // The photo strip is emitted only when at least one photo exists, so an empty scan shows
          // only the icon and controls.
          if (photos.isNotEmpty()) {
            item {
              PhotoStrip(photos, photoStrings)
            }
          }

          // The header, calendar actions, spacer and rows all depend on having at least one
          // appointment; with none, none of them appear.
          if (appointments.isNotEmpty()) {
            item {
              AppointmentsHeader(appointments, appointmentsJson)
            }
            item {
              CalendarActions(context, activity, appointments, reminderMinutes, scope,
                  calendarPermission, snackbar)
            }
            item {
              Spacer(Modifier.height(4.dp))
            }
            // Keying rows by id keeps each row's state, such as the one being edited, attached to
            // the same appointment when the list is reordered or shortened; ids must be unique,
            // since Compose rejects duplicate keys.
            items(appointments, key = { it.id }) { appointment ->
              AppointmentRow(appointment, editingAppointmentId, appointmentsJson,
                  appointments, activity, reminderMinutes, scope, snackbar)
            }
          }
        }
      }
    }
  }
}
