/*
 * Restores the selected shelved resources to their origin paths inside a WorkspaceModifyOperation
 * run through the progress service. It first rejects any scope in which two shelved resources
 * target the same origin. Files whose shelved copies report a merge conflict are listed in a
 * question dialog that offers Override, Show diff or Cancel. Override, or the absence of any
 * conflict, makes the target paths writable and unshelves each set, removing sets left empty. Show
 * diff opens a comparison for each conflicting file and unshelves nothing.
 */
package jetbrains.teamcity.ui.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.vcs.ui.ShelveTreeViewControl;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class ShelveUnshelveAction extends ShelveAbstractAction {

  @Override
  public void run() {
    if (null == getSelection() || getSelection().isEmpty()) {
      return;
    }
    
    final WorkspaceModifyOperation unshelveOperation = new WorkspaceModifyOperation() {
      protected void execute(IProgressMonitor monitor) throws CoreException {
        // The scope is computed inside the operation, so it reflects the selection at the time the
        // operation runs.
        Set<Map.Entry<IShelvedChangeSet, Collection<IShelvedResource>>> opScope = createActionScope().entrySet();
        // Shelved resource origins (target files)
        HashMap<IPath, IShelvedResource> pathsToValidationMap = new HashMap<IPath, IShelvedResource>();

        for (Map.Entry<IShelvedChangeSet, Collection<IShelvedResource>> entry : opScope) {
          for (IShelvedResource sres : entry.getValue()) {
            // This check runs before anything is written: two selected sets that both hold
            // /p/a.txt raise a CoreException, and nothing is unshelved.
            if (null != pathsToValidationMap.get(sres.getOrigin())) {
              throw new CoreException(Util.createStatus(IStatus.ERROR, String.format("Could not 'unshelve' twice into '%s'", sres.getOrigin())));
            }
            pathsToValidationMap.put(sres.getOrigin(), sres);
          }
        }
        // Order files by name/location [for UI]
        final TreeSet<IFile> changedFileToOverride = new TreeSet<IFile>(new Comparator<IFile>() {
          // Sorts by OS location string, so two files with the same location would collapse into
          // one entry.
          public int compare(IFile o1, IFile o2) {
            return o1.getLocation().toOSString().compareTo(o2.getLocation().toOSString());
          }
        });
        for (Map.Entry<IPath, IShelvedResource> validationEntry : pathsToValidationMap.entrySet()) {
          if (validationEntry.getValue().hasMergeConflict()) {
            // The map key is the origin's full path, which is resolved back to the workspace file
            // that would be overwritten.
            IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFile(validationEntry.getKey());
            changedFileToOverride.add(ifile);
          }//if
        }//for

        // With no conflicts both flags start true, and the override branch wins because it is
        // tested first; with conflicts both start false, so Cancel leaves nothing to do.
        final boolean[] override = { changedFileToOverride.isEmpty() };
        final boolean[] diff = { changedFileToOverride.isEmpty() };
        if (!changedFileToOverride.isEmpty()) {
          final StringBuffer changedFiles = new StringBuffer();
          for (IFile file : changedFileToOverride) {
            changedFiles.append(file.getLocation()).append("\n");
          }//for
          // The message comes from the resource bundle, and the list of conflicting locations is
          // shown as the warning's detail.
          final String format = Messages.getString("ShelveUnshelveAction.ask_about_conflict_message");

          UIUtil.execUI(new Runnable() {
            public void run() {
              // 10 is the id of the "Show diff" button
              final int answer = InformationalDialog.openQuestion(UIUtil.getWorkbenchShell(), SWT.ICON_WARNING, "Unshelve", format, Util.createStatus(IStatus.WARNING, changedFiles.toString()), null,
                  new String[] { "Override", "Show diff", IDialogConstants.CANCEL_LABEL }, new int[] { Dialog.OK, 10, Dialog.CANCEL }, 10);
              if (10 == answer) {
                diff[0] = true;
              } else if (Dialog.OK == answer) {
                override[0] = true;
              }
            }
          }, false);


        }//if

        if (override[0]) {
          Set<IPath> pathsToValidation = pathsToValidationMap.keySet();
          // Files are unshelved only when every path could be made writable; otherwise nothing
          // happens.
          boolean make = UIUtil.Resources.makePathsWritable(monitor, pathsToValidation);
          if (make) {
            for (Map.Entry<IShelvedChangeSet, Collection<IShelvedResource>> entry : opScope) {
              IShelvedChangeSet changeSet = entry.getKey();

              changeSet.unshelve(entry.getValue());
              if (changeSet.members().isEmpty()) {
                changeSet.remove();
              }
            }
          }//if
        } else if (diff[0]) {
          // Compare resource's
          for (IFile file : changedFileToOverride) {
            // Finds the single shelved resource whose origin matches this file; map keys are
            // unique, so the loop stops at the first hit.
            final ArrayList<IShelvedResource> mergeResources = new ArrayList<IShelvedResource>();
            for (Map.Entry<IPath, IShelvedResource> entry : pathsToValidationMap.entrySet()) {
              if (file.getFullPath().equals(entry.getKey())) {
                mergeResources.add(entry.getValue());
                break;
              }//if
            }//for
            UIUtil.execUI(new Runnable() {
              public void run() {
                try {
                  // The compare action is given a one-element selection holding the shelved
                  // resource for this file.
                  ShelveTreeViewControl.CompareWithWorkspaceResourceAction caction = new ShelveTreeViewControl.CompareWithWorkspaceResourceAction();
                  caction.selectionChanged(caction, new StructuredSelection(mergeResources));
                  caction.run();
                } catch (Exception e) {
                  Activator.getDefault().getLog().log(Util.createStatus(e));
                }
              }
            }, true);

          }//for
        }
      }
    };

    UIUtil.execUI(new Runnable() {
      public void run() {
        try {
          // The operation runs forked and cancelable; a CoreException from execute arrives wrapped
          // in InvocationTargetException, and its cause is shown, while other exceptions are only
          // logged.
          PlatformUI.getWorkbench().getProgressService().run(true, true, unshelveOperation);
        } catch (Exception e) {
          Activator.getDefault().getLog().log(Util.createStatus(e));
          if (e instanceof InvocationTargetException) {
            ErrorDialog.openError(UIUtil.getWorkbenchShell(), "Unshelve", null, Util.createStatus(e.getCause()));
          }
        }
      }
    }, false);

  }

}
