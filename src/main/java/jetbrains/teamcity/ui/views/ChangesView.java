/*
 * Tree view listing changes and personal remote-run sessions, built from the snapshot's server
 * summary, with a details pane plus toolbar and context-menu actions. createPartControl wraps the
 * inherited layout in a composite with no margins, and createPropertiesControl builds the details
 * control and subscribes the run, commit and compare actions to getSelectionProvider(). The view's
 * own ISelectionProvider methods all pass through to the details control, not to the tree. Tree
 * selection drives updateSelection and updateToolbar, which refresh the details, the open-URL
 * action and whether remove is enabled; myOpenAction is only created during initToolbar, so those
 * calls and open rely on it having run first. The two remove actions rewrite the personal
 * snapshot's session list and then call handleUpdate to rebuild the tree.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.PersonalBuildsSnapshot;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.ui.actions.ApplyChangesToLocal;
import jetbrains.teamcity.ui.actions.CommitAction;
import jetbrains.teamcity.ui.actions.CompareContentAction;
import jetbrains.teamcity.ui.actions.OpenBuildURLAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeChangeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ChangesView extends AbstractTreeViewer implements ISelectionProvider{

	/**
	 * Not final because fillOpenSection creates it during initToolbar; it is null until then.
	 */
	private OpenBuildURLAction myOpenAction;
	/**
	 * Details pane that also acts as this view's selection provider through the ISelectionProvider
	 * methods below.
	 */
	private final ChangeDetailsControl myDetailsControl = new ChangeDetailsControl();
	private final RemoveSessionAction myRemoveAction;
	private final RemoveAllSessionsAction myRemoveAllAction;
	private final ApplyChangesToLocal myRerunRemoteAction;
	private final CommitAction myCommitAction;
	private final CompareContentAction myCompareContentAction;

	public static final String VIEW_ID = "jetbrains.teamcity.ui.ChangesView";

	public ChangesView() {
		// Built in the constructor so they exist before createPropertiesControl registers them as
		// selection listeners and initToolbar adds them.
		myRerunRemoteAction = new ApplyChangesToLocal(this);
		myCommitAction = new CommitAction(this);
		myRemoveAction = new RemoveSessionAction();
		myRemoveAllAction = new RemoveAllSessionsAction();
		myCompareContentAction = new CompareContentAction();
	}

	@Override
	protected ProjectTreeNode createInput() {
		// The tree model is rebuilt from the current server summary each time input is created.
		TeamServerSummary summary = getSnapshot().getSummaryProvider().getSummary();
		return getModelFactory().createChangesTree(summary);
	}

	@Override
	protected ILabelProvider createLabelProvider() {
		return new ChangesTreeLabelProvider(getViewSite().getShell().getDisplay());
	}

	@Override
	protected void handleInitialExpand(Object input) {
		// On first show, expands the first top-level node one level and selects and reveals its
		// first child, so the details pane shows a change at once; with no top-level nodes the
		// superclass default runs instead.
		Object[] children = getTreeViewer().getContentProvider().getChildren(input);
		if (children != null && children.length > 0) {
			getTreeViewer().setExpanded(children[0], 1);
			if (getTreeViewer().getContentProvider().hasChildren(children[0])) {
				Object child = getTreeViewer().getContentProvider().getChildren(children[0])[0];
				getTreeViewer().setSelection(new StructuredSelection(child), true);
			}
		} else {
			super.handleInitialExpand(input);
		}
	}

	@Override
	protected void createChildPartControl(Composite parent) {
		//intentionally nothing
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IViewPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Wrapper with zero margins so the inherited content sits flush with the view's edges.
		final Composite changesPane = new Composite(parent, SWT.NONE);
		GridLayout vcsChangeLayout = new GridLayout();
		vcsChangeLayout.marginHeight = 0;
		vcsChangeLayout.marginWidth = 0;
		changesPane.setLayout(vcsChangeLayout);

		super.createPartControl(changesPane);
	}

	/* (non-Javadoc)
	 * @see jetbrains.teamcity.ui.views.AbstractTreeViewer#createPropertiesControl(org.eclipse.ui.forms.widgets.FormToolkit, org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createPropertiesControl(FormToolkit toolkit, Composite parent) {
		final Composite container = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		myDetailsControl.createControl(toolkit, container);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		myDetailsControl.getControl().setLayoutData(gd);
		// The actions follow the selection through these listeners, which are only added once the
		// properties control is built.
		getSelectionProvider().addSelectionChangedListener(myRerunRemoteAction);
		getSelectionProvider().addSelectionChangedListener(myCommitAction);
		getSelectionProvider().addSelectionChangedListener(myCompareContentAction);
		return container;
	}
	
	/* (non-Javadoc)
	 * @see jetbrains.teamcity.ui.views.AbstractTreeViewer#updateSelection(org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	protected void updateSelection(ISelection selection) {
		// The superclass runs first; the details pane gets the element only for a single
		// selection, and otherwise null clears it, so selecting two changes shows no details.
		super.updateSelection(selection);
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			Object selected = ((IStructuredSelection) selection).getFirstElement();
			myDetailsControl.update(selected);
		} else {
			myDetailsControl.update(null);
		}
	}

	@Override
	protected void updateToolbar(boolean viewerShown) {
		// Passes null when the viewer is hidden, otherwise the URL of the one selected change
		// node.
		myOpenAction.setURL(viewerShown ? getSelectedURL() : null);
		// Remove is enabled only when the selection is non-empty and made up wholly of change
		// nodes, as getSelectedNodes decides.
		myRemoveAction.setEnabled(!getSelectedNodes().isEmpty());
		super.updateToolbar(viewerShown);
	}
	
	/**
	 * Shared by the toolbar and the context menu so run and commit come first, in the same order,
	 * in both.
	 */
	private void fillRunSection(IContributionManager manager) {
		manager.add(myRerunRemoteAction);
		manager.add(myCommitAction);
	}

	@Override
	protected void initToolbar(IToolBarManager toolbar) {
		fillRunSection(toolbar);
		toolbar.add(new Separator());
		toolbar.add(myRemoveAllAction);
		toolbar.add(myRemoveAction);
		toolbar.add(new Separator());
		fillOpenSection(toolbar);
		super.initToolbar(toolbar);
	}

	private void fillOpenSection(IToolBarManager toolbar) {
		// Created with the URL of the selection at the time the toolbar is built, and handed to
		// the details control so both work on the same action.
		myOpenAction = new OpenBuildURLAction(getSelectedURL());
		toolbar.add(myOpenAction);
		toolbar.add(new Separator());
		myDetailsControl.setOpenAction(myOpenAction);
	}
	
	@Override
	protected void fillContextMenu(IMenuManager manager) {
		fillRunSection(manager);
		manager.add(myCompareContentAction);
		manager.add(new Separator());
		manager.add(myRemoveAllAction);	
		manager.add(myRemoveAction);
		myRemoveAction.setEnabled(!getSelectedNodes().isEmpty());
		manager.add(new Separator());
		// The context menu gets a new open action for the current selection instead of the
		// toolbar's instance.
		manager.add(new OpenBuildURLAction(getSelectedURL()));
		// The additions marker lets other plug-ins contribute entries to this menu.
		manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	public void open(OpenEvent event) {
		// Opening an item runs the toolbar's open action only while it is enabled.
		if (myOpenAction.isEnabled()) {
			myOpenAction.run();
		}
	}

	/**
	 * Returns the URL of a single selected change node, and null for an empty or multiple
	 * selection or for a node of another type.
	 */
	private String getSelectedURL() {
		String url = null;
		ISelection selection = getTreeViewer().getSelection();
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)selection;
			if (ss.size() == 1) {
				Object selected = ((IStructuredSelection) selection).getFirstElement();
				if (selected instanceof ProjectTreeChangeNode) {
					url = ((ProjectTreeChangeNode) selected).getURL();
				}
			}
		} 
		return url;
	}
	
	/**
	 * All or nothing: as soon as any selected element is not a change node it returns an empty
	 * list, so a date group plus a change gives none. The HashSet merges duplicates.
	 */
	private Collection<ProjectTreeChangeNode> getSelectedNodes() {
		HashSet<ProjectTreeChangeNode> result = new HashSet<ProjectTreeChangeNode>();
		Object[] array = ((IStructuredSelection)getTreeViewer().getSelection()).toArray();
		for (Object selected : array) {
			if (selected instanceof ProjectTreeChangeNode) {
				result.add((ProjectTreeChangeNode) selected);
			} else {
				return Collections.emptyList();
			}
		}
		return result;
	}

	/**
	 * Removes the remote-run sessions behind the selected change nodes from the personal snapshot;
	 * other elements and nodes without remote-run data are ignored.
	 */
	private class RemoveSessionAction extends Action {

		public RemoveSessionAction() {
			super(Messages.getString("ChangesView.remove.action.name"), SharedImages.getImageDescriptorByPath("icons/common/remove_co.png"));
		}

		@Override
		public void run() {
			ISelection selection = getTreeViewer().getSelection();
			if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
				ArrayList<RemoteRunSessionData> sessionToRemove = new ArrayList<RemoteRunSessionData>();
				for (Object selected : ((IStructuredSelection) selection).toArray()) {
					if (selected instanceof ProjectTreeChangeNode) {
						ProjectTreeChangeNode node = (ProjectTreeChangeNode)selected;
						if (node.getRemoteRunData() != null) {
							sessionToRemove.add(node.getRemoteRunData());
						}
					}
				}
				
				// Works on a copy of the session list, removes matches by equals, writes the
				// result back with setSessions, then handleUpdate refreshes the tree.
				List<RemoteRunSessionData> sessions = new ArrayList<RemoteRunSessionData>(getSnapshot().getPersonalSnapshot().getSessions());
				for (RemoteRunSessionData session : sessionToRemove) {
					sessions.remove(session);
				}

				getSnapshot().getPersonalSnapshot().setSessions(sessions);
				handleUpdate();
			}
		}
		
	}
	
	/**
	 * Drops only sessions whose change is known, finished and successful; a session with no change
	 * info, still running or failed is kept.
	 */
	private class RemoveAllSessionsAction extends Action {

		public RemoveAllSessionsAction() {
			super(Messages.getString("ChangesView.removeall.action.name"), SharedImages.getImageDescriptorByPath("icons/common/removeAll_co.png"));
		}

		@Override
		public void run() {
			PersonalBuildsSnapshot personalSnapshot = getSnapshot().getPersonalSnapshot();

			List<RemoteRunSessionData> sessions = personalSnapshot.getSessions();
			List<RemoteRunSessionData> newSessions = new ArrayList<RemoteRunSessionData>();
			for (RemoteRunSessionData data : sessions) {
				UserChangeInfo changeInfo = personalSnapshot.findUserChangeInfo(data.getChangeId());
				if (changeInfo == null || !changeInfo.isChangeFinished() || !changeInfo.isChangeSuccessful()) {
					newSessions.add(data);
				}
			}
			personalSnapshot.setSessions(newSessions);
			handleUpdate();
		}
		
	}

	@Override
	protected String getContextHelpID() {
		return "jetbrains.teamcity.help.changesView";
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Selection listeners are attached to the details control, not to the tree viewer.
		myDetailsControl.addSelectionChangedListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	public ISelection getSelection() {
		return myDetailsControl.getSelection();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		myDetailsControl.removeSelectionChangedListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	public void setSelection(ISelection selection) {
		myDetailsControl.setSelection(selection);
	}

    @Override
    public void dispose() {
        // The details control is disposed before the superclass disposes the rest of the view.
        myDetailsControl.dispose();
        super.dispose();
    }
}
