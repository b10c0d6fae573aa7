/*
 * Holds the overflow icon and the text of each menu entry as constant composable lambdas, so a
 * menu can pass them straight into its slots.
 */
package art.dinkel.rehaplan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The overflow button's icon and the menu texts of RehaPlanTopBarActions.
 */
internal object MainActivityComposables {
    /**
     * "Menü" is the content description that the UI tests use to open the menu.
     */
    val overflowIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Menü") }
    val captureText: @Composable () -> Unit = { Text("Direkt fotografieren") }
    val pickImagesText: @Composable () -> Unit = { Text("Aus Galerie/Download wählen") }
    val analyzeText: @Composable () -> Unit = { Text("Blöcke lesen und Termine eintragen") }
    val settingsText: @Composable () -> Unit = { Text("Einstellungen") }
    val clearText: @Composable () -> Unit = { Text("Alles löschen") }
}
