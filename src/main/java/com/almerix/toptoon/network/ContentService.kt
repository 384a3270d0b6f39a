/*
 * Retrofit API with one form-encoded POST that sends tid to api/taskLookup and gets back a
 * ResTaskLookup.
 */
package com.almerix.toptoon.network

import com.almerix.toptoon.network.model.ResTaskLookup
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ContentService {

  @FormUrlEncoded
  @POST("api/taskLookup")
  fun fetchTaskLookup(
    @Field("tid") tid: String
  ): Call<ResTaskLookup>

}
