package ru.selvara.launcher

import android.content.Context
import android.widget.ImageView

internal class AccessibleTouchImageView(context: Context) : ImageView(context) {
    /**
     * Delegates unchanged to ImageView, so clicks still notify listeners and accessibility
     * services.
     */
    override fun performClick() = super.performClick()
}
