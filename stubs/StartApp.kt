// Stand-in for the device's launcher: starts MainActivity under the host (Robolectric) as Android
// would, lets the clock run in step with real time, hands the intents the app sends to
// SoftEtherVpnService to one service instance, prints the texts on the screen and writes a PNG of
// it to target/screen.png. Run it with the start command in README.md.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import net.taltenor.softethervpnclient.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        ServiceHost.reset()
        DeviceClock.start()
        val end = System.nanoTime() + System.getProperty("start.seconds", "2").toLong() * 1_000_000_000
        while (System.nanoTime() < end) {
            Thread.sleep(100)
            compose.waitForIdle()
            ServiceHost.deliver()
        }
        DeviceClock.stop()
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println(it) }
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
