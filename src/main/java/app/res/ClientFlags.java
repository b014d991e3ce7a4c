package app.res;

import androidx.databinding.ObservableField;

/** Whether the session timer is shown; watched by the contact list's presence views. */
class ClientFlags {
    static final ObservableField<Boolean> sessionTimer = new ObservableField<>(false);
}
