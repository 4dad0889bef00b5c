package app.calls

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.navichat.navigator.dart
import ru.navichat.navigator.startApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateInstallerTest {
    private val app = startApp()
    private val apk = File(app.filesDir, "update.apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }

    @Test
    fun missingFileInstallsNothing() {
        assertEquals(false, app.dart("navigator", "installApk", mapOf("path" to "/none.apk")).value)
        assertEquals(false, app.dart("navigator", "installApk").value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun permittedInstallCommitsASession() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, app.dart("navigator", "installApk", mapOf("path" to apk.path)).value)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun systemInstallerGetsTheFileThroughTheProvider() {
        assertEquals(true, UpdateInstaller.openSystemInstaller(app, apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("content://ru.navichat.navigator.files/files/update.apk", intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun withoutPermissionTheSettingOpensAndTheUserIsTold() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, app.dart("navigator", "installApk", mapOf("path" to apk.path)).value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Нет разрешения"))
    }

    @Test
    fun deliveredStatusIsTheLastInstallStatus() {
        assertEquals("", app.dart("navigator", "lastInstallStatus").value)
        val receiver = UpdateInstaller.StatusReceiver()
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("success", app.dart("navigator", "lastInstallStatus").value)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(
            app,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        assertEquals("pending_user_action", app.dart("navigator", "lastInstallStatus").value)
        assertEquals(confirm.action, shadowOf(app.application).nextStartedActivity.action)
        receiver.onReceive(
            app,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"),
        )
        assertEquals("failure 6: no space", app.dart("navigator", "lastInstallStatus").value)
    }
}
