/*
 * Builds a ContentService for a fixed base URL, and Gson turns the response bodies into objects.
 */
package com.almerix.toptoon.network

class ApiConfig {
  companion object {
    private var baseUrl = "https://comics.example"

    /**
     * Each call builds a new Retrofit instance.
     */
    fun createContentService(): ContentService {
      return retrofit2.Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
        .build().create(ContentService::class.java)
    }

  }

}
