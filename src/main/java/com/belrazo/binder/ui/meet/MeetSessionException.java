/*
 * Subclass of LiveMeetPageViewFragment that adds no members of its own.
 */
package com.belrazo.binder.ui.meet;

public class MeetSessionException extends LiveMeetPageViewFragment {
}
