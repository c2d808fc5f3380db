// The start of the program on its host here. It starts the stand-in API server from stubs/, points the
// app at it by the selrovia.api.base setting, then runs the app under Robolectric through the real
// SelroViaApp and MainActivity, waits for the first screen and prints the texts on it.
// Run by the README's start command (exec:exec@start); not a test (Surefire does not pick it up).
package com.selrovia.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

fun main() {
    val server = com.selrovia.stub.StubServer().start()
    System.setProperty("selrovia.api.base", server.baseUrl)
    println("Stand-in site API on ${server.baseUrl}")
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreen() {
        compose.waitForIdle()
        println("First screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
