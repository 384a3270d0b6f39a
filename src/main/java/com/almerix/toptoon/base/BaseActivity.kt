/*
 * Base activity that blocks screen capture through FLAG_SECURE when it is created. On every resume
 * it sets or clears keep-screen-on from the screen_off_block preference, so a change to that
 * setting takes effect when an activity comes back to the front.
 */
package com.almerix.toptoon.base

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.almerix.toptoon.config.GlobalConfig

open class BaseActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // BaseActivity에서 전체 화면 캡처를 방지
    window.addFlags(
      WindowManager.LayoutParams.FLAG_SECURE
    )
  }

  override fun onPause() {
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    val config = GlobalConfig.getInstance()
    // getBoolean returns false for a missing key, so the flag is cleared until the preference is
    // set.
    if (config.getBoolean("screen_off_block")) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }
}
