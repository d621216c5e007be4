/*
 * Immutable account profile record holding contact and social fields as strings, an avatar path,
 * an optional city id and five Boolean show flags.
 */
package ru.selvara.launcher

data class AccountProfile(
  val email: String,
  val nickname: String,
  val role: String,
  val gender: String,
  val fullName: String,
  val birthDate: String,
  val about: String,
  val telegram: String,
  val vk: String,
  val phone: String,
  val website: String,
  val avatarPath: String,
  val cityId: Int?,
  val showEmail: Boolean,
  val showPhone: Boolean,
  val showTelegram: Boolean,
  val showVk: Boolean,
  val showWebsite: Boolean,
)
