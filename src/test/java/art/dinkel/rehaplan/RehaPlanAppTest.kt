/*
 * Starts the real MainActivity through ActivityScenario for each test and drives the app through
 * its Compose nodes. Before launch, launch() writes the key into the same preferences file the app
 * reads. Camera and picker results are delivered with shadow receiveResult, and permissions are
 * granted on the application and then reported to the activity. tearDown closes scenario, so every
 * test must call launch, directly or through analyzed, before anything else.
 */
package art.dinkel.rehaplan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import art.dinkel.rehaplan.stubs.CalendarStub
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * One test per job of the app, started from MainActivity as Android starts it; the camera, the
 * picker and the permission dialogs are answered the Robolectric way, Groq by a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class RehaPlanAppTest {
    /**
     * The activity sets its own content, so the rule only finds nodes and waits for them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Same file name and keys as RehaPlanApp reads, so tests can preset values and read back what
     * the settings screen stored.
     */
    private val prefs = app.getSharedPreferences("rehaplan", Context.MODE_PRIVATE)
    private val groq = MockWebServer()
    /**
     * An uninitialized scenario makes tearDown throw UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        groq.start()
        // Points GroqClient at the mock server through the same property GroqClientTest uses.
        System.setProperty("groq.url", groq.url("/openai/v1/chat/completions").toString())
    }

    @After
    fun tearDown() {
        scenario.close()
        groq.shutdown()
    }

    private fun launch(key: String = "") {
        // commit writes synchronously, so the key is in place before the activity reads it; the
        // default empty key gives the missing-key state.
        prefs.edit().putString("groq_key", key).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun activity(): MainActivity {
        // onActivity runs the block on the main thread before returning, so the variable is set
        // when it is returned.
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Substring matching lets snackbar texts and longer labels count; fetchSemanticsNodes returns
     * an empty list instead of failing when nothing matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to ten seconds, since snackbars and the Groq request finish in coroutines after the
     * click.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    /**
     * The three bytes are not an image; only the uri and the photo count matter in these tests.
     */
    private fun image(name: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) })

    /** Answers the activity's last launched intent, as the camera or the picker would. */
    private fun answer(result: Intent?) {
        val shadow = shadowOf(activity())
        // nextStartedActivityForResult consumes the launched intent, and the result is answered
        // with RESULT_OK and the given data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        // Waits for the recomposition caused by the result before the caller asserts.
        compose.waitForIdle()
    }

    private fun grantRequested(vararg permissions: String) {
        // Grants on the application first, so later checkSelfPermission calls pass, and then
        // reports the grant under the last request code so the matching launcher's callback runs.
        shadowOf(app).grantPermissions(*permissions)
        activity().onRequestPermissionsResult(shadowOf(activity()).lastRequestedPermission.requestCode, arrayOf(*permissions),
            IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        compose.waitForIdle()
    }

    private fun pick(vararg uris: Uri) {
        // Exact-text match, so only the node with the full label is clicked.
        click("Aus Galerie/Download wählen (großer Block)")
        // Several uris travel as ClipData: the first in newRawUri, the rest as added items; with a
        // single uri, drop(1) adds nothing.
        answer(Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } })
    }

    /** Groq's reply lists the lunch first; the app must list it second. */
    private fun analyzed() {
        // A key is preset, so the request passes the key check and reaches the mock server.
        launch("gsk-test")
        // Start times use the "11.45 Uhr" form with a dot, which the parser has to read.
        val rows = JSONArray()
            .put(JSONObject().put("date", "2026-06-30").put("start_time", "11.45 Uhr").put("title", "Mittagessen").put("room", "Speisesaal 1"))
            .put(JSONObject().put("date", "2026-06-30").put("start_time", "9.30 Uhr").put("title", "Einzelgymnastik")
                .put("room", "Raum 146").put("staff", "Frau Adler"))
        val content = JSONObject().put("appointments", rows).toString()
        groq.enqueue(MockResponse().setBody(JSONObject().put("choices", JSONArray().put(JSONObject()
            .put("message", JSONObject().put("content", content)))).toString()))
        pick(image("seite1.jpg"))
        click("Blöcke lesen und Termine eintragen")
        // "2 Termine erkannt." is analyzePhotos' success text with the parsed list size.
        waitFor("2 Termine erkannt.")
    }

    @Test
    fun startShowsScanScreen() {
        launch()
        compose.onNodeWithText("Groq-Key fehlt – unter Einstellungen eintragen").assertExists()
        // Substring match, since more text follows the photo count.
        compose.onNodeWithText("Fotos: 0.", substring = true).assertExists()
    }

    @Test
    fun settingsKeepKeyAcrossRestartAndBackReturnsToScan() {
        launch()
        click("Einstellungen")
        compose.onNode(hasSetTextAction()).performTextInput("gsk-123")
        compose.onNodeWithContentDescription("Zurück").performClick()
        // After recreation the key comes back from the preferences, shown with the 15-minute
        // reminder.
        scenario.recreate()
        compose.onNodeWithText("Groq-Key gespeichert · Erinnerung: 15 Min. vorher").assertExists()
        assertEquals("gsk-123", prefs.getString("groq_key", null))
    }

    @Test
    fun settingsKeepReminderAndSystemBackReturnsToScan() {
        prefs.edit().putInt("reminder_minutes", 20).commit()
        launch("gsk-1")
        // The test expects a stored 20 to be shown as 15, as returned by normalizeReminderMinutes.
        compose.onNodeWithText("Groq-Key gespeichert · Erinnerung: 15 Min. vorher").assertExists()
        click("Einstellungen")
        reminderOptionsMinutes.forEach { compose.onNodeWithText(reminderLabel(it)).assertExists() }
        click("1 Std. vorher")
        // The system back press reaches BackHandler, which is enabled only on the settings screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Groq-Key gespeichert · Erinnerung: 1 Std. vorher").assertExists()
        // The choice is in the preferences already, without any explicit save.
        assertEquals(60, prefs.getInt("reminder_minutes", 0))
    }

    @Test
    fun cameraAsksPermissionThenAddsPhoto() {
        launch()
        // A fresh app has no camera permission, so the click first asks for it.
        click("Direkt fotografieren (kleiner Block)")
        grantRequested(Manifest.permission.CAMERA)
        // peek leaves the intent in place for answer() to consume.
        val intent = shadowOf(activity()).peekNextStartedActivityForResult().intent
        assertEquals("android.media.action.IMAGE_CAPTURE", intent.action)
        // TakePicture reports success on RESULT_OK without data, and the pending uri becomes the
        // first photo.
        answer(null)
        compose.onNodeWithText("Fotos: 1.", substring = true).assertExists()
    }

    @Test
    fun galleryAddsEveryPickedImage() {
        launch()
        pick(image("a.jpg"), image("b.jpg"))
        compose.onNodeWithText("Fotos: 2.", substring = true).assertExists()
    }

    @Test
    fun photoStripRemovesPage() {
        launch()
        pick(image("a.jpg"), image("b.jpg"))
        compose.onNodeWithContentDescription("Seite 1 entfernen").performClick()
        compose.onNodeWithText("Fotos: 1.", substring = true).assertExists()
        // After removing the first of two pages, the remaining page is relabelled "Seite 1".
        compose.onNodeWithText("Seite 2").assertDoesNotExist()
    }

    @Test
    fun analyzeListsAppointmentsByStart() {
        analyzed()
        // " Uhr" matches only the rows' date and time lines, in display order, which shows the
        // 9:30 row before the 11:45 row.
        val texts = compose.onAllNodesWithText(" Uhr", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("Dienstag, 30.06.2026 · 09:30 Uhr", "Dienstag, 30.06.2026 · 11:45 Uhr"), texts)
    }

    @Test
    fun analyzeWithoutKeyShowsMessage() {
        launch()
        pick(image("a.jpg"))
        compose.onNodeWithContentDescription("Menü").performClick()
        // Combining the matchers clicks the enabled menu node; the missing key then fails inside
        // GroqClient before any request is sent.
        compose.onNode(hasText("Blöcke lesen und Termine eintragen") and isEnabled()).performClick()
        waitFor("Groq API Key fehlt.")
        assertEquals(0, groq.requestCount)
    }

    @Test
    fun reviewShowsFieldsAndTogglesSelection() {
        analyzed()
        compose.onNodeWithText("2 Termine, 2 ausgewählt").assertExists()
        compose.onNodeWithText("Raum 146 · Frau Adler").assertExists()
        // The first toggleable node is the checkbox of the first row, the 9:30 appointment after
        // sorting.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("2 Termine, 1 ausgewählt").assertExists()
        compose.onNodeWithText("Keine").performClick()
        compose.onNodeWithText("2 Termine, 0 ausgewählt").assertExists()
    }

    @Test
    fun editRejectsEmptyTitleThenSaves() {
        analyzed()
        compose.onAllNodesWithContentDescription("Bearbeiten").onFirst().performClick()
        // Index 3 is the title field, following the editLabels order of date, start, end and
        // title.
        val title = compose.onAllNodes(hasSetTextAction())[3]
        title.performTextClearance()
        click("Speichern")
        // updateAppointmentFromUserInput's failure message is shown under the fields, and the form
        // stays open.
        compose.onNodeWithText("Titel fehlt").assertExists()
        title.performTextInput("Rückenschule")
        click("Speichern")
        waitFor("Termin aktualisiert.")
        compose.onNodeWithText("Rückenschule").assertExists()
        compose.onNodeWithText("Einzelgymnastik").assertDoesNotExist()
    }

    @Test
    fun deleteRemovesRow() {
        analyzed()
        compose.onAllNodesWithContentDescription("Löschen").onFirst().performClick()
        waitFor("Termin gelöscht.")
        // Deleting the first row leaves only the lunch row, which is still selected.
        compose.onNodeWithText("1 Termine, 1 ausgewählt").assertExists()
        compose.onNodeWithText("Einzelgymnastik").assertDoesNotExist()
    }

    @Test
    fun rowOpensCalendarApp() {
        analyzed()
        compose.onAllNodesWithContentDescription("In der Kalender-App öffnen").onFirst().performClick()
        val intent = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals("Einzelgymnastik", intent.getStringExtra(CalendarContract.Events.TITLE))
        // The default reminder of 15 minutes is passed in the minutes extra.
        assertEquals(15, intent.getIntExtra("minutes", 0))
    }

    @Test
    fun writeToCalendarAsksPermissionsAndCounts() {
        analyzed()
        compose.onNodeWithText("Termine in den Kalender schreiben", substring = true).performClick()
        grantRequested(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // No calendar provider is registered yet, so the count is 0 and the message says nothing
        // was written.
        waitFor("Kein beschreibbarer Kalender gefunden")
        // Registered only after the first attempt; the permissions are already held, so the second
        // click writes directly.
        val calendar = Robolectric.setupContentProvider(CalendarStub::class.java, CalendarContract.AUTHORITY)
        // Deselects the 9:30 row, so only lunch is written.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("Termine in den Kalender schreiben", substring = true).performClick()
        waitFor("1 Termine in den Kalender eingetragen.")
        assertEquals("Mittagessen", calendar.tables.getValue("events").single()[CalendarContract.Events.TITLE])
        assertEquals(15, calendar.tables.getValue("reminders").single()[CalendarContract.Reminders.MINUTES])
    }

    @Test
    fun menuClearsEverything() {
        analyzed()
        compose.onNodeWithContentDescription("Menü").performClick()
        click("Alles löschen")
        compose.onNodeWithText("Fotos: 0.", substring = true).assertExists()
        // Clearing removes the photos and the appointment rows alike.
        compose.onNodeWithText("Mittagessen").assertDoesNotExist()
    }

    @Test
    fun scanSurvivesRecreation() {
        analyzed()
        // Photos and appointmentsJson are saveable, so both survive the recreation.
        scenario.recreate()
        compose.onNodeWithText("Fotos: 1.", substring = true).assertExists()
        compose.onNodeWithText("2 Termine, 2 ausgewählt").assertExists()
    }
}
