/*
 * Sealed result type with four cases, so a when expression over a PushResponse must handle all
 * four to compile.
 */
package com.tornerex.fieldops.data.sync

sealed class PushResponse {
    data class Accepted(val serverReceivedTime: Long?) : PushResponse()
    data class Conflict(val reason: String, val serverRecord: Map<String, Any?>) : PushResponse()
    data class Duplicate(val serverReceivedTime: Long?) : PushResponse()
    data class Failed(val reason: String) : PushResponse()
}
