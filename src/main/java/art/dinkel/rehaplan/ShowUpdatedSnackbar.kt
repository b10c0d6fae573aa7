/*
 * Suspends while the snackbar host shows a fixed update notice.
 */
package art.dinkel.rehaplan

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUpdatedSnackbar(snackbar: SnackbarHostState) { snackbar.showSnackbar("Termin aktualisiert.") }
