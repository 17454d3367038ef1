package com.tornerex.fieldops.data.auth

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signs in and changes the password over HttpURLConnection. Each call blocks, so the public
 * methods switch to Dispatchers.IO. A failure carries the server's error text, or the network's
 * own exception, for AuthErrorMessages to turn into user-facing text.
 */
class TornerexAuthApi(
    private val baseUrl: String,
) {
    suspend fun login(
        organisationCode: String,
        email: String,
        password: String,
    ): Result<AuthSession> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("organisationCode", organisationCode)
                .put("email", email)
                .put("password", password)
            val json = JSONObject(post("/auth/login", null, body, "Sign in failed"))
            val roles = json.optJSONArray("roles") ?: JSONArray()
            AuthSession(
                accessToken = json.getString("accessToken"),
                tenantId = json.getString("tenantId"),
                userId = json.getString("userId"),
                userName = json.getString("userName"),
                email = json.getString("email"),
                organisationCode = json.getString("organisationCode"),
                userCode = json.getString("userCode"),
                roles = List(roles.length()) { roles.getString(it) },
                mustChangePassword = json.optBoolean("mustChangePassword", false),
            )
        }
    }

    // The token is sent as it is, so a null token reaches the server as "Bearer null".
    suspend fun changePassword(
        token: String?,
        currentPassword: String,
        newPassword: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("currentPassword", currentPassword)
                .put("newPassword", newPassword)
            post("/auth/change-password", "Bearer $token", body, "Password could not be changed")
            Unit
        }
    }

    /**
     * Returns the success body. A non-2xx answer throws with the server's text, or the fallback
     * when the body is blank; network failures propagate as thrown.
     */
    private fun post(path: String, authorization: String?, body: JSONObject, fallback: String): String {
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            if (authorization != null) setRequestProperty("authorization", authorization)
            setRequestProperty("content-type", "application/json")
            doOutput = true
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        if (status !in 200..299) throw IOException(text.ifBlank { fallback })
        return text
    }
}
