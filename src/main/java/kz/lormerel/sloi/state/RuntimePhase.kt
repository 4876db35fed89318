/*
 * Runtime phases, from STOPPED through capturing, recognizing, translating and showing, plus
 * ERROR.
 */
package kz.lormerel.sloi.state

enum class RuntimePhase {
    STOPPED, PREPARING, READY, CAPTURING, RECOGNIZING, TRANSLATING, SHOWING, ERROR
}
