/*
 * getPushToken keeps returning the same stored token until deletePushToken, after which a new,
 * different token is fetched and stored.
 */
package com.obsazo

import com.obsazo.start.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
  @Test fun tokenIsKeptUntilDeleted() {
    val host = Host()
    host.launch()
    val token = host.call("getPushToken").value as String
    assertTrue(token.isNotEmpty())
    assertEquals(token, host.call("storedPushToken").value)
    assertEquals(token, host.call("getPushToken").value)
    // Deleting reports true and clears the stored token, so the next getPushToken has to fetch a
    // fresh one.
    assertEquals(true, host.call("deletePushToken").value)
    val next = host.call("getPushToken").value as String
    assertNotEquals(token, next)
    assertEquals(next, host.call("storedPushToken").value)
  }
}
