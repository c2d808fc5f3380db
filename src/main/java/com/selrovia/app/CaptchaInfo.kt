package com.selrovia.app

// ── Captcha (极验) ──────────────────────────────────────────────────────────

data class CaptchaInfo(val token: String, val gt: String, val challenge: String)
