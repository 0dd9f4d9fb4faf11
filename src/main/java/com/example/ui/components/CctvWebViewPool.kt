package com.example.ui.components

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * CctvWebViewPool keeps at most one camera WebView alive.
 * Whenever a camera is obtained, all other pooled WebViews are fully detached and destroyed.
 */
object CctvWebViewPool {
    private val pool = mutableMapOf<String, WebView>()

    /**
     * Grabs or initializes a fresh WebView instance for the given cameraId.
     * Automatically fully detaches and destroys all other inactive WebViews inside the pool to free memory.
     */
    fun obtainWebView(
        context: Context,
        cameraId: String,
        streamUrl: String,
        onPageLoaded: () -> Unit
    ): WebView {
        // Application context keeps a pooled WebView from holding an Activity after its screen is
        // gone.
        val appCtx = context.applicationContext

        // Step 1: Detach and destroy all inactive WebViews in the pool
        releaseAllExcept(cameraId)

        val existing = pool[cameraId]
        // A view that still has a parent cannot be added to another, so reuse detaches it first.
        if (existing != null) {
            // Safely detach from any existing layout parent before reattaching in new tree
            (existing.parent as? ViewGroup)?.removeView(existing)
            // The page-finished client is rebuilt with this caller's callback.
            existing.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    onPageLoaded()
                }
            }
            if (existing.url != streamUrl) {
                existing.loadUrl(streamUrl)
            } else {
                onPageLoaded()
            }
            return existing
        }

        // Step 2: Instantiate a fresh WebView
        val wv = WebView(appCtx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            
            // Optimized rendering layer
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the stream start playing without a tap.
                mediaPlaybackRequiresUserGesture = false
                loadsImagesAutomatically = true
                useWideViewPort = true
                loadWithOverviewMode = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                cacheMode = WebSettings.LOAD_NO_CACHE // always fetch fresh live feeds
            }
            
            webChromeClient = WebChromeClient()

            // Fires after every finished load, including reloads from reloadCamera.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    onPageLoaded()
                }
            }

            loadUrl(streamUrl)
        }

        // After releaseAllExcept, this is the only entry left in the pool.
        pool[cameraId] = wv
        return wv
    }

    /**
     * Reloads the stream of a pooled camera, if it is present.
     */
    fun reloadCamera(cameraId: String, streamUrl: String) {
        // An unknown cameraId does nothing.
        val wv = pool[cameraId]
        if (wv != null) {
            wv.loadUrl(streamUrl)
        }
    }

    /**
     * Terminates ALL inactive container paging entries, keeping only the target living view active.
     */
    fun releaseAllExcept(keepCameraId: String? = null) {
        // An explicit iterator allows removing entries during the walk without a
        // ConcurrentModificationException.
        val iterator = pool.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val id = entry.key
            val wv = entry.value
            
            // A null keepCameraId releases every entry.
            if (id != keepCameraId) {
                // Removed before teardown, so a step that throws still leaves it out of the pool.
                iterator.remove()
                try {
                    // Cleanly detach from parent view
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    
                    // Terminate background media processes
                    wv.stopLoading()
                    // A blank page replaces the stream so playback stops before destroy.
                    wv.loadUrl("about:blank")
                    wv.clearHistory()
                    wv.clearCache(true)
                    wv.removeAllViews()
                    
                    // Fully release the WebView
                    wv.destroy()
                } catch (e: Throwable) {
                    // Safe to suppress unhandled termination exceptions
                }
            }
        }
    }
}
