/*
 * Default helpers: random UUID strings for ids, epoch milliseconds for timestamps.
 */
package com.tornerex.fieldops.data.local

import java.util.UUID

internal fun newLocalId(): String = UUID.randomUUID().toString()

internal fun nowMillis(): Long = System.currentTimeMillis()
