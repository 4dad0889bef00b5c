package app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager

/**
 * Правило окна фильтрации: пока не наступил watch_until, звонок с номера, совпадающего с одним из
 * known_sources (по цифрам: номер равен записи или оканчивается на неё), отклоняется.
 */
object ScreeningWindow {
    fun shouldReject(context: Context, number: String?, now: Long = System.currentTimeMillis()): Boolean {
        val prefs = context.getSharedPreferences("navichat_call_screening", Context.MODE_PRIVATE)
        if (now >= prefs.getLong("watch_until", 0L)) return false
        val digits = number?.filter { it.isDigit() }.orEmpty()
        if (digits.isEmpty()) return false
        return prefs.getString("known_sources", "").orEmpty().split(',')
            .map { entry -> entry.filter { it.isDigit() } }
            .any { it.isNotEmpty() && digits.endsWith(it) }
    }
}

/** Служба роли фильтрации звонков: молча отклоняет входящие из окна, оставляя их в журнале. */
class NavichatScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        val incoming = callDetails.callDirection == Call.Details.DIRECTION_INCOMING
        val reject = incoming &&
            ScreeningWindow.shouldReject(this, callDetails.handle?.schemeSpecificPart)
        val response = CallResponse.Builder()
            .setDisallowCall(reject)
            .setRejectCall(reject)
            .setSkipNotification(reject)
            .setSkipCallLog(false)
            .build()
        respondToCall(callDetails, response)
    }
}

/** Без роли: тот же отбор по рассылке PHONE_STATE, подходящий звонок завершается. */
class IncomingCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) return
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        if (ScreeningWindow.shouldReject(context, number)) CallControlUtils.endCall(context)
    }
}
