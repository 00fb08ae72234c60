package ir.gardetro.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loadingProgressBar: ProgressBar
    private val WEBSITE_URL = "https://topup-portal.example"
    private val CANONICAL_HOST = "topup-portal.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        webView = findViewById(R.id.webView)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        loadingProgressBar.visibility = View.VISIBLE
        
        setupWebView()
        
        // Handle deep link callback, otherwise load the home page
        // setupWebView must run first so the client and settings apply to whichever page loads
        // first. A callback intent replaces the home page load.
        if (!handleIntent(intent)) {
            webView.loadUrl("$WEBSITE_URL?src=app")
        }
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The result is ignored here. An intent that is not a callback leaves the current page as
        // it is.
        intent?.let { handleIntent(it) }
    }
    
    private fun handleIntent(intent: Intent): Boolean {
        val data: Uri = intent.data ?: return false
        if (data.scheme == "recharge24app" && data.host == "callback") {
            val status = data.getQueryParameter("status") ?: ""
            val order = data.getQueryParameter("order") ?: ""
            
            // Successful payment with an order goes to the user page, otherwise home with ?pay=
            val finalUrl = if (status == "ok" && order.isNotEmpty()) {
                "$WEBSITE_URL/user/?pay=y&factor=$order"
            } else {
                val payStatus = when (status) {
                    "failed" -> "n"
                    "cancelled" -> "c"
                    else -> "n"
                }
                "$WEBSITE_URL/?pay=$payStatus"
            }
            
            webView.loadUrl(finalUrl)
            return true
        }
        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webSettings: WebSettings = webView.settings
        
        // Enable JavaScript
        webSettings.javaScriptEnabled = true
        
        // Enable DOM storage
        webSettings.domStorageEnabled = true
        
        // Enable responsive design
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        
        // Enable zoom
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        
        // Set user agent to identify as app
        webSettings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Mobile Safari/537.36 recharge24"
        
        // Set WebViewClient to handle page loading
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false keeps navigation in the WebView. Returning true means the app
                // handled it and the WebView does not load it.
                val url = request?.url?.toString() ?: return false
                
                // Payment gateways, external links and pre-gateway pages open in the external browser
                if (isPaymentGateway(url) || isExternalLink(url) || shouldOpenPreGatewayExternally(url)) {
                    // Build gateway URL with src=app and redirect through app-bridge
                    val bridgeUrl = buildAppBridgeUrl(url)
                    openInExternalBrowser(bridgeUrl)
                    return true
                }
                
                // Load inside WebView
                return false
            }
            
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Show progress bar
                loadingProgressBar.visibility = View.VISIBLE
            }
            
            // This can run after every page load, so the logo script is reapplied on each
            // navigation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hide progress bar
                loadingProgressBar.visibility = View.GONE
                // Hide website logo with injected JavaScript
                hideWebsiteLogo()
            }
        }
    }
    
    private fun isPaymentGateway(url: String): Boolean {
        val paymentGateways = listOf(
            "payment",
            "gateway",
            "bank",
            "zarinpal",
            "idpay",
            "sadad",
            "mellat",
            "parsian",
            "saman",
            "pay.ir",
            "payir",
            "digipay",
            "payping"
        )
        val lowerUrl = url.lowercase()
        // This is a substring match on the lowercased URL, covering host, path and query alike.
        // For example, ".../user/bank-cards" matches "bank".
        return paymentGateways.any { lowerUrl.contains(it) }
    }
    
    /**
     * Check if URL is external link (opens in browser) or site link (opens in WebView)
     */
    private fun isExternalLink(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            // URLs without a host, such as mailto: or tel:, are not treated as external here.
            val host = uri.host ?: return false
            
            // Same domain - open in WebView
            if (host.contains(CANONICAL_HOST, ignoreCase = true) || 
                host.contains("localhost")) {
                return false
            }
            
            // Different domain - external link
            true
        } catch (e: Exception) {
            false
        }
    }
    
    private fun openInExternalBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        
        // Set referrer to the app
        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://${packageName}"))
        
        // Add Referer HTTP header for the browser
        val bundle = Bundle()
        bundle.putString("Referer", WEBSITE_URL)
        // Browsers that read this extra send its entries as request headers. Others ignore it.
        intent.putExtra("com.android.browser.headers", bundle)
        
        startActivity(intent)
    }

    
    /**
     * Build app-bridge URL with src=app preserved
     */
    private fun buildAppBridgeUrl(originalUrl: String): String {
        // Add src=app to the gateway URL
        val gatewayUrlWithSrc = appendSrcApp(originalUrl)
        val encodedGoto = Uri.encode(gatewayUrlWithSrc)
        return "$WEBSITE_URL/payment/app-bridge.php?goto=$encodedGoto"
    }
    
    /**
     * Append src=app to URL if not already present
     */
    private fun appendSrcApp(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val builder = uri.buildUpon()
            
            // Check if src param already exists
            if (uri.getQueryParameter("src").isNullOrEmpty()) {
                val existingQuery = uri.encodedQuery
                if (!existingQuery.isNullOrEmpty()) {
                    // The parameter is appended to the raw encoded query so existing escapes stay
                    // as they are.
                    builder.encodedQuery("$existingQuery&src=app")
                } else {
                    builder.encodedQuery("src=app")
                }
            }
            
            builder.build().toString()
        } catch (e: Exception) {
            // On a parse error the URL passes through without src=app.
            url
        }
    }
    
    /**
     * Check if URL should open in external browser - own site pre-gateway pages
     */
    private fun shouldOpenPreGatewayExternally(url: String): Boolean {
        val lowerUrl = url.lowercase()
        // Only URLs containing the canonical host anywhere qualify. "pay" also covers "payment"
        // and paths such as /repay.
        if (!lowerUrl.contains(CANONICAL_HOST, ignoreCase = true)) return false
        val preGatewayPatterns = listOf(
            "add-amount",
            "checkout",
            "pay",
            "payment",
            "gateway",
            "/wallet/",
            "/invoice/"
        )
        return preGatewayPatterns.any { lowerUrl.contains(it) }
    }

    
    private fun hideWebsiteLogo() {
        // Hide website logo with multiple CSS selectors
        val javascript = """
            javascript:(function() {
                // Hide logo in header/navbar
                var selectors = [
                    'header .logo',
                    'header img[src*="logo"]',
                    '.navbar .logo',
                    '.navbar img[src*="logo"]',
                    '.header-logo',
                    '.site-logo',
                    'header .brand',
                    '.top-bar .logo',
                    'nav .logo',
                    'nav img[src*="logo"]',
                    '.main-header img',
                    'header > img',
                    '.logo-container',
                    '[class*="logo"]',
                    '[id*="logo"]'
                ];
                
                selectors.forEach(function(selector) {
                    var elements = document.querySelectorAll(selector);
                    elements.forEach(function(el) {
                        if (el.tagName === 'IMG' || el.querySelector('img')) {
                            el.style.display = 'none';
                        }
                    });
                });
                
                // Also hide entire header if it only contains logo
                var headers = document.querySelectorAll('header');
                headers.forEach(function(header) {
                    var imgs = header.querySelectorAll('img[src*="logo"]');
                    if (imgs.length > 0 && header.children.length <= 2) {
                        var hasOtherContent = false;
                        for (var i = 0; i < header.children.length; i++) {
                            if (header.children[i].tagName !== 'IMG' && 
                                !header.children[i].querySelector('img[src*="logo"]')) {
                                hasOtherContent = true;
                                break;
                            }
                        }
                        if (!hasOtherContent) {
                            header.style.display = 'none';
                        }
                    }
                });
            })();
        """.trimIndent()
        
        // An element matched by a selector is hidden only if it is an img or contains one. A
        // header is hidden only when it has at most two children and each is an img or holds a
        // logo image.
        webView.evaluateJavascript(javascript, null)
    }

    
    // Handle back button for WebView navigation
    override fun onBackPressed() {
        // With no history left, the default handling finishes the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
