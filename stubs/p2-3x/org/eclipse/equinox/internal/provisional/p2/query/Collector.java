// Compile-only stand-in for the provisional p2 API of Eclipse 3.4/3.5 (not carried by the bundle; the 3.4/3.5 update actions are never loaded on Eclipse 4.34).
package org.eclipse.equinox.internal.provisional.p2.query;

import java.util.Collection;

public class Collector {

  public Collector() {
  }

  public Collection toCollection() {
    throw new UnsupportedOperationException("Eclipse 3.4/3.5 p2 API: compile-only stand-in");
  }
}
