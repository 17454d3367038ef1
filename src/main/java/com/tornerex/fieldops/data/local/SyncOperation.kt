/*
 * Lists the create, update and delete operations, each with a lowercase storageValue string.
 */
package com.tornerex.fieldops.data.local

enum class SyncOperation(
    val storageValue: String,
) {
    Create("create"),
    Update("update"),
    Delete("delete"),
}
