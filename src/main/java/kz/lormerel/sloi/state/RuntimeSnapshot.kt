/*
 * Immutable runtime status whose defaults describe a stopped, inactive translator with zero
 * blocks.
 */
package kz.lormerel.sloi.state

data class RuntimeSnapshot(
    val phase: RuntimePhase = RuntimePhase.STOPPED,
    val detail: String = "Переводчик выключен",
    val translatedBlocks: Int = 0,
    val sessionActive: Boolean = false
)
