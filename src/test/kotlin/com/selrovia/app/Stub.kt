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

    /** Waits, without running it, until a task is due on the main looper, such as a request's answer. */
    fun awaitQueued(seconds: Long = 30) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (shadowOf(Looper.getMainLooper()).isIdle) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(5)
        }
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
