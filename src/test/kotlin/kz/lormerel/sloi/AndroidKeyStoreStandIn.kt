/*
 * Puts an AndroidKeyStore provider into the java.security provider list. It removes the old one
 * first, because addProvider ignores a name that is already registered.
 */
package kz.lormerel.sloi

import java.security.Security
import kz.lormerel.sloi.stubs.AndroidKeyStoreProvider

/**
 * Installs the AndroidKeyStore stand-in (stubs/) for the tests and the start runner, as the platform
 * installs the real provider on a device. Replaced on each call, so that its classes are those of
 * the current Robolectric sandbox.
 */
fun installAndroidKeyStore() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
}
