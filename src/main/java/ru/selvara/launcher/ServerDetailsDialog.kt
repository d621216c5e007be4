/*
 * Builds a modal details card for one GameServer entirely in code, from LinearLayouts, TextViews
 * and gradient drawables. show() is the only public entry point. It stacks a close button, a
 * header with logo and status badges, a column of icon rows with server facts, a description panel
 * and action buttons into a card. It then wraps the card in a ScrollView inside a
 * gradient-bordered frame, shows the dialog and sizes its window. Logo loading and the play, voice
 * and chat actions come from the caller as lambdas, and each action button dismisses the dialog
 * before running its lambda.
 */
package ru.selvara.launcher

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class ServerDetailsDialog(private val activity: Activity) {
    /**
     * Also used as a sentinel in button(): passing exactly this value selects dark text and the
     * cyan-to-blue fill, which is how the primary button gets its style.
     */
    private val cyan = 0xFF00DAF4.toInt()
    private val pale = 0xFF9DCBF3.toInt()
    private val green = 0xFF00ED8B.toInt()

    /**
     * Multiplies by the screen density and truncates toward zero; for example, 14 dp at density
     * 2.75 gives 38.5, which becomes 38 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Size is in sp and text is white by default; bold switches to a medium sans-serif bold
     * typeface, otherwise the theme's typeface is kept.
     */
    private fun label(
        value: String,
        size: Float = 14f,
        color: Int = 0xFFFFFFFF.toInt(),
        bold: Boolean = false,
    ): TextView = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) {
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
    }

    /**
     * Shared rounded background: a top-left to bottom-right gradient from fill into a fixed dark
     * navy, with a 1 dp stroke and a corner radius in dp. A stroke of 0 is a fully transparent
     * color, so the border is drawn but invisible.
     */
    private fun panel(
        fill: Int = 0xFF091B2B.toInt(),
        stroke: Int = 0xFF285375.toInt(),
        radius: Int = 12,
    ) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(fill, 0xFF091426.toInt()),
    ).apply {
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), stroke)
    }

    private fun vertical(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun horizontal(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Full-width params with a top margin in dp. Height is passed through unconverted as pixels or
     * a LayoutParams constant, so gap(12, 0) makes a zero-height child whose only effect is the 12
     * dp margin.
     */
    private fun gap(top: Int = 6, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height,
        ).apply { topMargin = dp(top) }

    /**
     * The color filter renders the whole drawable in the single tint color.
     */
    private fun icon(resId: Int, tint: Int = pale): ImageView = ImageView(activity).apply {
        setImageResource(resId)
        setColorFilter(tint)
    }

    /**
     * Returns the dialog already shown. loadImage is called only for a non-blank logo and is
     * handed the logo view to fill. play, voice and chat run only after their button has dismissed
     * the dialog.
     */
    fun show(
        server: GameServer,
        loadImage: (String, ImageView) -> Unit,
        play: () -> Unit,
        voice: () -> Unit,
        chat: () -> Unit,
    ): Dialog {
        val dialog = Dialog(activity)
        // Must happen before setContentView, which is called near the end of this method.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The 2 dp padding lets the three-color gradient show as a thin border around the card.
        // Its 23 dp radius is 2 dp larger than the card's 21 dp, so the border follows the card's
        // corners.
        val outer = vertical().apply {
            setPadding(dp(2), dp(2), dp(2), dp(2))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(cyan, 0xFF3468F3.toInt(), 0xFFCB40FF.toInt()),
            ).apply { cornerRadius = dp(23).toFloat() }
        }
        val card = vertical().apply {
            setPadding(dp(14), dp(10), dp(14), dp(14))
            background = panel(fill = 0xFF07162D.toInt(), stroke = 0, radius = 21)
        }

        // Layout gravity END pins the 44 dp close button to the card's end edge.
        card.addView(ImageButton(activity).apply {
            setImageResource(R.drawable.ic_details_close)
            setColorFilter(pale)
            contentDescription = "Закрыть подробности"
            background = panel(radius = 24)
            setPadding(dp(11), dp(11), dp(11), dp(11))
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(dp(44), dp(44)).apply {
            gravity = Gravity.END
        })

        val header = horizontal()
        val logo = ImageView(activity).apply {
            setImageResource(R.drawable.player_launcher_icon)
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = panel(stroke = cyan)
            // Clips a loaded picture to the rounded outline of the panel background.
            clipToOutline = true
            contentDescription = "Логотип ${server.title}"
        }
        header.addView(logo, LinearLayout.LayoutParams(dp(76), dp(76)))
        // With a blank logo the bundled launcher icon stays in place.
        if (server.logo.isNotBlank()) {
            loadImage(server.logo, logo)
        }
        val headerText = vertical()
        headerText.addView(label(server.title, 22f, bold = true))
        headerText.addView(horizontal().apply {
            addView(
                label(
                    if (server.isOnline) "● ОНЛАЙН" else "● ОФЛАЙН",
                    12f,
                    if (server.isOnline) green else 0xFFFF6382.toInt(),
                    true,
                ),
            )
            addView(
                label(
                    server.serverChannel.badge,
                    12f,
                    0xFFFFFFFF.toInt(),
                    true,
                ).apply {
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                    background = panel(fill = 0xFF321052.toInt(), stroke = 0xFFAB45FC.toInt())
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    marginStart = dp(8)
                },
            )
        }, gap(8, ViewGroup.LayoutParams.WRAP_CONTENT))
        headerText.addView(
            label("Minecraft Bedrock Server", 12f, pale),
            gap(6, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // Width 0 with weight 1 gives the text column all the width left after the 76 dp logo and
        // the 12 dp margin.
        header.addView(
            headerText,
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply { marginStart = dp(12) },
        )
        card.addView(header, gap(0, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Empty view used purely as 12 dp of vertical spacing.
        card.addView(View(activity), gap(12, 0))

        // Local function that captures card and server. Each call appends one row to card at once,
        // so the call order below is the display order. The title and value columns split the
        // width left after the icon 43/57 by weight.
        fun rowWithIcon(
            title: String,
            value: String,
            iconResource: Int,
            valueColor: Int = 0xFFFFFFFF.toInt(),
            copyable: Boolean = false,
        ) {
            val row = horizontal().apply {
                setPadding(dp(10), dp(6), dp(8), dp(6))
                minimumHeight = dp(40)
                background = panel()
            }
            row.addView(
                icon(iconResource, if (title == "Пинг") green else pale),
                LinearLayout.LayoutParams(dp(23), dp(23)),
            )
            row.addView(
                label(title, 12f, pale),
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.43f,
                ).apply {
                    marginStart = dp(12)
                    marginEnd = dp(6)
                },
            )
            row.addView(
                label(value, 13f, valueColor),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.57f),
            )
            // Only the address row passes copyable. The button copies server.address rather than
            // the row's value. If the clipboard service is null, the safe call skips copying and
            // the toast is shown anyway.
            if (copyable) {
                row.addView(ImageButton(activity).apply {
                    setImageResource(R.drawable.ic_details_copy)
                    setColorFilter(pale)
                    background = panel()
                    contentDescription = "Копировать адрес сервера"
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                    setOnClickListener {
                        activity.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("Адрес сервера", server.address))
                        Toast.makeText(activity, "Адрес скопирован", Toast.LENGTH_SHORT).show()
                    }
                }, LinearLayout.LayoutParams(dp(38), dp(38)))
            }
            card.addView(row, gap(2, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        rowWithIcon("Адрес", server.address, R.drawable.ic_action_link, copyable = true)
        rowWithIcon("Игроки", "${server.playersOnline}/${server.playersMax}", R.drawable.ic_nav_profile)
        // For example, pingMs 42 shows "42 мс" in green, and null shows the no-data text in pale.
        val ping = server.pingMs?.let { "$it мс" } ?: "нет данных"
        rowWithIcon("Пинг", ping, R.drawable.ic_details_signal, if (server.pingMs != null) green else pale)
        rowWithIcon("Рейтинг", server.rating.toString(), R.drawable.ic_details_star)
        rowWithIcon("Голосовая комната", "${server.voiceOnline} онлайн", R.drawable.ic_voice_microphone)
        rowWithIcon("Управление", if (server.panelManaged) "SelvaRa Panel" else "внешний сервер", R.drawable.ic_nav_settings)
        // A blank nickname is replaced by a placeholder. Verification appends a suffix and turns
        // the value green.
        val owner = server.ownerNickname.ifBlank { "не указан" }
        val ownerVerification = if (server.ownerVerified) " · подтверждён ✓" else ""
        rowWithIcon(
            "Владелец",
            owner + ownerVerification,
            R.drawable.ic_nav_profile,
            if (server.ownerVerified) green else 0xFFFFFFFF.toInt(),
        )
        // This row is left out entirely when the location is blank, while the version and protocol
        // rows show placeholder text instead.
        if (server.location.isNotBlank()) {
            rowWithIcon("Регион", server.location, R.drawable.ic_action_default)
        }
        rowWithIcon(
            "Версия Bedrock",
            server.bedrockVersion.ifBlank { "не сообщена" },
            R.drawable.ic_action_minecraft,
        )
        // A null protocol number shows an explanatory message instead of a number.
        val protocol = server.bedrockProtocol?.toString() ?: "Сервер не сообщил номер"
        rowWithIcon("Протокол", protocol, R.drawable.ic_nav_servers)

        card.addView(
            horizontal().apply {
                setPadding(dp(12), dp(12), dp(12), dp(12))
                background = panel()
                addView(icon(R.drawable.ic_action_info), LinearLayout.LayoutParams(dp(24), dp(24)))
                addView(
                    label(
                        server.description.ifBlank {
                            if (server.panelManaged) {
                                "Создано через SelvaRa Bedrock Panel"
                            } else {
                                "Описание не добавлено"
                            }
                        },
                        13f,
                        pale,
                    ),
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    ).apply { marginStart = dp(12) },
                )
            },
            gap(12, ViewGroup.LayoutParams.WRAP_CONTENT),
        )

        // Passing cyan triggers the primary styling in button(); the text size and typeface are
        // then overridden after creation.
        card.addView(button(dialog, "ИГРАТЬ", R.drawable.ic_action_play, cyan, play).apply {
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
        }, gap(12, dp(54)))

        // The weights 1.2 : 1.05 : 0.9 share the row width left after the 5 dp margins at about
        // 38%, 33% and 29%.
        card.addView(horizontal().apply {
            addView(
                button(
                    dialog,
                    "Войти в комнату",
                    R.drawable.ic_voice_microphone,
                    0xFFAB45FC.toInt(),
                    voice,
                ),
                LinearLayout.LayoutParams(0, dp(56), 1.2f),
            )
            addView(
                button(
                    dialog,
                    "Чат сервера",
                    R.drawable.ic_action_message,
                    0xFF40BDDC.toInt(),
                    chat,
                ),
                LinearLayout.LayoutParams(0, dp(56), 1.05f).apply { marginStart = dp(5) },
            )
            addView(
                button(dialog, "Закрыть", R.drawable.ic_details_close, pale) {},
                LinearLayout.LayoutParams(0, dp(56), 0.9f).apply { marginStart = dp(5) },
            )
        }, gap(8, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The ScrollView lets the card scroll once the window height is capped below the content
        // height.
        val scroll = ScrollView(activity).apply {
            isFillViewport = false
            addView(card)
            background = panel(radius = 21)
            clipToOutline = true
        }
        outer.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(outer)
        // A transparent window background means only the rounded gradient frame is visible, not
        // the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0.72f)
        // The window is sized after show(). The measurement below uses explicit specs, so it does
        // not depend on a prior layout pass.
        dialog.show()

        // Size the window to the content, capped by the screen bounds
        val metrics = activity.resources.displayMetrics
        // For example, a 1080 px wide screen at density 3 gives min(1080 - 72, 1680), which is
        // 1008 px.
        val width = minOf(metrics.widthPixels - dp(24), dp(560))
        // At a height of 2400 px and density 3 this caps the height at 2100 px. AT_MOST lets outer
        // report its natural height up to that cap.
        val maximumHeight = metrics.heightPixels - dp(100)
        outer.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maximumHeight, View.MeasureSpec.AT_MOST),
        )
        // Short content gets a window fitted to it, and tall content is held to the cap and
        // scrolls.
        dialog.window?.setLayout(
            width,
            minOf(outer.measuredHeight, maximumHeight),
        )
        return dialog
    }

    /**
     * Every color comes from one accent. Cyan gives dark text and a cyan-blue fill, 0xFFAB45FC
     * gives a purple fill, and any other accent gives a navy fill with pale text. The stroke is
     * always the accent.
     */
    private fun button(
        dialog: Dialog,
        text: String,
        iconRes: Int,
        color: Int,
        action: () -> Unit,
    ): Button = Button(activity).apply {
        this.text = text
        textSize = 12f
        isAllCaps = false
        setTextColor(if (color == cyan) 0xFF002430.toInt() else pale)
        // Both the TextView and View minimum widths are cleared, so the weights can shrink buttons
        // below the theme's minimum width.
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(9), 0, dp(9), 0)
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                when (color) {
                    cyan -> cyan
                    0xFFAB45FC.toInt() -> 0xFF7224B3.toInt()
                    else -> 0xFF09223B.toInt()
                },
                if (color == cyan) 0xFF00A4ED.toInt() else 0xFF111735.toInt(),
            ),
        ).apply {
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), color)
        }
        setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        // Reads the color set by setTextColor above, so the icon tint matches the text and depends
        // on this order.
        compoundDrawableTintList = ColorStateList.valueOf(currentTextColor)
        compoundDrawablePadding = dp(4)
        setOnClickListener {
            // The dialog is dismissed before the action runs.
            dialog.dismiss()
            action()
        }
    }
}
