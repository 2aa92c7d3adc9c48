/*
 * Shows, inside an Eclipse forms section, the builds related to one selected change: one tree root
 * per build configuration, with the fixed-in, current and first-run builds as children, each given
 * a status icon through AnimatedItemFeedback. createControl must run before anything else, since
 * it builds the section, tree, context menu and listeners. Tree selections retarget shared action
 * objects and are forwarded to registered ISelectionChangedListeners. update(Object) rebuilds the
 * tree when the caller's selection changes, reapplies the user's manual expand or collapse choices
 * kept in two key sets, and reselects the data that was selected before. Double-click or Return
 * opens tests or a log for a build, or toggles a configuration.
 */
package jetbrains.teamcity.ui.views;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.AnimatedItemFeedback;
import jetbrains.teamcity.ui.actions.OpenBuildURLAction;
import jetbrains.teamcity.ui.actions.StopBuildAction;
import jetbrains.teamcity.ui.actions.ViewLogAction;
import jetbrains.teamcity.ui.actions.ViewTestsAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeChangeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeResourceNode;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as a selection provider whose selection is the data objects of the selected tree items.
 */
public class ChangeDetailsControl implements ISelectionProvider{
  private Section myControl;
  private Tree myTree;
  private ProjectTreeChangeNode mySelectedChange;
  /**
   * Not final because setOpenAction can replace it; both the tree selection listener and
   * fillContextMenu write its URL.
   */
  private OpenBuildURLAction myOpenAction = new OpenBuildURLAction(null);
  /**
   * These actions are built once with no build; their target is set again on every tree selection
   * or menu show.
   */
  private final ViewLogAction myErrorsAction = new ViewLogAction.ViewErrorAction(null, ViewLogAction.Mode.ERROR);
  private final ViewLogAction myLogAction = new ViewLogAction(null, ViewLogAction.Mode.LOG);
  private final ViewTestsAction myTestsAction = new ViewTestsAction();
  private final StopBuildAction myStopAction = new StopBuildAction();
  /**
   * The IDENTITY mode compares listeners with ==, so adding the same instance twice keeps only
   * one.
   */
  private final ListenerList mySelectionListeners = new ListenerList(ListenerList.IDENTITY);
  /**
   * Null until createControl runs, which is why update and dispose check it before cancelling.
   */
  private AnimatedItemFeedback myAnimation;

  public void createControl(@NotNull FormToolkit toolkit, @NotNull Composite parent) {
    myControl = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
    final Composite client = toolkit.createComposite(myControl);
    myControl.setClient(client);
    client.setLayout(new GridLayout(1, false));
    myAnimation = new AnimatedItemFeedback(myControl.getShell());
    // SWT.SINGLE allows at most one selected item, which getSelectedNode and open rely on when
    // they read index 0.
    myTree = new Tree(client, SWT.SINGLE | SWT.BORDER);
    myTree.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      // Points the open, log and errors actions at the clicked item's data, depending on its type;
      // for any other data, or no item, all three are cleared, so stale targets are never kept.
      public void widgetSelected(final SelectionEvent e) {
        if (e.item != null && e.item.getData() instanceof ProjectTreeBuildNode) {
          String url = ((ProjectTreeBuildNode)e.item.getData()).getURL();
          myOpenAction.setURL(url);
          myLogAction.setBuild(((ProjectTreeBuildNode)e.item.getData()).getBuild());
          myErrorsAction.setBuild(((ProjectTreeBuildNode)e.item.getData()).getBuild());
        } else if (e.item != null && e.item.getData() instanceof BuildType) {
          BuildType buildType = (BuildType)e.item.getData();
          myOpenAction.setURL(Util.getBuildTypeUrl(buildType));
          myLogAction.setBuild(null);
          myErrorsAction.setBuild(null);
        } else if (e.item != null && e.item.getData() instanceof Build) {
          final Build build = (Build)e.item.getData();
          myOpenAction.setURL(Util.getBuildUrl(build));
          myLogAction.setBuild(build);
          myErrorsAction.setBuild(build);
        } else {
          myOpenAction.setURL(null);
          myLogAction.setBuild(null);
          myErrorsAction.setBuild(null);
        }

      }
    });
    // A second listener on the same tree; it forwards the new selection to every registered
    // provider listener.
    myTree.addSelectionListener(new SelectionListener() {

      public void widgetSelected(SelectionEvent e) {
        // The selection is computed once and the same object is sent to every listener.
        final ISelection selection = getSelection();
        for (final Object listener : mySelectionListeners.getListeners()) {
          // SafeRunner handles an exception thrown by one listener, so the loop still reaches the
          // remaining listeners.
          SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
              ((ISelectionChangedListener)listener).selectionChanged(new SelectionChangedEvent(ChangeDetailsControl.this, selection));
            }
          });
        }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
    });
    myTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    toolkit.adapt(myTree);
    final MenuManager menuManager = new MenuManager();
    // The menu is emptied before each show, so fillContextMenu can add the actions again for the
    // current selection without duplicates.
    menuManager.setRemoveAllWhenShown(true);
    menuManager.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(final IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
    final Menu menu = menuManager.createContextMenu(myTree);
    myTree.setMenu(menu);

    myTree.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(final MouseEvent e) {
      	open();
      }
    });

    myTree.addTraverseListener(new TraverseListener() {
      public void keyTraversed(final TraverseEvent e) {
        // Return opens the selected node like a double-click, and doit stays true so the traversal
        // still goes ahead.
        if ((e.detail & SWT.TRAVERSE_RETURN) != 0) {
          e.doit = true;
          open();
        }
      }
    });
    // Records expand and collapse done by the user under a key made of the current change and the
    // item's data. Each event moves the key between the two sets, so a key sits in at most one of
    // them. This relies on mySelectedChange being set when items exist.
    myTree.addTreeListener(new TreeListener() {
      public void treeCollapsed(TreeEvent e) {
        if (e.item != null && e.item.getData() != null) {
          Object hash = hash(mySelectedChange.getChangeInfo(), e.item.getData());
          myDataManualCollapsed.add(hash);
          myDataManualExpanded.remove(hash);
        }
      }

      public void treeExpanded(TreeEvent e) {
        if (e.item != null && e.item.getData() != null) {
          Object hash = hash(mySelectedChange.getChangeInfo(), e.item.getData());
          myDataManualExpanded.add(hash);
          myDataManualCollapsed.remove(hash);
        }
      }
    });
  }

  /**
   * Retargets the shared actions for the selected node just before the menu shows. Stop and tests
   * are reset first and set only for a Build. A BuildType gets only an open URL. Log and errors
   * get a build only when the node is a Build. For other data the open action keeps the URL from
   * the last tree selection.
   */
  private void fillContextMenu(final IMenuManager manager) {
    final Object data = getSelectedNode();
    ProjectTreeBuildNode node = null;
    myStopAction.setBuildNode(null);
    myTestsAction.setBuild(null);
    if (data instanceof Build) {
      // Wraps the build in a ProjectTreeBuildNode with no parent just to obtain its URL.
      node = new ProjectTreeBuildNode(null, (Build)data);
      myOpenAction.setURL(node.getURL());
      myStopAction.setBuildNode(((Build)data));
      myTestsAction.setBuild(((Build)data));
    } else if (data instanceof BuildType) {
      myOpenAction.setURL(new ProjectTreeBuildTypeNode(null, (BuildType)data, -1).getURL());
    }
    myErrorsAction.setBuild(node != null ? node.getBuild() : null);
    myLogAction.setBuild(node != null ? node.getBuild() : null);
    manager.add(myErrorsAction);
    manager.add(myLogAction);
    manager.add(myTestsAction);
    manager.add(myStopAction);
    manager.add(new Separator());
    manager.add(myOpenAction);
  }

  /**
   * Turns redraw off while the tree is rebuilt; the finally block turns it on again on every path,
   * early returns included. Any icon animation is cancelled before the old items are disposed.
   */
  public void update(@Nullable Object selection) {
    myTree.setRedraw(false);
    if (myAnimation != null) {
      myAnimation.cancelAnimation();
    }
    try {
      if (myTree == null) {
        return;
      }
      // The same node as before means the tree is already current, so nothing is rebuilt.
      if (selection == mySelectedChange) {
        return;
      }
      // Anything other than a change node or a resource node empties the view and resets the
      // title.
      if (!(selection instanceof ProjectTreeChangeNode) && !(selection instanceof ProjectTreeResourceNode)) {
        mySelectedChange = null;
        myControl.setText(Messages.getString("ChangeDetailsControl.change.detail.title")); //$NON-NLS-1$
        final TreeItem[] items = myTree.getItems();
        if (items != null) {
          for (final TreeItem item : items) {
            item.dispose();
          }
        }
        myControl.layout(true);
        return;
      }
      // A resource node stands for its parent change, so selecting a file shows the same builds as
      // selecting its change.
      if (selection instanceof ProjectTreeResourceNode) {
        mySelectedChange = (ProjectTreeChangeNode)((ProjectTreeResourceNode)selection).getParent();
      } else {
        mySelectedChange = (ProjectTreeChangeNode)selection;
      }
      final UserChangeInfo changeInfo = mySelectedChange.getChangeInfo();
      // A personal change descriptor selects the running title rather than the committed one; both
      // titles append the VCS date in short date-time form.
      if (changeInfo.getPersonalChangeDescriptor() != null) {
        myControl.setText(Messages.getString("ChangeDetailsControl.running.title") + //$NON-NLS-1$
                         SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(changeInfo.getModification().getVcsDate()));
      } else {
        myControl.setText(Messages.getString("ChangeDetailsControl.committed.title") + //$NON-NLS-1$
                         SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(changeInfo.getModification().getVcsDate()));
      }
      myControl.layout(true);
      // Read before clear() disposes the items, so the same data can be selected again after the
      // rebuild.
      final Object selected = getSelectedNode();
      clear();
      final List<BuildType> buildTypes = changeInfo.getBuildTypes();
      for (BuildType type : buildTypes) {
        final TreeItem buildTypeItem = new TreeItem(myTree, SWT.NONE);
        buildTypeItem.setText(type.getProjectName() + "::" + type.getName()); //$NON-NLS-1$
        buildTypeItem.setData(type);
        final Build fixed = changeInfo.getFixedIn(type);
        final Build build = changeInfo.getFirstRunIn(type);
        final Build current = changeInfo.getCurrentBuild(type);
        final List<Build> builds = new ArrayList<Build>();
        final StringBuffer label = new StringBuffer();
        // With no first-run build, the pending text goes first into the label and ends up on the
        // next child created. For example, if fixed is build 12 and there is no first run, that
        // item reads fixed prefix + pending text + "#12 ...".
        if (build == null) {
          label.append(Messages.getString("ChangeDetailsControl.pending.build.postfix")); //$NON-NLS-1$
        }
        // Compared by reference, so a fixed build that is also the first-run build is listed once,
        // under the first-run prefix.
        if (fixed != null && build != fixed) {
          label.append(getLabelForBuild(fixed));
          final TreeItem buildItem = new TreeItem(buildTypeItem, SWT.NONE);
          label.insert(0, Messages.getString("ChangeDetailsControl.fixed.build.prefix")); //$NON-NLS-1$
          buildItem.setText(label.toString());
          // Empties the label so the pending text and this build's label do not leak into the next
          // item.
          label.setLength(0);
          myAnimation.animateItem(myControl.getShell(), buildItem, getImagePath(fixed));
          buildItem.setData(fixed);
          builds.add(fixed);
        }
        if (current != null && build != current) {
          label.append(getLabelForBuild(current));
          label.insert(0, Messages.getString("ChangeDetailsControl.current.build.prefix")); //$NON-NLS-1$
          final TreeItem buildItem = new TreeItem(buildTypeItem, SWT.NONE);
          buildItem.setText(label.toString());
          label.setLength(0);
          myAnimation.animateItem(myControl.getShell(), buildItem, getImagePath(current));
          buildItem.setData(current);
          builds.add(current);
        }
        // No reset follows here, because a new label buffer is made for each configuration.
        if (build != null) {
          label.append(getLabelForBuild(build));
          label.insert(0, Messages.getString("ChangeDetailsControl.first.run.build.prefix")); //$NON-NLS-1$
          final TreeItem buildItem = new TreeItem(buildTypeItem, SWT.NONE);
          buildItem.setText(label.toString());
          myAnimation.animateItem(myControl.getShell(), buildItem, getImagePath(build));
          buildItem.setData(build);
          builds.add(build);
        }
        // Any fixed-in build makes the configuration show success. Otherwise its icon is the
        // aggregate of the builds just listed.
        String imagePath = "icons/tc/Build_succeed.png"; //$NON-NLS-1$
        if (fixed == null) {
          imagePath = getImagePath(builds);
        }
        myAnimation.animateItem(myControl.getShell(), buildTypeItem, imagePath);
        // Only failed or green-running configurations open on their own; restoreExpansion then
        // overrides this with the user's choices.
        buildTypeItem.setExpanded("icons/tc/Build_failed.png".equals(imagePath) || "icons/tc/running_green.gif".equals(imagePath)); //$NON-NLS-1$//$NON-NLS-2$
      }
      restoreExpansion(changeInfo);
      // A root match returns at once, and the finally block still restores redraw. A leaf match
      // stops only the scan of that root's children, so later roots are still checked.
      if (selected != null) {
        final TreeItem[] roots = myTree.getItems();
        for (TreeItem root : roots) {
          if (selected.equals(root.getData())) {
            myTree.setSelection(root);
            return;
          }
          final TreeItem[] leafs = root.getItems();
          for (TreeItem leaf : leafs) {
            if (selected.equals(leaf.getData())) {
              myTree.setSelection(leaf);
              break;
            }
          }
        }
      }
    } finally {
      myTree.setRedraw(true);
    }
  }

  @NotNull
  private String getLabelForBuild(@NotNull Build build) {
    final StringBuffer label = new StringBuffer();
    label.append("#"); //$NON-NLS-1$
    label.append(build.getBuildNumber());
    if (build.getStatusDescriptor() != null) {
      final String text = build.getStatusDescriptor().getText();
      if (!StringUtil.isEmptyOrSpaces(text)) {
        label.append(" "); //$NON-NLS-1$
        label.append(text);
      }
    }
    return label.toString();
  }


  /**
   * Hold keys from hash(); they are never cleared here, so manual choices last across changes and
   * rebuilds for this control's lifetime.
   */
  private final HashSet<Object> myDataManualExpanded = new HashSet<Object>();
  private final HashSet<Object> myDataManualCollapsed = new HashSet<Object>();

  /**
   * Only the roots are disposed; in SWT, disposing an item also disposes its children.
   */
  private void clear() {
    for (TreeItem item : myTree.getItems()) {
      item.dispose();
    }
  }

  /**
   * Applies saved choices to roots only; roots in neither set keep the automatic state from
   * update.
   */
  private void restoreExpansion(final UserChangeInfo info) {
    final TreeItem[] roots = myTree.getItems();
    for (TreeItem root : roots) {
      if (myDataManualExpanded.contains(hash(info, root.getData()))) {
        root.setExpanded(true);
      } else if (myDataManualCollapsed.contains(hash(info, root.getData()))) {
        root.setExpanded(false);
      }
    }
  }

  /**
   * The key is "<modification id>::<String.valueOf(data)>", with 0 used when info is null. For
   * example, id 1001 and data printing as "X" give "1001::X". Two data objects with the same
   * string form therefore share a key.
   */
  private Object hash(@Nullable UserChangeInfo info, @Nullable Object data) {
    Long infoId = info == null ? Long.valueOf(0) : info.getModification().getId();
    String dataId = String.valueOf(data);
    return infoId.toString() + "::" + dataId; //$NON-NLS-1$
  }

  /**
   * Aggregates a configuration's builds. The first failed build decides: finished gives the failed
   * icon, still running gives red running. An empty list is pending. When all builds are finished,
   * any cancelled build gives the cancelled icon, else success. Otherwise the icon is green
   * running; for example, one finished success and one running success.
   */
  private String getImagePath(final @NotNull List<Build> builds) {
    boolean allFinished = true;
    boolean hasCanceled = false;
    for (Build build : builds) {
    final Status status = build.getBuildStatus();
    if (status.isFailed()) {
        return build.isFinished() ? "icons/tc/Build_failed.png" : "icons/tc/running_red.gif"; //$NON-NLS-1$//$NON-NLS-2$
    }
      if (!build.isFinished()) {
        allFinished = false;
      }
    	if (build.getCanceledInfo() != null) {
        hasCanceled = true;
    	}
    }
    if (builds.isEmpty()) {
      return "icons/tc/Build_pending.png";
    }
    if (allFinished) {
      return hasCanceled ? "icons/tc/Build_cancelled.png" : "icons/tc/Build_succeed.png";
    }
    return "icons/tc/running_green.gif"; //$NON-NLS-1$
  }

  /**
   * Icon for one build. Unfinished builds show running red or green by status. For finished
   * builds, cancellation wins over status, then success, then failure, and anything else shows
   * pending.
   */
  private String getImagePath(final Build build) {
    final Status status = build.getBuildStatus();

    if (!build.isFinished()) {
      return status.isFailed() ? "icons/tc/running_red.gif" : "icons/tc/running_green.gif"; //$NON-NLS-1$//$NON-NLS-2$ 
    }
    
    if (build.getCanceledInfo() != null) {
      return "icons/tc/Build_cancelled.png";
    }
          
    boolean failed = status.isFailed();
    boolean ok = status.isSuccessful();
    if (ok) {
      return "icons/tc/Build_succeed.png"; //$NON-NLS-1$
  }
    if (failed) {
      return "icons/tc/Build_failed.png"; //$NON-NLS-1$
    }
    return "icons/tc/Build_pending.png";
  }

  /**
   * Returns the section, which is null before createControl.
   */
  public Control getControl() {
    return myControl;
  }

  @Nullable
  private Object getSelectedNode() {
    if (myTree.getSelectionCount() <= 0) {
      return null;
    }
    final TreeItem item = myTree.getSelection()[0];
    return item.getData();
  }

  /**
   * Uses fresh action instances rather than the shared fields, so the context menu targets are not
   * changed. A build with failed tests opens the tests view, otherwise its log in minimized-output
   * mode. A configuration toggles its expansion.
   */
  private void open() {
    final Object data = getSelectedNode();
    if (data instanceof Build) {
      final Build build = ((Build)data);
      if (Util.hasFailedTests(build)) {
        ViewTestsAction viewTest = new ViewTestsAction(build);
        viewTest.run();
      } else {
        ViewLogAction action = new ViewLogAction(build, ViewLogAction.Mode.MINIMIZE_OUTPUT);
        action.run();
      }
    } else if (data instanceof BuildType && myTree.getSelectionCount() > 0) {
      final TreeItem item = myTree.getSelection()[0];
      item.setExpanded(!item.getExpanded());
    }
  }

	/**
	 * Replaces the shared open action; the context menu picks it up the next time it is shown.
	 */
	void setOpenAction(final OpenBuildURLAction openAction) {
		myOpenAction = openAction;
	}

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    mySelectionListeners.add(listener);
  }

  /**
   * Skips items without data, so the result may be empty even when an item is selected.
   */
  public ISelection getSelection() {
    final ArrayList<Object> selected = new ArrayList<Object>();
    for (TreeItem item : myTree.getSelection()) {
      if (item.getData() != null) {
        selected.add(item.getData());
      }
    }
    return new StructuredSelection(selected.toArray(new Object[selected.size()]));
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    mySelectionListeners.remove(listener);
  }

  public void setSelection(ISelection selection) {
  }

  /**
   * Only stops any running icon animation.
   */
  public void dispose() {
    if (myAnimation != null) {
      myAnimation.cancelAnimation();
    }
  }
}
