/*
 * One check-in entry: its time, status and note, plus its upload sync state.
 */
package com.tornerex.fieldops.data

data class CheckInRecord(val time: String, val status: String, val note: String, val syncStatus: SyncStatus)
