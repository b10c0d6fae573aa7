/*
 * Turns photographed treatment-plan pages into appointments by sending them, together with fixed
 * German extraction instructions, to a Groq chat-completions endpoint and parsing the model's JSON
 * reply. parsePlan reads every image Uri through the content resolver and embeds it as a base64
 * data URL after the user prompt. It then posts a system-plus-user message body synchronously on
 * the IO dispatcher. The text of the first reply choice goes to RehaJsonParser.parseAppointments.
 * The companion's prompts define the JSON shape that this parser receives.
 */
package art.dinkel.rehaplan

import android.content.Context
import android.net.Uri
import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class GroqClient(private val context: Context, private val http: OkHttpClient = OkHttpClient()) {
    /**
     * Blocking file reads and the network call run on Dispatchers.IO, so callers may start it from
     * the main thread. Failures surface as exceptions: IllegalArgumentException from require,
     * IllegalStateException from error, or a JSONException when the reply lacks the expected keys.
     */
    suspend fun parsePlan(apiKey: String, imageUris: List<Uri>): List<RehaAppointment> = withContext(Dispatchers.IO) {
        require(apiKey.isNotBlank()) { "Groq API Key fehlt." }
        require(imageUris.isNotEmpty()) { "Bitte mindestens eine Planseite fotografieren." }

        // The content array holds the text part first, then one image part per Uri in list order,
        // so the pages of a plan reach the model in the sequence they were photographed.
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", USER_PROMPT))
        imageUris.forEach { uri ->
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Bild konnte nicht gelesen werden: $uri")
            // NO_WRAP keeps the data URL on one line. Base64 grows the data by about a third, so a
            // 3 MB photo becomes roughly 4 MB of text.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The MIME type is always declared as JPEG, whatever format the file actually has.
            content.put(JSONObject()
                .put("type", "image_url")
                .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64"))
            )
        }

        // Temperature 0 asks for repeatable output. max_tokens 4096 caps the reply, so a very long
        // plan can be cut off mid-JSON and fail in the parser.
        val body = JSONObject()
            .put("model", "meta-llama/llama-4-scout-17b-16e-instruct")
            .put("temperature", 0)
            .put("max_tokens", 4096)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
                .put(JSONObject().put("role", "user").put("content", content))
            )
            .toString()
            .toRequestBody("application/json".toMediaType())

        // The JVM system property groq.url points the client at another server (stubs/ has one).
        val req = Request.Builder()
            .url(System.getProperty("groq.url", "https://api.groq.com/openai/v1/chat/completions"))
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()

        // execute() blocks the IO thread until the response arrives, and use closes the response
        // afterwards.
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // The body is read before the status check so that the error message can carry up to
            // 400 characters of the server's explanation.
            if (!res.isSuccessful) error("Groq Fehler ${res.code}: ${text.take(400)}")
            // Follows the OpenAI-compatible shape choices[0].message.content. An empty choices
            // array or a missing key throws here.
            val content = JSONObject(text)
                .getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
            // As the last expression of the use block, this list becomes the return value of
            // parsePlan.
            RehaJsonParser.parseAppointments(content)
        }
    }

    companion object {
        /**
         * Raw string without trimIndent, so its leading and trailing newlines are sent as well. It
         * fixes the JSON schema. It asks for null staff, room or end time when the row lacks them,
         * and for confidence of 0.7 or less on uncertain readings. It also lists notices that must
         * not become appointments.
         */
        const val SYSTEM_PROMPT = """
Du bist ein präziser OCR- und Tabellenparser für deutsche Klinik-/Reha-Behandlungspläne.

Arbeite streng tabellarisch. Die Planseiten haben normalerweise diese Spalten:
Beginn | Leistung | Mitarbeiter | Ort | Hinweis

Ziel: Kalendertermine extrahieren, aber KEINE allgemeinen Tageshinweise, Angebote, Öffnungszeiten oder Postfach-Hinweise als Termine erfinden.

Antworte ausschließlich mit gültigem JSON, ohne Markdown, ohne Erklärung:
{"appointments":[{"date":"YYYY-MM-DD","start_time":"HH:mm","end_time":null,"title":"...","room":"...","staff":"...","note":"...","confidence":0.0}]}

Pflichtregeln:
1. Eine Seite kann mehrere Tagesabschnitte enthalten. Jede Überschrift wie "Termine für Dienstag, 30.06.2026" startet einen neuen Datumsbereich. Der Datumsbereich endet direkt vor der nächsten solchen Überschrift.
2. Ein Kalendertermin braucht eine konkrete Uhrzeit in der Spalte "Beginn", z.B. "7.20 Uhr", "9.30 Uhr", "13.30 Uhr". Zeitbereiche in Fließtext wie "7.30 bis 21.30 Uhr" sind Öffnungszeiten und KEINE Termine.
3. Verwende für ein JSON-Objekt nur Werte aus derselben horizontalen Tabellenzeile. Nie Raum, Mitarbeiter oder Hinweis aus Nachbarzeilen übernehmen.
4. Wenn in derselben Terminzeile kein Mitarbeiter steht: staff=null. Wenn in derselben Terminzeile kein Ort steht: room=null.
5. "Wartezone vor Raum ..." ist ein Hinweis zur Terminzeile, nicht der Ort. Der Ort bleibt die eigentliche Ort-Spalte, z.B. "Raum 146".
6. Mahlzeiten sind echte Termine, wenn sie links eine Beginn-Uhrzeit haben: Frühstück, Mittagessen, Abendessen. Raum meist "Speisesaal 1", staff=null.
7. Räume exakt schreiben: "Raum 146", "Raum 128b/c", "Raum 111", "Speisesaal 1". Nicht normalisieren.
8. Wenn Endzeit nicht explizit in derselben Terminzeile steht: end_time=null.
9. Bei unsicherer Lesung: Feld null lassen oder note mit "unsicher:" ergänzen und confidence <= 0.7.

Niemals als Kalendertermin ausgeben, auch wenn irgendwo eine Uhrzeit im Text steht:
- Freie Sporttherapie / Raum 150
- Freies Training ab 17.30 Uhr oder Trainingszeiten am Wochenende
- Kniependeln / Wartezone 150
- Bei freier Zeiteinteilung / 2x täglich / schriftliche Anleitung
- Optimierungsvorschläge oder Patientendialog-Zeitfenster
- Neuer Plan? / Pforte/Empfang
- Bitte gegen 10.00 Uhr ins Postfach schauen
- Öffnungszeiten, Bewegungsbad selbständig nutzen, Geräte/Laken-Hinweise

Konkretes Beispiel für den sichtbaren Plan:
- Unter "Termine für Dienstag, 30.06.2026" sind echte Termine: 7.20 Frühstück Speisesaal 1; 9.30 Einzelgymnastik Frau Adler Raum 146, note Wartezone vor Raum 150; 10.40 Extension Lendenwirbelsäule mit Mikrowel Frau Berger Raum 128b/c; 11.45 Mittagessen Speisesaal 1; 13.30 Stressbewältigung 1 Frau Conrad Raum 137; 15.00 Progressive Muskelentspannung Einführung Frau Conrad Raum 111; 17.50 Abendessen Speisesaal 1.
- Die folgenden Zeilen vor den echten Dienstag-Terminen sind KEINE Termine: Freie Sporttherapie, Freies Training, Kniependeln, freie Zeiteinteilung, Patientendialog, Neuer Plan, Postfach-Hinweis.
- Unter "Termine für Mittwoch, 01.07.2026" sind auf der sichtbaren Seite nur Hinweise/Angebote ohne konkrete Terminzeile sichtbar; daraus keine Termine erzeugen.
"""

        /**
         * Merging days that continue across pages and removing duplicate rows are left to the
         * model; parsePlan itself does neither.
         */
        const val USER_PROMPT = """
Lies alle hochgeladenen Planseiten vollständig. Erkenne alle Datumsüberschriften und extrahiere nur echte Kalendertermine nach dem Systemprompt. Wenn ein Tag auf der nächsten Seite weitergeht, führe die Termine zusammen und dedupliziere gleiche Zeilen.
"""
    }
}
