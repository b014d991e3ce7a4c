/*
 * Final class with no members; it holds no code.
 */
package com.belrazo.binder.ui.meet;

public final class MeetUtils {
}
