/*
 * Lists the screens the app can show, from splash and login through to settings.
 */
package com.tornerex.fieldops.ui

enum class AppScreen {
    Splash,
    Login,
    ChangePassword,
    JoinOrganisation,
    Home,
    ActiveTrip,
    TripRequest,
    CheckIn,
    IncidentReport,
    EmergencyContacts,
    SyncStatus,
    Settings,
}
