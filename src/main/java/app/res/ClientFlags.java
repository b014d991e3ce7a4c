package app.res;

import androidx.databinding.ObservableField;

/** Whether the session timer is shown; watched by the contact list's presence views. */
class ClientFlags {
    static final ObservableField<Boolean> sessionTimer = new ObservableField<>(false);
    /** Whether messages may be forwarded from a project's chat. */
    static final ObservableField<Boolean> forwardMessage = new ObservableField<>(true);
}
