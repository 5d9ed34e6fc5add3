// Stands in for the platform sign-in service: signs in with the device's account.
package signin

import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

class SignInAccount(val id: String, val name: String)

object SignInService {
    fun signIn(callback: (SignInAccount?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(SignInAccount(UUID.randomUUID().toString(), Build.MODEL)) }
    }
}
