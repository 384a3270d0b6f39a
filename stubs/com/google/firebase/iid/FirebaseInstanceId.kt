// Stand-in for Firebase instance id, whose push registration server can't be had here: the token
// is made on the device, once a process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
  private val token = UUID.randomUUID().toString()

  val instanceId: Task<InstanceIdResult>
    get() = Tasks.forResult(InstanceIdResult(token))

  companion object {
    private val instance = FirebaseInstanceId()

    fun getInstance(): FirebaseInstanceId {
      return instance
    }
  }
}

class InstanceIdResult(val token: String)
