// Stand-in for Icepick's Injector (frankiesardo:icepick, which no registry here serves), under the name the
// generated Target$$Icepick classes use: ObjectInjector is the root injector, BundleHelper keys values by a prefix.
package state;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class StateInjector {
    public static class ObjectInjector<T> {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class BundleHelper {
        private final String prefix;

        public BundleHelper(String prefix) {
            this.prefix = prefix;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(prefix + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(prefix + key, value);
        }

        public <P extends Parcelable> P getParcelable(Bundle state, String key) {
            return state.getParcelable(prefix + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(prefix + key, value);
        }

        public Serializable getSerializable(Bundle state, String key) {
            return state.getSerializable(prefix + key);
        }

        public void putSerializable(Bundle state, String key, Serializable value) {
            state.putSerializable(prefix + key, value);
        }
    }
}
