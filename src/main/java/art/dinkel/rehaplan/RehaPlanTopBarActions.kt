/*
 * Renders the top bar actions of the scan screen from state holders and launchers passed into the
 * class. invoke draws nothing unless the screen is Scan. When it is, it shows a settings button,
 * an overflow button and a dropdown whose expansion is read from and written to menuOpen. Each
 * menu item first closes the menu, then navigates, starts a launcher, calls capture or
 * analyzePhotos, or resets stored data.
 */
package art.dinkel.rehaplan

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Top app bar actions of the scan screen: a settings button and an overflow menu
 * for capturing, picking and analyzing photos, opening settings and clearing the data.
 */
class RehaPlanTopBarActions(
    private val screen: RehaScreen,
    private val screenName: MutableState<String>,
    private val menuOpen: MutableState<Boolean>,
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val activity: MainActivity,
    private val pendingUriString: MutableState<String>,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
    private val photos: List<Uri>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val apiKey: MutableState<String>,
    private val appointmentsJson: MutableState<String>,
    private val appointments: List<RehaAppointment>,
    private val photoStrings: MutableState<List<String>>,
    private val snackbar: SnackbarHostState
) {
@Composable
fun invoke(topAppBar: RowScope) {
            // On any other screen no actions are added, so the row stays empty.
            if (screen == RehaScreen.Scan) {
                // Navigation works by writing the string "Settings" into screenName, and the
                // settings menu item below writes the same string.
                IconButton(onClick = { screenName.value = "Settings" }) { Icon(Icons.Default.Settings, "Settings") }
                IconButton(onClick = { menuOpen.value = true }, content = MainActivityComposables.overflowIcon)
                // expanded depends only on menuOpen, so the menu is closed both here on dismissal
                // and inside every item's click handler.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The menu is closed before capture runs; capture receives the permission
                    // launcher, the picture launcher and pendingUriString.
                    DropdownMenuItem(text = MainActivityComposables.captureText, onClick = {
                        menuOpen.value = false
                        capture(context, cameraPermission, activity, takePicture, pendingUriString)
                    })
                    DropdownMenuItem(text = MainActivityComposables.pickImagesText, onClick = {
                        menuOpen.value = false
                        pickImages.launch("image/*")
                    })
                    // The item is disabled when there are no photos or while busy is true, so a
                    // second analysis cannot start from this menu while one is running.
                    DropdownMenuItem(text = MainActivityComposables.analyzeText, enabled = photos.isNotEmpty() && !busy.value, onClick = {
                        menuOpen.value = false
                        analyzePhotos(scope, busy, context, photos, apiKey, snackbar, appointmentsJson)
                    })
                    DropdownMenuItem(text = MainActivityComposables.settingsText, onClick = { menuOpen.value = false; screenName.value = "Settings" })
                    // The item is enabled if either list has content, and clearing empties
                    // photoStrings and sets appointmentsJson to an empty string.
                    DropdownMenuItem(text = MainActivityComposables.clearText, enabled = photos.isNotEmpty() || appointments.isNotEmpty(), onClick = {
                        menuOpen.value = false
                        photoStrings.value = emptyList()
                        appointmentsJson.value = ""
                    })
                }
            }
        }
}
