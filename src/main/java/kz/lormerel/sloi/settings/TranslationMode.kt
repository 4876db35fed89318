/*
 * Defines an enum whose only values are two translation modes.
 */
package kz.lormerel.sloi.settings

enum class TranslationMode { BUILT_IN, COMPATIBLE }
