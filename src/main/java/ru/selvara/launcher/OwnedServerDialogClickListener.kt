package ru.selvara.launcher

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

/**
 * Keeps references to the dialog's input views, so their values are read when a button is clicked,
 * not when the dialog is built.
 */
class OwnedServerDialogClickListener(
    val activity: MainActivity,
    val server: OwnedServerItem,
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val serversData: OwnedServersData,
    val spinner: Spinner,
    val fifthInput: EditText,
    val sixthInput: EditText
) : DialogInterface.OnClickListener {
    /**
     * Passes every field, the dialog and the button index to MainActivity.onServerDialogClick.
     */
    public override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onServerDialogClick(
            this.activity,
            this.server,
            this.firstInput,
            this.secondInput,
            this.thirdInput,
            this.fourthInput,
            this.serversData,
            this.spinner,
            this.fifthInput,
            this.sixthInput,
            dialog,
            which
        )
    }
}
