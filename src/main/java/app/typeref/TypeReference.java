/*
 * Captures a full generic type at run time. A caller writes an anonymous subclass such as new
 * TypeReference<List<String>>() {}, and the protected constructor reads that subclass's generic
 * superclass. It keeps the canonical type argument, its raw class (List.class here) and a cached
 * hash. The static factories wrap a Type directly, and equals compares canonical types, so an
 * anonymous subclass equals a fromType instance of the same type.
 */
package app.typeref;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeReference<T> {
  final Class<? super T> rawType;
  final Type type;
  final int hash;

  @SuppressWarnings("unchecked")
  protected TypeReference() {
    type = resolveSuperclassType(getClass());
    rawType = (Class<? super T>) $Gson$Types.getRawType(type);
    hash = type.hashCode();
  }

  /**
   * Only the direct superclass is inspected, so the subclass must extend TypeReference with an
   * actual type argument; extending it raw fails here.
   */
  static Type resolveSuperclassType(Class<?> declaringClass) {
    Type superclassType = declaringClass.getGenericSuperclass();
    if (superclassType instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    ParameterizedType parameterized = (ParameterizedType) superclassType;
    return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
  }

  TypeReference(Type type) {
    // A null type is rejected before canonicalization.
    this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
    rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    hash = this.type.hashCode();
  }

  public static <T> TypeReference<T> of(Class<T> type) {
    return new TypeReference<T>(type);
  }

  public static TypeReference<?> fromType(Type type) {
    return new TypeReference<Object>(type);
  }

  public final Class<? super T> getRawType() {
    return rawType;
  }

  public final Type getType() {
    return type;
  }

  @Override
  public final int hashCode() {
    return hash;
  }

  @Override
  public final boolean equals(Object o) {
    return o instanceof TypeReference<?>
        && $Gson$Types.equals(type, ((TypeReference<?>) o).type);
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
