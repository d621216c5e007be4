/*
 * Wraps MainActivity.loadImage as a (String, ImageView) -> Unit function value.
 */
package ru.selvara.launcher

import android.widget.ImageView

internal class ImageLoadFunction(private val receiver: MainActivity) : Function2<String, ImageView, Unit> {
    override fun invoke(src: String, target: ImageView) { receiver.loadImage(src, target) }
}
