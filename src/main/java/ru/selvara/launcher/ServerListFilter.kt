/*
 * Server list filter options, each carrying its display title.
 */
package ru.selvara.launcher

enum class ServerListFilter(val title: String) {
    ALL("Все"),
    ONLINE("Онлайн"),
    STABLE("Stable"),
    PREVIEW("Preview"),
}
