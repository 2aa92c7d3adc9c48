/*
 * Shows a given set of outgoing changes as a checkbox tree, built on an Eclipse Team synchronize
 * page, with "select all" and "clear" buttons and a checked-out-of-total counter. The constructor
 * builds the page, and the page site's setSelectionProvider captures the page's CheckboxTreeViewer
 * into myViewer, which every later method depends on. After construction, restoreState runs on the
 * UI thread: it expands folders not saved as collapsed, checks everything and sends one
 * notification. Each check change, from a button or from the user, goes through
 * notifyCheckedChanged, which gathers the checked SyncInfos, passes them to the registered
 * listeners and refreshes the counter. dispose saves the collapsed folder paths in the plugin's
 * dialog settings for the next instance to restore.
 */
package jetbrains.teamcity.vcs.ui;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.ExpandAllAction;
import jetbrains.teamcity.ui.views.Messages;

import org.eclipse.compare.CompareViewerPane;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.internal.ui.synchronize.AbstractSynchronizePage;
import org.eclipse.team.internal.ui.synchronize.AbstractViewerAdvisor;
import org.eclipse.team.internal.ui.synchronize.ChangesSection;
import org.eclipse.team.internal.ui.synchronize.DialogSynchronizePageSite;
import org.eclipse.team.internal.ui.synchronize.FlatModelProvider;
import org.eclipse.team.internal.ui.synchronize.SyncInfoModelElement;
import org.eclipse.team.internal.ui.synchronize.SyncInfoSetChangesSection;
import org.eclipse.team.internal.ui.synchronize.SynchronizeModelElement;
import org.eclipse.team.internal.ui.synchronize.SynchronizeModelElementLabelProvider;
import org.eclipse.team.internal.ui.synchronize.SynchronizePageConfiguration;
import org.eclipse.team.internal.ui.synchronize.TreeViewerAdvisor;
import org.eclipse.team.ui.synchronize.AbstractSynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ISynchronizeModelElement;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.SynchronizePageActionGroup;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.part.IPageBookViewPage;

class ChangesControl {
  /**
   * STORAGE_ID names the dialog-settings section; COLLAPSED_ID is the key of the string array of
   * collapsed folder paths inside it.
   */
  private static final String STORAGE_ID = "jetbrains.teamcity.vcs.ui.ChangesControl";
  private static final String COLLAPSED_ID = "collapsed3";

  private final Composite myComposite;
  /**
   * Listeners receive the checked changes from notifyCheckedChanged; being a set, a listener added
   * twice is notified once.
   */
  private final HashSet<ISelectionChangedListener> listeners = new HashSet<ISelectionChangedListener>();
  private final Label myCounterLabel;
  /**
   * The participant holds its own copy of the changes; its set size is the total shown by the
   * counter.
   */
  private RemoteSynchronizeParticipant mySynchronizeParticipant;
  /**
   * Assigned in RemoteDialogSynchronizePageSite.setSelectionProvider rather than here, and only
   * when the page's viewer is a CheckboxTreeViewer; methods dereferencing it before then fail.
   */
  private CheckboxTreeViewer myViewer;
  private ToolBarManager myToolbarManager;
  private CompareViewerPane myBody;
  private ISynchronizePageConfiguration myConfig;
  private final SyncInfoSet myChanges;

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    listeners.add(listener);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    listeners.remove(listener);
  }

  public ChangesControl(Composite parent, int style, final SyncInfoSet changes) {
    myComposite = new Composite(parent, style);
    myComposite.setLayout(new GridLayout(1, false));

    myChanges = changes;

    // myChanges must already be assigned, because initSynchronizePane builds the participant from
    // it.
    initSynchronizePane(myComposite);

    final Composite buttonsComposite = new Composite(myComposite, SWT.NONE);
    // Four columns: select-all button, clear button, a spacer that takes the free width, and the
    // counter pushed to the right end.
    buttonsComposite.setLayout(new GridLayout(4, false));
    buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Button selectAllButton = new Button(buttonsComposite, SWT.PUSH);
    selectAllButton.setText(Messages.getString("ChangesControl.select_all_action_name"));
    selectAllButton.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      public void widgetSelected(SelectionEvent e) {
        // Programmatic checking is not reported to the check-state listener added in
        // setSelectionProvider, so the notification below is sent explicitly.
        for (Object root : ((ITreeContentProvider) myViewer.getContentProvider()).getElements(myViewer.getInput()))
          myViewer.setSubtreeChecked(root, true);
        notifyCheckedChanged();
      }
    });
    UIUtil.setButtonLayoutData(selectAllButton);
    
    Button deselectAllButton = new Button(buttonsComposite, SWT.PUSH);
    deselectAllButton.setText(Messages.getString("ChangesControl.clear_selection_action_name"));
    deselectAllButton.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      public void widgetSelected(SelectionEvent e) {
        for (Object root : ((ITreeContentProvider) myViewer.getContentProvider()).getElements(myViewer.getInput()))
          myViewer.setSubtreeChecked(root, false);
        notifyCheckedChanged();
      }
    });
    UIUtil.setButtonLayoutData(deselectAllButton);
    
    Label spacer = new Label(buttonsComposite, SWT.NONE);
    spacer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    // The counter stays empty until the first notifyCheckedChanged, which restoreState sends once
    // the tree is filled.
    myCounterLabel = new Label(buttonsComposite, SWT.NONE);
    myCounterLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
  }

  public Composite getControl() {
    return myComposite;
  }

  public void expandAll() {
    myViewer.expandToLevel(TreeViewer.ALL_LEVELS);
  }

  public void collapseAll() {
    myViewer.collapseAll();
  }

  private void updateCounters(int checkedElementsCount) {
    // The pattern gets the checked count and the participant's total; with 3 of 10 changes
    // checked, the arguments are {3, 10}.
    myCounterLabel.setText(MessageFormat.format(Messages.getString("ChangesControl.counter_apttern"), new Object[]{ checkedElementsCount, mySynchronizeParticipant.getSet().size() }));
    // Re-laying out the button row lets the label resize to its new text.
    myCounterLabel.getParent().layout(true);
  }

  /**
   * Single path through which every check change reaches listeners and the counter.
   */
  private void notifyCheckedChanged() {
    final SyncInfoSet checkedElements = getSelectedSyncInfoSet();
    // An exception from a listener is caught by SafeRunner; it ends the loop for the remaining
    // listeners, but the counter is still updated.
    SafeRunner.run(new SafeRunnable() {
      public void run() throws Exception {
        // The selection holds one element, the SyncInfoSet of checked changes, so listeners must
        // unwrap it. The source is a dummy provider, because the viewer's own selection is not
        // what is reported.
        SelectionChangedEvent event = new SelectionChangedEvent(EMPTY_SELECTION_PROVIDER, new StructuredSelection(checkedElements));
        for (Iterator<ISelectionChangedListener> i = listeners.iterator(); i.hasNext();) {
          ISelectionChangedListener listener = i.next();
          listener.selectionChanged(event);
        }
      }
    });
    updateCounters(checkedElements.size());
  }

  /**
   * Builds a fresh SyncInfoTree from the checked elements. Only SyncInfoModelElement entries
   * contribute, so checked folder and project nodes add nothing. syncExec reads the viewer on the
   * UI thread, so other threads can call this too.
   */
  public SyncInfoTree getSelectedSyncInfoSet() {
    final SyncInfoTree result = new SyncInfoTree();
    result.beginInput();
    try {
      Display.getDefault().syncExec(new Runnable() {
        public void run() {
          for (Object checked : myViewer.getCheckedElements()) {
            if (checked instanceof SyncInfoModelElement) {
              result.add(((SyncInfoModelElement) checked).getSyncInfo());
            }
          }
        }
      });
    } finally {
      // endInput sits in finally so the set never stays in batch mode if reading the viewer
      // throws.
      result.endInput(new NullProgressMonitor());
    }
    return result;
  }

  private Control initSynchronizePane(Composite parent) {
    mySynchronizeParticipant = new RemoteSynchronizeParticipant(myChanges);
    myConfig = mySynchronizeParticipant.createPageConfiguration();
    // Two-way comparison in outgoing mode, with outgoing as the only mode, so the page offers no
    // mode switching.
    myConfig.setComparisonType(ISynchronizePageConfiguration.TWO_WAY);
    myConfig.setMode(ISynchronizePageConfiguration.OUTGOING_MODE);
    myConfig.setSupportedModes(ISynchronizePageConfiguration.OUTGOING_MODE);
    myConfig.setProperty("org.eclipse.team.ui.P_VIEWER_ID", "local");
    myConfig.setProperty(ISynchronizePageConfiguration.P_TOOLBAR_MENU, ISynchronizePageConfiguration.DEFAULT_TOOLBAR_MENU);
    // Empty id arrays leave the view menu and context menu without contributions; only the toolbar
    // keeps its default groups.
    myConfig.setProperty(ISynchronizePageConfiguration.P_VIEW_MENU, new String[0]);
    myConfig.setProperty(ISynchronizePageConfiguration.P_CONTEXT_MENU, new String[0]);
    // checkbox viewer style
    ((SynchronizePageConfiguration) myConfig).setViewerStyle(SynchronizePageConfiguration.CHECKBOX);

    // The checkbox viewer style above is what lets setSelectionProvider find a CheckboxTreeViewer
    // and capture myViewer.
    RemoteDialogSynchronizePageSite site = new RemoteDialogSynchronizePageSite(parent.getShell(), true);
    ((SynchronizePageConfiguration) myConfig).setSite(site);

    Composite top = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    // Zero margins and spacing make the compare pane fill the top composite edge to edge.
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 0;
    top.setLayout(layout);

    top.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));

    myBody = new CompareViewerPane(top, SWT.BORDER | SWT.FLAT);
    GridData gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
    myBody.setLayoutData(gd);

    // The toolbar lives in the compare pane's header. The site's action bars are built on it
    // before the page is created, so the page's actions land there.
    myToolbarManager = CompareViewerPane.getToolBarManager(myBody);
    site.createActionBars(myToolbarManager);
    // The page is initialised with the site, given its control inside the pane and then handed the
    // action bars, in that order.
    AbstractSynchronizePage page = (AbstractSynchronizePage) mySynchronizeParticipant.createPage(myConfig);
    page.init(site);
    page.createControl(myBody);
    page.setActionBars(site.getActionBars());
    Control control = page.getControl();
    myBody.setContent(control);

    final ExpandAllAction expandAllAction = new ExpandAllAction((TreeViewer) myConfig.getPage().getViewer());

    // When the action group is initialised, expand-all is placed just before the first toolbar
    // item whose action is "navigate next". counter tracks that item's index, so with items [a, b,
    // next] it is inserted at index 2. Without such an item, it is appended to the group
    // "null.navigate".
    myConfig.addActionContribution(new SynchronizePageActionGroup() {
      public void initialize(ISynchronizePageConfiguration config) {
        super.initialize(config);

        int counter = 0;
        for (IContributionItem item : myToolbarManager.getItems()) {
          if (item instanceof ActionContributionItem && "org.eclipse.ui.navigate.next".equals(((ActionContributionItem) item).getAction().getActionDefinitionId())) { 
            myToolbarManager.insert(counter, new ActionContributionItem(expandAllAction));
            return;
          }
          counter++; 
        }

        myToolbarManager.appendToGroup(String.format("null.%s", "navigate"), expandAllAction);
      }
    });

    // Forces the toolbar to rebuild so the inserted expand-all item shows.
    myToolbarManager.update(true);

    // Needs myViewer, which the page creation above has set through the site.
    restoreState();

    return top;
  }

  /**
   * Deferred with asyncExec until the current UI event finishes, then run under a busy cursor.
   * Drawing is suspended while the tree is expanded and checked; the finally block turns it back
   * on and refreshes, even on failure.
   */
  private void restoreState() {
    myViewer.getControl().getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        BusyIndicator.showWhile(myViewer.getControl().getShell().getDisplay(), new Runnable() {
          public void run() {

            myViewer.getTree().setRedraw(false);

            // Must come before the walk, because isInitiallyExpanded reads the set this loads.
            loadInitiallyExpanded();

            try {
              Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/debug/ui", String.format("%s.restoreState()", ChangesControl.this.getClass().getSimpleName()));
              final int[] itemsCount = new int[] { 0 };
              final ITreeContentProvider contentProvider = (ITreeContentProvider) myViewer.getContentProvider();
              final HashSet<Object> dataToExpand = new HashSet<Object>();
              UIUtil.Tree.TreeDataVisitor dataVisitor = new UIUtil.Tree.TreeDataVisitor(contentProvider) {
                public void visitData(Object data) {
                  // Every model element is expanded unless its path was saved as collapsed, so a
                  // first run with no settings expands the whole tree.
                  if (data instanceof ISynchronizeModelElement && isInitiallyExpanded(((ISynchronizeModelElement) data).getResource())) {
                    dataToExpand.add(data);
                  }
                  itemsCount[0]++;
                }
              };

              Object[] roots = contentProvider.getElements(myViewer.getInput());
              dataVisitor.walk(roots);
              // Elements are matched through the comparer set in setSelectionProvider, which
              // treats model elements with equal resources as equal.
              myViewer.setExpandedElements(dataToExpand.toArray(new Object[dataToExpand.size()]));

              // Every change starts checked; a single notification afterwards updates listeners
              // and the counter at once.
              for (Object root : roots) {
                myViewer.setSubtreeChecked(root, true);
              }

              Debug.TimestampMarker notifyMarker = fullMarker.createChild();
              notifyCheckedChanged();
              notifyMarker.report("notifyCheckedChanged()");
              fullMarker.report("");

            } finally {
              myViewer.getTree().setRedraw(true);
              myViewer.refresh();
            }
          }
        });
      }
    });
  }

  /**
   * Records each non-file node that is not expanded as its portable workspace path, such as
   * "/proj/src", replacing the array saved before. Nothing is saved once the display is disposed.
   */
  public void dispose() {
    if (!myViewer.getControl().getDisplay().isDisposed()) {
      BusyIndicator.showWhile(myViewer.getControl().getDisplay(), new Runnable() {
        public void run() {
          final HashSet<String> collapsed = new HashSet<String>();

          Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/debug/ui", String.format("%s.dispose()", ChangesControl.this.getClass().getSimpleName()));
          final ITreeContentProvider contentProvider = (ITreeContentProvider) myViewer.getContentProvider();
          UIUtil.Tree.TreeDataVisitor treeDataVisitor = new UIUtil.Tree.TreeDataVisitor(contentProvider) {
            public void visitData(Object data) {
              if (data instanceof ISynchronizeModelElement) {
                IResource resource = ((ISynchronizeModelElement) data).getResource();
                // Files are skipped because they have no expansion state; only folders and
                // projects can be collapsed.
                if (resource.getType() != IResource.FILE && !myViewer.getExpandedState(data)) {
                  collapsed.add(resource.getFullPath().toPortableString());
                }
              }
            }
          };
          treeDataVisitor.walk(contentProvider.getElements(myViewer.getInput()));

          // The section is created on the first save and reused afterwards.
          IDialogSettings storage = Activator.getDefault().getDialogSettings().getSection(STORAGE_ID);
          if (storage == null) {
            storage = Activator.getDefault().getDialogSettings().addNewSection(STORAGE_ID);
          }
          storage.put(COLLAPSED_ID, collapsed.toArray(new String[collapsed.size()]));
          fullMarker.report("");
        }
      });
    }
  }

  /**
   * Leaves myCollapsedElements null when no section or array was saved, which isInitiallyExpanded
   * reads as "expand everything".
   */
  private void loadInitiallyExpanded() {
    IDialogSettings storage = Activator.getDefault().getDialogSettings().getSection(STORAGE_ID);
    if (storage == null) {
      return;
    }

    String[] array = storage.getArray(COLLAPSED_ID);
    if (array == null) {
      return;
    }

    myCollapsedElements = new HashSet<String>(Arrays.asList(array));
  }

  private HashSet<String> myCollapsedElements;

  /**
   * With saved paths {"/p/a"}, the resource /p/a gives false and /p/b gives true; with nothing
   * loaded, every resource gives true.
   */
  private boolean isInitiallyExpanded(IResource resource) {
    if (myCollapsedElements != null) {
      return !myCollapsedElements.contains(resource.getFullPath().toPortableString());
    }

    return true;
  }

  public ToolBarManager getToolbarManager() {
    return myToolbarManager;
  }

  /**
   * Serves only as a non-null event source: it ignores listeners and selection and always reports
   * an empty selection.
   */
  private static final ISelectionProvider EMPTY_SELECTION_PROVIDER = new ISelectionProvider() {
    public void setSelection(ISelection selection) {
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    }

    public ISelection getSelection() {
      return StructuredSelection.EMPTY;
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
    }

  };

  /**
   * Supplies the page with exactly the given changes, kept as a separate SyncInfoTree copy.
   */
  private class RemoteSynchronizeParticipant extends AbstractSynchronizeParticipant {
    private final SyncInfoTree mySet = new SyncInfoTree();

    public RemoteSynchronizeParticipant(SyncInfoSet changes) {
      setSet(changes.getSyncInfos());
    }

    private void setSet(SyncInfo[] infos) {
      // Clearing and refilling happen in one batch, and endInput in finally closes the batch even
      // if adding fails.
      mySet.beginInput();
      try {
        mySet.clear();
        mySet.addAll(new SyncInfoTree(infos));
      } finally {
        mySet.endInput(new NullProgressMonitor());
      }
    }

    SyncInfoTree getSet() {
      return mySet;
    }

    /**
     * The same set is registered under all three sync-info-set keys, so the page shows these
     * changes whichever set it reads.
     */
    protected void initializeConfiguration(ISynchronizePageConfiguration configuration) {
      configuration.setProperty("org.eclipse.team.ui.P_PARTICIPANT_SYNC_INFO_SET", mySet);
      configuration.setProperty("org.eclipse.team.ui.P_SYNC_INFO_SET", mySet);
      configuration.setProperty("org.eclipse.team.ui.P_WORKING_SET_SYNC_INFO_SET", mySet);
    }

    public IPageBookViewPage createPage(ISynchronizePageConfiguration configuration) {
      return new RemoteSynchronizePage(configuration);
    }

    public void dispose() {
    }

    public void run(IWorkbenchPart part) {
    }

    public String getName() {
      return Messages.getString("RemoteRunDialog.participant.name");
    }
  }

  /**
   * The page shows a fixed set in one mode, so reset and updateMode do nothing.
   */
  private class RemoteSynchronizePage extends AbstractSynchronizePage {
    private final ISynchronizePageConfiguration myConfig;

    protected RemoteSynchronizePage(ISynchronizePageConfiguration configuration) {
      super(configuration);
      myConfig = configuration;
    }

    protected ChangesSection createChangesSection(Composite parent) {
      return new SyncInfoSetChangesSection(parent, this, myConfig);
    }

    protected AbstractViewerAdvisor createViewerAdvisor(Composite parent) {
      return new TreeViewerAdvisor(parent, myConfig) {
        protected IStructuredContentProvider getContentProvider() {
          return new BaseWorkbenchContentProvider() {
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
              super.inputChanged(viewer, oldInput, newInput);
            }
          };
        }

        protected ILabelProvider getLabelProvider() {
          // If creating the styled label provider throws anything, including an Error, the plain
          // ChangesBaseLabelProvider is used.
          try {
            return new ChangesStyledLabelProvider();
          } catch (Throwable t) {
            return new ChangesBaseLabelProvider();
          }
        }
      };
    }

    public void reset() {
    }

    protected void updateMode(int mode) {
    }
  }

  private class RemoteDialogSynchronizePageSite extends DialogSynchronizePageSite {
    public RemoteDialogSynchronizePageSite(Shell shell, boolean isModal) {
      super(shell, isModal);
    }

    /**
     * Page settings go to a "remoteRunDialog" section, created on first use.
     */
    public IDialogSettings getPageSettings() {
      IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection("remoteRunDialog"); //$NON-NLS-1$
      if (settings == null) settings = Activator.getDefault().getDialogSettings().addNewSection(
          "remoteRunDialog"); //$NON-NLS-1$
      return settings;
    }

    /**
     * Captures the viewer, then installs the comparer and the listener that reports the user's
     * check changes.
     */
    public void setSelectionProvider(ISelectionProvider provider) {
      super.setSelectionProvider(provider);
      if (getSelectionProvider() instanceof CheckboxTreeViewer) {
        myViewer = (CheckboxTreeViewer) getSelectionProvider();
        myViewer.setComparer(new IElementComparer() {
          // Two model elements with non-null, equal resources count as equal even when they are
          // different objects. Any other pair falls back to the elements' own equals.
          public boolean equals(Object a, Object b) {
            if (a instanceof ISynchronizeModelElement && b instanceof ISynchronizeModelElement) {
              IResource aResource = ((ISynchronizeModelElement) a).getResource();
              IResource bResource = ((ISynchronizeModelElement) b).getResource();
              if (aResource != null && bResource != null) {
                return aResource.equals(bResource);
              }
            }
            return a.equals(b);
          }

          public int hashCode(Object element) {
            return element.hashCode();
          }
        });

        myViewer.addCheckStateListener(new ICheckStateListener() {
          public void checkStateChanged(CheckStateChangedEvent event) {
            notifyCheckedChanged();
          }
        });
      }
    }
  }

  /**
   * Sets the title text of the compare pane that frames the tree.
   */
  public void setText(String string) {
    myBody.setText(string);
  }

  static class ChangesBaseLabelProvider extends SynchronizeModelElementLabelProvider {

    /**
     * Project nodes are labelled with the name and absolute filesystem location; flat-mode path
     * elements for non-project resources are labelled with the name and parent path. Other
     * elements keep the default label.
     */
    public String getText(Object element) {
      String label = super.getText(element);
      if (element instanceof SynchronizeModelElement && ((SynchronizeModelElement) element).getResource() instanceof IProject) {
        IProject project = (IProject) ((SynchronizeModelElement) element).getResource();
        String projectName = project.getName();
        String absolutePath = project.getLocation().makeAbsolute().toOSString();
        return String.format(Messages.getString("ChangesControl.decoration_pattern"), new Object[]{ projectName, absolutePath });
      } else if (element instanceof FlatModelProvider.FullPathSyncInfoElement && ((FlatModelProvider.FullPathSyncInfoElement) element).getResource() != null && !(((FlatModelProvider.FullPathSyncInfoElement) element).getResource() instanceof IProject)) {
        String resourceName = ((FlatModelProvider.FullPathSyncInfoElement) element).getResource().getName();
        String absolutePath = getContainerPath((FlatModelProvider.FullPathSyncInfoElement) element);
        return String.format(Messages.getString("ChangesControl.decoration_pattern"), new Object[]{ resourceName, absolutePath });
      }
      return label;
    }

    /**
     * Prefers the parent's filesystem location. When that is null, it uses the parent's workspace
     * path, so /proj/src/A.java gives "/proj/src".
     */
    protected String getContainerPath(FlatModelProvider.FullPathSyncInfoElement element) {
      IPath location = element.getResource().getParent().getLocation();
      String pathName;
      if (location != null) {
        pathName = location.toOSString();
      } else {
        pathName = element.getResource().getParent().getFullPath().toString();
      }
      return pathName;
    }

  }
}
