package app.internal;

/**
 * Wraps a provider so its object is made once, on first use, and shared by every later call.
 */
public final class CacheFactory implements Provider, Cache {
    private static final Object UNSET = new Object();

    private volatile Provider provider;
    private volatile Object instance = UNSET;

    private CacheFactory(Provider provider) {
        this.provider = provider;
    }

    /**
     * A provider that is already caching is returned as it is.
     */
    public static Provider wrap(Provider provider) {
        Preconditions.checkNotNull(provider);
        if (provider instanceof CacheFactory) {
            return provider;
        }
        return new CacheFactory(provider);
    }

    public static Cache toCache(Provider provider) {
        if (provider instanceof Cache) {
            return (Cache) provider;
        }
        Preconditions.checkNotNull(provider);
        return new CacheFactory(provider);
    }

    /**
     * Double-checked, so the wrapped provider runs at most once; it is dropped after that.
     */
    @Override
    public Object get() {
        Object result = instance;
        if (result == UNSET) {
            synchronized (this) {
                result = instance;
                if (result == UNSET) {
                    result = provider.get();
                    instance = result;
                    provider = null;
                }
            }
        }
        return result;
    }
}
