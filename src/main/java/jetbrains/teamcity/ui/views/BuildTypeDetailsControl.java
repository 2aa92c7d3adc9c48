/*
 * Shows the builds of one build-type node in a form section holding a flat two-column tree: build
 * number and status on the left, agent info on the right. `update` sets a
 * `ProjectTreeBuildTypeNode` as viewer input. The content provider turns its children into rows,
 * and the label provider draws each `ProjectTreeBuildNode`, starting an icon animation per row.
 * One shared set of action objects is pointed at the selected build when the selection changes,
 * when the context menu opens and when the toolbar is rebuilt. `createControl` must run before
 * `update`, `updateToolbar` or `getSelectedNode`, since they use `myViewer`.
 */
package jetbrains.teamcity.ui.views;

import java.util.Collection;

import jetbrains.buildServer.Build;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.AnimatedItemFeedback;
import jetbrains.teamcity.ui.actions.OpenBuildURLAction;
import jetbrains.teamcity.ui.actions.StopBuildAction;
import jetbrains.teamcity.ui.actions.ViewLogAction;
import jetbrains.teamcity.ui.actions.ViewLogAction.Mode;
import jetbrains.teamcity.ui.actions.ViewTestsAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class BuildTypeDetailsControl {
	private Section myControl;
	private TreeColumn myBuildColumn;
	private TreeColumn myInfoColumn;
	/**
	 * Shared by the tree selection, context menu and toolbar, so their target build or URL is
	 * reset before each use rather than fixed at construction.
	 */
	private final OpenBuildURLAction myOpenAction = new OpenBuildURLAction(null);
	private final ViewLogAction myErrorsAction = new ViewLogAction.ViewErrorAction(null, Mode.ERROR);
	private final ViewLogAction myLogAction = new ViewLogAction(null, Mode.LOG);
	private final ViewTestsAction myTestsAction = new ViewTestsAction();
	private final StopBuildAction myStopAction = new StopBuildAction();


	private TreeViewer myViewer;
	/**
	 * Created in `createControl` and cancelled in `update` and `dispose`, which null-check it
	 * because either may run before `createControl`.
	 */
	private AnimatedItemFeedback myAnimation;

	/**
	 * Packs both columns later through `asyncExec`, so it runs after the current event. It does
	 * nothing until both columns exist and the section is live. The disposal check is repeated
	 * inside `run` because the section can be disposed before the runnable executes.
	 */
	private void ensureTableContentsVisible() {
		if ( !(myBuildColumn == null || myInfoColumn == null) && myControl != null && !myControl.isDisposed() ) {
			myControl.getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if ( !myControl.isDisposed() ){
						// Redraw is turned off while packing and always restored in `finally`,
						// even if `pack` throws.
						myControl.setRedraw(false);
						try{
							myBuildColumn.pack();
							myInfoColumn.pack();
						}finally{
							myControl.setRedraw(true);
						}
					}
				}
			});
		}
	}	

	public void createControl(FormToolkit toolkit, final Composite parent) {
		myControl = toolkit.createSection(parent, Section.TITLE_BAR);
		Composite client = toolkit.createComposite(myControl);
		myControl.setClient(client);
		client.setLayout(new GridLayout(1, false));
		
		Tree tree = toolkit.createTree(client, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		myViewer = new TreeViewer(tree);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		tree.setHeaderVisible(false);
		tree.setLinesVisible(false);
		// Points the log, errors, tests and open actions at the clicked build. The stop action is
		// only pointed at a build in `fillContextMenu`.
		tree.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if ( e.item != null && (e.item.getData() instanceof ProjectTreeBuildNode) ){
					String url = ((ProjectTreeBuildNode) e.item.getData()).getURL();
					myOpenAction.setURL(url);
					Build build = ((ProjectTreeBuildNode) e.item.getData()).getBuild();
					myLogAction.setBuild(build);
					myErrorsAction.setBuild(build);
					myTestsAction.setBuild(build);
				}else{
					myOpenAction.setURL(null);
					myLogAction.setBuild(null);
					myErrorsAction.setBuild(null);
					myTestsAction.setBuild(null);
				}
			}});
		
		TreeViewerColumn buildViewerColumn = new TreeViewerColumn(myViewer, SWT.LEFT);
		myBuildColumn = buildViewerColumn.getColumn();
		myBuildColumn.setText(Messages.getString("BuildTypeDetailsControl.build.header"));
		myBuildColumn.setMoveable(false);
		myBuildColumn.setToolTipText(Messages.getString("BuildTypeDetailsControl.build.tooltip")); //$NON-NLS-1$
		TreeViewerColumn infoViewerColumn = new TreeViewerColumn(myViewer, SWT.RIGHT);
		myInfoColumn = infoViewerColumn.getColumn();
		myInfoColumn.setText(Messages.getString("BuildTypeDetailsControl.agent.header")); //$NON-NLS-1$
		myInfoColumn.setMoveable(false);
		myInfoColumn.setToolTipText(Messages.getString("BuildTypeDetailsControl.agent.tooltip")); //$NON-NLS-1$

		myControl.addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
				ensureTableContentsVisible();
			}});
		
		// Flat content: only the input's children become rows, and `hasChildren` is false, so no
		// row expands. Input that is not a build type gives no rows.
		myViewer.setContentProvider(new ITreeContentProvider(){
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Called when `update` sets new input, so the columns are repacked to fit the new
				// rows.
				ensureTableContentsVisible();
			}

			public void dispose() {
			}

			public Object[] getElements(Object inputElement) {
				if ( inputElement instanceof ProjectTreeBuildTypeNode ){
					Collection<ProjectTreeNode> children = ((ProjectTreeBuildTypeNode) inputElement).getChildren();
					return children.toArray(new Object[children.size()]);
				}
				return new Object[0];
			}

			public boolean hasChildren(Object element) {
				return false;
			}

			public Object getParent(Object element) {
				return null;
			}

			public Object[] getChildren(Object parentElement) {
				return new Object[0];
			}});
		
		myAnimation = new AnimatedItemFeedback(myControl.getShell());
		
		ColumnLabelProvider labelProvider = new ColumnLabelProvider(){
			@Override
			public void update(ViewerCell cell) {
				// Column 0 gets the animated status icon and "# number status". For example, build
				// number 42 with status text "Success" shows "# 42 Success". Without a status
				// descriptor it shows only "# 42". Other columns show agent info in dark gray.
				if ( cell.getElement() instanceof ProjectTreeBuildNode ){
					ProjectTreeBuildNode buildNode = (ProjectTreeBuildNode) cell.getElement();
					if ( cell.getColumnIndex() == 0 ){
						String imagePath = getImagePath(buildNode);
						myAnimation.animateItem(myControl.getShell(), (TreeItem)cell.getItem(), imagePath);
						if ( buildNode.getBuild().getStatusDescriptor() != null ){
							cell.setText(String.format("# %s %s", buildNode.getBuildNumber(), buildNode.getBuild().getStatusDescriptor().getText()));
						}else{
							cell.setText(String.format("# %s", buildNode.getBuildNumber()));
						}
					}else{
						cell.setText(String.format("%s", buildNode.getAgentInfo()));
						cell.setForeground(cell.getItem().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
					}
				}else{
					// Rows that are not builds fall back to the default label behaviour.
					super.update(cell);
				}
			}
		};
		buildViewerColumn.setLabelProvider(labelProvider);
		infoViewerColumn.setLabelProvider(labelProvider);
		
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Splits the usable width between the two columns on each resize. With a client width of
		// 400 and a border of 1, width is 400-2-25 = 373. The info column gets 373/2-5 = 181, and
		// the build column gets 373-(186+5) = 182.
		myControl.addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
				Rectangle area = myControl.getClientArea();
				Point preferredSize = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				int width = area.width - 2*tree.getBorderWidth() - 25;
				// A vertical scrollbar is expected when the preferred height exceeds the client
				// height plus the header height. In that case its width is taken from the shared
				// width.
				if (preferredSize.y > area.height + tree.getHeaderHeight()) {     
				      // Subtract the scrollbar width from the total column width 
				      // if a vertical scrollbar will be required 
				      Point vBarSize = tree.getVerticalBar().getSize(); 
				      
				      width -= vBarSize.x; 
				    } 
					Point oldSize = tree.getSize();
					if (oldSize.x > area.width) { 
					      // tree is getting smaller so make the columns  
					      // smaller first and then the table 
					      myInfoColumn.setWidth(width/2-5);
					      myBuildColumn.setWidth(width - (width/2+5));
					      tree.setSize(area.width, area.height);
					    }else{
						      // When growing, the tree is enlarged first so the wider columns fit
						      // inside it.
						      tree.setSize(area.width, area.height);
						      myInfoColumn.setWidth(width/2-5);
						      myBuildColumn.setWidth(width - (width/2+5));
					}
			}});

		final MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing, and `fillContextMenu` refills it with actions
		// aimed at the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}});
		Menu menu = menuManager.createContextMenu(tree);
		tree.setMenu(menu);
		
		tree.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				open();
			}});
		
		tree.addTraverseListener(new TraverseListener(){
			public void keyTraversed(TraverseEvent e) {
				// Return opens the selected build just as a double-click does.
				if ( ( e.detail & SWT.TRAVERSE_RETURN ) != 0 ){
					e.doit = true;
					open();
				}
			}});
	}

	/**
	 * Points all five actions, including stop, at the selected build or at null when nothing is
	 * selected. It then adds them in order: errors, log, tests, stop, a separator, then open.
	 */
	private void fillContextMenu(IMenuManager manager) {
		ProjectTreeBuildNode node = getSelectedNode();
		myLogAction.setBuild(node != null ? node.getBuild() : null );
		myErrorsAction.setBuild(node != null ? node.getBuild() : null );
		myTestsAction.setBuild(node != null ? node.getBuild() : null );
		myOpenAction.setURL(node != null ? node.getURL() : null );
		myStopAction.setBuildNode( node != null ? node.getBuild() : null);
        
        manager.add(myErrorsAction);
        manager.add(myLogAction);
        manager.add(myTestsAction);
        manager.add(myStopAction);
        manager.add(new Separator());
        manager.add(myOpenAction);
	}

	/**
	 * Cancels any running row animation before the input is replaced. For a build-type node it
	 * selects the first child, if there is one, and titles the section "project :: build type".
	 * Any other input leaves the title unchanged and shows no rows.
	 */
	public void update(Object selection) {
		if ( myAnimation != null ){
			myAnimation.cancelAnimation();
		}
		myViewer.setInput(selection);
		if ( selection instanceof ProjectTreeBuildTypeNode ){
			Collection<ProjectTreeNode> children = ((ProjectTreeBuildTypeNode) selection).getChildren();
			
			if ( !children.isEmpty() ){
				myViewer.setSelection(new StructuredSelection(children.iterator().next()));
				
			}
			myControl.setText(((ProjectTreeBuildTypeNode) selection).getParent().getName() + " :: " + ((ProjectTreeBuildTypeNode) selection).getName());
			// Re-lays out the section, since the changed title text can change the layout.
			myControl.layout(true);
		}
	}

	/**
	 * A running build shows a red or green icon depending on whether it is already failing. A
	 * finished build is checked for success before failure. A build that is neither gets the
	 * unknown icon.
	 */
	private String getImagePath(ProjectTreeBuildNode buildNode) {
		if ( !buildNode.isFinished() ){
			return buildNode.isFailed() ? "icons/tc/running_red.gif" : "icons/tc/running_green.gif";
		}
		final boolean failed = buildNode.isFailed();
		final boolean ok = buildNode.isSuccessful();
		if ( ok ){
		    return "icons/tc/Build_succeed.png";
		}else if ( failed ){
			return "icons/tc/Build_failed.png";
		}else{
			return "icons/tc/unknown.png";
		}
	}

	public Control getControl() {
		return myControl;
	}

	/**
	 * Rebuilds the toolbar from scratch with four actions, leaving out stop. It aims them at the
	 * current selection, and `update(true)` forces the toolbar to refresh.
	 */
	public void updateToolbar(IToolBarManager toolBarManager) {
		ProjectTreeBuildNode node = getSelectedNode();
		toolBarManager.removeAll();
        toolBarManager.add(myErrorsAction);
        toolBarManager.add(myLogAction);
        toolBarManager.add(myTestsAction);
        toolBarManager.add(myOpenAction);
        myOpenAction.setURL(node != null ? node.getURL() : null );
        myErrorsAction.setBuild(node != null ? node.getBuild() : null );
        myLogAction.setBuild(node != null ? node.getBuild() : null );
        myTestsAction.setBuild(node != null ? node.getBuild() : null );
		toolBarManager.update(true);
	}

	/**
	 * For a selected build with failed tests, opens the tests view. Otherwise it opens the log in
	 * `MINIMIZE_OUTPUT` mode through a fresh action, leaving the shared log action untouched. With
	 * no selected build it does nothing.
	 */
	private void open() {
		ProjectTreeBuildNode node = getSelectedNode();
		if ( node != null ){
			if ( Util.hasFailedTests(node.getBuild()) ){
				ViewTestsAction viewTest = new ViewTestsAction(node.getBuild());
				viewTest.run();
			}else{
				ViewLogAction action = new ViewLogAction(null, Mode.MINIMIZE_OUTPUT);
				action.setBuild(node.getBuild());
				action.run();
			}
		}
	}

	/**
	 * Returns the first selected item holding a build node, or null. The tree is created with
	 * `SWT.SINGLE`, so at most one item is selected.
	 */
	private ProjectTreeBuildNode getSelectedNode() {
		for (TreeItem item : myViewer.getTree().getSelection()) {
			if ( item.getData() instanceof ProjectTreeBuildNode ){
				return (ProjectTreeBuildNode) item.getData();
			}
		}
		return null;
	}

	/**
	 * Only stops the row animation.
	 */
	public void dispose() {
		if ( myAnimation != null ){
			myAnimation.cancelAnimation();
		}
	}

}
