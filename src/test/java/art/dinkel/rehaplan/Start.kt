package art.dinkel.rehaplan

import android.content.Context
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import art.dinkel.rehaplan.stubs.CalendarStub
import art.dinkel.rehaplan.stubs.GroqStub
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (`mvn -q test-compile exec:exec`): starts the Groq stand-in and points `groq.url` at it,
 * then launches MainActivity under Robolectric as the launcher does, with the calendar stand-in
 * registered, and prints the texts of its first screen. Not part of the test run.
 */
fun main() {
    val groq = GroqStub.start()
    System.setProperty("groq.url", groq.url)
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    groq.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Robolectric.setupContentProvider(CalendarStub::class.java, CalendarContract.AUTHORITY)
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).use {
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        }
    }

    private fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
}
