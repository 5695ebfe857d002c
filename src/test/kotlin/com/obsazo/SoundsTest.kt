/*
 * Exercises the app's sound settings and playback through Host.call, which runs a native function
 * by name and hands back a result whose value or error the tests check. Each choice is stored in
 * ObsazoState prefs as "sound_<category>", and changing it swaps the category's notification
 * channel for one whose id ends in the choice. Players are seen through ShadowMediaPlayer,
 * collected in creation order by the listener set in setUp. Stop timers are driven by idling the
 * main looper on fake time.
 */
package com.obsazo

import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import com.obsazo.nativebridge.ObsazoNotifications
import com.obsazo.nativebridge.ObsazoState
import com.obsazo.start.Host
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SoundsTest {
  private val host = Host()
  /**
   * Every shadow player created in a test, in creation order; tests index it to follow each
   * preview or ring in turn.
   */
  private val players = mutableListOf<ShadowMediaPlayer>()
  private val nm get() = host.notifications
  private val vib get() = shadowOf(host.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

  @Before fun setUp() {
    host.launch()
    // Creates the channels up front, so garson_v2_obsazo exists before any choice is changed.
    ObsazoNotifications.ensureChannels(host.app, true)
    // Without this listener players stays empty and no test can see a player's state.
    ShadowMediaPlayer.setCreateListener { _: MediaPlayer, s: ShadowMediaPlayer -> players += s }
  }

  /**
   * ShadowMediaPlayer only plays a data source that has registered MediaInfo; this registers the
   * app's own obsazo URI for the category with a duration of ms and no preparation delay.
   */
  private fun media(cat: String, ms: Int) = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource(host.app, Uri.parse(host.call("soundUri", cat, "obsazo").value as String)), MediaInfo(ms, 0))

  /**
   * Runs the main-looper tasks that fall due within s seconds of fake time, which is how delayed
   * stops fire.
   */
  private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

  @Test fun choiceIsStoredAndChannelFollowsIt() {
    assertEquals(mapOf("mesajlar" to "obsazo", "aramalar" to "obsazo", "garson" to "obsazo", "isletme" to "obsazo"),
      host.call("getSoundChoices").value)
    assertNotNull(nm.getNotificationChannel("garson_v2_obsazo").sound)
    assertEquals(true, host.call("setSoundChoice", "garson", "sessiz").value)
    assertEquals("sessiz", ObsazoState.prefs(host.app).getString("sound_garson", null))
    assertEquals("sessiz", (host.call("getSoundChoices").value as Map<*, *>)["garson"])
    assertNull(nm.getNotificationChannel("garson_v2_obsazo"))
    val silent = nm.getNotificationChannel("garson_v2_sessiz")
    assertNotNull(silent); assertNull(silent.sound)
    assertNotNull(nm.getNotificationChannel("mesajlar_v2_obsazo"))
    // An unknown choice returns false and leaves the stored one as it was.
    assertEquals(false, host.call("setSoundChoice", "garson", "davul").value)
    assertEquals("sessiz", ObsazoState.prefs(host.app).getString("sound_garson", null))
    assertEquals(true, host.call("setSoundChoice", "aramalar", "sistem").value)
    // For aramalar sistem means the default ringtone; for mesajlar it means the default
    // notification sound.
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), nm.getNotificationChannel("aramalar_v2_sistem").sound)
  }

  @Test fun categoriesAndUris() {
    // Both the versioned channel id and the hyphenated name resolve to garson; genel resolves to
    // no category.
    assertEquals("garson", host.call("soundCategory", "garson_v2_sessiz").value)
    assertEquals("garson", host.call("soundCategory", "garson-cagrilari").value)
    assertNull(host.call("soundCategory", "genel").value)
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(),
      host.call("soundUri", "mesajlar", "sistem").value)
    // sessiz has no URI, matching the silent channel that has no sound.
    assertNull(host.call("soundUri", "mesajlar", "sessiz").value)
    assertNotEquals(host.call("soundUri", "mesajlar", "obsazo").value, host.call("soundUri", "garson", "obsazo").value)
  }

  @Test fun previewPlaysOnceAndStops() {
    media("mesajlar", 60_000); media("aramalar", 60_000)
    assertEquals(true, host.call("previewSound", "mesajlar", "obsazo").value)
    assertEquals(State.STARTED, players.single().state)
    host.call("stopPreview")
    assertEquals(State.END, players[0].state)
    host.call("previewSound", "mesajlar", "obsazo")
    host.call("previewSound", "aramalar", "obsazo")
    // Starting a new preview ends the one before it, so only the newest player is playing.
    assertEquals(listOf(State.END, State.END, State.STARTED), players.map { it.state })
    idle(3)
    host.call("previewSound", "aramalar", "obsazo")
    idle(2)
    assertEquals(listOf(State.END, State.STARTED), players.drop(2).map { it.state })
    idle(3)
    // The fourth player still played after 2 seconds but ended by 5, though its media lasts 60
    // seconds, so the preview is cut by a timer.
    assertEquals(State.END, players[3].state)
    assertEquals(true, host.call("previewSound", "isletme", "sessiz").value)
    // sessiz starts no player and vibrates once; a repeat of -1 means the pattern does not loop.
    assertEquals(4, players.size)
    assertTrue(vib.isVibrating); assertEquals(-1, vib.repeat)
  }

  @Test fun ringingRespectsRingerModeAndStopsAfterClampedTime() {
    // 200 seconds of media, so any stop seen below comes from the ring timer, not from the sound
    // ending.
    media("aramalar", 200_000)
    val am = host.app.getSystemService(AudioManager::class.java)!!
    am.ringerMode = AudioManager.RINGER_MODE_SILENT
    assertEquals(true, host.call("startRinging", 30.0).value)
    // Silent mode still returns true but neither plays nor vibrates.
    assertTrue(players.isEmpty()); assertFalse(vib.isVibrating)
    am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    host.call("startRinging", 3.0)
    assertTrue(players.isEmpty()); assertTrue(vib.isVibrating); assertEquals(1, vib.repeat)
    idle(4)
    assertTrue(vib.isVibrating)
    idle(1)
    // Asked for 3 seconds, the vibration lasts past 4 and is cancelled by 5, so short requests are
    // raised.
    assertFalse(vib.isVibrating); assertTrue(vib.isCancelled)
    am.ringerMode = AudioManager.RINGER_MODE_NORMAL
    host.call("startRinging", 300.0)
    assertEquals(State.STARTED, players.single().state); assertTrue(vib.isVibrating)
    idle(119)
    assertEquals(State.STARTED, players[0].state); assertTrue(vib.isVibrating)
    idle(1)
    // Asked for 300 seconds, ringing is still on at 119 and both sound and vibration stop at 120,
    // so long requests are capped.
    assertEquals(State.END, players[0].state); assertFalse(vib.isVibrating)
  }
}
