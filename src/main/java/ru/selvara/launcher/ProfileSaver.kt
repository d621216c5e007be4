/*
 * Turns the profile editor's spinners, text fields and checkboxes into a copy of the loaded
 * AccountProfile and sends it through activity.api.updateAccountProfile. statusText shows progress
 * and then either a success message or the error text. activity.refresh() runs only after a
 * successful save.
 */
package ru.selvara.launcher

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

internal class ProfileSaver(
    private val activity: MainActivity,
    private val data: ProfileEditorData,
    private val city: Spinner,
    private val gender: Spinner,
    private val fullName: EditText,
    private val birthDate: EditText,
    private val about: EditText,
    private val telegram: EditText,
    private val vk: EditText,
    private val phone: EditText,
    private val website: EditText,
    private val avatarChoices: List<Pair<String, String>>,
    private val avatar: Spinner,
    private val showEmail: CheckBox,
    private val showPhone: CheckBox,
    private val showTelegram: CheckBox,
    private val showVk: CheckBox,
    private val showWebsite: CheckBox,
    private val profile: AccountProfile
) {
    suspend fun save() {
        // This status is shown before the request starts and is replaced by whichever result
        // branch runs.
        activity.statusText.text = "Сохраняю профиль…"
        // The first spinner entry is the "no city" choice, so cities start at position 1
        val cityId = data.cities.getOrNull(city.selectedItemPosition - 1)?.id
        // Position 1 maps to "male" and position 2 to "female". Position 0, or -1 when nothing is
        // selected, falls back to "none".
        val genderCode = when (gender.selectedItemPosition) {
            1 -> "male"
            2 -> "female"
            else -> "none"
        }
        // Fields not set in copy keep their values from profile. An avatar position outside
        // avatarChoices throws inside runCatching and ends in onFailure.
        runCatching {
            activity.api.updateAccountProfile(
                profile.copy(
                    gender = genderCode,
                    fullName = activity.value(fullName),
                    birthDate = activity.value(birthDate),
                    about = activity.value(about),
                    telegram = activity.value(telegram),
                    vk = activity.value(vk),
                    phone = activity.value(phone),
                    website = activity.value(website),
                    avatarPath = avatarChoices[avatar.selectedItemPosition].second,
                    cityId = cityId,
                    showEmail = showEmail.isChecked,
                    showPhone = showPhone.isChecked,
                    showTelegram = showTelegram.isChecked,
                    showVk = showVk.isChecked,
                    showWebsite = showWebsite.isChecked,
                )
            )
        }.onSuccess {
            activity.statusText.text = "Профиль сохранён."
            activity.refresh()
        }.onFailure {
            // A failure without a message shows the generic text instead.
            activity.statusText.text = it.message ?: "Не удалось сохранить профиль."
        }
    }
}
