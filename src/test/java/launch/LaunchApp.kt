package launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app's launcher activity (from the merged manifest) under Robolectric, prints its view tree
 * and writes a screenshot to target/launch/screenshot.png. Not a test: its name matches no surefire include.
 *   mvn -q test -Dtest=LaunchApp            (through surefire)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        println("[launch] application ${app.javaClass.name}, launcher ${intent.component!!.className}")
        // An activity that only routes (the splash screen) finishes in onCreate with an intent to the
        // next screen: follow such intents, and show the first activity that stays.
        var next: android.content.Intent = intent
        var created: org.robolectric.android.controller.ActivityController<android.app.Activity>
        while (true) {
            val name = next.component!!.className
            @Suppress("UNCHECKED_CAST")
            val cls = runCatching { Class.forName(name) as Class<android.app.Activity> }.getOrNull()
                ?: return println("[launch] $name is not in the build yet")
            created = Robolectric.buildActivity(cls, next).create()
            if (!created.get().isFinishing) break
            next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
                ?: return println("[launch] ${cls.simpleName} finished without starting an activity")
            println("[launch] ${cls.simpleName} -> ${next.component!!.className} ${next.extras?.keySet()?.toList() ?: emptyList<String>()}")
        }
        created.start().postCreate(null).resume().visible().use { controller ->
            val root = controller.get().window.decorView
            dump(root, 0)
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("launch.out", "target/launch/screenshot.png"))
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[launch] ${root.width}x${root.height} screenshot: ${out.absolutePath}")
        }
    }

    private fun dump(v: View, depth: Int) {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? android.widget.TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("[launch] " + "  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text +
            " ${v.width}x${v.height}" + if (v.visibility != View.VISIBLE) " (hidden)" else "")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    companion object {
        /** Also startable without surefire: java -cp <test classpath> proto.LaunchAppKt ... see README.md */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val r = JUnitCore.runClasses(LaunchApp::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
