// Stand-in for Google sign-in, a sign-in service that is not served here. Sign-out completes; the
// sign-in result holds an account only when the result intent carries one, which only a test puts
// there, and fails with ApiException otherwise.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
  const val EXTRA_ACCOUNT = "googleSignInAccount"
  private const val SIGN_IN_CANCELLED = 12501

  fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
    return GoogleSignInClient(options)
  }

  fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
    @Suppress("DEPRECATION")
    val account = data?.getSerializableExtra(EXTRA_ACCOUNT) as GoogleSignInAccount?
      ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
    return Tasks.forResult(account)
  }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
  val signInIntent: Intent
    get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
      .putExtra("serverClientId", options.serverClientId)
      .putExtra("requestEmail", options.requestEmail)

  fun signOut(): Task<Void> {
    return Tasks.forResult(null)
  }
}

class GoogleSignInOptions(val serverClientId: String?, val requestEmail: Boolean) {
  class Builder(options: GoogleSignInOptions) {
    private var serverClientId = options.serverClientId
    private var requestEmail = options.requestEmail

    fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

    fun requestEmail() = apply { requestEmail = true }

    fun build() = GoogleSignInOptions(serverClientId, requestEmail)
  }

  companion object {
    val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
  }
}

class GoogleSignInAccount(val idToken: String?) : java.io.Serializable
