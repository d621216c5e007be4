/*
 * Keeps a label showing the overlay size percentage in step with a seek bar.
 */
package ru.selvara.launcher

import android.widget.SeekBar
import android.widget.TextView

class OverlayScaleSeekBarListener(
    private val overlayScaleLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is offset by 60, so 0 shows 60% and 40 shows 100%, whether or not the user
        // moved it.
        overlayScaleLabel.text = "Размер оверлея: ${progress + 60}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
