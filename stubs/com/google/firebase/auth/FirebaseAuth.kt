// Stand-in for Firebase Auth, a sign-in service that is not served here.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
  companion object {
    private val instance = FirebaseAuth()

    fun getInstance(): FirebaseAuth {
      return instance
    }
  }
}
