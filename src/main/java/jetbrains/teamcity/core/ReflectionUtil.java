package jetbrains.teamcity.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches members of Eclipse classes that are not public API (private fields, internal static methods).
 */
public class ReflectionUtil {

  private ReflectionUtil() {
  }

  /**
   * Reads the field <code>fieldName</code> declared by the class of <code>target</code> or one of its superclasses.
   *
   * @return the value, or null when there is no such field, it holds no <code>type</code> or it cannot be read
   */
  @Nullable
  public static <T> T getAttribute(@NotNull Object target, @NotNull Class<T> type, @NotNull String fieldName) {
    try {
      // The search starts at the runtime class, so subclasses of the expected class still work.
      final Field field = findField(target.getClass(), fieldName);
      if (field != null) {
        final Object value = field.get(target);
        // A null value and a value of another type both give null, just like a missing field.
        if (type.isInstance(value)) {
          return type.cast(value);
        }
      }
    } catch (Exception e) {
      // Failures are only logged for debugging; callers only ever see null.
      Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
    }
    return null;
  }

  /**
   * Writes <code>value</code> into the field <code>fieldName</code> (of type <code>type</code>) declared by the class
   * of <code>target</code> or one of its superclasses, final or not.
   *
   * @throws IllegalArgumentException when there is no such field or it cannot take the value
   */
  public static void setAttribute(@NotNull Object target, @NotNull Class<?> type, @NotNull String fieldName, @Nullable Object value) {
    final Field field = findField(target.getClass(), fieldName);
    // The field type must accept type, so a field declared as a supertype of type also matches.
    // The value itself is checked by Field.set.
    if (field == null || !field.getType().isAssignableFrom(type)) {
      throw new IllegalArgumentException(String.format("No field %s %s in %s", type.getName(), fieldName, target.getClass().getName()));
    }
    try {
      field.set(target, value);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(String.format("Cannot set %s of %s", fieldName, target.getClass().getName()), e);
    }
  }

  /**
   * Calls the method <code>methodName()</code> without arguments, declared by <code>clazz</code> or one of its
   * superclasses, on <code>target</code> (null for a static method).
   *
   * @return the result cast to <code>resultType</code>
   * @throws IllegalArgumentException when there is no such method or its result is not a <code>resultType</code>
   * @throws RuntimeException holding what the method threw
   */
  public static <T> T invoke(@NotNull Class<?> clazz, @Nullable Object target, @NotNull Class<T> resultType, @NotNull String methodName) {
    final Method method = findMethod(clazz, methodName);
    if (method == null) {
      throw new IllegalArgumentException(String.format("No method %s() in %s", methodName, clazz.getName()));
    }
    try {
      final Object result = method.invoke(target);
      // A null result passes this check and is returned as null.
      if (result != null && !resultType.isInstance(result)) {
        throw new IllegalArgumentException(String.format("%s.%s() returned %s, not %s", clazz.getName(), methodName, result.getClass().getName(), resultType.getName()));
      }
      return resultType.cast(result);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(String.format("Cannot call %s.%s()", clazz.getName(), methodName), e);
    } catch (InvocationTargetException e) {
      // The cause is unwrapped; a checked exception from the method arrives wrapped in a
      // RuntimeException.
      throw new RuntimeException(e.getCause());
    }
  }

  @Nullable
  private static Field findField(@Nullable Class<?> clazz, @NotNull String fieldName) {
    // The most derived declaration wins, so a field that shadows a superclass field hides it.
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      try {
        final Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  @Nullable
  private static Method findMethod(@Nullable Class<?> clazz, @NotNull String methodName) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      try {
        // Only methods without parameters are found; overloads that take arguments are skipped.
        final Method method = c.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    return null;
  }
}
