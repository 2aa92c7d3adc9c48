// Compile-only stand-in for the provisional p2 API of Eclipse 3.4/3.5 (not carried by the bundle; the 3.4/3.5 update actions are never loaded on Eclipse 4.34).
package org.eclipse.equinox.internal.provisional.p2.ui.operations;

import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;

public class ProvisioningUtil {

  // Eclipse 3.4 forms (repositories by URL)

  public static void addMetadataRepository(URL location) {
  }

  public static void addArtifactRepository(URL location) {
  }

  public static void loadMetadataRepository(URL location, IProgressMonitor monitor) {
  }

  public static void loadArtifactRepository(URL location, IProgressMonitor monitor) {
  }

  public static void removeMetadataRepository(URL location, IProgressMonitor monitor) {
  }

  // Eclipse 3.5 forms (repositories by URI)

  public static void addMetadataRepository(URI location, boolean notify) {
  }

  public static void addArtifactRepository(URI location, boolean notify) {
  }

  public static void loadMetadataRepository(URI location, IProgressMonitor monitor) {
  }

  public static void loadArtifactRepository(URI location, IProgressMonitor monitor) {
  }

  public static void removeMetadataRepository(URI location) {
  }

  /** URL[] for the 3.4 caller, URI[] for the 3.5 caller: one signature cannot differ by return type only. */
  public static <T> T[] getMetadataRepositories(int flags) {
    throw new UnsupportedOperationException("Eclipse 3.4/3.5 p2 API: compile-only stand-in");
  }

  public static IProfile getProfile(String id) {
    throw new UnsupportedOperationException("Eclipse 3.4/3.5 p2 API: compile-only stand-in");
  }
}
