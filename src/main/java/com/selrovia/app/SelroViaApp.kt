/*
 * Application that builds one BiliRepository at startup, shares it with BiliAuth and sets Coil's
 * image loader to reuse the repository's HTTP client with crossfade.
 */
package com.selrovia.app

import android.app.Application
import android.content.Context
import coil.Coil
import coil.ImageLoader

class SelroViaApp : Application() {
    lateinit var repo: BiliRepository
        private set

    override fun onCreate() {
        super.onCreate()
        repo = BiliRepository(this)
        BiliAuth.repo = repo
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(repo.http)
                .crossfade(true)
                .build()
        )
    }
}

/**
 * Throws ClassCastException unless SelroViaApp is the application class.
 */
fun Context.repo(): BiliRepository = (applicationContext as SelroViaApp).repo
