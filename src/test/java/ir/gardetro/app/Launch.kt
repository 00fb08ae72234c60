package ir.gardetro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A link as the WebView hands it to its client when the user taps it. */
fun tap(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A link opened in the app as the system opens it. */
fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)

/**
 * Starts the app under Robolectric, as the launcher would: `mvn -q test -Dtest=Launch`, with `-Dlink=URI` to open a
 * link in it, or `-Dtap=URL` to tap a link in its WebView. Prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        val splash = start(packageManager.getLaunchIntentForPackage("ir.gardetro.app")!!).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val controller = start(shadowOf(splash).nextStartedActivity)
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("showing ${activity.javaClass.simpleName}, its WebView loads ${shadowOf(webView).lastLoadedUrl}")
        System.getProperty("link")?.let { link ->
            val intent = link(link)
            val target = packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            if (target == activity.javaClass.name) {
                controller.newIntent(intent)
                println("$link goes to ${activity.javaClass.simpleName}, its WebView loads ${shadowOf(webView).lastLoadedUrl}")
            } else {
                println("no screen that shows takes $link (it resolves to ${target ?: "nothing"})")
            }
        }
        System.getProperty("tap")?.let { url ->
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, tap(url))
            val started = shadowOf(activity).nextStartedActivity
            println(if (started == null) "$url stays in the WebView" else "$url: the app starts ${started.action} ${started.data}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}
