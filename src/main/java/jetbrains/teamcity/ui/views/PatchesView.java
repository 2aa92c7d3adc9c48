/*
 * Shows TeamCity change patches that have been downloaded to this plugin's state area, grouped by
 * server host, in an Eclipse tree view. Each patch is cached on disk in its own folder: the raw
 * patch text, a file-status table, and before/after content files for every changed path.
 * PatchParserFactory owns that cache for one host, turns each folder into a PatchParser, and tells
 * registered listeners when patches are added or removed. PatchParser reads a patch's header and
 * per-file sections, and hands out PatchEntry objects that serve the cached bytes. The view reacts
 * to factory events and server changes, and its actions apply entries to the workspace, compare
 * them, open them on the server, or remove them.
 */
package jetbrains.teamcity.ui.views;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.vcs.VcsChangeInfo;
import jetbrains.buildServer.vcs.VcsFileModification;
import jetbrains.buildServer.vcs.VcsModification;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.util.AnyStorage;
import jetbrains.teamcity.core.util.PathMatcher;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.CollapseAllAction;
import jetbrains.teamcity.ui.actions.CompareContentAction;
import jetbrains.teamcity.ui.actions.ExpandAllAction;
import jetbrains.teamcity.ui.actions.OpenURLAction;
import jetbrains.teamcity.ui.actions.ShelveAddToChangeSetAction;
import jetbrains.teamcity.ui.views.PatchesView.PatchParser.PatchEntry;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view's SWT controls are built in createPartControl; the tree's input is the
 * PatchParserFactory for the current server host, and its top-level items are that factory's
 * patches.
 */
public class PatchesView extends ViewPart {
    public static final String ID = "jetbrains.teamcity.vcs.ui.PatchesView";

    /**
     * Writes the after-content of the selected patch entries over the matching workspace files, or
     * deletes those files for removed entries. Selecting a whole patch applies every path it
     * contains.
     */
    public static class ApplyPatchAction extends Action implements IActionDelegate {
        /**
         * Assigned by selectionChanged and null until the first selection arrives, so run does
         * nothing before then.
         */
        private IStructuredSelection mySelection;

        public ApplyPatchAction() {
        }

        public void run(IAction action) {
            if (mySelection == null) return;

            Shell shell = UIUtil.getWorkbenchShell();

            //traverse all selection
            final HashMap<IStorage, IFile> foundFiles = new HashMap<IStorage, IFile>();
            final HashSet<String> notFoundFiles = new HashSet<String>();
            final HashMap<String, Collection<IFile>> fuzzyFiles = new HashMap<String, Collection<IFile>>();
            IProgressMonitor monitor = new NullProgressMonitor();
            try {
                // traverse expands selected patches into their entries and removes duplicates, so
                // a file picked both on its own and through its patch is handled once.
                for (PatchEntry entry : traverse(mySelection.toArray())) {
                    try {
                        // Every entry must map to exactly one workspace file: no match goes to
                        // notFoundFiles, one match to foundFiles, and several matches to
                        // fuzzyFiles.
                        IFile[] files = Util.findFiles(new String[]{entry.getPath()}, monitor);
                        if (files.length == 0) {
                            notFoundFiles.add(entry.getPath());
                        } else if (files.length == 1) {
                            // The entry itself is the map key because it is an IStorage, and
                            // applyPatch later reads the new content from it.
                            foundFiles.put(entry, files[0]);
                        } else {
                            fuzzyFiles.put(entry.getPath(), Arrays.asList(files));
                        }
                    } catch (CoreException e) {
                        // An entry whose lookup throws is logged and then left out of all three
                        // collections, so it is neither reported nor applied.
                        Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as an unreadable status file while entries are expanded,
                // stops the whole action before the user is asked anything.
                Activator.getDefault().getLog().log(Util.createStatus(e));
                return;
            }

            //creating multistatus
            MultiStatus mappingStatus = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, "Apply Patch Validation error:", null);

            if (!notFoundFiles.isEmpty()) {
               mappingStatus.add(Util.createStatus(IStatus.ERROR, String.format("Could not find in workspace: %s", notFoundFiles)));
            }

            if (!fuzzyFiles.isEmpty()) {
                for (Map.Entry<String, Collection<IFile>> fuzzyEntry : fuzzyFiles.entrySet()) {
                    mappingStatus.add(Util.createStatus(IStatus.ERROR, String.format("Multiple files found for \"%s\": %s", fuzzyEntry.getKey(), fuzzyEntry.getValue())));
                }
            }

            String dialogsTitle = "Apply Patch to workspace";

            // If any path is missing or ambiguous, every problem is shown in one dialog and no
            // file is changed, even the ones that did match.
            if (!mappingStatus.isOK()) {
                InformationalDialog.openError(shell, dialogsTitle, null, mappingStatus, null);
                return;
            }

            // answer codes: 0 - yes, 12 - no, 1 - cancel
            int answer = InformationalDialog.openQuestion(
                    shell,
                    IStatus.ERROR,
                    dialogsTitle,
                    null,
                    Util.createStatus(IStatus.INFO, "Would you like to shelve changing workspace resources?"),
                    null,
                    new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL},
                    new int[]{0, 12, 1}
            );

            // Yes shelves the found files first, and the patch is applied only from the shelve
            // job's done callback, when that action reports result 0.
            if (0 == answer) {
                final ShelveAddToChangeSetAction shelveAction = new ShelveAddToChangeSetAction(foundFiles.values());
                shelveAction.setCallback(new JobChangeAdapter() {
                    @Override
                    public void done(IJobChangeEvent event) {
                        if (0 == shelveAction.getResult()) {
                            applyPatch(foundFiles, monitor);
                        }
                    }
                });
                shelveAction.run();
            } else if (12 == answer) {
                applyPatch(foundFiles, monitor);
            }
        }

        /**
         * Applies every mapping inside one workspace operation, so resource-change listeners see
         * the edits as a single batch. A CoreException is logged, and any edits already made stay
         * in place.
         */
        private void applyPatch(final Map<IStorage, IFile> foundFiles, IProgressMonitor monitor) {
            try {
                ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
                    public void run(IProgressMonitor monitor) throws CoreException {
                        // Files are made writable before they are modified, so read-only files
                        // (for example under VCS locks) do not fail setContents or delete.
                        UIUtil.Resources.makeFilesWritable(monitor, foundFiles.values());
                        for (Map.Entry<IStorage, IFile> entry : foundFiles.entrySet()) {
                            // The cast holds because every key put into foundFiles comes from
                            // traverse.
                            if (VcsChangeInfo.Type.REMOVED == ((PatchEntry) entry.getKey()).getKind()) {
                                entry.getValue().delete(IFile.FORCE | IFile.KEEP_HISTORY, monitor);
                            } else {
                                // For ADDED and CHANGED entries, getContents returns the cached
                                // after-content, and KEEP_HISTORY keeps the previous state in
                                // local history.
                                entry.getValue().setContents(entry.getKey().getContents(), IFile.FORCE | IFile.KEEP_HISTORY, monitor);
                            }
                        }
                    }
                }, monitor);
            } catch (CoreException e) {
                Activator.getDefault().getLog().log(e.getStatus());
            }
        }


        /**
         * Collects entries from a mixed selection: a PatchParser adds one entry for each of its
         * parsed paths, a PatchEntry is added as is, and other elements are ignored.
         * PatchEntry.equals compares path and both revisions, so the HashSet drops repeats.
         */
        private PatchEntry[] traverse(Object[] elements) throws IOException {
            HashSet<PatchEntry> out = new HashSet<PatchEntry>();

            for (Object element : elements) {
                if (element instanceof PatchParser) {
                    for (String path : ((PatchParser) element).getPaths()) {
                        // getEntry loads the patch's status file on first use and can throw
                        // IOException if it cannot be read.
                        out.add(((PatchParser) element).getEntry(path));
                    }
                } else if (element instanceof PatchEntry) {
                    out.add((PatchEntry) element);
                }
            }

            return out.toArray(new PatchEntry[out.size()]);
        }

        public void selectionChanged(IAction action, ISelection selection) {
            // The selection is assumed to be structured; this is the same cast used by every
            // action delegate here.
            mySelection = (IStructuredSelection) selection;
        }

    }

    /**
     * Opens a compare editor between the workspace file and the after-content of the first
     * selected patch entry.
     */
    public static class CompareToWorkspaceAction extends Action implements IActionDelegate {
        private IStructuredSelection mySelection;

        public void run(IAction action) {
            if (mySelection == null) return;

            // Only the first selected element counts, and it must be a PatchEntry; patches and
            // multi-selections are otherwise ignored.
            if (mySelection.isEmpty() || !(mySelection.getFirstElement() instanceof PatchEntry))
                return;

            final PatchEntry entry = (PatchEntry) mySelection.getFirstElement();
            PatchParser patch = entry.getPatch();
            // The comment is cut to 20 characters, so change 42 with comment "Refactor the parser
            // module" on file A.java gives "42: Refactor the parser ... A.java".
            String title = String.format("%s: %s... %s",
                    patch.getChangeId(),
                    patch.getComments().length() > 20 ? patch.getComments().substring(0, 20) : patch.getComments(),
                    entry.getName()
            );

            String leftTitle = "Local";
            String rightTitle = String.format("%s: %s (%s)",
                    patch.getChangeId(),
                    entry.getName(),
                    entry.getRevisionAfter()
            );


            // The local side must resolve to an accessible workspace file; otherwise an error
            // dialog names the patch path instead of comparing.
            IFile member = findMember(entry);
            if (member != null && member.isAccessible()) {
                CompareContentAction compare = new CompareContentAction(
                        SharedImages.getImageByPath("icons/eview16/patches_view.gif"),
                        title,
                        "Local",
                        rightTitle,
                        member,
                        entry
                );

                compare.run();
            } else {
                InformationalDialog.openError(
                        UIUtil.getWorkbenchShell(),
                        "Compare",
                        null,
                        Util.createStatus(IStatus.ERROR, String.format("Could not find \"%s\" in the workspace", entry.getPath())),
                        null
                );
            }
        }

        /**
         * Returns the first workspace match for the entry's path, or null when there is none or
         * the lookup throws. Unlike ApplyPatchAction, several matches are not treated as an error
         * here.
         */
        private IFile findMember(PatchEntry entry) {
            IFile file = null;
            try {
                IFile[] files = Util.findFiles(new String[]{entry.getPath()}, new NullProgressMonitor());
                if (files.length > 0) {
                    file = files[0];
                }

            } catch (CoreException e) {
                Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
            }
            return file;
        }

        public void selectionChanged(IAction action, ISelection selection) {
            mySelection = (IStructuredSelection) selection;
        }
    }


    /**
     * Opens the server page of every selected patch or entry; an entry uses its patch's change
     * URL.
     */
    public static class OpenWebAction extends Action implements IActionDelegate {
        private IStructuredSelection mySelection;

        public OpenWebAction() {
            setImageDescriptor(SharedImages.getImageDescriptorByPath("icons/common/internal_browser.gif"));
            // Stays disabled until selectionChanged reports a non-empty selection.
            setEnabled(false);
        }

        public void run() {
            if (mySelection == null || mySelection.isEmpty()) return;

            // One browser action is run for each selected IWebOpenable, so selecting several
            // patches opens several pages.
            for (Object selected : mySelection.toArray()) {
                if (selected instanceof IWebOpenable) {
                    new OpenURLAction() {
                        protected String getURL() {
                            return ((IWebOpenable) selected).getUrl().toExternalForm();
                        }
                    }.run();
                }
            }

        }

        public void run(IAction action) {
            run();
        }

        public void selectionChanged(@Nullable IAction action, ISelection selection) {
            mySelection = (IStructuredSelection) selection;
            // Enablement follows the selection, so the toolbar button is greyed out when nothing
            // is selected.
            setEnabled(!mySelection.isEmpty());
        }
    }


    /**
     * Orders tree elements by their own compareTo when both are Comparable and uses the default
     * label ordering otherwise. The tree's sort direction decides whether that order is reversed.
     */
    private class PatchesComparator extends ViewerComparator {
        private final TreeViewer viewer;

        PatchesComparator(TreeViewer viewer) {
            this.viewer = viewer;
        }

        public int compare(Viewer viewer, Object e1, Object e2) {
            int rawOrder = compareimpl(viewer, e1, e2);

            // SWT.UP reverses the natural order; SWT.DOWN and SWT.NONE keep it.
            switch (this.viewer.getTree().getSortDirection()) {
                case SWT.UP:
                    return -rawOrder;
                case SWT.DOWN:
                default:
                    return rawOrder;
            }
        }

        /**
         * For two patches this compares comments, and for two entries it compares file names. A
         * patch compared with an entry yields -1, and the reverse yields 1, so patches sort ahead
         * of entries.
         */
        private int compareimpl(Viewer viewer, Object e1, Object e2) {
            if (e1 instanceof Comparable && e2 instanceof Comparable) {
                return ((Comparable) e1).compareTo(e2);
            }
            return super.compare(viewer, e1, e2);
        }
    }

    public static class DownloadPatchAction extends Action implements IViewActionDelegate {
        public DownloadPatchAction() {
            super("Download patch...");
        }

        public void run() {
            // TODO: is not implemented
        }

        public void init(IViewPart view) {

        }

        public void run(IAction action) {
            run();
        }

        public void selectionChanged(IAction action, ISelection selection) {
        }
    }


    /**
     * Shared text and image logic for the plain label provider, used when the styled provider
     * cannot be created. Patches, entries and any other node each get their own icon and text
     * fields.
     */
    abstract static class BaseLabelProvider implements ITableLabelProvider, ILabelProvider {
        /**
         * Joins the text fields when getText builds one line, e.g. "Fix\ bug" + "  " + date + "  "
         * + user.
         */
        protected static final String FIELD_DIVIDER = "  ";
        @Nullable
        private static Image getImageForPatchEntry(@NotNull PatchEntry entry) {
            final Image image;
            VcsChangeInfo.Type changeKind = entry.getKind();
            switch (changeKind) {
                case ADDED:
                    image = SharedImages.getImageByPath("file.out.add");
                    break;

                case CHANGED:
                    image = SharedImages.getImageByPath("file.out.change");
                    break;

                case REMOVED:
                    image = SharedImages.getImageByPath("file.out.del");
                    break;

                // Unknown image
                default:
                    image = null;
            }
            return image;
        }

        /**
         * Personal builds and ordinary changes get different patch icons; isPersonal reads the
         * change URL, so it requires the header to have contained a TeamCity URL line.
         */
        private static Image getImageForPatchParser(@NotNull PatchParser parser) {
            final Image image;
            if (parser.isPersonal()) {
                image = SharedImages.getImageByPath("patch.pers.obj");
            } else {
                image = SharedImages.getImageByPath("icons/obj16/patch_obj.gif");
            }
            return image;
        }

        /**
         * Elements that are neither patches nor entries may still provide an icon through
         * IAdaptable.
         */
        public Image getImage(Object element) {
            if (element instanceof PatchParser) {
                return getImageForPatchParser(((PatchParser) element));
            } else if (element instanceof PatchEntry) {
                return getImageForPatchEntry(((PatchEntry) element));
            } else if (element instanceof IAdaptable) {
                return ((IAdaptable) element).getAdapter(Image.class);
            }
            return null;
        }

        /**
         * Always returns at least one field, which getText relies on when it reads elements[0]. A
         * patch gives comments, date and user; an entry gives its name and, for non-personal
         * patches, the after revision.
         */
        protected String[] getTextElements(Object element) {
            ArrayList<String> elements = new ArrayList<String>();
            if (element instanceof PatchParser) {
                // Newlines become a backslash and a space, so a multi-line comment fits on one
                // tree row.
                elements.add(((PatchParser) element).getComments().replace("\n", "\\ "));
                elements.add(((PatchParser) element).getDate());
                elements.add(((PatchParser) element).getUser());
            } else if (element instanceof PatchEntry) {

                String path = ((PatchEntry) element).getPath();
                // "src/core/Main.java" gives "Main.java" plus its revision. A path with no slash
                // is shown whole, and then no revision is added.
                int nameStartPosition = path.lastIndexOf("/");
                if (nameStartPosition != -1) {
                    final String name = path.substring(nameStartPosition + 1, path.length());
                    elements.add(name);

                    if (!((PatchEntry) element).getPatch().isPersonal())
                        elements.add(((PatchEntry) element).getRevisionAfter());

                } else {
                    elements.add(path);
                }
            } else {
                // Other nodes fall back to their toString form.
                elements.add(String.valueOf(element));
            }
            return elements.toArray(new String[elements.size()]);
        }

        /**
         * Only column 0 carries an icon; a patch uses a different icon here than in getImage.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            if (element instanceof PatchParser) {
                if (columnIndex == 0) {
                    return SharedImages.getImageByPath("icons/obj16/patch20_obj.gif");
                }
            } else if (element instanceof PatchEntry) {
                if (columnIndex == 0) {
                    return getImageForPatchEntry(((PatchEntry) element));
                }
            } else {
                if (columnIndex == 0) {
                    return SharedImages.getImageByPath("icons/obj16/fldr_obj.gif");
                }
            }

            return null;
        }

        /**
         * Column layout: 0 holds the patch comments or the entry's file name, 1 the patch date or
         * the entry's after revision, and 2 the patch user. Any cell not covered returns an empty
         * string.
         */
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof PatchParser) {
                if (columnIndex == 0) {
                    return ((PatchParser) element).getComments().replace("\n", "\\ ");
                } else if (columnIndex == 1) {
                    return ((PatchParser) element).getDate();
                } else if (columnIndex == 2) {
                    return ((PatchParser) element).getUser();
                }
            } else if (element instanceof PatchEntry) {
                if (columnIndex == 0) {
                    String path = ((PatchEntry) element).getPath();
                    int nameStartPosition = path.lastIndexOf("/");
                    if (nameStartPosition != -1) {
                        final String name = path.substring(nameStartPosition + 1, path.length());
                        return name;
                    }

                    return path;

                } else if (columnIndex == 1) {
                    // Personal patches show "-" instead of a revision.
                    if (!((PatchEntry) element).getPatch().isPersonal())
                        return ((PatchEntry) element).getRevisionAfter();
                    else
                        return "-";
                }
            } else {
                if (columnIndex == 0) {
                    return String.valueOf(element);
                }
            }

            return "";
        }


        /**
         * Listener registration and disposal are no-ops, and isLabelProperty returns false, so
         * labels change only when the viewer refreshes the element.
         */
        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * The TreeViewer
     */
    private TreeViewer myViewer;

    /**
     * Double click action
     */
    private Action doubleClickAction;

    private Action myRefreshAction;
    /**
     * Listens for server summary updates and resets the view when the server host changes;
     * registered in setupListeners and removed in dispose.
     */
    private TeamCityIDEAdapter myIdeListener;
    /**
     * The factory currently used as input, paired with myFactoryListener, so that resetInput can
     * detach the old listener before it attaches a new one.
     */
    private PatchParserFactory myFactory;
    private PatchParserFactory.IFactoryListener myFactoryListener;
    private OpenWebAction myOpenWebAction;
    /**
     * myTopControl uses myTopLayout to show either the tree or the empty-message pane, whichever
     * adjustPages selects.
     */
    private Composite myTopControl;
    private StackLayout myTopLayout;
    private Label myEmptyMessage;
    private FormToolkit myToolkit;

    protected FormToolkit getToolkit() {
        return myToolkit;
    }

    /**
     * Builds the tree and the empty pane inside one stacked composite, then loads the input.
     * resetInput must run after the tree and the message label exist, because it calls adjustPages
     * and updateStatusLine; actions and listeners are set up after that.
     */
    public void createPartControl(Composite root) {
        // A StackLayout shows one child at a time; zero margins let that child fill the whole
        // view.
        myTopControl = new Composite(root, SWT.NONE);
        myTopControl.setLayoutData(new GridData(GridData.FILL_BOTH));
        myTopLayout = new StackLayout();
        myTopLayout.marginHeight = 0;
        myTopLayout.marginWidth = 0;
        myTopControl.setLayout(myTopLayout);

        myToolkit = Activator.getDefault().getFormToolkit(root.getDisplay());

        // SWT.MULTI allows several patches or entries to be selected for Apply, Remove and Open
        // Web.
        Tree tree = getToolkit().createTree(myTopControl, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        myViewer = new TreeViewer(tree);
        myViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        PatchesComparator comparator = new PatchesComparator(myViewer);

        //create patches list
        myViewer.setContentProvider(new PatchContentProvider());
        myViewer.setLabelProvider(getLabelProvider());
        myViewer.setComparator(comparator);

        // Publishing the viewer as the site's selection provider lets contributed action delegates
        // receive the tree selection through selectionChanged.
        getSite().setSelectionProvider(myViewer);


        // The empty pane is the label's parent, and adjustPages brings it to the top when the tree
        // has no items.
        Composite emptyPane = getToolkit().createComposite(myTopControl, SWT.NONE);
        emptyPane.setLayout(new GridLayout());
        emptyPane.setLayoutData(new GridData(GridData.FILL_BOTH));

        myEmptyMessage = getToolkit().createLabel(emptyPane, "", SWT.WRAP);
        myEmptyMessage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        resetInput();

        //  We create a new action and trigger
        // that either if user double clicks a Node
        // or selects an option from a context menu.
        createActions();
        hookContextMenu();
        hookDoubleClickAction();
        contributeToActionBars();
        setupListeners();
    }

    /**
     * Prefers the styled provider and falls back to BaseLabelProvider when creating it throws
     * anything, including errors.
     */
    private ILabelProvider getLabelProvider() {
        try {
            return new PatchesStyledLabelProvider();
        } catch (Throwable t) {
            // Use old
            return new BaseLabelProvider() {
                public String getText(Object element) {
                    String[] elements = getTextElements(element);


                    // Each field after the first is prefixed by FIELD_DIVIDER, e.g. {"A.java",
                    // "123"} gives "A.java  123".
                    StringBuilder out = new StringBuilder(elements[0]);
                    for (int i = 1; i < elements.length; i++) {
                        out.append(FIELD_DIVIDER).append(elements[i]);
                    }
                    return out.toString();
                }
            };
        }
    }

    /**
     * Listens to every notification scope and rebuilds the input only when the connected server's
     * host differs from the host of the current factory.
     */
    private void setupListeners() {

        myIdeListener = new TeamCityIDEAdapter() {
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void updateSummary(@NotNull TeamServerSummaryProvider summaryProvider) {
                try {
                    // The viewer input is always a PatchParserFactory, because resetInput only
                    // ever sets one.
                    final PatchParserFactory oldFactory = (PatchParserFactory) myViewer.getInput();
                    final URL newServer = new URL(Activator.getDefault().getSnapshot().getServerFacade().getServerUrl());
                    if (oldFactory != null) {
                        // Only the host is compared, so a change of port or path on the same host
                        // keeps the current list.
                        if (!oldFactory.getHost().equals(newServer.getHost())) {
                            resetInput();
                        }
                    }
                } catch (Exception e) {
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
                }
            }
        };
        Activator.getDefault().getNotificationDispatcher().addListener(myIdeListener, NotificationDispatcher.Scope.ALL);
    }


    /**
     * Detaches from both the notification dispatcher and the current factory so that no callbacks
     * reach a disposed view.
     */
    private void releaseListeners() {
        Activator.getDefault().getNotificationDispatcher().removeListener(myIdeListener);
        if (myFactory != null) {
            myFactory.removeListener(myFactoryListener);
        }
    }

    /**
     * Points the tree at the factory for the host in the current server settings and keeps the
     * expansion state unless the host changed. It also moves the factory listener to the new
     * factory, then updates the visible page and status line.
     */
    private void resetInput() {
        UIUtil.execUI(new Runnable() {
            public void run() {
                try {
                    // Expanded elements are captured before setInput replaces the tree items, so
                    // they can be restored afterwards.
                    final Object[] expanded = myViewer.getExpandedElements();
                    // Redraw is turned off during the rebuild to avoid flicker, and the finally
                    // block always turns it back on.
                    myViewer.getTree().setRedraw(false);

                    boolean initialExpand = false;

                    //if server host is different, model is empty
                    URL newServerUrl = new URL(Activator.getDefault().getSnapshot().getSettings().getServerUrl());
                    // A first load or a different host counts as a fresh model, which gets a
                    // default expansion instead of the old one.
                    if (myViewer.getInput() == null || !((PatchParserFactory) myViewer.getInput()).getHost().equals(newServerUrl.getHost())) {
                        initialExpand = true;
                    }

                    // getFactory returns the same instance for the same host, so a refresh on one
                    // server keeps one factory and its cache.
                    PatchParserFactory factory = PatchParserFactory.getFactory(newServerUrl);
                    myViewer.setInput(factory);

                    if (initialExpand) {
                        // Level 2 shows each patch with its files visible.
                        myViewer.expandToLevel(2);
                    } else {
                        myViewer.setExpandedElements(expanded);
                    }

                    // The previous listener is removed before the new one is added, so each
                    // factory event is handled once even when the same factory is set again.
                    if (myFactory != null) {
                        myFactory.removeListener(myFactoryListener);
                    }
                    myFactory = factory;
                    factory.addListener(myFactoryListener = new PatchParserFactory.IFactoryListener() {
                        // Factory events can come from any thread, so tree changes are queued to
                        // the display thread and skipped if the view has been disposed meanwhile.
                        public void patchRemoved(final PatchParser... patches) {
                            UIUtil.getWorkbenchShell().getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    if (!myViewer.getControl().isDisposed()) {
                                        myViewer.remove(patches);
                                        updateStatusLine();
                                        adjustPages();
                                    }
                                }
                            });
                        }


                        public void patchAdded(final PatchParser... patches) {
                            UIUtil.getWorkbenchShell().getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    if (!myViewer.getControl().isDisposed()) {
                                        // New patches go under the factory root and are expanded
                                        // one level to show their files; the page and count are
                                        // refreshed after that.
                                        myViewer.add(factory, patches);
                                        for (PatchParser patch : patches) {
                                            myViewer.expandToLevel(patch, 1);
                                        }
                                        updateStatusLine();
                                        adjustPages();
                                    }
                                }
                            });
                        }
                    });

                } catch (MalformedURLException e) {
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
                } finally {
                    myViewer.getTree().setRedraw(true);
                }
                adjustPages();
                updateStatusLine();
            }
        }, true);
    }

    /**
     * Shows the tree when it has at least one top-level patch; otherwise it shows the empty pane,
     * with the server URL in its message.
     */
    private void adjustPages() {
        if (myViewer.getTree().getItems().length > 0) {
            myTopLayout.topControl = myViewer.getControl();
        } else {
            myTopLayout.topControl = myEmptyMessage.getParent();
            myEmptyMessage.setText(String.format("You have no downloaded patches from \"%s\"", Activator.getDefault().getSnapshot().getSettings().getServerUrl()));
        }
        // layout(true) is needed so the StackLayout shows the new top control.
        myTopControl.layout(true);
    }


    public void dispose() {
        releaseListeners();
        super.dispose();
    }

    /**
     * The count is the number of top-level tree items, which are the loaded patches, not their
     * files.
     */
    private void updateStatusLine() {
        if (!myViewer.getControl().isDisposed()) {
            IStatusLineManager slManager = ((IViewSite) getSite()).getActionBars().getStatusLineManager();
            slManager.setMessage(String.format("%s patches loaded", myViewer.getTree().getItems().length));
        }
    }

    /**
     * Creates the Open Web, Refresh and double-click actions. Open Web is fed the viewer selection
     * directly because it is added to the toolbar rather than contributed as a delegate.
     */
    private void createActions() {
        myOpenWebAction = new OpenWebAction();
        myViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // A null IAction is passed because OpenWebAction uses only the selection.
                myOpenWebAction.selectionChanged(null, event.getSelection());
            }
        });
        myRefreshAction = new Action("Refresh", SharedImages.getImageDescriptorByPath("icons/common/refresh.gif")) {
            public void run() {
                resetInput();
            }
        };


        // A double-click on a file entry opens its before/after diff; on any other node the shared
        // tree handler runs.
        doubleClickAction = new Action() {
            public void run() {
                IStructuredSelection selection = (IStructuredSelection) myViewer.getSelection();

                if (!selection.isEmpty() && selection.getFirstElement() instanceof PatchEntry) {
                    ViewDiffAction diffAction = new ViewDiffAction();
                    diffAction.selectionChanged(null, selection);
                    diffAction.run();
                } else {
                    UIUtil.Tree.handleNodeDoubleClick(myViewer);
                }
            }
        };
    }

    /**
     * Add another listener to detect double clicks
     */
    private void hookDoubleClickAction() {
        // Every double-click delegates to doubleClickAction, so its behaviour can be changed in
        // one place.
        myViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                doubleClickAction.run();
            }
        });
    }

    /**
     * Create context menu using {@link org.eclipse.jface.action.MenuManager}
     */
    private void hookContextMenu() {
        // The menu is left empty here; items come from contributions registered against this
        // viewer through registerContextMenu.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // Clearing the manager each time it is shown lets contributions be re-evaluated
                // against the current selection.
                manager.setRemoveAllWhenShown(true);
                manager.updateAll(true);
            }
        });
        Menu menu = menuMgr.createContextMenu(myViewer.getControl());
        myViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, myViewer);
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalPullDown(IMenuManager manager) {
    }

    /**
     * Toolbar order: Open Web, then a separator, then Expand All, Collapse All and Refresh.
     */
    private void fillLocalToolBar(IToolBarManager manager) {
        manager.add(new Separator());
        manager.add(myOpenWebAction);
        manager.add(new Separator());
        manager.add(new ExpandAllAction(myViewer));
        manager.add(new CollapseAllAction(myViewer));
        manager.add(myRefreshAction);

    }

    public void setFocus() {
        if (myViewer != null) {
            myViewer.getControl().setFocus();
        }
    }

    /**
     * Implemented by tree elements that can be opened on the server; OpenWebAction uses the
     * returned URL.
     */
    public interface IWebOpenable {
        public URL getUrl();
    }


    /**
     * Parses a patch file from its cache folder into header fields (user, date, comments, change
     * URL) and a set of file paths with before/after revisions. It also builds PatchEntry objects
     * using statuses loaded from the factory. Equality and hashing use the change URL, so two
     * parsers of the same change collapse in a set.
     */
    public static class PatchParser implements IWebOpenable, Comparable<Object> {
        /**
         * Each header prefix is followed by one separator character, which the parsers skip with
         * length() + 1.
         */
        private static final String INDEX = "Index:";
        private static final String USER = "User:";
        private static final String DATE = "Date:";
        private static final String REVISION = "Revision:";
        private static final String SUMMARY = "Summary:";
        private static final String TEAM_CITY_URL = "TeamCity URL:";

        /**
         * Matches:
         * --- /trunk/path/path/path	(revision 23)
         * <p/>
         * 1 group: path
         * 2 group: revision
         */
        private static final Pattern REVISION_BEFORE_PATTERN = Pattern.compile("--- (.*)\\(revision (.*)\\)");

        /**
         * Matches:
         * +++ /trunk/path/path/path	(revision 23)
         * <p/>
         * 1 group: path
         * 2 group: revision
         */
        private static final Pattern REVISION_AFTER_PATTERN = Pattern.compile("\\+\\+\\+ (.*)\\(revision (.*)\\)");
        private String myUser;
        private String myDate;
        private long myChangeId;
        private String myComments;
        private URL myChangeUrl;
        private String[] myPaths;
        /**
         * Keyed by the path from the preceding Index line; binary files get empty revisions.
         */
        private final HashMap<String, String> myRevisionsBefore = new HashMap<String, String>();
        private final HashMap<String, String> myRevisionsAfter = new HashMap<String, String>();
        /**
         * Loaded lazily by getEntry from the change folder's status file and kept for later calls.
         */
        private Properties myStatuses;
        /**
         * Owning factory, used to locate the cache folder; null for parsers made with the
         * no-argument constructor.
         */
        private PatchParserFactory myFactory;

        PatchParser() {
        }

        PatchParser(PatchParserFactory factory, long changeId) {
            myChangeId = changeId;
            myFactory = factory;
        }

        /**
         * Header and body share one line iterator, so parseContent starts right after the TeamCity
         * URL line that ends the header.
         */
        private void parse(File patch) throws IOException {
            Iterator<String> content = FileUtil.readFile(patch).iterator();
            parseHeader(content);

            HashSet<String> projects = new HashSet<String>();
            for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                projects.add(prj.getName());
            }

            parseContent(projects, content);
        }

        /**
         * Scans the body line by line. An Index line starts a new file section, and the following
         * --- and +++ lines record that file's before and after revisions. A "binary files were
         * skipped" line takes the next line as a binary path with empty revisions.
         */
        private void parseContent(Collection<String> projects, Iterator<String> content) {
            HashSet<String> paths = new HashSet<String>();
            String[] pathsBuffer = new String[1];

            String lastParsedPath = "";
            while (content.hasNext()) {
                String line = content.next();

                //filemodification, full path
                if (line.startsWith(INDEX)) {
                    // "Index: src/A.java" gives "src/A.java": the prefix and the one character
                    // after it are dropped, and the rest is trimmed.
                    String path = line.substring(INDEX.length() + 1, line.length()).trim();
                    pathsBuffer[0] = path;

                    //save parsed path
                    lastParsedPath = pathsBuffer[0];
                    paths.add(lastParsedPath);
                    continue;
                }

                //revisions
                Matcher beforeMatcher = REVISION_BEFORE_PATTERN.matcher(line);
                if (beforeMatcher.matches()) {
                    myRevisionsBefore.put(lastParsedPath, beforeMatcher.group(2).trim());
                    continue;
                }

                Matcher matcherAfter = REVISION_AFTER_PATTERN.matcher(line);
                if (matcherAfter.matches()) {
                    myRevisionsAfter.put(lastParsedPath, matcherAfter.group(2).trim());
                    continue;
                }

                // The path is read from the line after the marker, and empty revisions are stored
                // so that getEntry and PatchEntry.equals find values for it.
                if (line.contains("The following binary files were skipped:")) {
                    pathsBuffer[0] = content.next();
                    String binaryPath = pathsBuffer[0];
                    paths.add(binaryPath);
                    myRevisionsBefore.put(binaryPath, "");
                    myRevisionsAfter.put(binaryPath, "");
                }
            }

            myPaths = paths.toArray(new String[paths.size()]);
        }

        /**
         * Reads header lines until the TeamCity URL line. User and Date are stored; Revision lines
         * are dropped; Summary text and every unrecognised line are gathered into the comments,
         * one line each.
         */
        private void parseHeader(Iterator<String> content) throws MalformedURLException {
            StringBuilder summary = new StringBuilder();
            while (content.hasNext()) {
                String line = content.next();

                if (line.startsWith(USER)) {
                    myUser = line.substring(USER.length() + 1, line.length()).trim();
                } else if (line.startsWith(DATE)) {
                    myDate = line.substring(DATE.length() + 1, line.length()).trim();
                } else if (line.startsWith(REVISION)) {
                    // revision line is skipped
                } else if (line.startsWith(SUMMARY)) {
                    // A bare "Summary:" line adds nothing, while "Summary: Fix bug" adds "Fix
                    // bug".
                    if (line.length() > SUMMARY.length() + 1)
                        summary.append("\n").append(line.substring(SUMMARY.length() + 1, line.length()));
                } else if (line.startsWith(TEAM_CITY_URL)) {
                    // The URL line ends the header; if it is never found, the iterator is
                    // exhausted and myChangeUrl stays null.
                    myChangeUrl = new URL(line.substring(TEAM_CITY_URL.length() + 1, line.length()).trim());
                    break;
                } else {
                    // Unlabelled lines are treated as further comment lines, so multi-line
                    // summaries are kept whole.
                    summary.append("\n").append(line);
                }
            }
            myComments = summary.toString().trim();
        }

        /**
         * The match is case-sensitive against the stored change URL, and the factory's check is
         * made on a lower-cased copy.
         */
        public boolean isPersonal() {
            return myChangeUrl.toString().contains("&personal=true");
        }

        public String getUser() {
            return myUser;
        }

        public String getDate() {
            return myDate;
        }

        String getComments() {
            return myComments;
        }

        URL getChangeUrl() {
            return myChangeUrl;
        }

        long getChangeId() {
            return myChangeId;
        }

        String[] getPaths() {
            return myPaths;
        }

        /**
         * Two parsers are equal when their change URLs are equal, which lets HashSet and tree
         * lookups merge parsers for the same change.
         */
        public boolean equals(Object obj) {
            if (obj instanceof PatchParser) {
                PatchParser otherParser = (PatchParser) obj;
                return getChangeUrl().equals(otherParser.getChangeUrl());
            }
            return super.equals(obj);
        }

        /**
         * Consistent with equals; it needs a non-null change URL.
         */
        public int hashCode() {
            return getChangeUrl().hashCode();
        }

        /**
         * Builds the entry for one path, giving it the change kind recorded in the status file. A
         * path with no recorded status is treated as CHANGED.
         */
        PatchEntry getEntry(String path) throws IOException {
            if (myStatuses == null) {
                myStatuses = new Properties();
                myFactory.loadStatuses(myChangeId, myStatuses);
            }

            final VcsChangeInfo.Type kind;
            String status = myStatuses.getProperty(path);
            // The status was written from VcsChangeInfo.Type.toString in createLocalCache and is
            // read back with valueOf.
            if (status != null) {
                kind = VcsChangeInfo.Type.valueOf(status);
            } else {
                kind = VcsChangeInfo.Type.CHANGED;
            }


            // Revisions may be null for a path that never had revision lines.
            return new PatchEntry(this, kind, path, myRevisionsBefore.get(path), myRevisionsAfter.get(path));
        }

        public URL getUrl() {
            return getChangeUrl();
        }

        /**
         * Orders patches alphabetically by comments; any non-patch compares as greater, so the -1
         * puts patches first.
         */
        public int compareTo(Object o) {
            if (o instanceof PatchParser) {
                return getComments().compareTo(((PatchParser) o).getComments());
            }

            return -1;
        }

        /**
         * One file inside a patch. It serves before/after bytes from the factory's cache and, as a
         * read-only IStorage, supplies the after-content for apply and compare.
         */
        public static class PatchEntry implements IWebOpenable, IStorage, Comparable<Object> {
            private final String myPath;
            private final PatchParser myPatch;
            private final String myRevisionBefore;
            private final String myRevisionAfter;
            private final String myName;
            private final VcsChangeInfo.Type myKind;

            PatchEntry(PatchParser patch, VcsChangeInfo.Type kind, String path, String revisionBefore, String revisionAfter) {
                myPatch = patch;
                myKind = kind;
                // The path is trimmed, and the name is its last slash-separated segment, e.g.
                // "a/b/C.java" gives "C.java".
                myPath = path.trim();
                myRevisionBefore = revisionBefore;
                myRevisionAfter = revisionAfter;
                // Cut name
                int lastSep = myPath.lastIndexOf("/");
                if (lastSep != -1) {
                    myName = myPath.substring(lastSep + 1, myPath.length()).trim();
                } else {
                    myName = myPath;
                }
            }

            public VcsChangeInfo.Type getKind() {
                return myKind;
            }

            public String getName() {
                return myName;
            }

            public String getPath() {
                return myPath;
            }

            public String getRevisionBefore() {
                return myRevisionBefore;
            }

            public String getRevisionAfter() {
                return myRevisionAfter;
            }

            /**
             * Both content getters read the cached files for this change and path, and any failure
             * is rethrown as a CoreException.
             */
            public byte[] getContentBefore(IProgressMonitor monitor) throws CoreException {
                try {
                    return myPatch.myFactory.getContentBefore(myPatch.getChangeId(), myPath, monitor);
                } catch (Exception e) {
                    throw new CoreException(Util.createStatus(e));
                }
            }

            public byte[] getContentAfter(IProgressMonitor monitor) throws CoreException {
                try {
                    return myPatch.myFactory.getContentAfter(myPatch.getChangeId(), myPath, monitor);
                } catch (Exception e) {
                    throw new CoreException(Util.createStatus(e));
                }
            }


            public PatchParser getPatch() {
                return myPatch;
            }

            /**
             * Entries are equal when path and both revisions match; the patch they belong to is
             * not compared.
             */
            public boolean equals(Object obj) {
                if (obj instanceof PatchEntry) {
                    return getPath().equals(((PatchEntry) obj).getPath())
                            && getRevisionBefore().equals(((PatchEntry) obj).getRevisionBefore())
                            && getRevisionAfter().equals(((PatchEntry) obj).getRevisionAfter());
                }
                return super.equals(obj);
            }

            /**
             * Hashes only the path, which is consistent with equals because equal entries share a
             * path.
             */
            public int hashCode() {
                return myPath.hashCode();
            }

            public URL getUrl() {
                return getPatch().getUrl();
            }

            /**
             * The storage contents are the after-state, the same bytes ApplyPatchAction writes
             * into the workspace file.
             */
            public InputStream getContents() throws CoreException {
                return new ByteArrayInputStream(getContentAfter(new NullProgressMonitor()));
            }

            public IPath getFullPath() {
                // Having no workspace path marks this storage as existing only in the patch cache.
                return null;
            }

            public boolean isReadOnly() {
                return true;
            }

            /**
             * Adapters come from the platform's adapter manager, so other plugins can supply
             * images or other adapters for entries.
             */
            public Object getAdapter(Class adapter) {
                return Platform.getAdapterManager().getAdapter(this, adapter);
            }

            /**
             * Entries sort by file name; anything else compares as smaller, consistent with
             * PatchParser returning -1.
             */
            public int compareTo(Object o) {
                if (o instanceof PatchEntry) {
                    return getName().compareTo(((PatchEntry) o).getName());
                }

                return 1;
            }
        }
    }

    /**
     * Manages the on-disk patch cache for one server host, under the plugin state location in
     * .patches/<host>/<changeId>/. It creates and parses patches from that cache, reads cached
     * file content, deletes patch folders, and notifies listeners of additions and removals.
     */
    public static class PatchParserFactory {
        /**
         * One factory per host for the life of the plugin, guarded by the synchronized getFactory.
         */
        private static final HashMap<String, PatchParserFactory> ourFactories = new HashMap<String, PatchParserFactory>();
        private final String myHost;
        /**
         * Listeners are called synchronously on the thread that fires the event.
         */
        private final ArrayList<IFactoryListener> myListeners = new ArrayList<IFactoryListener>();

        public void addListener(IFactoryListener listener) {
            myListeners.add(listener);
        }

        interface IFactoryListener {
            void patchAdded(PatchParser... patches);

            void patchRemoved(PatchParser... patch);
        }

        /**
         * The statuses are a Properties XML file mapping workspace path to change type, written by
         * createLocalCache.
         */
        public void loadStatuses(long changeId, Properties statuses) throws IOException {
            statuses.loadFromXML(new BufferedInputStream(new FileInputStream(
                    new File(getChangeRoot(changeId), PATCH_STATUS_FILENAME))));
        }

        byte[] getContentBefore(long changeId, String path, IProgressMonitor monitor) throws CoreException {
            return getContent(changeId, path, "befor", monitor);
        }

        byte[] getContentAfter(long changeId, String path, IProgressMonitor monitor) throws CoreException {
            return getContent(changeId, path, "after", monitor);
        }

        /**
         * The cache file name is the MD5 hex of the path plus the suffix "befor" or "after". A
         * missing file is logged and raised as an error instead of returning empty bytes.
         */
        private byte[] getContent(long changeId, String path, String suffix, IProgressMonitor monitor) throws CoreException {
            try {
                // The same hashing is used when writing, so the path given here must equal the
                // path string the cache was written under.
                File content = new File(getChangeRoot(changeId), String.format("%s.%s", DigestUtils.md5Hex(path), suffix));

                if (content.exists()) {
                    return Util.readBytes(new BufferedInputStream(new FileInputStream(content)));
                } else {
                    String message = String.format("Abnormal content loading: Could not find cached content for (%s:%s:%s)", myHost, changeId, path);
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", message);
                    throw new CoreException(Util.createStatus(IStatus.ERROR, message));
                }
            } catch (IOException e) {
                throw new CoreException(Util.createStatus(e));
            }
        }

        /**
         * Creates the change folder on first access, so readers never meet a missing directory.
         */
        private File getChangeRoot(long changeId) {
            File changeRoot = new File(getRoot(myHost), String.valueOf(changeId));
            if (!changeRoot.exists()) changeRoot.mkdirs();
            return changeRoot;
        }

        /**
         * Fetches every file of the change from the server and writes its before and after
         * content, plus the status table, into the change folder. PathMatcher turns each server
         * path into one of the patch's paths so later lookups by entry path hit the right files.
         */
        private void createLocalCache(final PathMatcher matcher, final long changeId, final boolean isPersonal, final IProgressMonitor monitor) throws CoreException {
            try {
                final TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();
                final File changeRoot = getChangeRoot(changeId);

                // Runs through the process manager with RETHROW, so a failure inside the runnable,
                // wrapped as RuntimeException, comes back out and becomes a CoreException.
                snapshot.getProcessManager().performAction(new Runnable() {
                    public void run() {
                        try {
                            final Properties statuses = new Properties();
                            //Getting all workspace projects
                            HashSet<String> projects = new HashSet<String>();
                            for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                                projects.add(prj.getName());
                            }

                            for (VcsChangeInfo info : snapshot.getServerFacade().getModificationFiles(String.valueOf(changeId), isPersonal)) {
                                monitor.subTask(String.format("Fetching content of \"%s\"", info.getFileName()));
                                final String changePath = info.getRelativeFileName();


                                final String changeWorkspacePath;
                                // With several matches the first one is used and the ambiguity is
                                // logged; with none, the server's relative name is used as is.
                                String[] matches = matcher.matches(changePath);
                                if (matches.length == 1) {
                                    changeWorkspacePath = matches[0];
                                } else if (matches.length > 1) {
                                    changeWorkspacePath = matches[0];
                                    Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Multiple paths matching: from=\"%s\", got=\"%s\". Use first one", changePath, Arrays.toString(matches)));
                                } else {
                                    changeWorkspacePath = changePath;
                                }

                                VcsModification vcsModification = new VcsModificationStub(changeId, isPersonal);


                                // The status is recorded under the same workspace path that names
                                // the content files, so getEntry and getContent agree on the key.
                                statuses.put(changeWorkspacePath, info.getType().toString());

                                // Added files have no before-content and removed files no
                                // after-content, yet both files are still written (possibly
                                // empty), so getContent finds them instead of failing.
                                byte[] contentBefore = new byte[0];
                                byte[] contentAfter = new byte[0];

                                if (VcsChangeInfo.Type.ADDED != info.getType()) {
                                    contentBefore = snapshot.getServerFacade().getContentBefore(vcsModification, info);
                                }

                                if (VcsChangeInfo.Type.REMOVED != info.getType()) {
                                    contentAfter = snapshot.getServerFacade().getContentAfter(vcsModification, info);
                                }

                                // For example, a path's MD5 "abc…" produces the files abc….befor
                                // and abc….after in the change folder.
                                String md5 = DigestUtils.md5Hex(changeWorkspacePath);
                                Util.writeFile(new File(changeRoot, String.format("%s.befor", md5)), new ByteArrayInputStream(contentBefore));
                                Util.writeFile(new File(changeRoot, String.format("%s.after", md5)), new ByteArrayInputStream(contentAfter));

                            }

                            FileOutputStream statusOut = new FileOutputStream(new File(changeRoot, PATCH_STATUS_FILENAME));
                            try {
                                statuses.storeToXML(statusOut, String.format("patch downloaded: %s", new Date()));
                            } finally {
                                statusOut.close();
                            }

                        } catch (Exception e) {
                            // Checked exceptions are wrapped because Runnable.run cannot declare
                            // them.
                            throw new RuntimeException(e);
                        }
                    }
                }, "", ConnectionStatusListener.ErrorProcessingKind.RETHROW);

            } catch (Exception e) {
                throw new CoreException(Util.createStatus(e));
            }
        }


        public void removeListener(IFactoryListener listener) {
            myListeners.remove(listener);
        }

        String getHost() {
            return myHost;
        }

        /**
         * Listeners are notified only for a non-empty array; iterating over a copy lets a listener
         * remove itself during the callback.
         */
        public void firePatchesAdded(PatchParser[] patches) {
            if (patches != null && patches.length > 0) {
                for (IFactoryListener listener : new ArrayList<IFactoryListener>(myListeners)) {
                    listener.patchAdded(patches);
                }
            }
        }

        private void firePatchesRemoved(PatchParser[] patches) {
            if (patches != null && patches.length > 0) {
                for (IFactoryListener listener : new ArrayList<IFactoryListener>(myListeners)) {
                    listener.patchRemoved(patches);
                }
            }
        }

        private PatchParserFactory(String host) {
            myHost = host;
        }

        /**
         * Returns the cached factory for the URL's host, or creates and stores one. The port and
         * path are ignored.
         */
        public static synchronized PatchParserFactory getFactory(URL server) {
            if (ourFactories.containsKey(server.getHost())) {
                return ourFactories.get(server.getHost());
            } else {
                PatchParserFactory factory = new PatchParserFactory(server.getHost());
                ourFactories.put(server.getHost(), factory);
                return factory;
            }
        }


        /**
         * Returns .patches/<host> inside the plugin state location, creating it when absent.
         */
        static File getRoot(String host) {
            File patchesRoot = new File(Activator.getDefault().getStateLocation().toFile(), PATCHES_ROOT_FOLDERNAME);
            File serverRoot = new File(patchesRoot, host);
            if (!serverRoot.exists()) {
                serverRoot.mkdirs();
            }
            return serverRoot;
        }

        /**
         * This helps to clean up patches system storage
         *
         * @param patches patches to remove
         */
        void remove(PatchParser... patches) {
            // Each patch's folder is located through its own change URL host, then listeners learn
            // about the whole batch at once.
            if (patches != null) {
                for (PatchParser patch : patches) {
                    // Deleting the folder removes the raw patch, the status table and all cached
                    // content together.
                    FileUtil.delete(new File(getRoot(patch.getChangeUrl().getHost()), String.valueOf(patch.getChangeId())));
                }
                firePatchesRemoved(patches);
            }
        }

        /**
         * Names of the raw patch text file, the status XML file, and the root folder under the
         * plugin state location.
         */
        private static final String PATCH_CONTENT_FILENAME = ".patch";
        private static final String PATCH_STATUS_FILENAME = ".status";
        private static final String PATCHES_ROOT_FOLDERNAME = ".patches";


        /**
         * Parses every change folder under this host. A folder whose name is not a number, or
         * whose patch file is missing or empty, is logged and skipped.
         */
        public PatchParser[] getPatches() {
            HashSet<PatchParser> patches = new HashSet<PatchParser>();

            for (File change : getRoot(myHost).listFiles()) {
                if (change.isDirectory()) {
                    try {
                        PatchParser parser = getPatch(Long.parseLong(change.getName()));
                        patches.add(parser);

                    } catch (Exception e) {
                        Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
                    }
                }
            }

            return patches.toArray(new PatchParser[patches.size()]);
        }

        /**
         * Stores a downloaded patch and builds its content cache. The change id comes from the
         * URL's modId parameter, an existing non-empty patch file is kept rather than overwritten,
         * and listeners are not notified here.
         */
        public PatchParser createNew(URL url, InputStream patchContent, IProgressMonitor monitor) throws CoreException {
            try {
                long changeId = getChangeId(url.toString());
                File factoryRoot = getRoot();
                File changeRoot = new File(factoryRoot, String.valueOf(changeId));
                changeRoot.mkdirs();

                File content = new File(changeRoot, PATCH_CONTENT_FILENAME);
                // A missing or zero-length patch file is written from the stream; otherwise the
                // stream is not read.
                if (!content.exists() || content.length() == 0) {
                    Util.writeFile(content, patchContent);
                }

                PatchParser newPatch = getPatch(changeId);
                PathMatcher matcher = new PathMatcher(newPatch.getPaths());
                // The matcher is built from the parsed patch paths so cached content is keyed by
                // those same paths.
                createLocalCache(matcher, changeId, isPersonal(url.toExternalForm()), monitor);
                return newPatch;
            } catch (Exception e) {
                throw new CoreException(Util.createStatus(e));
            }
        }

        private boolean isPersonal(String url) {
            return url.toLowerCase().contains("&personal=true");
        }

        /**
         * Gets change ID out of the patch URL
         *
         * @param url patch full URL
         * @return change id parsed from URL
         * @throws MalformedURLException in case if could not find change ID part in string
         */
        private static long getChangeId(String url) throws MalformedURLException {
            // Takes the value of the first "&"-separated part containing "modId=":
            // "...?x=1&modId=42&personal=true" gives 42. When that part holds the query start,
            // "…/viewModification.html?modId=42" still splits to index 1 = "42". A non-numeric
            // value throws NumberFormatException.
            for (String parameter : url.split("&")) {
                if (parameter.contains("modId=")) {
                    String[] elements = parameter.split("=");
                    return Long.parseLong(elements[1]);
                }
            }
            throw new MalformedURLException(String.format("Could not get ChangeID from \"%s\"", url));
        }


        private File getRoot() {
            return getRoot(myHost);
        }

        /**
         * Parses the raw patch file of one change; a missing or empty file raises IOException,
         * which getPatches logs and skips.
         */
        private PatchParser getPatch(long changeId) throws IOException {
            File root = getRoot(myHost);
            File changeRoot = new File(root, String.valueOf(changeId));
            File content = new File(changeRoot, PATCH_CONTENT_FILENAME);
            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Parsing patch: path=\"%s\", exists=\"%s\", length=\"%s\"", content.getAbsolutePath(), content.exists(), content.length()));

            if (content.exists() && content.length() > 0) {
                PatchParser parser = new PatchParser(this, changeId);
                parser.parse(content);
                return parser;
            } else {
                throw new IOException(String.format("Patch \"%s\" does not exist or empty", content.getAbsoluteFile()));
            }
        }

        /**
         * Factories are equal by host, matching how getFactory caches them and how RemoveAction
         * groups patches.
         */
        public boolean equals(Object obj) {
            if (obj instanceof PatchParserFactory) {
                return myHost.equals(((PatchParserFactory) obj).myHost);
            }
            return super.equals(obj);
        }

        public int hashCode() {
            return myHost.hashCode();
        }
    }

    /**
     * Carries only the change id and personal flag that the server facade's content calls receive;
     * the other accessors return null, zero, an empty description or the current date.
     */
    private static final class VcsModificationStub implements VcsModification {
        private final long changeId;
        private final boolean isPersonal;

        private VcsModificationStub(long changeId, boolean isPersonal) {
            this.changeId = changeId;
            this.isPersonal = isPersonal;
        }

        public VcsFileModification findChangeByPath(String fileName) {
            return null;
        }

        public int getChangeCount() {
            return 0;
        }

        @NotNull
        public List<VcsFileModification> getChanges() {
            return null;
        }

        public String getDisplayVersion() {
            return null;
        }

        public long getId() {
            return changeId;
        }

        @NotNull
        public String getVersion() {
            return null;
        }

        public String getVersionControlName() {
            return null;
        }

        public boolean isPersonal() {
            return isPersonal;
        }

        public int compareTo(VcsModification o) {
            return 0;
        }

        @NotNull
        public String getDescription() {
            return "";
        }

        public String getUserName() {
            return null;
        }

        @NotNull
        public Date getVcsDate() {
            return new Date();
        }
    }

    public static class RemoveAction extends Action implements IViewActionDelegate {
        private IStructuredSelection mySelection;

        public RemoveAction() {
            super("Remove", SharedImages.getImageDescriptorByPath("icons/common/remove_co.png"));
        }

        public void run() {
            // get is overridden to create an empty list for a missing factory, so selected patches
            // can be grouped without a containsKey check.
            HashMap<PatchParserFactory, Collection<PatchParser>> parsers = new HashMap<PatchParserFactory, Collection<PatchParser>>() {
                // creates an empty collection for a missing key
                public Collection<PatchParser> get(Object key) {
                    if (!containsKey(key)) {
                        put((PatchParserFactory) key, new ArrayList<PatchParser>());
                    }
                    return super.get(key);
                }
            };

            if (mySelection != null && !mySelection.isEmpty()) {
                for (Object element : mySelection.toArray()) {
                    if (element instanceof PatchParser) {
                        PatchParser parser = (PatchParser) element;
                        // Patches are grouped by the factory that parsed them, so each factory
                        // deletes its own folders and fires one removal event.
                        parsers.get(parser.myFactory).add(parser);
                    }
                }

                for (Map.Entry<PatchParserFactory, Collection<PatchParser>> entry : parsers.entrySet()) {
                    // Removal deletes the cached folders on disk, and the view drops the patches
                    // once the factory's removal event arrives.
                    entry.getKey().remove(entry.getValue().toArray(new PatchParser[entry.getValue().size()]));
                }
            }
        }

        public void init(IViewPart view) {

        }

        public void run(IAction action) {
            run();
        }

        public void selectionChanged(IAction action, ISelection selection) {
            mySelection = (IStructuredSelection) selection;
        }
    }

    /**
     * Opens a two-way compare of an entry's cached before-content and after-content, each side
     * labelled with its revision. It is used both as a contributed action and from the view's
     * double-click.
     */
    public static class ViewDiffAction extends Action implements IActionDelegate {
        private IStructuredSelection mySelection;

        public ViewDiffAction() {
            setImageDescriptor(SharedImages.getImageDescriptorByPath("icons/clcl16/twowaycompare_co.gif"));
        }

        public void run() {
            if (mySelection == null) return;

            if (mySelection.isEmpty() || !(mySelection.getFirstElement() instanceof PatchEntry))
                return;

            final PatchEntry entry = (PatchEntry) mySelection.getFirstElement();
            PatchParser patch = entry.getPatch();
            // Comments longer than 21 characters are cut to their first 20; one of exactly 21
            // characters is shown in full.
            String comments = patch.getComments().length() > 21 ? patch.getComments().substring(0, 20) : patch.getComments();
            String title = String.format("%s: %s... %s",
                    patch.getChangeId(),
                    comments,
                    entry.getName()
            );


            String leftTitle = String.format("Before (%s)", entry.getRevisionBefore());
            String rightTitle = String.format("After (%s)", entry.getRevisionAfter());

            // Both sides are read-only storages built from the entry's cached bytes, so the
            // compare never writes back to the cache.
            CompareContentAction compare = new CompareContentAction(
                    SharedImages.getImageByPath("icons/eview16/patches_view.gif"),
                    title,
                    leftTitle,
                    rightTitle,
                    new AnyStorage(entry.getName(), null, true) {
                        // Content is read from the cache each time the compare asks for it; a
                        // missing cache file surfaces as a CoreException.
                        public InputStream getContents() throws CoreException {
                            return new ByteArrayInputStream(entry.getContentBefore(new NullProgressMonitor()));
                        }

                        // Attempts to save edits are only logged, so changes made in the compare
                        // editor are discarded.
                        public void setContent(byte[] newContent) throws CoreException {
                            fail();
                        }

                        private void fail() {
                            Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Content of '%s' is readonly", entry.getName()));
                        }

                    },
                    new AnyStorage(entry.getName(), null, true) {
                        public InputStream getContents() throws CoreException {
                            return new ByteArrayInputStream(entry.getContentAfter(new NullProgressMonitor()));
                        }

                        public void setContent(byte[] newContent) throws CoreException {
                            fail();
                        }

                        private void fail() {
                            Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Content of '%s' is readonly", entry.getName()));
                        }
                    }

            );

            compare.run();
        }

        public void run(IAction action) {
            run();
        }

        /**
         * The action can also be driven with a null IAction, as the view's double-click does,
         * because only the selection is used.
         */
        public void selectionChanged(@Nullable IAction action, ISelection selection) {
            mySelection = (IStructuredSelection) selection;
        }
    }
}
