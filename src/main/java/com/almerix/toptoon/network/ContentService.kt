package com.almerix.toptoon.network

import com.almerix.toptoon.network.model.ResTaskLookup
import i.y.c_2
import i.y.e_2
import i.y.o

interface ContentService {

  /**
   * Sends tid to api/taskLookup, resolved against the base URL from ApiConfig.
   */
  @e_2
  @o("api/taskLookup")
  fun fetchTaskLookup(
    @c_2("tid") tid: String
  ): i.b_2<ResTaskLookup>

}
