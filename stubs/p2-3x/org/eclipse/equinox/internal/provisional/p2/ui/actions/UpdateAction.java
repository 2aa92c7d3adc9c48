// Compile-only stand-in for the provisional p2 API of Eclipse 3.4/3.5 (not carried by the bundle; the 3.4/3.5 update actions are never loaded on Eclipse 4.34).
package org.eclipse.equinox.internal.provisional.p2.ui.actions;

import org.eclipse.equinox.internal.provisional.p2.director.ProvisioningPlan;
import org.eclipse.equinox.internal.provisional.p2.ui.IProfileChooser;
import org.eclipse.equinox.internal.provisional.p2.ui.policy.Policy;
import org.eclipse.equinox.internal.provisional.p2.ui.sdk.ProvPolicies;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;

public class UpdateAction {

  /** Eclipse 3.4 form. */
  public UpdateAction(ISelectionProvider selectionProvider, String profileId, IProfileChooser chooser, ProvPolicies policies, Shell shell) {
  }

  /** Eclipse 3.5 form. */
  public UpdateAction(Policy policy, ISelectionProvider selectionProvider, String profileId, boolean flag) {
  }

  public void run() {
  }

  public void setSkipSelectionPage(boolean skipSelectionPage) {
  }

  protected boolean validatePlan(ProvisioningPlan plan) {
    throw new UnsupportedOperationException("Eclipse 3.4/3.5 p2 API: compile-only stand-in");
  }
}
