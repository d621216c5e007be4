/*
 * Downloads an image in a new coroutine of the caller's scope and shows it in the given ImageView.
 */
package ru.selvara.launcher

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.fetchAndShowImage(url: String, target: ImageView) {
    launch { 
        runCatching { 
            // A network or decode exception yields null, as does undecodable data, and then the
            // view is left unchanged.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) } 
        }.getOrNull()?.let { 
            // The bitmap is set on the main dispatcher because views must be updated on the main
            // thread.
            launch(Dispatchers.Main) { target.setImageBitmap(it) } 
        } 
    }
}
