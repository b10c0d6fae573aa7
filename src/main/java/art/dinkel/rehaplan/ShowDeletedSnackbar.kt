/*
 * Suspends while the snackbar host shows a fixed deletion notice.
 */
package art.dinkel.rehaplan

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDeletedSnackbar(snackbar: SnackbarHostState) { snackbar.showSnackbar("Termin gelöscht.") }
