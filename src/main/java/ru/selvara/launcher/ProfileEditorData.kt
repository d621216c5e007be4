/*
 * Pairs an account profile with a list of cities, for use by a profile editor.
 */
package ru.selvara.launcher

data class ProfileEditorData(
    val profile: AccountProfile,
    val cities: List<CityItem>
)
