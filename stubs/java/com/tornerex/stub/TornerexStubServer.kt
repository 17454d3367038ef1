// STAND-IN: a small working replacement for the Tornerex server, which can't be had here. It
// serves only the calls the app makes (TornerexAuthApi and HttpTornerexSyncApi), on loopback,
// with organisations, users and emergency contacts from tornerex-stub-data.json. Everything else
// is what it received: nothing is canned.
package com.tornerex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TornerexStubServer private constructor(private val server: HttpServer) {
    private val data = JSONObject(
        TornerexStubServer::class.java.getResource("/tornerex-stub-data.json")!!.readText()
    )
    private val loadedAt = System.currentTimeMillis()
    private val tokens = mutableMapOf<String, JSONObject>()
    /** Pushed records per path ("/trips", "/check-ins", "/incidents", "/media/complete"). */
    val records = mutableMapOf<String, MutableList<JSONObject>>()
    /** Uploaded bytes by object key. */
    val objects = mutableMapOf<String, ByteArray>()
    private val presigned = mutableSetOf<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                synchronized(this) { route(exchange) }
            } catch (error: Exception) {
                400 to (error.message ?: "Bad request")
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        if (method == "PUT" && path.startsWith(UPLOAD_PATH)) return upload(path.removePrefix(UPLOAD_PATH), exchange)
        if (method == "POST" && path == "/auth/login") return login(exchange.jsonBody())
        val user = exchange.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return 401 to "Invalid or expired token"
        return when {
            method == "POST" && path == "/auth/change-password" -> changePassword(user, exchange.jsonBody())
            method == "POST" && path == "/media/presign" -> presign(exchange.jsonBody())
            method == "POST" && path == "/media/complete" -> completeMedia(user, exchange.jsonBody())
            method == "POST" && path in REQUIRED_FIELDS -> store(user, path, exchange.jsonBody())
            method == "GET" && path == "/sync/pull" -> pull(user, exchange.requestURI.rawQuery.orEmpty())
            else -> 404 to "Not found"
        }
    }

    private fun login(body: JSONObject): Pair<Int, String> {
        val organisation = list("organisations").firstOrNull {
            it.getString("code").equals(body.optString("organisationCode").trim(), ignoreCase = true)
        } ?: return 401 to "Invalid organisation code"
        val user = list("users").firstOrNull {
            it.getString("tenantId") == organisation.getString("id") &&
                it.getString("email").equals(body.optString("email").trim(), ignoreCase = true) &&
                it.getString("password") == body.optString("password")
        } ?: return 401 to "Invalid credentials"
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return 200 to JSONObject()
            .put("accessToken", token)
            .put("tenantId", organisation.getString("id"))
            .put("userId", user.getString("id"))
            .put("userName", user.getString("name"))
            .put("email", user.getString("email"))
            .put("organisationCode", organisation.getString("code"))
            .put("userCode", user.getString("userCode"))
            .put("roles", user.getJSONArray("roles"))
            .put("mustChangePassword", user.getBoolean("mustChangePassword"))
            .toString()
    }

    private fun changePassword(user: JSONObject, body: JSONObject): Pair<Int, String> {
        if (user.getString("password") != body.optString("currentPassword")) {
            return 401 to "Current password is incorrect"
        }
        user.put("password", body.getString("newPassword")).put("mustChangePassword", false)
        return 200 to JSONObject().put("changed", true).toString()
    }

    /**
     * A repeated idempotency key answers duplicate; a client id stored under another key answers
     * 409 with the stored record; otherwise the record is kept with its server received time.
     */
    private fun store(user: JSONObject, path: String, body: JSONObject): Pair<Int, String> {
        REQUIRED_FIELDS.getValue(path).firstOrNull { body.optString(it).isBlank() }?.let {
            return 400 to "$it is required"
        }
        val stored = records.getOrPut(path) { mutableListOf() }
        val key = body.getString("idempotencyKey")
        stored.firstOrNull { it.getString("idempotencyKey") == key }?.let {
            return 200 to JSONObject().put("duplicate", true).put("serverReceivedTime", it.getString("serverReceivedTime")).toString()
        }
        val clientId = body.optString("clientGeneratedId").ifBlank { null }
        stored.firstOrNull { clientId != null && it.getString("id") == clientId }?.let {
            return 409 to it.toString()
        }
        val now = System.currentTimeMillis()
        val record = JSONObject(body.toString())
            .put("id", clientId ?: UUID.randomUUID().toString())
            .put("tenantId", user.getString("tenantId"))
            .put("userId", user.getString("id"))
            .put("server_received_time", now)
            .put("serverReceivedTime", Instant.ofEpochMilli(now).toString())
            .put("updatedAt", now)
        if (path == "/trips") record.put("status", "submitted")
        stored += record
        return 201 to record.toString()
    }

    private fun presign(body: JSONObject): Pair<Int, String> {
        val objectKey = "incidents/${body.getString("incidentId")}/${UUID.randomUUID()}-${body.getString("fileName")}"
        presigned += objectKey
        return 200 to JSONObject().put("uploadUrl", "$baseUrl$UPLOAD_PATH$objectKey").put("objectKey", objectKey).toString()
    }

    private fun upload(objectKey: String, exchange: HttpExchange): Pair<Int, String> {
        if (objectKey !in presigned) return 403 to "Upload URL was not issued"
        objects[objectKey] = exchange.requestBody.use { it.readBytes() }
        return 200 to ""
    }

    private fun completeMedia(user: JSONObject, body: JSONObject): Pair<Int, String> {
        val bytes = objects[body.getString("objectKey")] ?: return 400 to "Uploaded object not found"
        if (bytes.size.toLong() != body.getLong("sizeBytes")) return 400 to "Uploaded size does not match"
        body.put("idempotencyKey", "media:" + body.getString("objectKey"))
        return store(user, "/media/complete", body)
    }

    /**
     * Reference data (the user's organisation, its users and contacts), and for scope=all its trips;
     * serverTime is this server's clock when it took the pull.
     */
    private fun pull(user: JSONObject, query: String): Pair<Int, String> {
        val params = query.split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val scope = params["scope"]
        if (scope != "reference" && scope != "all") return 400 to "scope must be reference or all"
        val since = params["since"]?.toLong() ?: Long.MIN_VALUE
        val tenantId = user.getString("tenantId")
        val reference = loadedAt > since
        val answer = JSONObject()
            .put("serverTime", System.currentTimeMillis())
            .put("tenants", JSONArray(list("organisations").filter { reference && it.getString("id") == tenantId }))
            .put("users", JSONArray(list("users").filter { reference && it.getString("tenantId") == tenantId }
                .map { JSONObject(it.toString()).apply { remove("password") } }))
            .put("emergencyContacts", JSONArray(list("emergencyContacts").filter { reference && it.getString("tenantId") == tenantId }))
        if (scope == "all") {
            answer.put("trips", JSONArray(records["/trips"].orEmpty().filter {
                it.getString("tenantId") == tenantId && it.getLong("updatedAt") > since
            }))
        }
        return 200 to answer.toString()
    }

    private fun list(name: String): List<JSONObject> =
        data.getJSONArray(name).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun HttpExchange.jsonBody(): JSONObject = JSONObject(requestBody.use { it.readBytes().decodeToString() })

    companion object {
        private const val UPLOAD_PATH = "/media/upload/"
        private val REQUIRED_FIELDS = mapOf(
            "/trips" to listOf("clientGeneratedId", "destination", "purpose", "idempotencyKey"),
            "/check-ins" to listOf("tripId", "status", "idempotencyKey"),
            "/incidents" to listOf("clientGeneratedId", "tripId", "incidentType", "severity", "idempotencyKey"),
            "/media/complete" to listOf("incidentId", "mediaType", "objectKey"),
        )

        /** Listens on 127.0.0.1 only; port 0 takes a free one. */
        fun start(port: Int = 0): TornerexStubServer =
            TornerexStubServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}

/** Starts the stand-in by hand: the port is the first argument, or a free one. */
fun main(args: Array<String>) {
    val server = TornerexStubServer.start(args.firstOrNull()?.toInt() ?: 0)
    println("Tornerex stand-in server on ${server.baseUrl}")
}
