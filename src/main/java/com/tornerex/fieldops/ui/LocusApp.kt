/*
 * Composes the field-operations app: it builds the local database, auth client, media file store
 * and sync engine once, keeps the current screen and a back-stack list in Compose state, and a
 * single `when` over that state picks the screen composable to show. Screens report user actions
 * through callbacks, and suspending work such as login, password change, record submission and
 * manual sync is launched on the composition's coroutine scope and handed the shared state
 * holders. Startup seeds sample data and then shows Login, and any change to the held token
 * reschedules background sync. The helpers at the end turn auth sessions, sync queue rows, trip
 * times and battery readings into UI values.
 */
package com.tornerex.fieldops.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.platform.LocalContext
import com.tornerex.fieldops.data.MockTornerexRepository
import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.data.SyncStatus
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.data.UserProfile
import com.tornerex.fieldops.data.auth.AuthSession
import com.tornerex.fieldops.data.auth.TornerexAuthApi
import com.tornerex.fieldops.data.composeSmsCheckIn
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.local.MediaLocalFileStore
import com.tornerex.fieldops.data.local.SampleLocalDataSeeder
import com.tornerex.fieldops.data.local.SyncEntityType
import com.tornerex.fieldops.data.local.SyncQueueEntity
import com.tornerex.fieldops.data.local.TornerexLocalDatabase
import com.tornerex.fieldops.data.sync.AndroidNetworkMonitor
import com.tornerex.fieldops.data.sync.HttpTornerexSyncApi
import com.tornerex.fieldops.data.sync.RoomSyncLocalStore
import com.tornerex.fieldops.data.sync.TornerexSyncEngine
import com.tornerex.fieldops.data.sync.TornerexSyncScheduler
import com.tornerex.fieldops.ui.screens.ActiveTripScreen
import com.tornerex.fieldops.ui.screens.ChangePasswordScreen
import com.tornerex.fieldops.ui.screens.CheckInScreen
import com.tornerex.fieldops.ui.screens.EmergencyContactsScreen
import com.tornerex.fieldops.ui.screens.FieldHomeScreen
import com.tornerex.fieldops.ui.screens.IncidentReportScreen
import com.tornerex.fieldops.ui.screens.JoinOrganisationScreen
import com.tornerex.fieldops.ui.screens.LoginScreen
import com.tornerex.fieldops.ui.screens.SettingsScreen
import com.tornerex.fieldops.ui.screens.SplashScreen
import com.tornerex.fieldops.ui.screens.SyncStatusScreen
import com.tornerex.fieldops.ui.screens.TripRequestScreen
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The server address. The tornerex.apiBaseUrl system property points runs and tests at another
// server; without it the app uses this default.
private val DEMO_API_BASE_URL: String
    get() = System.getProperty("tornerex.apiBaseUrl") ?: "https://fieldops-backend.example"

@Composable
fun TornerexFieldOpsApp(repository: MockTornerexRepository = MockTornerexRepository()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Not keyed, so this composition keeps one database instance, and the service, the sync
    // engine's Room store and the seeder below all share it.
    val localDatabase = remember { TornerexLocalDatabase.getInstance(context) }
    val localDatabaseService = remember { LocalDatabaseService(localDatabase) }
    // Keyed on the context, so a different context builds a new store; the sync engine below
    // follows the same rule because its network monitor needs the context.
    val mediaLocalFileStore = remember(context) { MediaLocalFileStore(context) }
    val authApi = remember { TornerexAuthApi(DEMO_API_BASE_URL) }
    val syncEngine = remember(context) {
        TornerexSyncEngine(
            localStore = RoomSyncLocalStore(localDatabase),
            api = HttpTornerexSyncApi(DEMO_API_BASE_URL),
            networkMonitor = AndroidNetworkMonitor(context),
        )
    }
    // The starting screen; only the startup effect below moves it on to Login.
    val currentScreen = remember { mutableStateOf(AppScreen.Splash) }
    // The back stack: the last element is the screen goBack returns to, and it is emptied on
    // logout.
    val screenHistory = remember { mutableStateListOf<AppScreen>() }
    // The profile and the ids below start from repository and demo values, and logout restores
    // exactly these values.
    val profile = remember { mutableStateOf(repository.profile) }
    val authToken = remember { mutableStateOf(DEMO_AUTH_TOKEN) }
    val tenantId = remember { mutableStateOf(DEMO_TENANT_ID) }
    val userId = remember { mutableStateOf(DEMO_USER_ID) }
    val isSigningIn = remember { mutableStateOf(false) }
    val isChangingPassword = remember { mutableStateOf(false) }
    val loginMessage = remember { mutableStateOf<String?>(null) }
    val passwordMessage = remember { mutableStateOf<String?>(null) }
    val activeTrip = remember { mutableStateOf(repository.activeTrip) }
    val activeTripId = remember { mutableStateOf(DEMO_TRIP_ID) }
    val syncMessage = remember { mutableStateOf("Records upload when there is network. You can keep working offline.") }
    // The repository lists are copied into snapshot lists, so screens reading them recompose when
    // items are added and the repository's own lists are left untouched.
    val checkIns = remember { repository.checkIns.toMutableStateList() }
    val syncItems = remember { repository.syncQueue.toMutableStateList() }

    // Remembers the screen being left so that back navigation can return to it.
    fun navigateTo(destination: AppScreen) {
        // Calls the top-level navigateTo, which skips the push when the destination is already
        // showing.
        navigateTo(screenHistory, currentScreen, destination)
    }

    // Pushes no history, unlike navigateTo; logout uses it after clearing history so back cannot
    // reach the signed-in screens.
    fun replace(destination: AppScreen) {
        replaceScreen(currentScreen, destination)
    }

    // Falls back to the given screen when there is no history left.
    fun goBack(defaultDestination: AppScreen = AppScreen.Home) {
        // For example, with history [Home, ActiveTrip] and CheckIn showing, going back shows
        // ActiveTrip and leaves [Home]; with empty history the default screen is shown.
        currentScreen.value = screenHistory.removeLastOrNull() ?: defaultDestination
    }

    // Keyed on Unit, so this runs once when the composition starts: the demo data is seeded (the
    // seeder returns early once it exists), then Splash gives way. It assigns the screen
    // directly, so Splash never enters history.
    LaunchedEffect(Unit) {
        SampleLocalDataSeeder(localDatabase).seedIfEmpty()
        // The fixed pause comes after seeding, so Splash stays up for the seeding time plus 850
        // ms.
        delay(850)
        currentScreen.value = AppScreen.Login
    }

    // Background sync runs with the token the app holds; a new token schedules the same unique
    // work again, which takes the new token.
    LaunchedEffect(authToken.value) {
        TornerexSyncScheduler.schedule(context, authToken.value, DEMO_API_BASE_URL)
    }

    // On these root screens the handler is disabled, so the system's own back handling applies
    // instead of popping history. This also holds on Home after JoinOrganisation, which leaves
    // JoinOrganisation in history.
    val canGoBack = currentScreen.value !in listOf(
        AppScreen.Splash,
        AppScreen.Login,
        AppScreen.Home,
    )

    BackHandler(enabled = canGoBack) {
        goBack()
    }

    // Only the branch for the current screen is composed, so each screen's callbacks exist only
    // while that screen is shown.
    when (currentScreen.value) {
        AppScreen.Splash -> SplashScreen()

        AppScreen.Login -> LoginScreen(
            onLogin = { organisationCode, email, password ->
                scope.launch {
                    // The full set of session state holders is passed along with history and the
                    // current screen, so the attempt can update the profile, token, ids and
                    // messages and also move to another screen.
                    loginAttempt(
                        api = authApi,
                        organisationCode = organisationCode,
                        email = email,
                        password = password,
                        isSigningIn = isSigningIn,
                        loginMessage = loginMessage,
                        profile = profile,
                        authToken = authToken,
                        tenantId = tenantId,
                        userId = userId,
                        passwordMessage = passwordMessage,
                        screenHistory = screenHistory,
                        currentScreen = currentScreen,
                    )
                }
            },
            onJoinOrganisation = { navigateTo(AppScreen.JoinOrganisation) },
            isSigningIn = isSigningIn.value,
            message = loginMessage.value,
        )

        // The back callback clears passwordMessage first so that a stale result is not shown the
        // next time this screen opens.
        AppScreen.ChangePassword -> ChangePasswordScreen(
            message = passwordMessage.value,
            isSaving = isChangingPassword.value,
            onChangePassword = { currentPassword, newPassword ->
                scope.launch {
                    changePasswordAttempt(
                        api = authApi,
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        isChangingPassword = isChangingPassword,
                        passwordMessage = passwordMessage,
                        authToken = authToken,
                        screenHistory = screenHistory,
                        currentScreen = currentScreen,
                    )
                }
            },
            onBack = {
                passwordMessage.value = null
                goBack(defaultDestination = AppScreen.Login)
            },
        )

        // A completed join pushes JoinOrganisation and shows Home.
        AppScreen.JoinOrganisation -> JoinOrganisationScreen(
            onJoinComplete = { navigateTo(AppScreen.Home) },
            onBack = { goBack(defaultDestination = AppScreen.Login) },
        )

        AppScreen.Home -> FieldHomeScreen(
            profile = profile.value,
            activeTrip = activeTrip.value,
            onOpenTrip = { navigateTo(AppScreen.ActiveTrip) },
            onRequestTrip = { navigateTo(AppScreen.TripRequest) },
            onCheckIn = { navigateTo(AppScreen.CheckIn) },
            onIncident = { navigateTo(AppScreen.IncidentReport) },
            onEmergencyContacts = { navigateTo(AppScreen.EmergencyContacts) },
            onSyncStatus = { navigateTo(AppScreen.SyncStatus) },
            onSettings = { navigateTo(AppScreen.Settings) },
        )

        // The snapshot list is passed itself rather than a copy, so check-ins added by
        // submitCheckIn appear here.
        AppScreen.ActiveTrip -> ActiveTripScreen(
            trip = activeTrip.value,
            checkIns = checkIns,
            onCheckIn = { navigateTo(AppScreen.CheckIn) },
            onIncident = { navigateTo(AppScreen.IncidentReport) },
            onBack = { goBack(defaultDestination = AppScreen.Home) },
        )

        AppScreen.TripRequest -> TripRequestScreen(
            onSubmit = { form ->
                scope.launch {
                    // A trip request may change activeTrip and activeTripId, which later check-ins
                    // and incidents read.
                    submitTripRequest(
                        service = localDatabaseService,
                        form = form,
                        syncItems = syncItems,
                        screenHistory = screenHistory,
                        tenantId = tenantId,
                        userId = userId,
                        activeTripId = activeTripId,
                        activeTrip = activeTrip,
                        currentScreen = currentScreen,
                    )
                }
            },
            onBack = { goBack(defaultDestination = AppScreen.Home) },
        )

        // Saving goes through the local database and sync queue, while sending an SMS only builds
        // text from the profile codes, trip code and chosen status and hands it to an SMS app.
        AppScreen.CheckIn -> CheckInScreen(
            trip = activeTrip.value,
            onSave = { form ->
                scope.launch {
                    submitCheckIn(
                        service = localDatabaseService,
                        form = form,
                        context = context,
                        checkIns = checkIns,
                        syncItems = syncItems,
                        screenHistory = screenHistory,
                        tenantId = tenantId,
                        activeTripId = activeTripId,
                        userId = userId,
                        activeTrip = activeTrip,
                        currentScreen = currentScreen,
                    )
                }
            },
            onSendSms = { form ->
                context.composeSmsMessage(
                    composeSmsCheckIn(
                        organisationCode = profile.value.organisationCode,
                        userCode = profile.value.userCode,
                        tripCode = activeTrip.value.code,
                        status = form.status,
                    )
                )
            },
            onBack = { goBack(defaultDestination = AppScreen.ActiveTrip) },
        )

        AppScreen.IncidentReport -> IncidentReportScreen(
            onSubmit = { form ->
                scope.launch {
                    // Incidents also receive the media file store, and unlike trips and check-ins
                    // they are not given activeTrip.
                    submitIncidentReport(
                        service = localDatabaseService,
                        form = form,
                        syncItems = syncItems,
                        mediaFileStore = mediaLocalFileStore,
                        screenHistory = screenHistory,
                        tenantId = tenantId,
                        activeTripId = activeTripId,
                        userId = userId,
                        currentScreen = currentScreen,
                    )
                }
            },
            onBack = { goBack(defaultDestination = AppScreen.Home) },
        )

        AppScreen.EmergencyContacts -> EmergencyContactsScreen(
            contacts = repository.emergencyContacts,
            onCheckIn = { navigateTo(AppScreen.CheckIn) },
            onBack = { goBack(defaultDestination = AppScreen.Home) },
        )

        AppScreen.SyncStatus -> SyncStatusScreen(
            items = syncItems,
            syncMessage = syncMessage.value,
            onSyncNow = {
                scope.launch {
                    // Manual sync reads the token holder at call time and can refresh both the
                    // visible queue and the status message.
                    syncNow(
                        syncEngine = syncEngine,
                        syncItems = syncItems,
                        service = localDatabaseService,
                        syncMessage = syncMessage,
                        authToken = authToken,
                    )
                }
            },
            onBack = { goBack(defaultDestination = AppScreen.Home) },
        )

        // Logout resets the token to its starting value, which re-runs the token-keyed effect and
        // schedules sync with that token again.
        AppScreen.Settings -> SettingsScreen(
            profile = profile.value,
            onLogout = {
                screenHistory.clear()
                profile.value = repository.profile
                authToken.value = DEMO_AUTH_TOKEN
                tenantId.value = DEMO_TENANT_ID
                userId.value = DEMO_USER_ID
                activeTripId.value = DEMO_TRIP_ID
                replace(AppScreen.Login)
            },
            onBack = { goBack(defaultDestination = AppScreen.Home) },
        )
    }
}

/**
 * Starting tenant id, restored on logout.
 */
private const val DEMO_TENANT_ID = "demo-tenant-local"

private const val DEMO_USER_ID = "demo-user-field"

private const val DEMO_TRIP_ID = "demo-trip-local"

/**
 * The token the app starts with and returns to on logout; background sync scheduling is keyed on
 * it.
 */
private const val DEMO_AUTH_TOKEN = "replace-with-login-token"

/**
 * 24-hour times to the minute with no seconds or zone; toDeviceTime accepts only this shape.
 */
private val tripDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

internal fun AuthSession.toUserProfile(): UserProfile {
    // Roles are joined with ", ", so [lead, medic] becomes "lead, medic"; no roles gives a blank
    // string and the role falls back to "Field Staff". Both organisation fields take the
    // organisation code.
    return UserProfile(
        name = userName,
        role = roles.joinToString(", ").ifBlank { "Field Staff" },
        organisationCode = organisationCode,
        organisation = organisationCode,
        userCode = userCode,
    )
}

/**
 * Clears the overdue flag and reminder and sets a fixed next check-in text, leaving the other trip
 * fields as they are.
 */
internal fun TripSummary.afterSuccessfulCheckIn(): TripSummary =
    copy(nextCheckIn = "In about 2 hours", checkInReminder = null, isCheckInOverdue = false)

/**
 * Parses the text in the device's default zone into epoch milliseconds. Any text that does not fit
 * the pattern, such as a blank string or one with seconds, throws inside runCatching and yields
 * the current time instead.
 */
internal fun String.toDeviceTime(): Long {
    return runCatching {
        LocalDateTime.parse(this, tripDateTimeFormatter)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrDefault(System.currentTimeMillis())
}

internal fun SyncQueueEntity.toVisibleSyncQueueItem(): SyncQueueItem {
    // Matches the stored string against each type's storageValue; an unrecognised string gives
    // null, and the title then shows that raw string.
    val type = SyncEntityType.entries.firstOrNull { it.storageValue == entityType }
    // The detail capitalises only the first letter of the operation, so "create" with entity id
    // "t-1" becomes "Create - t-1".
    return SyncQueueItem(
        title = when (type) {
            SyncEntityType.Tenant -> "Organisation data"
            SyncEntityType.User -> "User data"
            SyncEntityType.Trip -> "Trip"
            SyncEntityType.CheckIn -> "Check-in"
            SyncEntityType.Incident -> "Incident"
            SyncEntityType.MediaAttachment -> "Media attachment"
            SyncEntityType.AuditEvent -> "Audit event"
            null -> entityType
        },
        detail = "${operation.replaceFirstChar { it.uppercase() }} - $entityId",
        status = when (status.storageValue) {
            "pending" -> SyncStatus.Pending
            "syncing" -> SyncStatus.Syncing
            "failed" -> SyncStatus.Failed
            "synced" -> SyncStatus.Synced
            "conflict" -> SyncStatus.Conflict
            else -> SyncStatus.Pending
        },
    )
}

/**
 * Returns null when the battery service is unavailable.
 */
internal fun Context.currentBatteryLevelPercent(): Int? {
    val batteryManager = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
    val value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // BatteryManager reports Integer.MIN_VALUE when the capacity property is not supported;
    // negative values are dropped, so callers get null rather than a bogus percentage.
    return value.takeIf { it >= 0 }
}

/**
 * "smsto:" with no number lets the user pick the recipient, and "sms_body" prefills the message
 * text. With no SMS app on the device, a toast says so.
 */
private fun Context.composeSmsMessage(message: String) {
    val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).apply {
        putExtra("sms_body", message)
    }
    try {
        startActivity(smsIntent)
    } catch (error: ActivityNotFoundException) {
        // The toast replaces the crash that an unhandled ActivityNotFoundException would cause.
        Toast.makeText(this, "No SMS app is available on this phone.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Remembers the screen being left so that back navigation can return to it. Opening the screen
 * that is already shown pushes nothing, so repeated taps do not stack duplicate history entries.
 */
internal fun navigateTo(
    screenHistory: SnapshotStateList<AppScreen>,
    currentScreen: MutableState<AppScreen>,
    destination: AppScreen,
) {
    // For example, going from Home to CheckIn pushes Home, while tapping CheckIn again while on
    // CheckIn pushes nothing.
    if (currentScreen.value != destination) {
        screenHistory += currentScreen.value
    }
    currentScreen.value = destination
}

/**
 * History is left untouched, so back then returns to whatever was pushed before the replaced
 * screen.
 */
internal fun replaceScreen(currentScreen: MutableState<AppScreen>, destination: AppScreen) {
    currentScreen.value = destination
}
