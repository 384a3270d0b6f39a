package com.almerix.toptoon

import android.os.Looper
import com.almerix.toptoon.config.GlobalConfig
import org.junit.After
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * GlobalConfig keeps its first preferences for the whole process, and Robolectric makes a new
 * application for each test: clearing it lets the next test's AppController set up its own.
 */
abstract class AppTest {
  @After
  fun clearGlobalConfig() {
    GlobalConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  }
}

fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

/**
 * Calls a private method: the tests begin behind the launcher checks, as the app's own calls.
 */
fun Any.call(name: String, vararg args: Any?): Any? {
  val method = generateSequence<Class<*>>(javaClass) { it.superclass }
    .flatMap { it.declaredMethods.asSequence() }
    .first { it.name == name && it.parameterCount == args.size }
  return method.apply { isAccessible = true }.invoke(this, *args)
}

private fun Any.declaredField(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
  .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }.first().apply { isAccessible = true }

fun Any.field(name: String): Any? = declaredField(name).get(this)

fun Any.setField(name: String, value: Any?) = declaredField(name).set(this, value)
