/*
 * A city entry made of a numeric id, a name and a region.
 */
package ru.selvara.launcher

data class CityItem(
    val id: Int,
    val name: String,
    val region: String,
)
