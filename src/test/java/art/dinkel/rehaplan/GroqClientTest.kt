/*
 * Runs Robolectric tests of GroqClient.parsePlan against a MockWebServer. setUp starts the server
 * and then points the client at it through the groq.url system property. Two small files in the
 * cache directory serve as the uploaded pages. The tests cover the input checks that fail before
 * any request, an error reply, and the request's shape together with the parsing of a reply.
 */
package art.dinkel.rehaplan

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroqClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * The two pages have different bytes and lengths, so the order of the image parts in the
     * request can be checked.
     */
    private val pages = listOf(byteArrayOf(1, 2), byteArrayOf(3, 4, 5)).mapIndexed { i, bytes ->
        Uri.fromFile(File(context.cacheDir, "seite$i.jpg").apply { writeBytes(bytes) })
    }

    @Before
    fun setUp() {
        server.start()
        // Set after start, because server.url needs the port the server was given.
        System.setProperty("groq.url", server.url("/openai/v1/chat/completions").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Returns the thrown exception's message, or null when parsePlan succeeds.
     */
    private fun failure(key: String, uris: List<Uri>) =
        runBlocking { runCatching { GroqClient(context).parsePlan(key, uris) } }.exceptionOrNull()?.message

    @Test
    fun blankKeyOrNoPagesFailBeforeAnyRequest() {
        // A key of a single space counts as missing.
        assertEquals("Groq API Key fehlt.", failure(" ", pages))
        assertEquals("Bitte mindestens eine Planseite fotografieren.", failure("gsk-1", emptyList()))
        // Neither failing call reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun errorReplyFailsWithItsCode() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"message":"Invalid API Key"}}"""))
        // The expected message carries the status code and the raw body unchanged.
        assertEquals("Groq Fehler 401: {\"error\":{\"message\":\"Invalid API Key\"}}", failure("gsk-1", pages))
    }

    @Test
    fun requestCarriesKeyTextThenOnePartPerPage() {
        val content = """{"appointments":[{"date":"2026-06-30","start_time":"9.30 Uhr","title":"Einzelgymnastik"}]}"""
        // The reply uses the chat completions shape, with the appointments JSON as a string in
        // choices[0].message.content.
        server.enqueue(MockResponse().setBody(JSONObject().put("choices", org.json.JSONArray().put(JSONObject()
            .put("message", JSONObject().put("content", content)))).toString()))
        val parsed = runBlocking { GroqClient(context).parsePlan("gsk-1", pages) }
        assertEquals(listOf("Einzelgymnastik"), parsed.map { it.title })

        val request = server.takeRequest()
        assertEquals("Bearer gsk-1", request.getHeader("Authorization"))
        // Reads the content parts of the second message in the request body.
        val parts = JSONObject(request.body.readUtf8()).getJSONArray("messages").getJSONObject(1).getJSONArray("content")
        assertEquals("text", parts.getJSONObject(0).getString("type"))
        // Every part after the leading text part is one image_url per page, in page order.
        val urls = (1 until parts.length()).map { parts.getJSONObject(it).getJSONObject("image_url").getString("url") }
        val expected = listOf(byteArrayOf(1, 2), byteArrayOf(3, 4, 5))
            .map { "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
        assertEquals(expected, urls)
    }
}
