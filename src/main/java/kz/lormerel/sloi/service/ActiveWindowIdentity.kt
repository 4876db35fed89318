/*
 * Pairs the active window's package name, which may be null, with its window id.
 */
package kz.lormerel.sloi.service

private data class ActiveWindowIdentity(
    val packageName: String?,
    val windowId: Int,
)
