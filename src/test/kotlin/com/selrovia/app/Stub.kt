package com.selrovia.app

import android.os.Looper
import com.selrovia.stub.StubServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server (stubs/), started once and pointed at by `selrovia.api.base`. Touch [server]
 * before the app is built (a companion @BeforeClass), then [reset] in @Before.
 */
object Stub {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("selrovia.api.base", it.baseUrl) }
    }

    /** Back to the data set; signed in (the session cookie stored) unless [signedIn] is false. */
    fun reset(repo: BiliRepository? = null, signedIn: Boolean = true): StubServer = server.apply {
        reset()
        repo?.session?.cookie = if (signedIn) signIn() else ""
    }

    /** Runs the main looper (its clock moving on) until [done] holds; fails after [seconds]. */
    fun await(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }
}
