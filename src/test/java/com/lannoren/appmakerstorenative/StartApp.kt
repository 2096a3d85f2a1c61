/*
 * Used as a launcher rather than a check: it starts the BackendServer, opens MainActivity, prints
 * the text of each gadget row and renders the window's decor view into a bitmap saved as PNG.
 * Native graphics mode makes the draw call produce real pixels.
 */
package com.lannoren.appmakerstorenative

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (`mvn test -Dtest=StartApp`): backend stand-in + launcher under Robolectric, prints the list, saves target/start-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // backend() reuses a running server or starts one, and points the endpoint at it before
        // the activity is built.
        val server = TestSupport.backend()
        println("Backend stand-in at ${server.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var rv: RecyclerView? = null
        // The view is assigned inside the lambda so the loop below can use it once rows exist.
        TestSupport.waitFor { rv = activity.findViewById(R.id.rvGadgets); (rv?.childCount ?: 0) > 0 }
        println("Gadgets on screen:")
        // Each gadget row is cast to TextView; a row of any other type would throw here.
        for (i in 0 until rv!!.childCount) println("  " + (rv!!.getChildAt(i) as TextView).text)
        val root = activity.window.decorView
        // Uses the decor view's laid-out size, so the image covers the whole window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory of the test run.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
