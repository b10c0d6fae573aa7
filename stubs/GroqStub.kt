package art.dinkel.rehaplan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Groq's chat-completions server (a vision LLM), which can't be reached here. A local
 * HTTP server on 127.0.0.1 that takes GroqClient's request (POST /openai/v1/chat/completions, Bearer
 * key, messages with one `image_url` data-URL part per page) and answers in Groq's reply shape. In
 * place of the LLM it reads each page with Debian's `tesseract` OCR (`-l deu`) and builds the
 * `{"appointments":[…]}` content from the recognised lines: "Termine für <Tag>, DD.MM.YYYY" sets the
 * date, a line starting with a time ("9.30 Uhr …") is one appointment. Point GroqClient at it with
 * the system property `groq.url` = [url].
 */
class GroqStub private constructor(private val server: HttpServer) {
    val url get() = "http://127.0.0.1:${server.address.port}/openai/v1/chat/completions"

    fun stop() = server.stop(0)

    companion object {
        fun start(): GroqStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/openai/v1/chat/completions") { exchange -> exchange.use(::answer) }
            server.start()
            return GroqStub(server)
        }
    }
}

private val heading = Regex("Termine für \\S+,? (\\d{2})\\.(\\d{2})\\.(\\d{4})")
private val row = Regex("^(\\d{1,2})[.:](\\d{2}) Uhr\\s+(.+)$")
private val place = Regex("\\b(Raum|Speisesaal|Wartezone)\\b.*$")
private val staff = Regex("\\b(Frau|Herr) \\S+")

private fun answer(exchange: HttpExchange) {
    val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
    val (code, body) = when {
        exchange.requestMethod != "POST" -> 405 to error("Method not allowed")
        key.isEmpty() -> 401 to error("Invalid API Key")
        else -> 200 to reply(JSONObject(exchange.requestBody.readBytes().decodeToString()))
    }
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message)).toString()

private fun reply(request: JSONObject): String {
    val messages = request.getJSONArray("messages")
    val lines = (0 until messages.length()).flatMap { i ->
        val content = messages.getJSONObject(i).optJSONArray("content") ?: JSONArray()
        (0 until content.length()).map(content::getJSONObject).filter { it.optString("type") == "image_url" }
    }.flatMap { ocr(it.getJSONObject("image_url").getString("url").substringAfter("base64,")) }

    val appointments = JSONArray()
    var date: String? = null
    lines.forEach { line ->
        heading.find(line)?.let { m -> date = m.groupValues.let { "${it[3]}-${it[2]}-${it[1]}" } }
        val (hour, minute, rest) = row.find(line)?.destructured ?: return@forEach
        if (date == null) return@forEach
        val room = place.find(rest)?.value
        val person = staff.find(rest)?.value
        val title = rest.removeSuffix(room.orEmpty()).replace(person.orEmpty(), "").replace(Regex("\\s+"), " ").trim()
        appointments.put(JSONObject().put("date", date).put("start_time", "${hour.padStart(2, '0')}:$minute")
            .put("end_time", JSONObject.NULL).put("title", title).put("room", room ?: JSONObject.NULL)
            .put("staff", person ?: JSONObject.NULL).put("note", JSONObject.NULL).put("confidence", 0.8))
    }
    val content = JSONObject().put("appointments", appointments).toString()
    return JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0)
        .put("message", JSONObject().put("role", "assistant").put("content", content)))).toString()
}

/** The page's text lines as tesseract reads them. */
private fun ocr(base64: String): List<String> {
    val image = File.createTempFile("groq-stub-", ".img").apply { writeBytes(Base64.getDecoder().decode(base64)) }
    try {
        val process = ProcessBuilder("tesseract", image.path, "stdout", "-l", "deu", "--psm", "6")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return process.inputStream.bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
            .also { process.waitFor() }
    } finally {
        image.delete()
    }
}
