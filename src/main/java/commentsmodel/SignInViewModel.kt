/*
 * Reports busy before and after a sign-in. On success it saves the account id and name under
 * CommentsViewModel's keys, which that view model watches; a null account saves nothing.
 */
package commentsmodel

import androidx.lifecycle.ViewModel
import appcontext.AppContext
import signin.SignInService

/**
 * Signs the user in through the sign-in service and keeps the account in the app's settings.
 */
class SignInViewModel : ViewModel() {
    private var onBusyChange: (Boolean) -> Unit = {}

    fun setOnBusyChange(callback: (Boolean) -> Unit) {
        onBusyChange = callback
    }

    fun signIn() {
        onBusyChange(true)
        SignInService.signIn { account ->
            onBusyChange(false)
            if (account != null) {
                AppContext.getInstance().getPreferences().edit()
                    .putString(CommentsViewModel.ACCOUNT_ID, account.id)
                    .putString(CommentsViewModel.ACCOUNT_NAME, account.name)
                    .apply()
            }
        }
    }

    fun dispose() {
        // Replaces the callback with a no-op, so a sign-in that finishes later reaches nothing.
        onBusyChange = {}
    }
}
