// Stand-in for Icepick's icepick.Icepick (frankiesardo:icepick, not served here): saves and restores
// a target's state through its generated X$$Icepick injector, the nearest one up its class chain.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Icepick {
    private static final Injector.Object<Object> NO_OP = new Injector.Object<>();
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    public static <T> void saveInstanceState(T target, Bundle state) {
        injector(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injector(target.getClass()).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static Injector.Object<Object> injector(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector == null) {
            String name = cls.getName();
            if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
                return NO_OP;
            }
            try {
                injector = (Injector.Object<Object>) Class.forName(name + "$$Icepick").newInstance();
            } catch (ReflectiveOperationException e) {
                injector = injector(cls.getSuperclass());
            }
            INJECTORS.put(cls, injector);
        }
        return injector;
    }
}
