/*
 * Forwards a dialog button press to MainActivity.onServerDialogClick, carrying the server, its
 * edit fields, city spinner and servers data captured at construction.
 */
package ru.selvara.launcher

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

class OwnedServerDialogClickListener(
    val activity: MainActivity,
    val server: OwnedServerItem,
    val title: EditText,
    val ip: EditText,
    val port: EditText,
    val description: EditText,
    val serversData: OwnedServersData,
    val city: Spinner,
    val website: EditText,
    val discord: EditText
) : DialogInterface.OnClickListener {
    /**
     * Each captured field, plus the dialog and the pressed button index, is passed straight
     * through, so all reading of the inputs happens in onServerDialogClick.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.onServerDialogClick(
            activity,
            server,
            title,
            ip,
            port,
            description,
            serversData,
            city,
            website,
            discord,
            dialog,
            which
        )
    }
}
