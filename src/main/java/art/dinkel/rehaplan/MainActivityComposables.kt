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
    val lambda3: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Menü") }
    val lambda4: @Composable () -> Unit = { Text("Direkt fotografieren") }
    val lambda5: @Composable () -> Unit = { Text("Aus Galerie/Download wählen") }
    val lambda6: @Composable () -> Unit = { Text("Blöcke lesen und Termine eintragen") }
    val lambda7: @Composable () -> Unit = { Text("Einstellungen") }
    val lambda8: @Composable () -> Unit = { Text("Alles löschen") }
}
