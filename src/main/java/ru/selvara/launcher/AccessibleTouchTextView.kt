package ru.selvara.launcher

import android.content.Context
import android.widget.TextView

internal class AccessibleTouchTextView(context: Context) : TextView(context) {
    /**
     * Delegates unchanged to TextView, so clicks still notify listeners and accessibility
     * services.
     */
    override fun performClick() = super.performClick()
}
