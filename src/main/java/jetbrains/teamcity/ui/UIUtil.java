/*
 * Static helpers for an Eclipse plug-in's user interface: they find and save workbench editors,
 * read the workbench selection and map it to resources, open files at a line, snapshot and restore
 * tree viewer state, build small SWT layouts, and make read-only files writable through the team
 * provider's validator. Most public methods wrap their workbench or widget access in a Runnable
 * and hand it to execUI, or to the same thread check written inline, so they can be called from
 * any thread. Results are written from inside these Runnables into final arrays or lists and
 * returned once the synchronous run has finished. The nested Tree and Resources classes group
 * tree-walking helpers and the writable-file checks.
 */
package jetbrains.teamcity.ui;

import com.intellij.openapi.util.text.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.filters.Filter;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ui.DefaultUIFileModificationValidator;
import org.eclipse.team.ui.synchronize.ISynchronizeModelElement;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UIUtil {

    /**
     * Shared do-nothing progress monitor, passed wherever a monitor is required but progress is
     * not reported.
     */
    public static final IProgressMonitor NULL_PPOGRESS = new NullProgressMonitor();

    /**
     * Selection whose isEmpty is always true; getWorkbenchSelection returns it instead of null,
     * and since it is not an IStructuredSelection, getResources turns it into an empty array.
     */
    private static final ISelection EMPTY_SELECTION = new ISelection() {
        public boolean isEmpty() {
            return true;
        }
    };

    /**
     * Returns collection with all opened editors in all workbench pages, limited to the passed editor ids if any are given.
     * @return editors/documents on disk UI references opened by user
     */
    @NotNull
    public static Collection<IEditorReference> getWorkbenchEditors(final String... refIds) {
        // Filled inside the Runnable; execUI without the async flag blocks until the Runnable has
        // finished, so the list is complete when returned.
        final ArrayList<IEditorReference> out = new ArrayList<IEditorReference>();
        final Runnable runnable = new Runnable() {
            public void run() {
                final IWorkbenchWindow[] wWindows = PlatformUI.getWorkbench().getWorkbenchWindows();

                for (IWorkbenchWindow wWindow : wWindows) {
                    final IWorkbenchPage[] wPages = wWindow.getPages();

                    for (IWorkbenchPage wPage : wPages) {
                        final IEditorReference[] eRefs = wPage.getEditorReferences();

                        for (IEditorReference eRef : eRefs) {

                            // A null or empty refIds array means no filter, so every editor
                            // reference of every page is collected.
                            if (refIds != null && refIds.length > 0) {
                                for (String refId : refIds) {
                                    // An editor matches if its id equals any of the requested ids;
                                    // a repeated id in refIds adds the same reference once per
                                    // repeat.
                                    if (refId.equals(eRef.getId())) {
                                        out.add(eRef);
                                    }
                                }
                            } else {
                                out.add(eRef);
                            }
                        }
                    }
                }
            }
        };

        execUI(runnable);

        return out;
    }

    /**
     * Returns collection with all opened editors in all workbench pages whose input is one of the passed files.
     * @return editors/documents on disk UI references opened by user
     */
    @NotNull
    public static Collection<IEditorReference> findWorkbenchEditors(@NotNull final Collection<IFile> files) {
        final ArrayList<IEditorReference> out = new ArrayList<IEditorReference>();
        final Runnable runnable = new Runnable() {
            public void run() {
                // Already on the UI thread here, so the nested execUI inside getWorkbenchEditors
                // runs its Runnable inline.
                final Collection<IEditorReference> wEditors = getWorkbenchEditors();

                for (IEditorReference eRef : wEditors) {
                    // Passing false does not restore editors that have not been created yet; those
                    // return null and are skipped, so only live editors can match.
                    final IEditorPart ePart = eRef.getEditor(false);
                    if (ePart != null) {
                        final IEditorInput eInput = ePart.getEditorInput();
                        if (eInput instanceof IFileEditorInput) {
                            if (((IFileEditorInput)eInput).getFile() != null) {
                                final IFile eFile = ((IFileEditorInput)eInput).getFile();

                                // Files are matched with IFile.equals, and the break keeps one
                                // editor from being added twice when files holds equal entries.
                                for (IFile file : files) {
                                    if (eFile.equals(file)) {
                                        out.add(eRef);
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        };

        execUI(runnable);

        return out;
    }

    /**
     * @param paths file system locations of project resources (IPath.toOSString())
     * @return collection of dirty opened editors for specified paths from all workbench pages or empty array
     */
    @NotNull
    public static EditorPart[] findDirtyEditors(final String[] paths) {
        // paths must not be null; its length only sizes the list and does not cap it.
        final ArrayList<EditorPart> saveable = new ArrayList<EditorPart>(paths.length);

        final Runnable runnable = new Runnable() {
            public void run() {
                final IWorkbenchWindow[] wWindows = PlatformUI.getWorkbench().getWorkbenchWindows();

                for (IWorkbenchWindow wWindow : wWindows) {
                    final IWorkbenchPage[] wPages = wWindow.getPages();

                    for (IWorkbenchPage wPage : wPages) {
                        final IEditorReference[] eRefs = wPage.getEditorReferences();

                        for (IEditorReference eRef : eRefs) {
                            final IEditorPart ePart = eRef.getEditor(false);
                            // Only EditorPart instances that are dirty and edit a workspace file
                            // with a local file-system location are candidates; editors on other
                            // inputs are skipped.
                            if (ePart instanceof EditorPart) {
                                if (ePart.isDirty()) {
                                    final IEditorInput eInput = ePart.getEditorInput();
                                    if (eInput instanceof IFileEditorInput) {
                                        if (((IFileEditorInput)eInput).getFile() != null) {
                                            if (((IFileEditorInput)eInput).getFile().getLocation() != null) {
                                                final String eEditorFilePath = ((IFileEditorInput)eInput).getFile().getLocation().toOSString();
                                                if (eEditorFilePath != null) {
                                                    for (String path : paths) {
                                                        // Paths are compared ignoring case against the
                                                        // file's OS-specific location, so "C:\\Work\\A.java"
                                                        // matches "c:\\work\\a.java"; an editor is added
                                                        // once for each entry of paths it matches.
                                                        if (eEditorFilePath.equalsIgnoreCase(path)) {
                                                            saveable.add((EditorPart)ePart);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };


        final Display display = Display.getDefault();

        // Same thread check as execUI: off the UI thread the work is posted with syncExec and this
        // thread waits; on the UI thread it runs directly.
        if (display.getThread() != Thread.currentThread()) {
            display.syncExec(runnable);
        } else {
            runnable.run();
        }

        return saveable.toArray(new EditorPart[saveable.size()]);
    }

    /**
     * Forces to save any modifications in passed editors.
     * Note: only editors which return <tt>true</tt> from <tt>isSaveAsAllowed</tt> will be saved.
     * If no monitor passed, NULL_PPOGRESS will be used.
     * @param monitor optional progress monitor
     * @return number of saved editors
     */
    public static int saveEditors(final EditorPart[] editors, final IProgressMonitor monitor) {
        Assert.isNotNull(editors);

        // One-element array so the anonymous Runnable can increment the count; it counts the
        // editors whose doSave was called, not whether the save itself succeeded.
        final int[] saved = new int[] {0,};

        if (editors != null && editors.length > 0) {
            final Runnable runnable = new Runnable() {
                public void run()  {
                    for (EditorPart part : editors) {
                        // Editors that return false from isSaveAsAllowed are left unsaved and not
                        // counted.
                        if (part.isSaveAsAllowed()) {
                            part.doSave(monitor != null ? monitor : NULL_PPOGRESS);
                            saved[0]++;
                        }
                    }
                }
            };

            try {
                // Running inside a workspace operation batches the resource change notifications
                // caused by the saves until all editors are done.
                ResourcesPlugin.getWorkspace().run(
                        new IWorkspaceRunnable() {
                            public void run(IProgressMonitor monitor) {
                                final Display display = Display.getDefault();

                                if (display.getThread() != Thread.currentThread()) {
                                    // Editor saves touch widgets, so they are moved onto the UI
                                    // thread even though the workspace operation may run on the
                                    // calling thread.
                                    display.syncExec(runnable);
                                } else {
                                    runnable.run();
                                }
                            }
                        },
                        NULL_PPOGRESS);
            } catch (Exception e) {
                // On failure the error is logged and the method still returns the number of
                // editors saved before the failure.
                Activator.getDefault().getLog().log(Util.createStatus(e));
            }
        }

        return saved[0];
    }

    /**
     * Returns the active workbench window read on the UI thread; the result is null when no window
     * is active.
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        final IWorkbenchWindow[] result = new IWorkbenchWindow[1];

        final Runnable runnable = new Runnable() {
            public void run() {
                result[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            }
        };

        final Display display = Display.getDefault();

        if (display.getThread() != Thread.currentThread()) {
            display.syncExec(runnable);
        } else {
            runnable.run();
        }

        return result[0];
    }

    /**
     * Never returns null: with no active window or no selection the EMPTY_SELECTION constant is
     * returned.
     */
    public static ISelection getWorkbenchSelection() {
        final ISelection[] result = new ISelection[1];

        final Display display = Display.getDefault();

        final Runnable runnable = new Runnable() {
            public void run() {
                final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (activeWorkbenchWindow != null && activeWorkbenchWindow.getSelectionService().getSelection() != null) {
                    result[0] = activeWorkbenchWindow.getSelectionService().getSelection();
                } else {
                    result[0] = EMPTY_SELECTION;
                }
            }
        };

        if (display.getThread() != Thread.currentThread()) {
            display.syncExec(runnable);
        } else {
            runnable.run();
        }

        return result[0];
    }

    /**
     * Collects the workspace resources behind a structured selection; any other selection, or an
     * empty one, yields an empty array. The HashSet removes duplicates, so a resource selected
     * both directly and through a mapping appears once, in no particular order.
     */
    public static IResource[] getResources(final ISelection selection, IProgressMonitor monitor) throws CoreException {
 		final HashSet<IResource> result = new HashSet<IResource>();
 		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            monitor = monitor != null ? monitor : new NullProgressMonitor();

 			final List<?> selected = ((IStructuredSelection) selection).toList();
 			for (Object element : selected) {
				// Elements are tried in a fixed order: synchronize-view element, resource mapping,
				// plain resource, then anything adaptable to IResource; elements matching none of
				// these are ignored.
				if (element instanceof ISynchronizeModelElement) {
                    result.add(((ISynchronizeModelElement)element).getResource());
                } else {
                    if (element instanceof ResourceMapping) {
                        ((ResourceMapping) element).accept(ResourceMappingContext.LOCAL_CONTEXT, new IResourceVisitor() {
                            public boolean visit(IResource resource) {
                                result.add(resource);
                                // Returning true only for folders and projects makes the visitor
                                // descend into containers, so every resource beneath a mapped
                                // folder or project is added too.
                                return resource.getType() == IResource.FOLDER || resource.getType() == IResource.PROJECT;
                            }
                        }, new NullProgressMonitor());
                    } else {
                        if (element instanceof IResource) {
                            result.add((IResource) element);
                        } else {
                            // An adaptable that yields no IResource adapter contributes nothing.
                            if (element instanceof IAdaptable) {
                                final IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
                                if (resource != null) {
                                    result.add(resource);
                                }
                            }
                        }
                    }
                }
 			}
 		}

 		return result.toArray(new IResource[result.size()]);
 	}

    private static void openFile(final IFile fileToOpen, final int lineNumber, final IProgressMonitor monitor) {
        if (fileToOpen != null) {
            final IWorkbenchWindow wWindow = getActiveWorkbenchWindow();
            if (wWindow != null) {
                IWorkbenchPage wPage = wWindow.getActivePage();
                if (wPage != null) {
                    final IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(fileToOpen.getName());
                    try {
                        final FileEditorInput input = new FileEditorInput(fileToOpen);
                        // Falls back to the plain text editor id when the registry has no default
                        // editor for the file name.
                        final IEditorPart part = wPage.openEditor(input, desc != null ? desc.getId() : "org.eclipse.ui.DefaultTextEditor"); // no editor for the type (a .c file without CDT)

                        if (part instanceof ITextEditor) {
                            final ITextEditor textEditor = (ITextEditor) part;
                            final IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                            try {
                                // A line number outside the document, including zero, throws
                                // BadLocationException, which is ignored so the file stays open
                                // with no selection.
                                textEditor.selectAndReveal(document.getLineOffset(lineNumber - 1), document.getLineLength(lineNumber - 1));
                            } catch (BadLocationException x) {
                                // ignore
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure while opening is shown to the user as an error dialog
                        // naming the file instead of being thrown.
                        InformationalDialog.openError(getWorkbenchShell(), "Open file", null, Util.createStatus(IStatus.ERROR, MessageFormat.format("Could not open \"{0}\"", fileToOpen.getName())), null);
                    }
                }
            }
        }
    }

    /**
     * With several files the user picks one from a menu of actions labelled with each file's full
     * workspace path; with exactly one it opens directly, and with none nothing happens.
     */
    public static void openFiles(final IFile[] files, final int lineNumber, final IProgressMonitor monitor) {
        final Runnable runnable = new Runnable() {
            public void run() {
                if (files.length > 1) {
                    final ArrayList<IAction> actions = new ArrayList<IAction>();
                    for (IFile file : files) {
                        final Action action = new Action(file.getFullPath().toOSString()) {
                            public void run() {
                                // Each action captures its own file, so choosing a menu entry
                                // opens just that file at the shared line number.
                                openFile(file, lineNumber, monitor);
                            }
                        };
                        actions.add(action);
                    }
                    showChoice(actions);
                } else if (files.length == 1) {
                    openFile(files[0], lineNumber, monitor);
                }
            }
        };

        execUI(runnable);
    }

    /**
     * Runs the Runnable on the display thread. With async true it is always queued with asyncExec
     * and this method returns at once, even when already on the UI thread; with async false it
     * blocks via syncExec from other threads, or runs inline on the UI thread.
     */
    public static void execUI(final Runnable runnable, final boolean async) {
        final Display display = Display.getDefault();

        if (display.getThread() != Thread.currentThread()) {
            if (async) {
                display.asyncExec(runnable);
            } else {
                display.syncExec(runnable);
            }

        } else {
            if (async) {
                display.asyncExec(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Synchronous form; most helpers here rely on it so that values written by the Runnable are
     * ready when it returns.
     */
    public static void execUI(final Runnable runnable) {
        execUI(runnable, false);
    }

    /**
     * Executes passed action and then restores current selection - if passed treeViewer is TreeViewer, current expansion of it's nodes (TreePath's) are restored too.
     * Restores viewer's selection after restoring expansion.
     */
    public static void keepSelection(final Viewer treeViewer, Runnable action) {
        // Both snapshots stay null when the viewer is null or its control is missing or disposed;
        // then nothing is restored after the action. The viewer is read directly, so this method
        // must be called on the UI thread.
        ISelection selection = null;
        TreePath[] expanded = null;
        if (treeViewer != null) {
            if (treeViewer.getControl() != null) {
                if (!treeViewer.getControl().isDisposed()) {
                    selection = treeViewer.getSelection();
                    if (treeViewer instanceof TreeViewer) {
                        expanded = ((TreeViewer) treeViewer).getExpandedTreePaths();
                    }
                }
            }
        }

        // The action always runs, whether or not a snapshot could be taken.
        action.run();

        if (selection != null) {
            // Expansion is restored before the selection so that previously expanded nodes are
            // back when the selection is applied; only TreeViewer instances have an expansion
            // snapshot.
            if (expanded != null) {
                ((TreeViewer) treeViewer).setExpandedTreePaths(expanded);
            }
            treeViewer.setSelection(selection);
        }
    }

    /**
     * Snapshot of a tree viewer's selection and expanded paths, produced by getState and consumed
     * by setState.
     */
    public interface ITreeViewerState {
        ISelection getSelection();
        TreePath[] getExpansion();
    }

    /**
     * Returns null when the viewer is null or its control is missing or disposed; callers can pass
     * that null straight to setState, which ignores it.
     */
    public static ITreeViewerState getState(final AbstractTreeViewer viewer) {
        final ITreeViewerState[] state = new ITreeViewerState[1];

        execUI(new Runnable() {
            public void run() {
                if (viewer != null) {
                    if (viewer.getControl() != null) {
                        if (!viewer.getControl().isDisposed()) {
                            final ISelection selection = viewer.getSelection();
                            // Selection and expansion are read together on the UI thread so the
                            // snapshot reflects one moment of the viewer.
                            final TreePath[] expanded = viewer.getExpandedTreePaths();

                            state[0] = new ITreeViewerState() {
                                public ISelection getSelection() {
                                    return selection;
                                }

                                public TreePath[] getExpansion() {
                                    return expanded;
                                }
                            };
                        }
                    }
                }
            }
        });

        return state[0];
    }

    public static void setState(final AbstractTreeViewer viewer, final ITreeViewerState state) {
        execUI(new Runnable() {
            public void run() {
                if (state != null) {
                    if (viewer != null) {
                        if (viewer.getControl() != null) {
                            if (!viewer.getControl().isDisposed()) {
                                // Expansion is applied before selection, the same order
                                // keepSelection uses.
                                viewer.setExpandedTreePaths(state.getExpansion());
                                viewer.setSelection(state.getSelection());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The grabExcess flag applies to both directions, so the composite either takes all spare
     * space in its parent's grid or none.
     */
    public static Composite createComposite(Composite parent, int numColumns, boolean grabExcess) {
        Composite composite = new Composite(parent,SWT.NONE);
        composite.setLayout(new GridLayout(numColumns,false));
        composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,grabExcess,grabExcess));
        return composite;
    }

    /**
     * Width hint in pixels for wrapping labels.
     */
    public static final int LABEL_WIDTH_HINT = 400;

    public static Label createWrappingLabel(Composite parent,String text,int indent) {
        return createWrappingLabel(parent,text,indent,1);
    }

    public static Label createWrappingLabel(Composite parent, String text, int indent, int horizontalSpan) {
        Label label = new Label(parent,SWT.LEFT|SWT.WRAP);
        label.setText(text);

        GridData data = new GridData(SWT.FILL,SWT.BEGINNING,true,false);
        data.horizontalIndent = indent;
        data.horizontalSpan = horizontalSpan;
        // Giving the wrapping label a fixed preferred width lets the grid layout wrap its text
        // onto several lines instead of sizing it to the full text length on one line.
        data.widthHint = LABEL_WIDTH_HINT;
        label.setLayoutData(data);

        return label;
    }

    public static Button createRadioButton(Composite parent, String label, int span) {
        Button button = new Button(parent,SWT.RADIO);
        button.setText(label);
        GridData data = new GridData();
        data.horizontalSpan = span;
        button.setLayoutData(data);
        return button;
    }

    /**
     * Positions the shell at the middle of the display's client area: for a 1920x1080 area and a
     * 400x300 shell the location is (960-200, 540-150) = (760, 390). Any exception is handled by
     * SafeRunner rather than thrown to the caller.
     */
    public static void center(final Shell shell) {
        if (shell != null) {
            SafeRunner.run(new SafeRunnable() {
                public void run() throws Exception {
                    shell.setLocation(new Point(shell.getDisplay().getClientArea().width/2 - shell.getSize().x/2, shell.getDisplay().getClientArea().height/2 - shell.getSize().y/2));
                }
            });
        }
    }

    /**
     * Returns the active workbench window's shell, or a newly created Shell when no window is
     * active; off the UI thread it asks the UI thread and retries until it gets a shell.
     */
    public static Shell getWorkbenchShell() {
        final Display display = Display.getDefault();

        if (display.getThread() != Thread.currentThread()) {
            final Shell[] shell = new Shell[1];

            // Loops until the UI thread has produced a shell, sleeping 100 ms after an attempt
            // that yielded none.
            while (shell[0] == null) {

                //find the active shell in the UI thread
                try {
                    display.syncExec(new Runnable() {
                        public void run() {
                            final IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                            if (activeWindow != null) {
                                shell[0] = activeWindow.getShell();
                            } else {
                                shell[0] = new Shell();
                            }
                        }
                    });

                    if (shell[0] == null) {
                        Thread.sleep(100);

                    }
                } catch (Throwable t) {
                    // Exceptions from an attempt are logged to the debug channel and the loop
                    // tries again.
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", t);
                }
            }

            return shell[0];
        } else {
            //find the active shell in the UI thread
            final IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (activeWindow != null) {
                return activeWindow.getShell();
            }

            return new Shell();
        }
    }

    /**
     * Gives the button at least the standard dialog button width, converted from dialog units with
     * the dialog font, but never less than its natural size, so a long label is not clipped.
     */
    public static void setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int widthHint = UIUtil.convertHorizontalDLUsToPixels(button, IDialogConstants.BUTTON_WIDTH);
        Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        data.widthHint = Math.max(widthHint, minSize.x);
        button.setLayoutData(data);
    }

    public static void showChoice(final Collection<IAction> actions) {
        // The menu is built and opened on the display that owns the workbench shell, waiting until
        // open returns.
        getWorkbenchShell().getDisplay().syncExec(new Runnable() {
            public void run() {
                final HyperlinkMenu menu = new HyperlinkMenu(getWorkbenchShell(), actions);
                menu.open();
            }
        });
    }

    public static final int DEPENDING_BUTTON_INDENT = 20;

    /**
     * Converts dialog units to pixels using the dialog font's average character width; JFace
     * computes (width * dlus + 2) / 4, so with a width of 7 and 61 units this gives 107 pixels.
     * The GC is disposed before converting because only the metrics read from it are needed, and
     * missing metrics give 0.
     */
    private static int convertHorizontalDLUsToPixels(Control control, int dlus) {
        GC gc = new GC(control);
        gc.setFont(JFaceResources.getDialogFont());

        FontMetrics fontMetrics = gc.getFontMetrics();

        gc.dispose();

        if (fontMetrics == null) {
            return 0;
        }

        return Dialog.convertHorizontalDLUsToPixels(fontMetrics, dlus);
    }

    public static class Tree {

        /**
         * Returns every item of the tree at all depths, expanded or not; because they are gathered
         * in a HashSet the order of the returned array is not defined.
         */
        public static TreeItem[] getAllItems(org.eclipse.swt.widgets.Tree tree) {
            final HashSet<TreeItem> out = new HashSet<TreeItem>();

            final TreeItem roots[] = tree.getItems();
            final TreeItemVisitor visitor = new TreeItemVisitor(roots) {
                @Override
                public void visitItem(TreeItem item) {
                    out.add(item);
                }
            };

            visitor.walk();

            return out.toArray(new TreeItem[out.size()]);
        }

        /**
         * Depth-first, pre-order walk over SWT tree items: each item is passed to visitItem before
         * any of its children. Recursion depth equals the depth of the tree.
         */
        public static abstract class TreeItemVisitor {

            private final TreeItem[] myRoots;

            public TreeItemVisitor(final TreeItem[] roots) {
                // The roots array must not be null; an empty array makes walk do nothing.
                Assert.isNotNull(roots);

                myRoots = roots;
            }

            public void walk() {
                for (TreeItem root : myRoots) {
                    internalVisit(root);
                }

            }

            private void internalVisit(final TreeItem item) {
                visitItem(item);

                // Children are fetched after visitItem returns, so items created inside visitItem
                // are visited as well.
                TreeItem[] children = item.getItems();

                for (TreeItem child : children) {
                    internalVisit(child);
                }
            }

            public abstract void visitItem(final TreeItem item);

        }

        /**
         * Same pre-order walk over model elements instead of widgets, asking the content provider
         * for children. The provider must return an array, possibly empty, for every element, and
         * the data must not contain cycles or the recursion never ends.
         */
        public static abstract class TreeDataVisitor {

            private final ITreeContentProvider myProvider;

            public TreeDataVisitor(final ITreeContentProvider provider) {
                Assert.isNotNull(provider);

                myProvider = provider;
            }

            /**
             * Each root is walked in full before the next one is started.
             */
            public void walk(final Object ... roots) {
                for (Object root : roots) {
                    internalVisit(root);
                }

            }

            private void internalVisit(final Object data) {
                visitData(data);

                Object[] children = myProvider.getChildren(data);

                for (Object child : children) {
                    internalVisit(child);
                }
            }

            public abstract void visitData(final Object data);

        }

        /**
         * Toggles the expanded state of every selected item, then refreshes the viewer so its
         * contents match the new expansion.
         */
        public static void handleNodeDoubleClick(final TreeViewer viewer) {
            TreeItem[] treeItems = viewer.getTree().getSelection();

            for (TreeItem item : treeItems) {
                item.setExpanded(!item.getExpanded());
            }

            viewer.refresh();
        }

    }

    public static class Resources {

        /**
         * Paths are resolved as workspace-relative file paths; paths whose file is not accessible
         * are dropped before the writable check, so a collection of only missing files returns
         * true.
         */
        public static boolean makePathsWritable(final IProgressMonitor monitor, final Collection<IPath> paths) {
            final HashSet<IFile> files = new HashSet<IFile>();

            for (IPath path : paths) {
                final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                if(file != null && file.isAccessible()) {
                    files.add(file);
                }
            }

            return makeFilesWritable(monitor, files);
        }

        public static boolean makeFilesWritable(final IProgressMonitor monitor, @NotNull final Collection<IFile> files) {
            // Only files that are currently read-only need validation; writable files are filtered
            // out here.
            final List<IFile> roFiles = CollectionsUtil.filterCollection(files, new Filter<IFile>() {
                public boolean accept(@NotNull IFile data) {
                    return data.isReadOnly();
                }
            });

            final Map<IProject, Collection<IFile>> projectsMap = Util.getResourceMapByProjects(roFiles);
            // No read-only files means nothing to ask the user or provider, so the result is true.
            if(projectsMap.isEmpty())
                return true;

            for (final IProject project : projectsMap.keySet()) {
                // Each project is validated with its own team provider's modification validator,
                // falling back to the default UI validator when the project has no provider or the
                // provider supplies none.
                RepositoryProvider provider = RepositoryProvider.getProvider(project);

                final IFileModificationValidator projectsValidator;

                if (provider != null && provider.getFileModificationValidator() != null) {
                    projectsValidator = provider.getFileModificationValidator();
                } else {
                    projectsValidator = new DefaultUIFileModificationValidator();
                }

                // One-element holder so the UI-thread Runnable can report a failed validation back
                // to this thread.
                final boolean[] result = new boolean[] {true};

                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        final Collection<IFile> projectsROResources = projectsMap.get(project);

                        // The first shell of the display, if any, is handed to the validator as
                        // the parent for any prompt it shows; with no shells it gets null.
                        final Shell shell = Display.getDefault().getShells().length > 0 ? Display.getDefault().getShells()[0] : null;
                        // All read-only files of one project are validated in a single call, so
                        // the user sees at most one prompt per project.
                        IStatus status = projectsValidator.validateEdit(projectsROResources.toArray(new IFile[projectsROResources.size()]), shell);

                        if(!status.isOK()) {
                            result[0] = false;
                        }
                    }
                });

                // Stops at the first project whose status is not OK and returns false; projects
                // validated earlier keep whatever changes their validator made.
                if(!result[0])
                    return false;
            }

            return true;
        }

    }

    /**
     * A null or empty text gives an empty string; otherwise the text is passed to StringUtil.first
     * with the given length and the ellipsis flag set.
     */
    public static String getShortenText(@Nullable final String text, final int length) {
        return !StringUtil.isEmpty(text) ? StringUtil.first(text, length, true) : "";
    }

    /**
     * Finds icons for passed file object by it's extension using content type registry
     *
     * @param fileName name of file of which icon should be found
     * @return image icons if can be found or generic (IMG_OBJ_FILE) otherwise
     */
    public static Image getContentIcons(@NotNull final String fileName) {
        // The extension is the text after the last dot: "archive.tar.gz" gives "gz", while
        // "Makefile" and "name." both give an empty string.
        final String extension;

        if (fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        } else {
            extension = "";
        }

        // The plug-in's image registry caches icons by extension, so files with the same extension
        // share one image after the first lookup.
        final Image existingImage = Activator.getDefault().getImageRegistry().get(extension);
        if (existingImage != null) {
            return existingImage;
        } else {
            return getContentIcon(fileName, extension);
        }
    }

    /**
     * Looks up an icon through the content type that the first workspace project's matcher finds
     * for the file name, then caches the created image under the extension. With no projects, no
     * descriptor, a failed image or a CoreException, it returns the shared generic file image,
     * which is not cached.
     */
    public static Image getContentIcon(@NotNull final String fileName, @Nullable final String extension) {
        try {
            final IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

            if (allProjects != null && allProjects.length > 0) {
                final IContentType contentType = allProjects[0].getContentTypeMatcher().findContentTypeFor(fileName);

                final ImageDescriptor imageDescriptor = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(fileName, contentType);

                if (imageDescriptor != null) {
                    final Image img = imageDescriptor.createImage();
                    if (img != null) {
                        // The registry keeps the image from now on, so later calls for this
                        // extension are served by getContentIcons without creating a new image.
                        Activator.getDefault().getImageRegistry().put(extension, img);
                        return img;
                    }
                }
            }
        } catch (CoreException e) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
        }

        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
    }

}
