/*
 * Holds the observable state of a login screen and runs two login flows through the repository:
 * SMS code and QR scan. The SMS flow needs calls in order: requestCaptcha loads captcha info,
 * onCaptcha uses it to send the SMS and store captchaKey, and loginSms submits the code with that
 * key. QR login polls in its own coroutine. After each SMS is sent, a countdown coroutine blocks
 * new captcha requests for 60 seconds. All work runs in viewModelScope.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 登录 ViewModel：短信验证码登录与二维码扫码登录。
 */
class LoginVm(private val repo: BiliRepository) : ViewModel() {
    var tab by mutableIntStateOf(0)
    var phone by mutableStateOf("")
    var smsCode by mutableStateOf("")
    var message by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    /**
     * Set by onCaptcha from sendSms and read by loginSms; it keeps its last value until another
     * SMS is sent.
     */
    var captchaKey by mutableStateOf("")
    /**
     * A non-null value asks the UI to run verification; onCaptcha clears it so each result is
     * consumed once.
     */
    var captcha by mutableStateOf<CaptchaInfo?>(null)
    /**
     * Seconds before another SMS may be requested; requestCaptcha returns silently while it is
     * above zero.
     */
    var countdown by mutableIntStateOf(0)
    var qrUrl by mutableStateOf<String?>(null)
    var qrHint by mutableStateOf("请使用 B 站 App 扫码")
    var loggedIn by mutableStateOf(false)
    /**
     * Kept so restarting the countdown or the QR flow cancels the previous coroutine instead of
     * running two.
     */
    private var countJob: Job? = null
    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            loading = true
            // Any repository failure counts as logged out, with no message shown.
            loggedIn = try { repo.isLoggedIn() } catch (e: Exception) { false }
            loading = false
        }
    }

    /** 先初始化验证码；验证完成后由 onCaptcha 继续发短信。 */
    fun requestCaptcha() {
        if (phone.isBlank()) { message = "请输入手机号"; return }
        if (countdown > 0) return
        viewModelScope.launch {
            loading = true; message = null
            try {
                captcha = repo.queryCaptcha()
            } catch (e: Exception) { message = e.message ?: "验证码初始化失败" }
            loading = false
        }
    }

    /** 用极验结果发送短信；若结果未携 challenge，则采用初始化时的 challenge。 */
    fun onCaptcha(result: GeetestResult) {
        // Cleared before launching, so a repeated callback for the same captcha returns here.
        val info = captcha ?: return
        captcha = null
        val enriched = if (result.challenge.isBlank()) {
            result.copy(challenge = info.challenge)
        } else result
        viewModelScope.launch {
            loading = true
            try {
                captchaKey = repo.sendSms(phone.trim(), info.token, enriched)
                message = "验证码已发送"; startCountdown()
            } catch (e: Exception) { message = e.message ?: "发送短信失败" }
            loading = false
        }
    }

    /** 使用 captchaKey 完成短信登录。 */
    fun loginSms(onOk: () -> Unit) {
        if (phone.isBlank() || smsCode.isBlank()) { message = "请输入手机号和短信验证码"; return }
        viewModelScope.launch {
            loading = true
            try { repo.loginSms(phone.trim(), smsCode.trim(), captchaKey); loggedIn = true; onOk() }
            catch (e: Exception) { message = e.message ?: "登录失败" }
            loading = false
        }
    }

    /** 获取二维码并每 3 秒轮询一次扫码状态。 */
    fun startQr() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            loading = true; qrHint = "请使用 B 站 App 扫码"
            try {
                val (url, key) = repo.getQrcode()
                // The spinner stops once the code is shown, while polling continues.
                qrUrl = url; loading = false
                while (isActive) {
                    delay(3000)
                    val data: JSONObject = repo.pollQrcode(key)
                    // Codes 0 and 86038 end polling, 86090 and 86101 only change the hint, and any
                    // other code ends it with the server message.
                    when (data.optInt("code")) {
                        0 -> { loggedIn = true; return@launch }
                        86038 -> { qrHint = "二维码已过期，请刷新"; return@launch }
                        86090 -> qrHint = "请在手机上确认登录"
                        86101 -> qrHint = "请使用 B 站 App 扫码"
                        else -> { message = data.optString("message", "扫码失败"); return@launch }
                    }
                }
            } catch (e: CancellationException) {
                // A refresh cancelled this loop; the new one owns the message and loading flags.
                throw e
            } catch (e: Exception) { message = e.message ?: "获取二维码失败"; loading = false }
        }
    }

    /**
     * For example, countdown goes 60, 59 and so on, down to 0 over about 60 seconds; a new call
     * restarts it at 60.
     */
    private fun startCountdown() {
        countJob?.cancel()
        countdown = 60
        countJob = viewModelScope.launch {
            while (countdown > 0) { delay(1000); countdown-- }
        }
    }
}
