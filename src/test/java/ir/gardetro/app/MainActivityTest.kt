/*
 * Robolectric tests that build MainActivity through its controller and check what it loads, starts
 * and shows by reading Robolectric's shadows instead of a real WebView. Each test starts a fresh
 * activity with start, then drives it with link intents, taps passed to the WebView client, page
 * events or back presses. It then asserts on the last loaded URL, the next started activity, the
 * evaluated JavaScript or the progress bar's visibility. Every expected address is built from
 * home, so that one value ties all the URL checks together.
 */
package ir.gardetro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://topup-portal.example"

    /**
     * setup runs the whole create, start and resume sequence, so the first page load has already
     * happened when a test reads the WebView; the empty default Intent stands for a plain launch
     * with no data.
     */
    private fun start(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    /**
     * Returns the visibility constant rather than the view, so tests compare it directly with
     * View.VISIBLE or View.GONE.
     */
    private fun MainActivity.progressBar() = findViewById<ProgressBar>(R.id.loadingProgressBar).visibility

    @Test
    fun plainStartLoadsHomePageAsTheApp() {
        val activity = start().get()
        val settings = activity.webView().settings

        assertEquals("$home?src=app", shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        // Only the suffix is checked, so the WebView's default user agent before it does not
        // affect the test.
        assertTrue(settings.userAgentString.endsWith("recharge24"))
        assertEquals(View.VISIBLE, activity.progressBar())
    }

    @Test
    fun paymentCallbackLoadsUserPageAtLaunchAndOnNewIntent() {
        val callback = link("recharge24app://callback?status=ok&order=1001")
        // Resolving through the package manager first makes the test depend on the manifest
        // routing the scheme to MainActivity, not only on the activity handling the intent.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(callback, 0)
        assertEquals(MainActivity::class.java.name, target!!.activityInfo.name)

        val controller = start(callback)
        // The callback's order value becomes factor on the user page: order=1001 gives
        // /user/?pay=y&factor=1001.
        assertEquals("$home/user/?pay=y&factor=1001", shadowOf(controller.get().webView()).lastLoadedUrl)

        // A second callback to the running activity must reload as well, so handling it only in
        // onCreate would fail here.
        controller.newIntent(link("recharge24app://callback?status=ok&order=2002"))
        assertEquals("$home/user/?pay=y&factor=2002", shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun unpaidCallbacksLoadHomeWithTheirStatusAndOtherLinksLeaveThePage() {
        val controller = start()
        // cancelled maps to pay=c and every other status maps to pay=n on home, including ok,
        // because these links carry no order.
        mapOf("cancelled" to "c", "failed" to "n", "unknown" to "n", "ok" to "n").forEach { (status, pay) ->
            controller.newIntent(link("recharge24app://callback?status=$status"))
            assertEquals(status, "$home/?pay=$pay", shadowOf(controller.get().webView()).lastLoadedUrl)
        }

        // The host is other, not callback, so even status=ok with an order lands on home with
        // pay=n.
        controller.newIntent(link("recharge24app://other?status=ok&order=1"))
        assertEquals("$home/?pay=n", shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun paymentAndOutsideLinksOpenTheBrowserThroughTheAppBridge() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val bridge = "$home/payment/app-bridge.php?goto="

        // Both a same-site page and a non-http scheme return false, leaving the load to the
        // WebView and starting nothing.
        for (url in listOf("$home/user/orders", "mailto:help@example.com")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, tap(url)))
            assertNull(url, shadowOf(activity).nextStartedActivity)
        }

        // Each tapped URL is paired with its expected goto value: src=app is appended with & after
        // an existing query or ? otherwise, skipped when src is already present, and the whole URL
        // is then percent-encoded; e.g. /pay?id=7 becomes pay%3Fid%3D7%26src%3Dapp. The wallet
        // link shows that some home links also leave the WebView.
        mapOf(
            "https://gateway.example/pay?id=7" to "https%3A%2F%2Fgateway.example%2Fpay%3Fid%3D7%26src%3Dapp",
            "https://news.example/article" to "https%3A%2F%2Fnews.example%2Farticle%3Fsrc%3Dapp",
            "$home/wallet/add-amount?amount=5000" to
                "https%3A%2F%2Ftopup-portal.example%2Fwallet%2Fadd-amount%3Famount%3D5000%26src%3Dapp",
            "https://gateway.example/pay?src=web" to "https%3A%2F%2Fgateway.example%2Fpay%3Fsrc%3Dweb",
        ).forEach { (url, goto) ->
            assertTrue(url, client.shouldOverrideUrlLoading(webView, tap(url)))
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(bridge + goto, browser.dataString)
            assertEquals(Uri.parse("android-app://ir.gardetro.app"), browser.getParcelableExtra(Intent.EXTRA_REFERRER))
            // The browser headers extra must carry home as the Referer for every link that goes
            // out.
            val headers = browser.getBundleExtra("com.android.browser.headers") as Bundle
            assertEquals(home, headers.getString("Referer"))
        }
    }

    @Test
    fun pageStartShowsProgressAndPageEndHidesItAndHidesTheLogo() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // Client callbacks are invoked directly, so no real page load is needed to drive the
        // progress bar.
        client.onPageFinished(webView, home)
        assertEquals(View.GONE, activity.progressBar())
        // Only checks that the injected script selects images whose src contains logo, not the
        // rest of the script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("img[src*=\"logo\"]"))

        client.onPageStarted(webView, home, null)
        assertEquals(View.VISIBLE, activity.progressBar())
    }

    @Test
    fun backGoesBackInTheWebViewThenClosesTheScreen() {
        val activity = start().get()
        val webView = shadowOf(activity.webView())
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressed()
        // The count stays at 1 because nothing is left to go back to; the activity finishes
        // instead.
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
