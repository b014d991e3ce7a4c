// Stand-in for Icepick's Icepick class (frankiesardo:icepick, which no registry here serves): saves and restores
// a target's state through its generated Target$$Icepick injector; a class without one keeps no state.
package state;

import android.os.Bundle;

public class StateSaver {
    @SuppressWarnings("unchecked")
    private static StateInjector.ObjectInjector<Object> injector(Object target) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return (StateInjector.ObjectInjector<Object>) Class.forName(c.getName() + "$$Icepick").newInstance();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return new StateInjector.ObjectInjector<>();
    }

    public static void saveInstanceState(Object target, Bundle state) {
        injector(target).save(target, state);
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        injector(target).restore(target, state);
    }
}
