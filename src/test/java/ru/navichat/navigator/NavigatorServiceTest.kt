/*
 * Checks, under Robolectric, that the navigator channel's start and startProjection calls launch
 * NavigatorService in the foreground with the expected type, and that stop stops it. Each test
 * plays the Dart side through the app's messenger, takes the intent the shadow application
 * recorded, then builds and starts the service itself.
 */
package ru.navichat.navigator

import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigatorServiceTest {
    private val app = startApp()

    private fun startThroughChannel(method: String, action: String): NavigatorService {
        assertEquals(true, app.dart("navigator", method).value)
        val intent = shadowOf(app).nextStartedService
        assertEquals(action, intent.action)
        // Runs onCreate, then onStartCommand with the captured intent, flags 0 and start id 1.
        val service = Robolectric.buildService(NavigatorService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("navigator_service", notification.channelId)
        // Masking the flags passes only if FLAG_ONGOING_EVENT is set.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        return service
    }

    @Test
    fun startGoesToTheForegroundAndStopEndsIt() {
        val service = startThroughChannel("start", "ru.navichat.navigator.START")
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
        assertEquals(true, app.dart("navigator", "stop").value)
        // The recorded stop intent's component must name NavigatorService.
        assertEquals(NavigatorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun startProjectionUsesTheMediaProjectionType() {
        val service = startThroughChannel("startProjection", "ru.navichat.navigator.START_PROJECTION")
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
    }
}
