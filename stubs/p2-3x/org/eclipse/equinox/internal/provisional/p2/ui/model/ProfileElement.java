// Compile-only stand-in for the provisional p2 API of Eclipse 3.4/3.5 (not carried by the bundle; the 3.4/3.5 update actions are never loaded on Eclipse 4.34).
package org.eclipse.equinox.internal.provisional.p2.ui.model;

public class ProfileElement {

  public ProfileElement(Object parent, String profileId) {
  }

  public Object[] getChildren(Object o) {
    throw new UnsupportedOperationException("Eclipse 3.4/3.5 p2 API: compile-only stand-in");
  }
}
