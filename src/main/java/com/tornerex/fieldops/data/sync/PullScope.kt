/*
 * Enum that names the two pull scopes, ReferenceData and All.
 */
package com.tornerex.fieldops.data.sync

enum class PullScope {
    ReferenceData,
    All,
}
