/*
 * LiveData that holds back values set before an observer subscribed, and drops nulls unless
 * allowNullValues is set. Every setValue() raises a shared version counter. observe() and
 * observeForever() wrap each observer in a VersionedObserver that remembers the version at
 * subscription and forwards only when the current version is newer. observeAll() starts the
 * wrapper at -1, so the latest value is delivered too if one was ever set. Removal finds the
 * wrapper through its equals(), which compares only the wrapped observer.
 */
package app.livedata;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends an update once to each observer for each setValue() / postValue() call.
 * @param <T> Type of data held by this instance. {@code null} not allowed, unless
 *            {@link VersionedLiveData#allowNullValues} is set to {@code true}.
 */
@MainThread
public class VersionedLiveData<T> extends LiveData<T> {

    protected boolean allowNullValues;

    /**
     * Starts at -1, so before any setValue() no wrapper sees a newer version, not even one created
     * by observeAll().
     */
    private final AtomicInteger version = new AtomicInteger(-1);

    @Override
    public void removeObserver(@NonNull final Observer<? super T> observer) {
        // Wrappers are removed as they are. A plain observer is wrapped again, and the new wrapper
        // equals the registered one because equals() and hashCode() look only at the inner
        // observer.
        if (observer.getClass().isAssignableFrom(VersionedObserver.class)) {
            super.removeObserver(observer);
        } else {
            super.removeObserver(wrapObserver(observer, -1));
        }
    }

    @Override
    protected void setValue(T t) {
        // Bumped before dispatch, so wrappers created at the previous version see a newer one when
        // onChanged runs.
        version.getAndIncrement();
        super.setValue(t);
    }

    private VersionedObserver wrapObserver(@NonNull final Observer<? super T> observer, final int version) {
        return new VersionedObserver(observer, version);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, wrapObserver(observer, version.get()));
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        super.observeForever(wrapObserver(observer, version.get()));
    }


    public void observeAll(LifecycleOwner owner, @NonNull final Observer<T> observer) {
        super.observe(owner, wrapObserver(observer, -1));
    }

    class VersionedObserver implements Observer<T> {
        private final Observer<? super T> observer;
        private int lastVersion;

        public VersionedObserver(final Observer<? super T> observer, final int version) {
            this.observer = observer;
            this.lastVersion = version;
        }

        @Override
        public void onChanged(@Nullable final T t) {
            // A wrapper made at version 2 ignores the value already held and forwards from the
            // next setValue() on, when the version reaches 3.
            if (version.get() > lastVersion && (t != null || allowNullValues)) {
                observer.onChanged(t);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final VersionedObserver that = (VersionedObserver) o;
            return Objects.equals(observer, that.observer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(observer);
        }
    }


}
