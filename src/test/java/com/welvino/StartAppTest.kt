/*
 * Launches MainActivity under Robolectric, waits for the first screen, prints its texts and saves
 * a PNG screenshot of it, then checks that the committed R class names the same resources the
 * build produced.
 */
package com.welvino

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host: Robolectric launches MainActivity with the real WelviNoApp. start()
 * is the README's start command: it prints the texts of the first screen and writes
 * target/screenshots/start.png.
 */
@RunWith(AndroidJUnit4::class)
class StartAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.passUntil { rule.shows("Continue") }
        val texts = rule.texts()
        println("Free Piano, first screen:\n" + texts.joinToString("\n") { "  $it" })
        // The screenshot.dir system property overrides the output folder.
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { rule.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        assertTrue(texts.containsAll(listOf("Free Piano", "Middle C, D and E", "Home", "Course", "Songs", "Progress")))
    }

    @Test
    fun committedRJavaNamesTheBuiltResources() {
        val res = rule.activity.resources
        // Each nested class of R is a resource type and each of its static int fields an id. The
        // resource name, with dots turned into underscores, must read package:type/field; the
        // package's own dot is put back afterward because the first replace changes it too.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            // The failure message gives the id in hex.
            assertEquals("0x%08x".format(id), "com.welvino:${type.simpleName}/${field.name}", res.getResourceName(id).replace('.', '_').replace("com_welvino", "com.welvino"))
        }
        assertEquals("Free Piano", res.getString(R.string.app_name))
    }
}
