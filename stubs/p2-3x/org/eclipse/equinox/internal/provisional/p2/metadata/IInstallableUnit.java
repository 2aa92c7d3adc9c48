// Compile-only stand-in for the provisional p2 API of Eclipse 3.4/3.5 (not carried by the bundle; the 3.4/3.5 update actions are never loaded on Eclipse 4.34).
package org.eclipse.equinox.internal.provisional.p2.metadata;

public interface IInstallableUnit {

  String getId();
}
