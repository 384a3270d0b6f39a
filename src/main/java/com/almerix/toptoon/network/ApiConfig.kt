package com.almerix.toptoon.network

class ApiConfig {
  companion object {
    private var baseUrl = "https://comics.example"

    /**
     * Builds a new service instance on every call.
     */
    fun createContentService(): ContentService {
      return i.s.b_2()
        .b(baseUrl)
        .a(i.x.a.a_2.f())
        .d().b(ContentService::class.java)
    }

  }

}
