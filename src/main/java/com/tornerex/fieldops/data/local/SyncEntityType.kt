/*
 * Lists the record kinds that sync can name, each with a fixed snake_case storageValue string.
 */
package com.tornerex.fieldops.data.local

enum class SyncEntityType(
    val storageValue: String,
) {
    Tenant("tenant"),
    User("user"),
    Trip("trip"),
    CheckIn("check_in"),
    Incident("incident"),
    MediaAttachment("media_attachment"),
    AuditEvent("audit_event"),
}
