/*
 * Carries one screen's loading, offline, empty, permission and error flags plus tags; every field
 * except errorMessage is read-only, so changes go through copy.
 */
package app.screenstate

data class ScreenLoadState(
    val isLoading: Boolean = false,
    val isOffline: Boolean = false,
    val isEmpty: Boolean = false,
    val isPermissionDenied: Boolean = false,
    var errorMessage: String? = null,
    val errorCode: Int? = null,
    val isUserPrimary: Boolean = true,
    val isPageRefreshing: Boolean = false,
    val isAlertVisible: Boolean = false,
    val tag: String? = null,
    val tagKey: String? = null
)
