package com.tornerex.fieldops.data.sync

/**
 * Every list defaults to empty, so a batch need only fill the entities it carries. serverTime is
 * the server's clock when it took the pull, in epoch milliseconds, where it gives one.
 */
data class PullBatch(
    val tenants: List<Map<String, Any?>> = emptyList(),
    val users: List<Map<String, Any?>> = emptyList(),
    val emergencyContacts: List<Map<String, Any?>> = emptyList(),
    val trips: List<Map<String, Any?>> = emptyList(),
    val checkIns: List<Map<String, Any?>> = emptyList(),
    val incidents: List<Map<String, Any?>> = emptyList(),
    val mediaAttachments: List<Map<String, Any?>> = emptyList(),
    val auditEvents: List<Map<String, Any?>> = emptyList(),
    val serverTime: Long? = null,
) {
    /**
     * Recomputed on each read and never stored; an empty batch gives 0, and 2 users plus 3 trips
     * give 5.
     */
    val totalRecords: Int
        get() = tenants.size + users.size + emergencyContacts.size + trips.size + checkIns.size +
            incidents.size + mediaAttachments.size + auditEvents.size
}
