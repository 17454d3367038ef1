/*
 * Performs one sync pass each time the job runs. It reads the token and base URL from input data,
 * builds a sync engine over the local database, HTTP API and network monitor, and then maps the
 * run's status to a WorkManager result.
 */
package com.tornerex.fieldops.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tornerex.fieldops.data.local.TornerexLocalDatabase

class TornerexSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        // Missing input counts as success, so the job is not retried while it has no credentials.
        val token = inputData.getString(INPUT_AUTH_TOKEN) ?: return Result.success()
        val apiBaseUrl = inputData.getString(INPUT_API_BASE_URL) ?: return Result.success()
        val database = TornerexLocalDatabase.getInstance(applicationContext)
        val engine = TornerexSyncEngine(
            localStore = RoomSyncLocalStore(database),
            api = HttpTornerexSyncApi(apiBaseUrl),
            networkMonitor = AndroidNetworkMonitor(applicationContext),
        )
        val report = engine.syncOnce(token)

        return when (report.status) {
            SyncRunStatus.Complete -> Result.success()
            SyncRunStatus.Offline -> Result.retry()
            // A partial run asks for a retry only if some items failed; otherwise the run counts
            // as done.
            SyncRunStatus.Partial -> if (report.failed > 0) Result.retry() else Result.success()
        }
    }

    companion object {
        const val WORK_NAME = "tornerex_mobile_sync"
        const val INPUT_AUTH_TOKEN = "auth_token"
        const val INPUT_API_BASE_URL = "api_base_url"
    }
}
