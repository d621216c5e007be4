package ru.selvara.launcher

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AccountDialog(private val activity: Activity) {
    fun show(url: String, state: String): Dialog {
        // Throws IllegalArgumentException before any view is built if the start address is
        // rejected.
        require(AuthNavigationPolicy.trusted(url)) { "Недопустимый адрес входа" }
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF09182B.toInt()) }
        val header = LinearLayout(activity)
        val status = TextView(activity).apply { text = "Аккаунт SelvaRa"; setTextColor(Color.WHITE); textSize = 18f; setPadding(16, 16, 16, 16) }
        header.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Button(activity).apply { text = "Закрыть"; setOnClickListener { dialog.dismiss() } })
        container.addView(header)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are never intercepted; only top-level pages are checked.
                if (!request.isForMainFrame) return false
                val target = request.url
                // The completion link is always consumed. The dialog closes only when its state
                // matches, so a completion from another attempt leaves it open.
                if (target.scheme == "selvara-launcher" && target.host == "auth" && target.path == "/complete") {
                    if (target.getQueryParameter("state") == state) dialog.dismiss()
                    return true
                }
                val value = target.toString()
                // Social sign-in leaves the WebView for an external app. Without a handler,
                // startActivity throws and the status explains why.
                if (AuthNavigationPolicy.social(value)) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, target))
                        status.text = "Подтвердите вход через соцсеть"
                    } catch (_: Exception) {
                        status.text = "Не найден браузер для входа через соцсеть"
                    }
                    return true
                }
                // Returning true keeps the WebView on its current page instead of loading the
                // rejected address.
                if (!AuthNavigationPolicy.trusted(value)) {
                    status.text = "Откройте вход через кнопки SelvaRa"
                    return true
                }
                return false
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) status.text = "Не удалось загрузить страницу входа"
            }
        }
        container.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setContentView(container)
        // Loading stops and the WebView is detached before destroy(), which must not run while it
        // is still attached.
        dialog.setOnDismissListener {
            webView.stopLoading()
            container.removeView(webView)
            webView.destroy()
        }
        dialog.show()
        // Set after show() so full-screen size and keyboard resizing apply to the shown window.
        dialog.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        webView.loadUrl(url)
        return dialog
    }
}
