package app.livedata;

/**
 * A {@link VersionedLiveData} whose setValue() is public.
 */
public class SingleLiveEvent<T> extends VersionedLiveData<T> {

    /**
     * Public so callers outside the class can emit events.
     */
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

}
