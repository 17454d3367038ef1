/*
 * Sends queued sync records to a REST server and pulls server-side changes back, with all network
 * work on the IO dispatcher. `push` chooses a handler by entity type: trips, check-ins and
 * incidents become JSON POST bodies, while media goes through a presign request, an optional
 * direct PUT of the file and a completion POST. `pullUpdates` builds a scoped GET and turns each
 * returned array into a list of plain maps. Every server call except the raw file PUT goes through
 * `request`, which returns the status and body text instead of throwing on non-2xx codes.
 */
package com.tornerex.fieldops.data.sync

import com.tornerex.fieldops.data.local.SyncEntityType
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each relative path is appended to `baseUrl` after its trailing slashes are trimmed, so the base
 * may end with or without a slash.
 */
class HttpTornerexSyncApi(
    private val baseUrl: String,
) : TornerexSyncApi {

    override suspend fun push(
        authToken: String,
        item: SyncQueueRecord,
    ): PushResponse = withContext(Dispatchers.IO) {
        // Any exception thrown inside, such as a missing payload key, an I/O error or a failed
        // media PUT, becomes `Failed` carrying the exception message or a generic fallback.
        runCatching {
            when (item.entityType) {
                SyncEntityType.Trip -> postJson(authToken, "/trips", item.toTripBody())
                SyncEntityType.CheckIn -> postJson(authToken, "/check-ins", item.toCheckInBody())
                SyncEntityType.Incident -> postJson(authToken, "/incidents", item.toIncidentBody())
                SyncEntityType.MediaAttachment -> uploadMedia(authToken, item)
                // These types are acknowledged locally with no network call and no server time.
                SyncEntityType.Tenant,
                SyncEntityType.User -> PushResponse.Accepted(null)
                SyncEntityType.AuditEvent -> PushResponse.Accepted(null)
            }
        }.getOrElse { error ->
            PushResponse.Failed(error.message ?: "Sync request failed")
        }
    }

    override suspend fun pullUpdates(
        authToken: String,
        sinceMillis: Long?,
        scope: PullScope,
    ): PullBatch = withContext(Dispatchers.IO) {
        val path = when (scope) {
            // `querySince` adds the since parameter only when a timestamp exists: 1000 gives
            // "/sync/pull?scope=reference&since=1000", and null gives just
            // "/sync/pull?scope=reference".
            PullScope.ReferenceData -> "/sync/pull?scope=reference${sinceMillis.querySince()}"
            PullScope.All -> "/sync/pull?scope=all${sinceMillis.querySince()}"
        }
        val response = request("GET", path, authToken)
        // A 404 is read as nothing to pull and yields a default `PullBatch` rather than an error.
        if (response.statusCode == 404) {
            return@withContext PullBatch()
        }
        // Other non-2xx codes throw `IllegalStateException`, which is not caught here and so
        // reaches the caller.
        if (response.statusCode !in 200..299) {
            error(response.body.ifBlank { "Pull failed" })
        }
        // A body that is not a JSON object is parsed as an empty object, so every list comes back
        // empty.
        response.body.toPullBatch()
    }

    private fun postJson(
        authToken: String,
        path: String,
        body: JSONObject,
    ): PushResponse {
        val response = request("POST", path, authToken, body.toString(), "application/json")
        return when (response.statusCode) {
            // The raw body is kept as the reason, and the same body parsed into a map is the
            // server record, or an empty map if it is not JSON.
            409 -> PushResponse.Conflict(
                reason = response.body.ifBlank { "Server conflict" },
                serverRecord = response.body.safeJsonObject().toMap(),
            )
            in 200..299 -> {
                val json = response.body.safeJsonObject()
                when {
                    // Both outcomes carry the server receive time when the response holds one,
                    // otherwise null.
                    json.optBoolean("duplicate", false) -> PushResponse.Duplicate(json.findServerReceivedTime())
                    else -> PushResponse.Accepted(json.findServerReceivedTime())
                }
            }
            else -> PushResponse.Failed(response.body.ifBlank { "Server rejected record" })
        }
    }

    private fun uploadMedia(
        authToken: String,
        item: SyncQueueRecord,
    ): PushResponse {
        // Required keys are read with `getString`/`getLong`, so an incomplete payload throws and
        // `push` turns it into `Failed`.
        val payload = JSONObject(item.payloadJson)
        val file = File(payload.getString("local_file_path"))
        // The check happens before any request, so a missing file costs no network call.
        if (!file.exists()) {
            return PushResponse.Failed("Local media file is missing")
        }

        val presignResponse = request(
            method = "POST",
            path = "/media/presign",
            authToken = authToken,
            body = JSONObject()
                .put("incidentId", payload.getString("owner_id"))
                .put("mediaType", payload.getString("media_type"))
                .put("fileName", file.name)
                .put("mimeType", payload.getString("mime_type"))
                .toString(),
            contentType = "application/json",
        )
        if (presignResponse.statusCode !in 200..299) {
            return PushResponse.Failed(presignResponse.body.ifBlank { "Could not create media upload URL" })
        }
        // A 2xx presign body without `uploadUrl` or `objectKey` throws here and ends as `Failed`
        // via `push`.
        val presign = JSONObject(presignResponse.body)
        val uploadUrl = presign.getString("uploadUrl")
        // The file is only uploaded directly when the URL does not point at local storage.
        if (!uploadUrl.contains("storage.local")) {
            // `putFile` throws on a non-2xx upload, which stops the completion POST from being
            // sent.
            putFile(uploadUrl, file, payload.getString("mime_type"))
        }

        // The completion links the object key returned by presign to the incident; a null checksum
        // is dropped, because org.json removes a key when `put` receives null.
        val completeBody = JSONObject()
            .put("incidentId", payload.getString("owner_id"))
            .put("mediaType", payload.getString("media_type"))
            .put("objectKey", presign.getString("objectKey"))
            .put("originalName", file.name)
            .put("mimeType", payload.getString("mime_type"))
            .put("sizeBytes", payload.getLong("size_bytes"))
            .put("checksumSha256", payload.optNullable("checksum_sha256"))

        // The completion reply is read like any other post, so it can yield Conflict, Duplicate,
        // Accepted or Failed.
        return postJson(authToken, "/media/complete", completeBody)
    }

    /**
     * Snake_case payload fields are renamed to the server's camelCase names, and epoch-millisecond
     * times become ISO-8601 UTC strings; 0 becomes "1970-01-01T00:00:00Z".
     */
    private fun SyncQueueRecord.toTripBody(): JSONObject {
        val payload = JSONObject(payloadJson)
        return JSONObject()
            .put("clientGeneratedId", payload.getString("id"))
            .put("destination", payload.getString("destination"))
            .put("purpose", payload.getString("purpose"))
            .put("expectedDepartureTime", payload.getLong("expected_departure_time").toIsoString())
            .put("expectedReturnTime", payload.getLong("expected_return_time").toIsoString())
            .put("transportMode", payload.getString("transport_mode"))
            .put("emergencyContact", payload.getString("emergency_contact"))
            .put("checkInIntervalMinutes", payload.getInt("check_in_interval_minutes"))
            .put("routeNotes", payload.getString("route_notes"))
            .put("riskLevel", payload.getString("risk_level"))
            .put("deviceTime", payload.getLong("device_time").toIsoString())
            .put("idempotencyKey", idempotencyKey)
    }

    /**
     * Optional fields that are missing or JSON null in the payload are left out of the body
     * entirely, because `put` with null removes the key.
     */
    private fun SyncQueueRecord.toCheckInBody(): JSONObject {
        val payload = JSONObject(payloadJson)
        return JSONObject()
            .put("tripId", payload.getString("trip_id"))
            .put("status", payload.getString("status"))
            .put("note", payload.optNullable("note"))
            .put("delayReason", payload.optNullable("delay_reason"))
            .put("latitude", payload.optNullable("latitude"))
            .put("longitude", payload.optNullable("longitude"))
            .put("gpsAccuracyMeters", payload.optNullable("gps_accuracy_m"))
            .put("batteryLevelPercent", payload.optNullable("battery_level_percent"))
            .put("deviceTime", payload.getLong("device_time").toIsoString())
            .put("idempotencyKey", idempotencyKey)
    }

    /**
     * Built the same way as the trip body, with the client id and the record's idempotency key
     * sent together.
     */
    private fun SyncQueueRecord.toIncidentBody(): JSONObject {
        val payload = JSONObject(payloadJson)
        return JSONObject()
            .put("clientGeneratedId", payload.getString("id"))
            .put("tripId", payload.getString("trip_id"))
            .put("incidentType", payload.getString("type"))
            .put("severity", payload.getString("severity"))
            .put("description", payload.getString("description"))
            .put("latitude", payload.optNullable("latitude"))
            .put("longitude", payload.optNullable("longitude"))
            .put("gpsAccuracyMeters", payload.optNullable("gps_accuracy_m"))
            .put("deviceTime", payload.getLong("device_time").toIsoString())
            .put("idempotencyKey", idempotencyKey)
    }

    private fun request(
        method: String,
        path: String,
        authToken: String,
        body: String? = null,
        contentType: String? = null,
    ): HttpResponse {
        // A path that already starts with "http" is used as given; otherwise a base of "…/v1/" and
        // "/trips" join to "…/v1/trips".
        val url = if (path.startsWith("http")) URL(path) else URL("${baseUrl.trimEnd('/')}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("authorization", "Bearer $authToken")
            if (contentType != null) setRequestProperty("content-type", contentType)
            // The body must be written before `responseCode` is read, since reading it finishes
            // sending the request.
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val status = connection.responseCode
        // For non-2xx codes the error stream may be null, and `orEmpty` then yields an empty body.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        return HttpResponse(status, text)
    }

    /**
     * Sends the raw file bytes to the presigned URL with only a content type and no bearer token,
     * allowing a longer read timeout than `request` does.
     */
    private fun putFile(
        uploadUrl: String,
        file: File,
        mimeType: String,
    ) {
        val connection = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("content-type", mimeType)
        }
        // The file is streamed in chunks, so it is never loaded whole into memory.
        file.inputStream().use { input ->
            connection.outputStream.use { output -> input.copyTo(output) }
        }
        if (connection.responseCode !in 200..299) {
            error("Media upload failed with status ${connection.responseCode}")
        }
    }

    private fun Long?.querySince(): String = this?.let { "&since=$it" } ?: ""

    private fun Long.toIsoString(): String = Instant.ofEpochMilli(this).toString()

    /**
     * Absent keys and JSON null both map to Kotlin null, which keeps `JSONObject.NULL` out of
     * outgoing bodies.
     */
    private fun JSONObject.optNullable(key: String): Any? =
        if (has(key) && !isNull(key)) get(key) else null

    /**
     * Blank or malformed text yields an empty object instead of throwing.
     */
    private fun String.safeJsonObject(): JSONObject =
        runCatching { JSONObject(this) }.getOrDefault(JSONObject())

    private fun String.toPullBatch(): PullBatch {
        val json = safeJsonObject()
        return PullBatch(
            tenants = json.optJSONArray("tenants").toMaps(),
            users = json.optJSONArray("users").toMaps(),
            emergencyContacts = json.optJSONArray("emergencyContacts").toMaps(),
            trips = json.optJSONArray("trips").toMaps(),
            checkIns = json.optJSONArray("checkIns").toMaps(),
            incidents = json.optJSONArray("incidents").toMaps(),
            mediaAttachments = json.optJSONArray("mediaAttachments").toMaps(),
            auditEvents = json.optJSONArray("auditEvents").toMaps(),
            serverTime = json.optLong("serverTime").takeIf { it > 0 },
        )
    }

    private fun JSONArray?.toMaps(): List<Map<String, Any?>> {
        if (this == null) return emptyList()
        // Entries that are not JSON objects are skipped, so [{"a":1}, 5] gives a single map.
        return (0 until length()).mapNotNull { optJSONObject(it)?.toMap() }
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            // JSONObject.NULL becomes Kotlin null, and nested objects and the objects in nested
            // arrays are converted recursively; other array entries are kept as they are.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> (0 until value.length()).map { value.optJSONObject(it)?.toMap() ?: value.opt(it) }
            else -> value
        }
    }

    /**
     * The top-level object is checked first, then nested checkIn, incident, media and trip in that
     * order, and the first time found wins.
     */
    private fun JSONObject.findServerReceivedTime(): Long? {
        val candidates = listOf(
            this,
            optJSONObject("checkIn"),
            optJSONObject("incident"),
            optJSONObject("media"),
            optJSONObject("trip"),
        )
        return candidates.firstNotNullOfOrNull { json ->
            if (json == null) {
                null
            } else {
                // An ISO string takes priority over the numeric snake_case field; a malformed
                // string makes `Instant.parse` throw, and `push` reports that as `Failed`.
                // Example: {"trip":{"server_received_time":1700}} has no time at the top level,
                // skips the missing nested objects and returns 1700 from trip.
                json.optString("serverReceivedTime").takeIf(String::isNotBlank)?.let {
                    Instant.parse(it).toEpochMilli()
                } ?: json.optLong("server_received_time").takeIf { it > 0 }
            }
        }
    }
}
