/*
 * Bundles a server list with a city list and a premium flag.
 */
package ru.selvara.launcher

data class OwnedServersData(
    val servers: List<OwnedServerItem>,
    val cities: List<CityItem>,
    val premium: Boolean
)
