/*
 * An Eclipse view that shows the failed tests of one build. The main tab holds a tree of tests in
 * a sash above a stack-trace table, and two more tabs show stdout and stderr. setBuild resets the
 * tree and starts fetchTests, which loads failed tests from the server in pages of
 * MAX_TESTS_TO_LOAD and posts each page to the UI thread, polling every second while the build
 * runs. A stack layout switches between a message pane and the tab folder. Sash orientation, sash
 * weights and the trace-filter toggle are read from the memento in init, applied in
 * createPartControl and written back in saveState.
 */
package jetbrains.teamcity.ui.views;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.tests.TestData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.EclipseIDEAlarm;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.ReflectionUtil;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.test.IStackTraceElement;
import jetbrains.teamcity.core.test.launch.TCTestingLaunchShortcut;
import jetbrains.teamcity.ui.actions.OpenTestAction;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.internal.junit.ui.JUnitPreferencePage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.themes.ITheme;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered in init as a post-selection listener of the workbench window and removed again in
 * dispose.
 */
public class TestView extends ViewPart implements ISelectionListener {
  /**
   * Memento keys. saveState stores the filter toggle as 1 or 0, the sash orientation and both sash
   * weights, and init reads them back.
   */
  private static final String MEMENTO_FILTER = "filter";

  private static final String MEMENTO_SASH_ORIENTATION = "sash.orientation";

  private static final String MEMENTO_SASH_WEIGHT_0 = "sash.weight.0";

  private static final String MEMENTO_SASH_WEIGHT_1 = "sash.weight.1";

  public static final String VIEW_ID = "jetbrains.teamcity.ui.TestView";

  /**
   * Java prints stack frame lines with this prefix; filterLine puts it in front of class-name
   * patterns so they match only frames of that class.
   */
  private static final String FRAME_PREFIX = "at ";

  private TreeViewer myTree;
  private SashForm mySashForm;
  private TestViewContentProvider myContentProvider;
  private TableViewer myTable;
  /**
   * The build whose tests are shown, or null when none is loaded. fetchTests compares against it
   * by identity to drop results that belong to a build that has since been replaced.
   */
  @Nullable
  private Build myBuild;
  private TraceFilter myTraceFilter;
  /**
   * Sequence number of a test to open once loading ends; -1 means none.
   */
  private int myTestID = -1;
  private ToolItem myFilterTraceItem;

  /**
   * Restored by init. myOrientation stays null when there is no memento or no saved orientation,
   * and createPartControl then derives the orientation from the current size.
   */
  private boolean myFilterState;

  private Integer myOrientation;
  private int[] myWeights;
  private CTabFolder folder;
  private ITheme theme;
  private TextViewer myStdout;
  private TextViewer myStderr;
  private BaseSelectionListenerAction myRerunTestAction;
  /**
   * Parent of both the message pane and the tab folder; stackLayout.topControl decides which one
   * is visible.
   */
  private Composite stackControl;
  private StackLayout stackLayout;
  private FormToolkit toolkit;
  private Label myMessageLabel;
  private Composite myMessagePane;
  /**
   * Added to the notification dispatcher in createPartControl and removed in dispose.
   */
  private TeamCityIDEAdapter myIdeListener;

  public Build getBuild() {
    return myBuild;
  }

  public TreeViewer getTestTree() {
    return myTree;
  }

  /**
   * Styles the tab folder and both output viewers from the current workbench theme. It needs theme
   * to be set and myStdout and myStderr to exist, so it runs near the end of createTestsControl.
   */
  private void setupColorsAndFonts() {
    folder.setSelectionForeground(theme.getColorRegistry().get("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR"));
    folder.setForeground(theme.getColorRegistry().get("org.eclipse.ui.workbench.INACTIVE_TAB_TEXT_COLOR"));
    Color[] colors = new Color[2];
    colors[0] = theme.getColorRegistry().get("org.eclipse.ui.workbench.INACTIVE_TAB_BG_START");
    colors[1] = theme.getColorRegistry().get("org.eclipse.ui.workbench.INACTIVE_TAB_BG_END");
    colors[0] = theme.getColorRegistry().get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START");
    colors[1] = theme.getColorRegistry().get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_END");
    // A gradient with two colors takes a single percent value, which marks where one color changes
    // into the other.
    folder.setSelectionBackground(
      colors,
      new int[]{theme.getInt("org.eclipse.ui.workbench.ACTIVE_TAB_PERCENT")},
      theme.getBoolean("org.eclipse.ui.workbench.ACTIVE_TAB_VERTICAL")
    );
    folder.setFont(theme.getFontRegistry().get("org.eclipse.ui.workbench.TAB_TEXT_FONT"));

    myStdout.getTextWidget().setFont(theme.getFontRegistry().get("org.eclipse.ui.workbench.VIEW_MESSAGE_TEXT_FONT"));
    myStderr.getTextWidget().setFont(theme.getFontRegistry().get("org.eclipse.ui.workbench.VIEW_MESSAGE_TEXT_FONT"));
  }

  /**
   * This is a callback that will allow us to create the viewer and initialize
   * it.
   */
  public void createPartControl(Composite parent) {
    // The theme must be read before createTestsControl runs, because setupColorsAndFonts uses it.
    theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "jetbrains.teamcity.help.testsView");
    stackControl = new Composite(parent, SWT.NONE);
    stackLayout = new StackLayout();
    stackLayout.marginHeight = 0;
    stackLayout.marginWidth = 0;
    stackControl.setLayout(stackLayout);
    stackControl.setLayoutData(new GridData(GridData.FILL_BOTH));

    // The toolkit must exist before createMessagePane, which uses it; dispose releases it.
    toolkit = new FormToolkit(parent.getDisplay());
    createMessagePane(stackControl);
    createTestsControl(stackControl);

    // createActions has to come before initTreeMenu, because the tree menu adds myRerunTestAction,
    // which would otherwise still be null.
    createActions();
    initTreeMenu();

    // A non-null orientation means init found a saved layout. Calling setSelection on the tool
    // item fires no selection event, so the filter has to be added here by hand to match the
    // restored toggle.
    if (myOrientation != null) {
       mySashForm.setOrientation(myOrientation);
       myFilterTraceItem.setSelection(myFilterState);
       if (myFilterTraceItem.getSelection())
         myTable.addFilter(myTraceFilter);

       mySashForm.setWeights(myWeights);
    } else
      computeOrientation();

    // While a build is shown, each summary update refreshes the tree, labels included. asyncExec
    // runs the refresh on the display thread, as SWT widgets require.
    myIdeListener = new TeamCityIDEAdapter() {
      public boolean isActive() {
        return true;
      }

      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        if (myBuild != null) {
          getSite().getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // dispose sets myTree to null, so a refresh queued before disposal is skipped.
                if (getTestTree() != null) {
                  getTestTree().refresh(true);
                }
            }
          });
        }
      }
    };

    Activator.getDefault().getNotificationDispatcher().addListener(myIdeListener, NotificationDispatcher.Scope.ALL);
  }

  /**
   * Holds one label, whose text updateContentDescription sets whenever no tests are shown.
   */
  private void createMessagePane(Composite parent) {
    myMessagePane = toolkit.createComposite(parent);
    myMessagePane.setLayout(new GridLayout());
    myMessagePane.setLayoutData(new GridData());
    myMessageLabel = toolkit.createLabel(myMessagePane, "");
    myMessageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
  }

  /**
   * Builds the folder with its three tabs, the tree, and the trace table with its filter toggle,
   * then wires up the listeners. setBuild(null) at the end needs the content provider, stack
   * layout and message pane to exist already.
   */
  private void createTestsControl(Composite parent) {
    folder = new CTabFolder(parent, SWT.FLAT);
    folder.setSimple(false);

    // The sash becomes the control of the first tab, with the tree as its first child and the
    // trace form as its second; saveState relies on there being exactly these two weights.
    mySashForm = new SashForm(folder, SWT.VERTICAL);
    CTabItem unitItem = new CTabItem(folder, SWT.NONE);
    unitItem.setText(Messages.getString("TestView.main.tab.title"));
    unitItem.setImage(SharedImages.getImageByPath("icons/tests/failures.gif"));
    unitItem.setControl(mySashForm);
    folder.setSelection(unitItem);

    // SWT.MULTI lets the rerun action take several tests at once.
    myTree = new TreeViewer(mySashForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    myContentProvider = new TestViewContentProvider();
    myTree.setContentProvider(myContentProvider);
    myTree.setLabelProvider(new TestViewLabelProvider());

    ColumnViewerToolTipSupport.enableFor(myTree);

    // One filter instance is created here and is only added to or removed from the table
    // afterwards.
    myTraceFilter = new TraceFilter();

    ViewForm bottom = new ViewForm(mySashForm, SWT.NONE);
    CLabel label = new CLabel(bottom, SWT.NONE);
    label.setText(Messages.getString("TestView.failure.trace.label")); //$NON-NLS-1$
    label.setImage(SharedImages.getImageByPath("icons/tests/stackframe.png"));
    bottom.setTopLeft(label);

    ToolBar toolBar = new ToolBar(bottom, SWT.FLAT | SWT.HORIZONTAL);
    toolBar.setLayoutData(new GridData(3));
    myFilterTraceItem = new ToolItem(toolBar, SWT.CHECK);
    myFilterTraceItem.setToolTipText(Messages.getString("TestView.filter.trace.action.tooltip")); //$NON-NLS-1$
    myFilterTraceItem.setImage(SharedImages.getImageByPath("icons/tests/cfilter.png"));
    // Turning the toggle on hides trace lines that match the JUnit filter patterns, and turning it
    // off shows them again.
    myFilterTraceItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (myFilterTraceItem.getSelection())
          myTable.addFilter(myTraceFilter);
        else
          myTable.removeFilter(myTraceFilter);
      }
     });

    bottom.setTopRight(toolBar);
    myTable = new TableViewer(bottom, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    myTable.setContentProvider(new TestViewStackContentProvider());
    myTable.setLabelProvider(new TestViewLabelProvider());
    // Opening a trace row opens its source location. createOpenTraceAction returns null when no
    // row is selected or when the frame has neither a file nor a class name.
    myTable.addOpenListener(new IOpenListener() {
      public void open(OpenEvent event) {
        Action action = createOpenTraceAction(getSelectedTraceLine());
        if (action != null)
          action.run();
      }
    });

    CTabItem stdoutItem = new CTabItem(folder, SWT.NONE);
    stdoutItem.setText(Messages.getString("TestView.stdout.tab.title"));
    stdoutItem.setImage(SharedImages.getImageByPath("icons/tests/open_log.gif"));
    // The output viewers are read-only and get a new Document on each tree selection.
    myStdout = new TextViewer(folder, SWT.H_SCROLL | SWT.V_SCROLL);
    myStdout.setEditable(false);
    stdoutItem.setControl(myStdout.getControl());

    CTabItem stderrItem = new CTabItem(folder, SWT.NONE);
    stderrItem.setText(Messages.getString("TestView.stderr.tab.title"));
    stderrItem.setImage(SharedImages.getImageByPath("icons/tests/error_log.gif"));
    myStderr = new TextViewer(folder, SWT.H_SCROLL | SWT.V_SCROLL);
    myStderr.setEditable(false);
    stderrItem.setControl(myStderr.getControl());
    setupColorsAndFonts();

    bottom.setContent(myTable.getControl());

    initTableMenu();
    // Puts the view in its not-loaded state: an empty tree input, a cleared table and the message
    // pane on top.
    setBuild(null);

    // Three separate listeners each fill one pane from the first selected element. Nodes that are
    // not TestData leave all three panes unchanged.
    myTree.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
          ISelection selection = event.getSelection();
          if (selection instanceof IStructuredSelection) {
            Object element = ((IStructuredSelection) selection).getFirstElement();

            if (element instanceof TestData) {
              myTable.setInput(((TestData) element).getTestInfo());
            }
          }
      }
    });

    myTree.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
          ISelection selection = event.getSelection();
          if (selection instanceof IStructuredSelection) {
            Object element = ((IStructuredSelection) selection).getFirstElement();

            if (element instanceof TestData) {
              String message = ((TestData) element).getTestInfo().getStdOutput();
              myStdout.setDocument(new Document(message));
            }
          }
      }
    });

    myTree.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
          ISelection selection = event.getSelection();
          if (selection instanceof IStructuredSelection) {
            Object element = ((IStructuredSelection) selection).getFirstElement();

            if (element instanceof TestData) {
              String message = ((TestData) element).getTestInfo().getErrOutput();
              myStderr.setDocument(new Document(message));
            }
          }
      }
    });

    // Opening a test node opens the test by its name without parameters.
    myTree.addOpenListener(new IOpenListener() {
      public void open(OpenEvent event) {
        Action action = createOpenTraceAction(getSelectedTestLine());
        if (action != null)
          action.run();
      }
    });

    // Orientation follows each resize, so the restored orientation is kept only until the first
    // resize that has a nonzero size.
    parent.addControlListener(new ControlListener() {

      public void controlMoved(ControlEvent e) {
      }

      public void controlResized(ControlEvent e) {
        computeOrientation();
      }

    });
  }

  /**
   * Runs before createPartControl, so it only stores values. When the filter key is missing the
   * filter stays off, and each missing weight defaults to 50.
   */
  public void init(IViewSite site, IMemento memento) throws PartInitException {
    super.init(site, memento);
    if (memento != null) {
      if (memento.getInteger(MEMENTO_FILTER) != null)
        myFilterState = memento.getInteger(MEMENTO_FILTER) == 1;

      myOrientation = memento.getInteger(MEMENTO_SASH_ORIENTATION);
      myWeights = new int[2];
      myWeights[0] = memento.getInteger(MEMENTO_SASH_WEIGHT_0) != null ? memento.getInteger(MEMENTO_SASH_WEIGHT_0) : 50;
      myWeights[1] = memento.getInteger(MEMENTO_SASH_WEIGHT_1) != null ? memento.getInteger(MEMENTO_SASH_WEIGHT_1) : 50;
    }
    // Paired with removePostSelectionListener in dispose.
    getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
  }

  /**
   * Reads live widgets, so it requires createPartControl to have run.
   */
  public void saveState(IMemento memento) {
    super.saveState(memento);
    memento.putInteger(MEMENTO_FILTER, myFilterTraceItem.getSelection() ? 1 : 0);
    memento.putInteger(MEMENTO_SASH_ORIENTATION, mySashForm.getOrientation());
    memento.putInteger(MEMENTO_SASH_WEIGHT_0, mySashForm.getWeights()[0]);
    memento.putInteger(MEMENTO_SASH_WEIGHT_1, mySashForm.getWeights()[1]);
  }

  /**
   * setRemoveAllWhenShown rebuilds the menu on every opening, so the open action always matches
   * the row that is selected at that moment. The menu is empty when no usable row is selected.
   */
  private void initTableMenu() {
    MenuManager menuMgr = new MenuManager();
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        Action action = createOpenTraceAction(getSelectedTraceLine());
        if (action != null)
          manager.add(action);
      }
    });
    Menu menu = menuMgr.createContextMenu(myTable.getControl());
    myTable.getControl().setMenu(menu);
  }

  /**
   * Like the table menu, this one is rebuilt on each show. The open action is present only when a
   * test node is selected, while the rerun action is always listed and its enablement follows the
   * selection.
   */
  private void initTreeMenu() {
    MenuManager menuMgr = new MenuManager();
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(
      new IMenuListener() {
        public void menuAboutToShow(IMenuManager manager) {
          Action action = createOpenTraceAction(getSelectedTestLine());
          if (action != null)
            manager.add(action);
          manager.add(new Separator());

          manager.add(new Separator());
          manager.add(myRerunTestAction);
        }
      });

    Menu menu = menuMgr.createContextMenu(myTree.getControl());
    myTree.getControl().setMenu(menu);
  }

  /**
   * The rerun action is enabled through updateSelection on each tree selection change. It needs a
   * selection that is not empty and a launch shortcut that reports itself available.
   */
  protected void createActions() {
    myRerunTestAction = new BaseSelectionListenerAction(Messages.getString("TestView.eun_test_locally_action_name")) {
      protected boolean updateSelection(IStructuredSelection selection) {
        return !selection.isEmpty() && TCTestingLaunchShortcut.isAbailable();
      }

      public void run() {
        // A set removes duplicate names: two selected runs of one test that differ only in
        // parameters give a single name.
        HashSet<String> testNames = new HashSet<String>();
        for (Object element : getStructuredSelection().toArray()) {
          if (element instanceof TestData)
            testNames.add(getTestName((TestData) element));
        }
        // The job launches the collected tests in debug mode for myBuild, is scheduled, and then
        // has its progress shown in a dialog.
        Job job = TCTestingLaunchShortcut.createLaunchJob(myBuild, testNames.toArray(new String[testNames.size()]), ILaunchManager.DEBUG_MODE);
        job.schedule();
        PlatformUI.getWorkbench().getProgressService().showInDialog(getSite().getShell(), job);
      }
    };

    myTree.addSelectionChangedListener(myRerunTestAction);
  }

  private String getTestName(TestData data) {
    return data.getTestInfo().getTestName().getNameWithoutParameters();
  }

  /**
   * The table is SWT.SINGLE, so at most one row is selected; its data is cast to
   * IStackTraceElement.
   */
  private IStackTraceElement getSelectedTraceLine() {
    if (myTable.getTable().getSelectionCount() > 0)
      return (IStackTraceElement) myTable.getTable().getSelection()[0].getData();

    return null;
  }

  /**
   * Returns null when nothing is selected or when the first selected node is not a test.
   */
  private String getSelectedTestLine() {
    if (myTree.getTree().getSelectionCount() > 0) {
      Object selected = myTree.getTree().getSelection()[0].getData();
      if (selected instanceof TestData)
        return ((TestData) selected).getTestInfo().getTestName().getNameWithoutParameters();
    }
    return null;
  }

  /**
   * A zero width or height, as before the first layout, leaves the orientation unchanged. For
   * example, 800x300 gives HORIZONTAL with the trace beside the tree, while 300x800 or a square
   * gives VERTICAL.
   */
  private void computeOrientation() {
    Point size = mySashForm.getSize();
    if (size.x != 0 && size.y != 0) {
      if (size.x > size.y) {
        mySashForm.setOrientation(SWT.HORIZONTAL);
      } else {
        mySashForm.setOrientation(SWT.VERTICAL);
      }
    }
  }

  /**
   * Passing the focus request to the viewer's control.
   */
  public void setFocus() {
    myTree.getControl().setFocus();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dispose() {
    Activator.getDefault().getNotificationDispatcher().removeListener(myIdeListener);
    getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
    myContentProvider = null;
    myTree = null;
    myBuild = null;
    if (toolkit != null) {
      toolkit.dispose();
    }

    super.dispose();
  }

  /**
   * A null list is replaced by an empty one so the tree always gets an input. The trace table is
   * cleared because its previous test is gone.
   */
  private void setTests(@Nullable List<TestData> tests) {
    if (myTree != null) {
      myTree.setInput(tests == null ? new ArrayList<TestData>() : tests);
      myTable.setInput(null);
    }
  }

  private void addTests(List<TestData> testData) {
    if (myContentProvider != null)
      myContentProvider.addTests(testData);
  }

  /**
   * A testID of -1 means that no test is opened after loading.
   */
  public void setBuild(@Nullable Build build) {
    setBuild(build, -1);
  }

  /**
   * Stores the build and the test to reveal, clears the tree and updates the header, then starts
   * the first fetch with no delay when a build is given. It touches widgets, so it must run on the
   * UI thread.
   */
  public void setBuild(Build build, int testID) {
    myBuild = build;
    myTestID = testID;
    myContentProvider.setBuild(build);
    setTests(null);
    updateContentDescription(build);
    if (build != null) {
      // A one-element array lets the chained runnables share the paging offset: after a first page
      // of 300 tests, the next request starts at 300.
      final int[] fetched = new int[] {0};
      final Display display = getSite().getShell().getDisplay();
      fetchTests(build, build.getBuildId(), fetched, display, 0);
    }
  }

  /**
   * A cancelled build shows the cancelled status even if it is also finished. The result text is
   * shown only for finished builds that were not cancelled and have a status text. The folder is
   * shown only when tests are already loaded; otherwise the message pane explains why not.
   */
  private void updateContentDescription(final Build build) {
    if (build != null) {
      String projectName = build.getBuildType().getProjectName();
      String buildTypeName = build.getBuildTypeName();
      String personalStatus = build.isPersonal() ? Messages.getString("TestView.build.type.personal") : "";
      String buildNumber = build.getBuildNumber();
      String runningStatus;
      if (build.getCanceledInfo() != null) {
        runningStatus = Messages.getString("TestView.build.status.cancelled");
      } else if (build.isFinished()) {
        runningStatus = Messages.getString("TestView.build.status.finished");
      } else {
        runningStatus = Messages.getString("TestView.build.status.running");
      }
      String resultDescription = build.getCanceledInfo() == null && build.isFinished() && build.getStatusDescriptor() != null && build.getStatusDescriptor().getText() != null ? build.getStatusDescriptor().getText() : "";
      setContentDescription(MessageFormat.format(Messages.getString("TestView.build.description.pattern"), new Object[] {projectName, buildTypeName, personalStatus, buildNumber, runningStatus, resultDescription}));
      if (!myContentProvider.getTests().isEmpty()) {
        stackLayout.topControl = folder;
      } else {
        stackLayout.topControl = myMessagePane;
        myMessageLabel.setText(Messages.getString("TestView.there_is_no_failed_test"));
      }
    } else {
      String message = Messages.getString("TestView.tests.not.loaded.description");
      stackLayout.topControl = myMessagePane;
      myMessageLabel.setText(message);
    }
    // StackLayout only shows a new topControl after a layout pass.
    stackControl.layout(true);
  }

  /**
   * Queues the fetcher on an IDE alarm after delay milliseconds. The server is queried inside the
   * fetcher, and widget updates are posted back with display.asyncExec.
   */
  private void fetchTests(final Build target, final long buildID, final int[] fetched, final Display display, long delay) {
    Runnable fetcher = new Runnable() {
      public void run() {
        final RemoteBuildServerFacade facade = Activator.getDefault().getSnapshot().getServerFacade();
        // The build is looked up again on each round so that isFinished reflects its current
        // state.
        final Build build = facade.findBuildInstanceById(buildID);
        // Reading finished before querying tests means that the round which stops polling began
        // after the build had already finished.
        final boolean finished = build.isFinished();
        // Asks for at most MAX_TESTS_TO_LOAD failed tests, starting at the offset loaded so far.
        final List<TestData> testData = facade.getBuildFailedTests(build.getBuildId(), fetched[0], MAX_TESTS_TO_LOAD);
        fetched[0] += testData.size();

        if (!display.isDisposed())
          display.asyncExec(new Runnable() {
            public void run() {
              // If setBuild switched to another build or to null in the meantime, these results
              // are dropped and the polling chain ends.
              if (myBuild == target) {
                addTests(testData);
                updateContentDescription(build);
                // A running build is polled again after 1000 ms from the new offset. A finished
                // build stops the polling, and only then is the requested test revealed.
                if (!finished) {
                  fetchTests(target, buildID, fetched, display, 1000);
                } else if (myTestID >= 0) {
                  revealTest();
                }
              }
            }
          });
      }
    };
    EclipseIDEAlarm alarm = (EclipseIDEAlarm) Activator.getDefault().getIDE().createAlarm();
    alarm.addRequest(fetcher, (int) delay, Messages.getString("TestView.fetching.tests.request.name"), getSite().getAdapter(IWorkbenchSiteProgressService.class), true); //$NON-NLS-1$
  }

  /**
   * Opens the first loaded test whose sequence number equals myTestID; when none matches, nothing
   * happens.
   */
  private void revealTest() {
    List<TestData> testsList = myContentProvider.getTests();
    for (TestData data : testsList) {
      if (data.getTestInfo().getSequenceNumber() != myTestID)
        continue;

      Action action = createOpenTraceAction(data.getTestInfo().getTestName().getNameWithoutParameters());
      if (action != null)
        action.run();
      break;
    }
  }

  /**
   * Hides trace rows that match JUnit's stack filter patterns. The patterns are fetched again on
   * each select call, and any exception keeps the row visible.
   */
  private static final class TraceFilter extends ViewerFilter {

    public boolean select(Viewer viewer, Object parentElement, Object element) {
      try {
        String line = String.valueOf(element);
        String[] patterns = getPatterns();

        return !filterLine(patterns, line);
      } catch (Throwable t) {
        return true;
      }
    }

    /**
     * Calls the static getFilterPatterns through reflection, first on JUnitPreferencePage and then
     * on JUnitPreferencesConstants. If both calls fail, the empty result means the filter hides
     * nothing.
     */
    private String[] getPatterns() {
      try {
        return (String[]) ReflectionUtil.invoke(
          JUnitPreferencePage.class, null, String[].class, "getFilterPatterns"
        );
      } catch (Throwable e) {
        try {
          return (String[]) ReflectionUtil.invoke(
            Class.forName("org.eclipse.jdt.internal.junit.JUnitPreferencesConstants"), null, String[].class, "getFilterPatterns"
          );
        } catch (Throwable ignored) {
          return new String[0];
        }
      }
    }
  }

  /**
   * Patterns are tried from last to first. "org.junit.*" becomes "org.junit.", "Foo" becomes "at
   * Foo.", and "java.lang.Method" becomes "java.lang.Method.", while "org.junit" stays as it is. A
   * match counts only when it starts after the first character of the line. An empty pattern makes
   * charAt throw, which select catches, so the row stays visible.
   */
  private static boolean filterLine(String[] patterns, String line) {
    for (int i = patterns.length - 1; i >= 0; i--) {
      String pattern = patterns[i];
      int len = pattern.length() - 1;
      if (pattern.charAt(len) == '*') {
        pattern = pattern.substring(0, len);
      } else if (Character.isUpperCase(pattern.charAt(0))) {
        pattern = FRAME_PREFIX + pattern + '.';
      } else {
        int lastDotIndex = pattern.lastIndexOf('.');
        if (lastDotIndex != -1 && lastDotIndex != len && Character.isUpperCase(pattern.charAt(lastDotIndex + 1)))
          pattern = pattern + '.';
      }
      if (line.indexOf(pattern) > 0)
        return true;
    }
    return false;
  }

  /**
   * Page size of each failed-test request in fetchTests.
   */
  public static final int MAX_TESTS_TO_LOAD = 300;

  /**
   * Opens a test by name; a null name gives no action, so callers check the result for null.
   */
  private Action createOpenTraceAction(String traceLine) {
    if (traceLine == null)
      return null;
    return new OpenTestAction(getSite().getShell(), traceLine, true);
  }

  /**
   * Opens a stack frame; returns null for a null frame or a frame with neither a file nor a class
   * name.
   */
  private Action createOpenTraceAction(IStackTraceElement element) {
    if (element == null || (element.getFileName() == null && element.getClassName() == null))
      return null;
    return new OpenTestAction(getSite().getShell(), element, true);
  }

  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    if ("jetbrains.teamcity.ui.ChangesView".equals(part.getSite().getId())) {

    }
  }
}
