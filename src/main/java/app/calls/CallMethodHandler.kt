/*
 * Routes Flutter method-channel calls to Android platform APIs on behalf of the host activity, and
 * the constructor's mode picks which set of calls is served. Mode 0 sends every call to
 * handleCall, which checks call permissions and the call-screening role and keeps a timed
 * screening window in shared preferences. Any other mode serves navigator functions: starting and
 * stopping the service, share shortcuts, settings screens, call audio, screen and lock-screen
 * control, and update installation. Most branches answer through result with a Boolean success
 * flag and catch platform exceptions, so Dart gets false or null rather than an error. State that
 * must outlive one call, such as the pending share, proximity wake lock, multicast lock and
 * pending phone-hint result, is stored on the activity, so later calls find and reuse it.
 */
package app.calls

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ru.navichat.navigator.MainActivity
import ru.navichat.navigator.NavigatorService
import java.io.File

/** Обработчик каналов: режим 0 — фильтрация звонков, иначе — общие функции навигатора. */
class CallMethodHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Dispatches on mode first, then on the method name. The same name, such as "start" or "stop",
     * does different things in the two modes, so a handler built with mode 0 never reaches the
     * navigator branches.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
        0 -> handleCall(call, result)
        else ->
        when (call.method) {
            "start" -> {
                // The action string tells the activity's helper which kind of service start is
                // wanted, and whatever the helper returns is passed straight back to Dart.
                result.success(activity.startNavigatorService("ru.navichat.navigator.START"))
            }
            "startProjection" -> {
                result.success(activity.startNavigatorService("ru.navichat.navigator.START_PROJECTION"))
            }
            "stop" -> {
                // Any Throwable from stopService is ignored, and the call answers true in every
                // case.
                try {
                    activity.stopService(
                        Intent(activity, NavigatorService::class.java),
                    )
                } catch (_: Throwable) {
                }
                result.success(true)
            }
            "takeSharedContent" -> {
                // Works as read-and-clear: the field is nulled before replying, so the pending
                // share is handed out once and a second call gets null until the activity stores a
                // new one.
                val shared = activity.pendingShare
                activity.pendingShare = null
                result.success(shared)
            }
            // публикует dynamic shortcuts «шэр-мишени» (Direct Share): имя и
            // путь к аватару приходят из Dart, без аватара — заглушка-буква.
            "pushShareShortcuts" -> {
                // Entries without a numeric id are dropped. A missing name becomes an empty string
                // and a missing avatar stays null; for example {"id": 4.0, "name": null} yields
                // (4, "", null).
                val people = call.argument<List<Map<*, *>>>("people") ?: emptyList()
                val targets = people.mapNotNull { m ->
                    val id = (m["id"] as? Number)?.toInt() ?: return@mapNotNull null
                    Triple(id, m["name"] as? String ?: "", m["avatar"] as? String)
                }
                result.success(
                    try {
                        // From API 25, all existing dynamic shortcuts are removed first, so the
                        // pushed list replaces the previous one instead of adding to it; on older
                        // versions this clear is skipped.
                        if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.N_MR1
                        ) {
                            activity.getSystemService(android.content.pm.ShortcutManager::class.java)
                                .removeAllDynamicShortcuts()
                        }
                        targets.forEachIndexed { i, t ->
                            val (id, name, avatarPath) = t
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                setClass(activity, MainActivity::class.java)
                                data = Uri.parse("navigator://chat/$id")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            // The icon chain turns the path into a File, keeps it only if it
                            // exists, decodes it, pads it to a square and wraps it as an adaptive
                            // bitmap. Any null or exception along the way falls through to the
                            // letter avatar built from the id and name.
                            val icon = avatarPath
                                ?.let { runCatching { File(it) }.getOrNull() }
                                ?.takeIf { it.exists() }
                                ?.let { runCatching { CallControlUtils.padToSquare(BitmapFactory.decodeFile(it.absolutePath)) }.getOrNull() }
                                ?.let { IconCompat.createWithAdaptiveBitmap(it) }
                                ?: IconCompat.createWithAdaptiveBitmap(
                                    CallControlUtils.createLetterAvatar(id, name),
                                )
                            // The id "chat_<id>" is stable for each person, so pushing the same id
                            // again updates that shortcut. With three targets the ranks are 3, 2
                            // and 1, and a blank name gets the fallback label.
                            val shortcut = ShortcutInfoCompat.Builder(activity, "chat_$id")
                                .setShortLabel(name.ifBlank { "Собеседник" })
                                .setLongLabel(name.ifBlank { "Собеседник" })
                                .setIcon(icon)
                                .setIntent(intent)
                                .setCategories(setOf("ru.navichat.navigator.SHARE_TARGET"))
                                .setLongLived(true)
                                // первые в списке получают больший ранг
                                .setRank(targets.size - i)
                                .build()
                            ShortcutManagerCompat.pushDynamicShortcut(activity, shortcut)
                        }
                        // True only if every shortcut was pushed. A throw on any entry stops the
                        // loop, leaves the shortcuts already pushed in place and answers false.
                        true
                    } catch (_: Throwable) {
                        false
                    },
                )
            }
            "shareTextTo" -> {
                // Both the text and the target package are required. If either is missing or
                // empty, no intent is built and the answer is false.
                val text = call.argument<String>("text") ?: ""
                val pkg = call.argument<String>("package") ?: ""
                val ok = if (text.isNotEmpty() && pkg.isNotEmpty()) {
                    try {
                        val intent = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .setPackage(pkg)
                            .putExtra(Intent.EXTRA_TEXT, text)
                        // resolveActivity checks that the named package has an activity that
                        // accepts text/plain ACTION_SEND, so an app that is not installed gives
                        // false instead of a launch exception.
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            activity.startActivity(intent)
                            true
                        } else {
                            false
                        }
                    } catch (_: Throwable) {
                        false
                    }
                } else {
                    false
                }
                result.success(ok)
            }
            "openAppSettings" -> {
                // runCatching turns any failure to open the app-details screen into false. True
                // only means that startActivity did not throw, not that the user changed anything.
                val ok = runCatching {
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"),
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }.isSuccess
                result.success(ok)
            }
            "openOverlaySettings" -> {
                // Unlike the other settings launches here, no NEW_TASK flag is added, so the
                // overlay screen opens in the activity's own task.
                val ok = runCatching {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${activity.packageName}"),
                    )
                    activity.startActivity(intent)
                }.isSuccess
                result.success(ok)
            }
            "canDrawOverlays" -> {
                result.success(Settings.canDrawOverlays(activity))
            }
            "openFullScreenCallSettings" -> {
                val ok = runCatching {
                    // API 34 has its own screen for the full-screen-intent permission. Earlier
                    // versions fall back to the app's notification settings page.
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    } else {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }.isSuccess
                result.success(ok)
            }
            "canFullScreenCalls" -> {
                // до API 34 разрешение на полноэкранные уведомления не требуется
                val allowed = try {
                    // On API 34 and up, NotificationManager decides. On older versions, and also
                    // when the check throws, the answer is true, so any failure counts as allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager
                        nm.canUseFullScreenIntent()
                    } else {
                        true
                    }
                } catch (_: Throwable) { true }
                result.success(allowed)
            }
            "isDeviceLocked" -> {
                // Reads the keyguard state directly. If the service lookup or the read throws, the
                // device is reported as unlocked.
                val locked = try {
                    val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    km.isKeyguardLocked
                } catch (_: Throwable) { false }
                result.success(locked)
            }
            "callVolumeUp" -> {
                // поднимает громкость разговора не ниже доли [least] от максимума
                val least = call.argument<Double>("least") ?: 0.0
                // Example: with max 5 and least 0.5, ceil(2.5) gives 3, so a volume of 2 is raised
                // to 3 and a volume of 4 is left alone. A least of 0 or a missing value still
                // coerces the target to 1, and a least above 1 is capped at max. A max of 0
                // answers false without touching the volume. Flag 0 means no volume panel is
                // shown.
                val ok = try {
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    if (max > 0) {
                        val target = Math.ceil(max * least).toInt().coerceIn(1, max)
                        if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < target) {
                            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0)
                        }
                        true
                    } else {
                        false
                    }
                } catch (_: Throwable) { false }
                result.success(ok)
            }
            "callVolumeKeys" -> {
                val on = call.argument<Boolean>("on") ?: false
                // Chooses which stream the hardware volume keys adjust while this activity is in
                // front: the voice-call stream when on, the system default otherwise.
                activity.volumeControlStream =
                    if (on) AudioManager.STREAM_VOICE_CALL else AudioManager.USE_DEFAULT_STREAM_TYPE
                result.success(true)
            }
            "proximityScreenOff" -> {
                // гасит экран по датчику приближения во время разговора
                val on = call.argument<Boolean>("on") ?: false
                // When turning on and the device doesn't support proximity wake locks, nothing is
                // acquired and the answer is false. The lock is created once and kept on the
                // activity, so the off branch releases the same instance.
                val ok = try {
                    if (on) {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                            false
                        } else {
                            var lock = activity.proximityWakeLock
                            if (lock == null) {
                                lock = pm.newWakeLock(
                                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                                    "navigator:call-proximity",
                                )
                                activity.proximityWakeLock = lock
                            }
                            // The isHeld check keeps a wake lock, which is reference-counted by
                            // default, from being acquired twice, which would need two releases.
                            // acquire has no timeout, so the lock stays held until the off branch
                            // runs.
                            if (!lock.isHeld) {
                                lock.acquire()
                            }
                            true
                        }
                    } else {
                        // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until nothing is
                        // near the sensor. The lock object stays on the activity for reuse, and
                        // turning off when nothing is held still answers true.
                        val lock = activity.proximityWakeLock
                        if (lock != null && lock.isHeld) {
                            lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                        }
                        true
                    }
                } catch (_: Throwable) { false }
                result.success(ok)
            }
            "keepScreenOn" -> {
                val on = call.argument<Boolean>("on") ?: false
                // Window flags are changed on the UI thread. The reply is sent before the posted
                // block runs, so true only confirms that the change was queued.
                activity.runOnUiThread {
                    if (on) {
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                result.success(true)
            }
            "batteryUnrestricted" -> {
                // True when the app is exempt from battery optimizations. Any failure reads as
                // false, the same as restricted.
                val unrestricted = try {
                    val pm = activity.getSystemService(Context.POWER_SERVICE)
                        as PowerManager
                    pm.isIgnoringBatteryOptimizations(activity.packageName)
                } catch (_: Throwable) { false }
                result.success(unrestricted)
            }
            "requestBattery" -> {
                // если прямой запрос недоступен — открываем общий список оптимизации
                val ok = try {
                    // First tries the per-package exemption dialog. If that launch throws, it
                    // opens the general optimization list instead, and the answer is false only
                    // when both launches throw.
                    activity.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${activity.packageName}")),
                    )
                    true
                } catch (_: Throwable) {
                    try {
                        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        true
                    } catch (_: Throwable) {
                        false
                    }
                }
                result.success(ok)
            }
            "multicastLock" -> {
                // A missing "enabled" argument is treated as a request to disable.
                val enable = call.argument<Boolean>("enabled") ?: false
                // Enabling creates the lock only once and makes it non-reference-counted, so one
                // release frees it however many enable calls came before. Disabling releases it if
                // held and clears the field, so the next enable builds a new lock. Failures are
                // logged and answered false.
                val ok = runCatching {
                    if (enable) {
                        if (activity.multicastLock == null) {
                            val wifi = activity.applicationContext
                                .getSystemService(Context.WIFI_SERVICE)
                                    as android.net.wifi.WifiManager
                            activity.multicastLock =
                                wifi.createMulticastLock("navigator-lan").apply {
                                    setReferenceCounted(false)
                                    acquire()
                                }
                        }
                        // успех, только если замок действительно удерживается
                        activity.multicastLock?.isHeld == true
                    } else {
                        activity.multicastLock?.let { lock ->
                            if (lock.isHeld) lock.release()
                        }
                        activity.multicastLock = null
                        true
                    }
                }.onFailure {
                    Log.w("Navigator", "замок многоадресного приёма: $it")
                }.getOrDefault(false)
                result.success(ok)
            }
            "showWhenLocked" -> {
                val on = call.argument<Boolean>("on") ?: false
                // On API 27 and up, the activity methods show the screen over the lock screen and
                // turn it on. When enabling, the app also asks to dismiss the keyguard, with a
                // null callback, so the outcome is not reported. Older versions toggle the
                // matching window flags instead. The answer is false only if something throws.
                result.success(runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        activity.setShowWhenLocked(on)
                        activity.setTurnScreenOn(on)
                        if (on) {
                            val km = activity.getSystemService(Context.KEYGUARD_SERVICE)
                                as KeyguardManager
                            km.requestDismissKeyguard(activity, null)
                        }
                    } else if (on) {
                        activity.window.addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        )
                    } else {
                        activity.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        )
                    }
                }.isSuccess)
            }
            "deviceName" -> {
                // Blank manufacturer or model values are dropped before joining, so "X" and ""
                // give "X". If both are blank the result is empty and the fallback name is
                // returned.
                val name = listOf(Build.MANUFACTURER, Build.MODEL)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .trim()
                result.success(name.ifEmpty { "Телефон" })
            }
            "bringToFront" -> {
                // REORDER_TO_FRONT brings an existing MainActivity instance to the top of its task
                // instead of stacking a new one, and SINGLE_TOP avoids a duplicate when it is
                // already on top. The answer is true if startActivity did not throw.
                val raised = runCatching {
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                        )
                    }
                    activity.startActivity(intent)
                }.isSuccess
                result.success(raised)
            }
            "openNotificationSettings" -> {
                val ok = try {
                    // API 26 and up open the per-app notification screen for this package. Older
                    // versions fall back to the app-details screen.
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    } else {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    true
                } catch (_: Throwable) {
                    false
                }
                result.success(ok)
            }
            "shadeSettings" -> {
                // сначала настройки канала службы, при неудаче — уведомления приложения
                var ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and up, this first opens the settings for the "navigator_service"
                    // notification channel. Below 26, ok starts as false, so only the fallback
                    // runs.
                    try {
                        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "navigator_service")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        true
                    } catch (_: Throwable) {
                        false
                    }
                } else {
                    false
                }
                // Also runs on API 26 and up when the channel screen throws. The fallback launches
                // the app notification settings on every version.
                if (!ok) {
                    ok = try {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        true
                    } catch (_: Throwable) {
                        false
                    }
                }
                result.success(ok)
            }
            "phoneNumberHint" -> {
                // предыдущий незавершённый запрос закрываем пустым ответом
                activity.pendingPhoneHint?.success(null)
                activity.pendingPhoneHint = null
                // On success the result is not answered here. It is stored on the activity and the
                // picker is launched with request code 7313, so the code handling that request
                // must complete and clear it. A failed task or a thrown exception answers null at
                // once, and a newer call first answers any stored result with null, so each result
                // gets one reply.
                try {
                    val request = GetPhoneNumberHintIntentRequest.builder().build()
                    Identity.getSignInClient(activity).getPhoneNumberHintIntent(request)
                        .addOnSuccessListener { pendingIntent ->
                            activity.pendingPhoneHint = result
                            activity.startIntentSenderForResult(
                                pendingIntent.intentSender, 7313, null, 0, 0, 0,
                            )
                        }
                        .addOnFailureListener { result.success(null) }
                } catch (_: Throwable) {
                    result.success(null)
                }
            }
            "lastInstallStatus" -> {
                // Returns the stored status string, or an empty string when nothing was saved
                // under that key.
                val status = activity.getSharedPreferences("android_update", Context.MODE_PRIVATE)
                    .getString("last_status", "") ?: ""
                result.success(status)
            }
            // установка скачанного APK: с API 31 — тихо, при сбое или ниже —
            // системным установщиком; без разрешения — открываем его настройку.
            "installApk" -> {
                // If the path is missing or the file does not exist, the answer is false and no
                // installer is started.
                val path = call.argument<String>("path") ?: ""
                val file = File(path)
                val ok = if (file.exists()) {
                    val sdk = Build.VERSION.SDK_INT
                    // Below API 26 there is no per-app install permission to check. On 26 and up,
                    // canRequestPackageInstalls must be true. From API 31 a silent install is
                    // tried first, and if it throws, the system installer's return value becomes
                    // the answer.
                    if (sdk < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
                        if (sdk >= Build.VERSION_CODES.S) {
                            try {
                                UpdateInstaller.installSilently(activity.applicationContext, file)
                                true
                            } catch (e: Throwable) {
                                Log.w(
                                    "UpdateInstaller",
                                    "Тихая установка не прошла, открываю установщик: " + e.message,
                                )
                                UpdateInstaller.openSystemInstaller(activity, file)
                            }
                        } else {
                            UpdateInstaller.openSystemInstaller(activity, file)
                        }
                    } else {
                        // Without permission, this opens the unknown-sources setting for this
                        // package, ignoring launch errors, shows a message and answers false, so
                        // the update has to be started again after the user grants access.
                        runCatching {
                            activity.startActivity(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                    .setData(Uri.parse("package:${activity.packageName}"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                        UpdateInstaller.showMessage(
                            activity,
                            "Нет разрешения устанавливать приложения. Разрешите его в открывшихся настройках и повторите обновление",
                        )
                        false
                    }
                } else {
                    false
                }
                result.success(ok)
            }
            "freeStorageBytes" -> {
                // Returns the usable bytes on the filesystem that holds filesDir. Zero, a negative
                // value or an exception all become null, so Dart gets null rather than 0 when the
                // space is unknown.
                val free: Long? = try {
                    val usable = activity.filesDir.usableSpace
                    if (usable <= 0L) null else usable
                } catch (_: Throwable) {
                    null
                }
                result.success(free)
            }
            else -> result.notImplemented()
        }
        }
    }

    /**
     * Serves mode 0. It covers call permissions, the call-screening role, and a timed screening
     * window stored in the "navichat_call_screening" preferences.
     */
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ensurePermissions" -> {
                // Collects only the permissions not yet granted and requests them together with
                // request code 7312. The answer is true only when nothing was missing, so false
                // means a request dialog may be showing and the user's choice is not part of this
                // reply.
                val missing = ArrayList<String>()
                for (permission in MainActivity.CALL_PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(activity, permission) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        missing.add(permission)
                    }
                }
                var ok = true
                if (missing.isNotEmpty()) {
                    try {
                        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 7312)
                    } catch (_: Throwable) {
                    }
                    ok = false
                }
                result.success(ok)
            }
            "requestRole" -> {
                // True when the role is already held or the request dialog was launched with code
                // 7311. False below API 29, when the role is unavailable, or on any exception. It
                // does not report whether the user granted the role.
                var ok = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        val roleManager = activity.getSystemService(RoleManager::class.java)
                        if (roleManager != null &&
                            roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                        ) {
                            if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                                val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                                activity.startActivityForResult(intent, 7311)
                            }
                        } else {
                            ok = false
                        }
                    } catch (_: Throwable) {
                        ok = false
                    }
                } else {
                    ok = false
                }
                result.success(ok)
            }
            "hasRole" -> result.success(CallControlUtils.isCallScreeningHeld(activity))
            "start" -> {
                // окно фильтрации на [seconds] секунд (по умолчанию 5 минут)
                // и список известных источников
                val seconds = call.argument<Int>("seconds") ?: 300
                // Example: seconds 60 at time T stores watch_until as T + 60000 ms, and known [3,
                // 5] is stored as "3,5". Multiplying by 1000L does the math in Long, so a large
                // seconds value does not overflow Int.
                val known = call.argument<List<*>>("known") ?: emptyList<Any?>()
                activity.getSharedPreferences("navichat_call_screening", Context.MODE_PRIVATE).edit()
                    .putLong("watch_until", System.currentTimeMillis() + seconds * 1000L)
                    .putString("known_sources", known.joinToString(",") { it.toString() })
                    .apply()

                // The window is saved either way. The answer is true if the screening role is
                // held, and otherwise only if every call permission is granted.
                val ok = if (CallControlUtils.isCallScreeningHeld(activity)) true
                else MainActivity.CALL_PERMISSIONS.all {
                    ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
                }
                result.success(ok)
            }
            "stop" -> {
                // Removing watch_until ends the screening window, while known_sources stays
                // stored. apply writes asynchronously, and the reply does not wait for the write.
                activity.getSharedPreferences("navichat_call_screening", Context.MODE_PRIVATE).edit()
                    .remove("watch_until")
                    .apply()
                result.success(true)
            }
            "endCall" -> result.success(CallControlUtils.endCall(activity))
            else -> result.notImplemented()
        }
    }
}
