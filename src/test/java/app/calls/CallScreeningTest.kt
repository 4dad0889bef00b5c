package app.calls

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTelecomManager
import ru.navichat.navigator.MainActivity
import ru.navichat.navigator.dart
import ru.navichat.navigator.startApp

/** Robolectric's TelecomManager never ends a call; this one counts the calls it ended. */
@Implements(TelecomManager::class)
class EndCallRecorder : ShadowTelecomManager() {
    var ended = 0

    @Implementation
    override fun endCall(): Boolean {
        ended++
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EndCallRecorder::class])
class CallScreeningTest {
    private val app = startApp()
    private val telecom = app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    private fun grantCallPermissions() = shadowOf(app.application).grantPermissions(*MainActivity.CALL_PERMISSIONS)

    @Test
    fun ensurePermissionsAsksForTheMissingOnes() {
        assertEquals(false, app.dart("call_screening", "ensurePermissions").value)
        val asked = shadowOf(app).lastRequestedPermission
        assertEquals(7312, asked.requestCode)
        assertEquals(MainActivity.CALL_PERMISSIONS.toList(), asked.requestedPermissions.toList())
        grantCallPermissions()
        assertEquals(true, app.dart("call_screening", "ensurePermissions").value)
    }

    @Test
    fun roleIsRequestedAndReported() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        assertEquals(false, app.dart("call_screening", "requestRole").value)
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(true, app.dart("call_screening", "requestRole").value)
        assertEquals(7311, shadowOf(app).nextStartedActivityForResult.requestCode)
        assertEquals(false, app.dart("call_screening", "hasRole").value)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(true, app.dart("call_screening", "hasRole").value)
    }

    @Test
    fun endCallAnswersWhatTelecomSays() {
        assertEquals(true, app.dart("call_screening", "endCall").value)
        assertEquals(1, Shadow.extract<EndCallRecorder>(telecom).ended)
    }

    @Test
    fun windowRejectsKnownNumbersUntilStopOrExpiry() {
        assertEquals(false, app.dart("call_screening", "start", mapOf("seconds" to 60, "known" to listOf(3, "+7 900 123-45-67"))).value)
        val until = app.getSharedPreferences("navichat_call_screening", Context.MODE_PRIVATE).getLong("watch_until", 0)
        assertTrue(ScreeningWindow.shouldReject(app, "+79001234567"))
        assertTrue(ScreeningWindow.shouldReject(app, "007 900 123 45 67"))
        assertTrue(ScreeningWindow.shouldReject(app, "103"))
        assertFalse(ScreeningWindow.shouldReject(app, "79001234500"))
        assertFalse(ScreeningWindow.shouldReject(app, null))
        assertFalse(ScreeningWindow.shouldReject(app, "+79001234567", now = until))
        assertEquals(true, app.dart("call_screening", "stop").value)
        assertFalse(ScreeningWindow.shouldReject(app, "+79001234567"))
    }

    @Test
    fun receiverEndsAMatchingRingingCall() {
        grantCallPermissions()
        assertEquals(true, app.dart("call_screening", "start", mapOf("known" to listOf("555"))).value)
        val ringing = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
        IncomingCallReceiver().onReceive(app, ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "444"))
        assertEquals(0, Shadow.extract<EndCallRecorder>(telecom).ended)
        IncomingCallReceiver().onReceive(app, ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+1 555"))
        assertEquals(1, Shadow.extract<EndCallRecorder>(telecom).ended)
    }

    @Test
    fun avatarsComeOutSquare() {
        val letter = CallControlUtils.createLetterAvatar(4, "анна")
        assertEquals(letter.width, letter.height)
        val padded = CallControlUtils.padToSquare(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888))
        assertEquals(40, padded.width)
        assertEquals(40, padded.height)
    }
}
