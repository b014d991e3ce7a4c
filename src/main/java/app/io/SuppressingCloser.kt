package app.io

import platform.PlatformSupport

/**
 * Attaches a secondary exception to its cause through the JVM's
 * suppressed exception mechanism.
 */
class SuppressingCloser : PlatformSupport() {
        override fun suppress(
            cause: Throwable,
            exception: Throwable
        ) {
            cause.addSuppressed(exception)
        }
}
