/*
 * Sends one signed JSON POST per call on the IO dispatcher and returns the response body as text.
 * The body is serialized once, and those same bytes are both signed and sent. The public id,
 * request time and hex HMAC travel as headers, and any status outside 200..299 becomes an
 * IOException.
 */
package io.almetro.internal.network

import com.google.gson.Gson
import io.almetro.config.AlmeTroConfig
import io.almetro.runtime.Clock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApiClient(private val config: AlmeTroConfig, private val clock: Clock) {
    private val gson = Gson()

    suspend fun post(path: String, dto: Any): String = withContext(Dispatchers.IO) {
        val body = gson.toJson(dto)
        // The same time string goes into both the signed input and the header, so the server can
        // recompute the MAC.
        val requestTime = clock.now().toString()
        // A new Mac is created per call, so concurrent posts never share one Mac's state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(config.secretKey.toByteArray(), "HmacSHA256"))
        // Lowercase hex of the 32-byte HMAC-SHA256 over time followed by body, always 64
        // characters. For example, time 1000 and body {} sign the string 1000{}.
        val signature = mac.doFinal((requestTime + body).toByteArray()).joinToString("") { "%02x".format(it) }
        // URI.resolve keeps the base path only when it ends in a slash: .../v1/ plus heartbeat
        // gives .../v1/heartbeat, but .../v1 gives .../heartbeat.
        val connection = URI(config.baseUrl).resolve(path).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty(ApiConstants.PUBLIC_ID_HEADER, config.publicId)
        connection.setRequestProperty(ApiConstants.REQUEST_TIME, requestTime)
        connection.setRequestProperty(ApiConstants.SIGNATURE_HEADER, signature)
        connection.outputStream.use { it.write(body.toByteArray()) }
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $path")
        connection.inputStream.bufferedReader().use { it.readText() }
    }
}
