/*
 * Shows a login screen with two tabs, one for logging in with a phone number and an SMS code and
 * one for logging in by scanning a QR code. All state lives in a LoginVm built from the repository
 * returned by context.repo(). The composables read that state and send every button press back to
 * the view model. When the view model sets captcha, a GeetestDialog is drawn on top, and its
 * result goes back through onCaptcha, or clears captcha on close or error. QrPanel draws the URL
 * in qrUrl as a bitmap that qrBitmap encodes with ZXing, and onLoggedIn runs once loggedIn turns
 * true.
 */
package com.selrovia.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val repo = context.repo()
    // viewModel returns the LoginVm already stored for the current owner, so the factory, and with
    // it the repo it captures, is used only when no instance exists yet.
    val vm: LoginVm = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginVm(repo) as T
    })

    // The effect is keyed on loggedIn, so it restarts each time that value changes and calls
    // onLoggedIn only on a run where it is true.
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) onLoggedIn() }

    // The dialog is composed only while captcha is non-null. Clearing captcha on close or error
    // removes it at the next recomposition, and the error text is shown by the message block
    // further down.
    vm.captcha?.let { ch ->
        GeetestDialog(
            gt = ch.gt, challenge = ch.challenge,
            onSuccess = vm::onCaptcha,
            onClose = { vm.captcha = null },
            onError = { msg -> vm.message = msg; vm.captcha = null },
        )
    }

    Scaffold { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // widthIn caps the form at 520dp so it stays narrow on tablets, while fillMaxHeight
            // lets the weighted spacer at the bottom push the footer down.
            Column(
              Modifier.widthIn(max = 520.dp).fillMaxHeight().padding(48.dp),
              verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(72.dp))
                Text("selrovia_hd", fontSize = 36.sp, color = Pink)
                Spacer(Modifier.height(8.dp))
                Text("只有关注，没有推荐", color = Color.White.copy(0.6f), fontSize = 14.sp)
                Spacer(Modifier.height(28.dp))

                // Tab row
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    TextButton(onClick = { vm.tab = 0 }) {
                        Text("短信登录", color = if (vm.tab == 0) Pink else Color.White.copy(0.6f))
                    }
                    // startQr runs only when no URL has been fetched yet, so switching back to
                    // this tab keeps the current code. The refresh button in QrPanel calls startQr
                    // directly.
                    TextButton(onClick = { vm.tab = 1; if (vm.qrUrl == null) vm.startQr() }) {
                        Text("扫码登录", color = if (vm.tab == 1) Pink else Color.White.copy(0.6f))
                    }
                }
                Spacer(Modifier.height(16.dp))

                // A tab value of 0 shows the SMS form, and any other value shows the QR panel.
                if (vm.tab == 0) {
                    OutlinedTextField(
                        value = vm.phone, onValueChange = { vm.phone = it },
                        label = { Text("手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = vm.smsCode, onValueChange = { vm.smsCode = it },
                            label = { Text("验证码") }, singleLine = true, modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // The button stays disabled while a countdown is running or a request is
                        // loading, and its label then shows the remaining seconds, for example
                        // "42s".
                        Button(
                            onClick = vm::requestCaptcha,
                            enabled = vm.countdown == 0 && !vm.loading,
                            colors = ButtonDefaults.buttonColors(containerColor = Pink),
                        ) { Text(if (vm.countdown > 0) "${vm.countdown}s" else "发送") }
                    }
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = { vm.loginSms(onLoggedIn) }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Pink),
                    ) { Text("登 录") }
                } else {
                    QrPanel(vm.qrUrl, vm.qrHint, vm.loading, onStart = vm::startQr)
                }

                vm.message?.let {
                    Spacer(Modifier.height(16.dp))
                    Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp)
                }

                // The weighted spacer takes all the height left in the column, which pins the two
                // footer lines to the bottom.
                Spacer(Modifier.weight(1f))
                Text("个人学习用客户端，不存储任何视频内容", color = Color.White.copy(0.35f), fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text("v0.6.0", color = Color.White.copy(0.35f), fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun QrPanel(qrUrl: String?, hint: String, loading: Boolean, onStart: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(320.dp).background(Color.White).padding(12.dp), contentAlignment = Alignment.Center) {
            // A spinner stands in for the code whenever qrUrl is null or blank.
            if (qrUrl.isNullOrBlank() || (loading && qrUrl.isBlank())) {
                CircularProgressIndicator(color = Pink)
            } else {
                // Keying remember on qrUrl means the 512-pixel encoding runs again only when the
                // URL changes, not when the hint or loading state recomposes the panel.
                val bmp = remember(qrUrl) { qrBitmap(qrUrl) }
                Image(bitmap = bmp, contentDescription = "登录二维码")
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(hint, color = Color.White.copy(0.7f), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onStart) { Text("重新获取") }
    }
}

/**
 * Encodes content as a QR matrix of size by size with a one-module margin and UTF-8 text, then
 * copies it into an opaque ARGB_8888 bitmap.
 */
private fun qrBitmap(content: String, size: Int = 512): ImageBitmap {
    val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    // Pixels are laid out row by row: index i is column i % size and row i / size, so with size
    // 512, i = 515 is x = 3, y = 1. Set modules become near-black and the rest white.
    val pixels = IntArray(size * size) { i ->
        if (matrix[i % size, i / size]) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
    }
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Offset 0 and a stride equal to size match that row-major layout, so the whole array fills
    // the bitmap exactly.
    bmp.setPixels(pixels, 0, size, 0, 0, size, size)
    return bmp.asImageBitmap()
}
