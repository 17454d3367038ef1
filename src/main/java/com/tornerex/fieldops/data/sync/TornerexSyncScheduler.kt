/*
 * Registers background sync as one uniquely named periodic job. The job runs the sync worker about
 * every 15 minutes while a network connection is available, and carries the auth token and API
 * base URL as input data.
 */
package com.tornerex.fieldops.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object TornerexSyncScheduler {
    fun schedule(
        context: Context,
        authToken: String,
        apiBaseUrl: String,
    ) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // When the worker returns a retry result, WorkManager waits 30 seconds first and then
        // makes each later delay grow exponentially.
        val request = PeriodicWorkRequestBuilder<TornerexSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(
                workDataOf(
                    TornerexSyncWorker.INPUT_AUTH_TOKEN to authToken,
                    TornerexSyncWorker.INPUT_API_BASE_URL to apiBaseUrl,
                ),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // With UPDATE, calling schedule again replaces the request of the existing job instead of
        // adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TornerexSyncWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
