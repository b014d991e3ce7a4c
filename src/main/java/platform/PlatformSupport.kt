package platform

/**
 * Hooks a platform may implement; suppress attaches a secondary exception to its cause, and does
 * nothing where the platform has no suppressed exceptions.
 */
open class PlatformSupport {
    open fun suppress(cause: Throwable, exception: Throwable) {
    }
}
