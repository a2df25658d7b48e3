/*
 * Shows bundled HTML help pages in a WebView built in code, with the page name passed through an
 * Intent extra set by the companion's open helper. A custom client decides which clicked links
 * load in the view, and the Back key walks the view's history before falling through to the
 * default handling.
 */
package tv.bigtime.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Offline help guides, loaded from the bundled assets.
 *
 * Pages inside the bundled guides/ dir and http(s) links load in the view; any other URL is
 * blocked. JS stays off and file access off. Back pops the guide history, then closes.
 */
class GuidesActivity : Activity() {

    /**
     * Set in onCreate before any key event can arrive, and read by onKeyDown to step back through
     * history.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val wv = WebView(ctx)
        with(wv.settings) {
            javaScriptEnabled = false
            allowFileAccess = false
            // On TV, zoom controls are off and text is drawn at 125 percent instead.
            builtInZoomControls = !isTv(ctx)
            displayZoomControls = false
            if (isTv(ctx)) textZoom = 125
        }
        wv.isFocusable = true
        wv.isFocusableInTouchMode = true
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // our own guides and http(s) links load here; other schemes are blocked
                if (uri.scheme == "file" && uri.path.orEmpty().startsWith("/android_asset/guides/")) return false
                // Returning false lets the WebView load the URL itself and true cancels it, so
                // http and https pass and any other scheme, or a file outside guides, is dropped.
                return uri.scheme != "http" && uri.scheme != "https"
            }
        }
        web = wv
        setContentView(wv)

        val page = intent.getStringExtra(EXTRA_PAGE) ?: "index.html"
        // path-only names under the guides dir; never let a caller walk out of it
        val safe = page.substringAfterLast('/')
        web.loadUrl("file:///android_asset/guides/$safe")
        web.requestFocus()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed only while there is history; on the first page it falls to the default,
        // which ends the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val EXTRA_PAGE = "page"

        /** Open a bundled guide page by file name, e.g. "index.html". */
        fun open(ctx: Context, page: String = "index.html") {
            ctx.startActivity(Intent(ctx, GuidesActivity::class.java).putExtra(EXTRA_PAGE, page))
        }
    }
}
