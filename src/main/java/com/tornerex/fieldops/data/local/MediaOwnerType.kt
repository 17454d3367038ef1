/*
 * The kinds of owner a media attachment can have; Incident is the only one.
 */
package com.tornerex.fieldops.data.local

enum class MediaOwnerType(
    val storageValue: String,
) {
    Incident("incident"),
}
