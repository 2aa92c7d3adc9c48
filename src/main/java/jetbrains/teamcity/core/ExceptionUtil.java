/*
 * Turns exceptions into messages for users, using patterns keyed by exception class name, and
 * collects errors for later display. makeHumanReadable walks outward to inward along the cause
 * chain. For each throwable it walks that class's superclass chain and formats the first pattern
 * found with that throwable's message. Both walkers are single-pass iterators that return
 * themselves as their Iterable. ErrorContainer keeps either every error or the first error per
 * message.
 */
package jetbrains.teamcity.core;

import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.Assert;

public class ExceptionUtil {
  public static String makeHumanReadable(final Throwable error) {
    Throwable e = error;
    // When the innermost cause is a security exception, the search starts there, so the wrapping
    // exceptions are neither matched nor used for the fallback message.
    if (com.jetbrains.teamcity.Util.getRootCause(e) instanceof GeneralSecurityException)
      e = com.jetbrains.teamcity.Util.getRootCause(e);

    // A throwable's whole class chain, up to Object, is tried before its cause. A pattern keyed on
    // a broad superclass therefore matches an outer exception before a more specific pattern on
    // its cause can.
    for (final Throwable thr : new ThrowableIterator(e))
      for (final Class<?> clazz : new ClassHierarchyIterator(thr.getClass())) {
        final String key = clazz.getName();
        final String pattern = Messages.getString(key);

        // A null pattern is taken to mean there is no entry for this class, and the search
        // continues.
        if (pattern != null) {
          final String message = thr.getMessage();
          return MessageFormat.format(pattern, message);
        }
      }

    // With no pattern anywhere, the raw message of the starting throwable is returned, which may
    // be null.
    return e.getMessage();
  }

  /**
   * Returns itself from iterator(), so each instance can be iterated only once.
   */
  static class ThrowableIterator implements Iterable<Throwable>, Iterator<Throwable> {
    private Throwable myNext;

    public ThrowableIterator(final Throwable throwable) {
      Assert.isNotNull(throwable);
      myNext = throwable;
    }

    public boolean hasNext() {
      return myNext != null;
    }

    public Throwable next() {
      final Throwable next = myNext;
      myNext = myNext.getCause();
      return next;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public Iterator<Throwable> iterator() {
      return this;
    }
  }

  static class ClassHierarchyIterator implements Iterable<Class>, Iterator<Class> {
    private Class myNext;

    public ClassHierarchyIterator(final Class clazz) {
      Assert.isNotNull(clazz);
      myNext = clazz;
    }

    public boolean hasNext() {
      return myNext != null;
    }

    public Class next() {
      final Class next = myNext;
      // Iteration ends after Object, whose superclass is null.
      myNext = myNext.getSuperclass();
      return next;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public Iterator<Class> iterator() {
      return this;
    }
  }

  public static class ErrorContainer {
    private final boolean myAvoidDublicate;

    public ErrorContainer(final boolean avoidDublicates) {
      myAvoidDublicate = avoidDublicates;
    }

    private final LinkedHashMap<String, Throwable> map = new LinkedHashMap<String, Throwable>();
    private final ArrayList<Throwable> list = new ArrayList<Throwable>();

    /**
     * In de-duplicating mode the first error with a given message wins and later ones are dropped.
     * A null message is a valid map key, so errors without messages also collapse to one.
     */
    public synchronized void add(final Throwable error) {
      if (myAvoidDublicate) {
        final String message = error.getMessage();
        if (!map.containsKey(message)) {
          map.put(message, error);
        }
      } else
        list.add(error);
    }

    /**
     * Returns the internal list or the map's live values view, not a copy, so later adds show up
     * in it.
     */
    public Collection<Throwable> errors() {
      if (myAvoidDublicate)
        return map.values();
      else
        return list;
    }
  }
}
