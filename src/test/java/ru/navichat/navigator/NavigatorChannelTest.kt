package ru.navichat.navigator

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.pm.ShortcutManagerCompat
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class NavigatorChannelTest {
    private val app = startApp()

    @Test
    fun sharedTextAndShortcutAreHandedOutOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello")
                .putExtra(Intent.EXTRA_SHORTCUT_ID, "chat_4"),
        )
        val shared = controller.get().dart("navigator", "takeSharedContent").value as Map<*, *>
        assertEquals("hello", shared["text"])
        assertEquals(4, shared["chatId"])
        assertEquals("text/plain", shared["type"])
        assertNull(controller.get().dart("navigator", "takeSharedContent").value)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnBothChannels() {
        assertEquals(listOf("not implemented"), app.dart("navigator", "fly").answers)
        assertEquals(listOf("not implemented"), app.dart("call_screening", "fly").answers)
    }

    @Test
    fun phoneHintAnswersOnceFromTheTaskOrTheActivityResult() {
        // Without Play services the hint task fails, and the call answers null.
        val failed = app.dart("navigator", "phoneNumberHint")
        for (i in 0 until 50) {
            if (failed.answers.isNotEmpty()) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals(listOf("value: null"), failed.answers)
        // A launched picker leaves the reply on the activity, as the task's success does.
        val picked = BinaryMessenger.Reply()
        app.pendingPhoneHint = picked
        shadowOf(app).callOnActivityResult(7313, Activity.RESULT_CANCELED, null)
        shadowOf(app).callOnActivityResult(7313, Activity.RESULT_OK, Intent())
        assertEquals(listOf("value: null"), picked.answers)
        assertNull(app.pendingPhoneHint)
    }

    @Test
    fun shareShortcutsReplaceTheListWithRankedChats() {
        app.dart("navigator", "pushShareShortcuts", mapOf("people" to listOf(mapOf("id" to 9.0))))
        val people = listOf(mapOf("id" to 4.0, "name" to "Анна"), mapOf("name" to "no id"), mapOf("id" to 5))
        assertEquals(true, app.dart("navigator", "pushShareShortcuts", mapOf("people" to people)).value)
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).associateBy { it.id }
        assertEquals(setOf("chat_4", "chat_5"), shortcuts.keys)
        assertEquals(2, shortcuts.getValue("chat_4").rank)
        assertEquals("Собеседник", shortcuts.getValue("chat_5").shortLabel)
    }

    @Test
    fun shareTextNeedsTextAndAnInstalledTarget() {
        val target = ComponentName("org.chat", "org.chat.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(target)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            target, IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain"); addCategory(Intent.CATEGORY_DEFAULT) },
        )
        assertEquals(false, app.dart("navigator", "shareTextTo", mapOf("text" to "hi")).value)
        assertEquals(false, app.dart("navigator", "shareTextTo", mapOf("text" to "hi", "package" to "org.none")).value)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, app.dart("navigator", "shareTextTo", mapOf("text" to "hi", "package" to "org.chat")).value)
        assertEquals("hi", shadowOf(app).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsScreensOpenTheirPages() {
        val expected = mapOf(
            "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openOverlaySettings" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "openFullScreenCallSettings" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "shadeSettings" to Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
            "requestBattery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )
        for ((method, action) in expected) {
            assertEquals(method, true, app.dart("navigator", method).value)
            assertEquals(method, action, shadowOf(app).nextStartedActivity.action)
        }
        val pm = app.getSystemService(PowerManager::class.java)
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, app.dart("navigator", "batteryUnrestricted").value)
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        assertEquals(nm.canUseFullScreenIntent(), app.dart("navigator", "canFullScreenCalls").value)
        assertEquals(false, app.dart("navigator", "canDrawOverlays").value)
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, app.dart("navigator", "canDrawOverlays").value)
    }

    @Test
    fun deviceStateIsRead() {
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(true, app.dart("navigator", "isDeviceLocked").value)
        assertTrue((app.dart("navigator", "deviceName").value as String).isNotBlank())
        assertTrue((app.dart("navigator", "freeStorageBytes").value as Long) > 0)
    }

    @Test
    fun callVolumeIsRaisedToTheLeastShareOnly() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(am).setStreamMaxVolume(5)
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0)
        assertEquals(true, app.dart("navigator", "callVolumeUp", mapOf("least" to 0.5)).value)
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0)
        app.dart("navigator", "callVolumeUp", mapOf("least" to 0.5))
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        app.dart("navigator", "callVolumeKeys", mapOf("on" to true))
        assertEquals(AudioManager.STREAM_VOICE_CALL, app.volumeControlStream)
    }

    @Test
    fun screenControlsHoldAndReleaseTheirLocks() {
        val pm = app.getSystemService(PowerManager::class.java)
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false)
        assertEquals(false, app.dart("navigator", "proximityScreenOff", mapOf("on" to true)).value)
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        app.dart("navigator", "proximityScreenOff", mapOf("on" to true))
        app.dart("navigator", "proximityScreenOff", mapOf("on" to true))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        app.dart("navigator", "proximityScreenOff", mapOf("on" to false))
        assertFalse(lock.isHeld)

        app.dart("navigator", "keepScreenOn", mapOf("on" to true))
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(true, app.dart("navigator", "showWhenLocked", mapOf("on" to true)).value)
        assertEquals(true, app.dart("navigator", "bringToFront").value)
        val front = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun multicastLockIsHeldUntilDisabled() {
        assertEquals(true, app.dart("navigator", "multicastLock", mapOf("enabled" to true)).value)
        val lock = app.multicastLock!!
        assertTrue(lock.isHeld)
        app.dart("navigator", "multicastLock", mapOf("enabled" to true))
        assertEquals(true, app.dart("navigator", "multicastLock", mapOf("enabled" to false)).value)
        assertFalse(lock.isHeld)
        assertNull(app.multicastLock)
    }
}
