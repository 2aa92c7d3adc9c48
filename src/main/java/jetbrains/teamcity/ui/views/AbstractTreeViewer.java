/*
 * Builds a view with a grouped project tree on the left and a properties pane on the right, split
 * by a horizontal sash, and rebuilds the tree from a fresh model on request. Tree selection events
 * go both to this class, which refreshes the toolbar, and to an inner selection provider, which
 * shows the single selected item's message on the status line and then passes the event on to its
 * own listeners. handleUpdate asks the subclass for a new root through createInput and swaps it in
 * on the UI thread, keeping expansion, selection and scroll position. createTreeViewerControl must
 * run before anything that calls getTreeViewer.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.teamcity.ui.views.model.ProjectTreeDummyNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeModelFactory;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;
import jetbrains.teamcity.ui.views.tree.GroupTreeItem;
import jetbrains.teamcity.ui.views.tree.GroupTreeViewer;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractTreeViewer extends AbstractRemoteTreeViewer  implements ISelectionChangedListener{

  /**
   * Returned instead of an empty selection, so consumers of the selection provider always get a
   * one-element selection holding the shared dummy node.
   */
  public static final StructuredSelection DUMMY_STRUCTURED_SELECTION = new StructuredSelection(ProjectTreeDummyNode.getInstance());

  /**
   * Exposes the tree's selection to outside consumers, substituting the dummy selection when the
   * tree is hidden or nothing is selected.
   */
  private final class StackSelectionProvider implements ISelectionProvider, ISelectionChangedListener {
    private final Collection<ISelectionChangedListener> myListeners = new HashSet<ISelectionChangedListener>();

    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
      myListeners.add(listener);      
    }

    public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
      myListeners.remove(listener);
    }

    public ISelection getSelection() {
      if (!isTreeVisible()) {
        return  DUMMY_STRUCTURED_SELECTION;
      }
      final ISelection selection = getTreeViewer().getSelection();
      if (selection != null && !selection.isEmpty()) {
        return selection;
      }
      return DUMMY_STRUCTURED_SELECTION;
    }

    public void setSelection(final ISelection selection) {
      getTreeViewer().setSelection(selection);
    }

    /**
     * The status line is updated before the listeners are told, and every listener receives the
     * viewer's original event rather than the substituted selection.
     */
    public void selectionChanged(final SelectionChangedEvent event) {
      updateSelection(getSelection());
      for (ISelectionChangedListener listener : myListeners) {
        listener.selectionChanged(event);
      }
    }
  }

  private final StackSelectionProvider mySelectionProvider = new StackSelectionProvider();
  private ITreeContentProvider myContentProvider;
  private GroupTreeViewer myViewer;
  private ProjectTreeModelFactory myModelFactory;  
  private SashForm mySashForm;

  protected ISelectionProvider getSelectionProvider() {
    return mySelectionProvider;
  }

  /**
   * The sash holds two children in creation order, the tree container and then the properties
   * control, and the weights below apply in that order.
   */
  protected Control createTreeViewerControl(final Composite root) {
    mySashForm = new SashForm(root, SWT.HORIZONTAL);
    getToolkit().adapt(mySashForm);
    Composite viewerContainer = getToolkit().createComposite(mySashForm);
    GridLayout l = new GridLayout(1, false);
    l.marginHeight = 0;
    l.marginTop = 5;
    l.marginBottom = 0;
    l.verticalSpacing = 0;
    viewerContainer.setLayout(l);
    myViewer = createTreeViewer(viewerContainer);
    // Both this view and the selection provider listen to the same viewer, so one click refreshes
    // the toolbar and feeds outside listeners.
    myViewer.addSelectionChangedListener(this);
    myViewer.addOpenListener(this);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    myViewer.getControl().setLayoutData(gd);
    myViewer.addSelectionChangedListener(mySelectionProvider);
    Control properties = createPropertiesControl(getToolkit(), mySashForm);
    getToolkit().adapt(properties, false, false);
    // Gives the tree 60 percent of the width and the properties pane 40 percent.
    mySashForm.setWeights(new int[] { 60, 40 });
    return mySashForm;
  }

  @Override
  protected abstract String getContextHelpID();

  /**
   * Default properties pane is an empty composite; subclasses override this to show details.
   */
  protected Control createPropertiesControl(final FormToolkit toolkit, final Composite parent) {
    return new Composite(parent, SWT.NONE);
  }

  /**
   * A message appears only when exactly one item is selected and it carries a non-null message; in
   * every other case the status line is cleared.
   */
  protected void updateSelection(final ISelection selection) {
    final LinkedList<GroupTreeItem> items = getTreeViewer().getSelectedItems();
    if (items != null && items.size() == 1 && items.getFirst() != null && items.getFirst().getInfo() != null && items.getFirst().getInfo().message != null) {
      final String message = items.getFirst().getInfo().message;
      getViewSite().getActionBars().getStatusLineManager().setMessage(message);
      return;
    }
    getViewSite().getActionBars().getStatusLineManager().setMessage(null);
  }


  protected GroupTreeViewer getTreeViewer() {
    return myViewer;
  }

  @Override
  public void setFocus() {
    // When the login control is on top of the stacked layout the tree is not shown, so focus goes
    // to the login button instead.
    if (myTopLayout.topControl == myLoginControl) {
      myLoginButton.setFocus();
    } else {
      getTreeViewer().setFocus();
    }
  }


  protected void hookContextMenu() {
    final MenuManager menuManager = new MenuManager();
    // The menu is emptied before each showing and refilled through fillContextMenu, so its entries
    // always match the current state.
    menuManager.setRemoveAllWhenShown(true);
    menuManager.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(final IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
    final Menu menu = menuManager.createContextMenu(myViewer.getMenuControl());
    myViewer.getMenuControl().setMenu(menu);
    // Registering with the site lets other contributions add items at the additions marker.
    getSite().registerContextMenu(menuManager, myViewer);
  }

  protected void fillContextMenu(final IMenuManager manager) {    
    manager.add(new GroupMarker("additions"));
  }

  protected GroupTreeViewer createTreeViewer(final Composite parent) {
    final GroupTreeViewer viewer = new GroupTreeViewer(parent, SWT.NONE);
    viewer.setContentProvider(getContentProvider());
    viewer.setLabelProvider(getLabelProvider());
    return viewer;
  }


  /**
   * Created lazily once and then reused, so every viewer built by createTreeViewer shares the same
   * provider.
   */
  protected ITreeContentProvider getContentProvider() {
    if (myContentProvider == null) {
      myContentProvider = new ProjectTreeContentProvider();
    }
    return myContentProvider;
  }
  protected void handleInitialExpand(final Object input) {
      getTreeViewer().expandAll();
  }

  /**
   * Guards against two queued refreshes running at once; if one is already in progress, the next
   * is dropped rather than queued.
   */
  private final AtomicBoolean myUpdatingTree = new AtomicBoolean(false);
  protected void handleUpdate() {
    if (!isTreeVisible()) {
      return;
    }
    // A null root means there is nothing to show, and no UI work is scheduled.
    final ProjectTreeNode root = createInput();
    if (root != null) {
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          if (myUpdatingTree.compareAndSet(false,true)) {
            Point origin = getTreeViewer().getScrolledComposite().getOrigin();
            // Redraw is suspended during the swap to avoid flicker, and is always turned back on
            // in the finally block.
            getTreeViewer().getScrolledComposite().setRedraw(false);
            try {
              // The first input gets the subclass's initial expansion, which by default expands
              // everything.
              if (getTreeViewer().getInput() == null) {
                getTreeViewer().setInput(root);
                handleInitialExpand(root);                
              } else {                
                // Expanded items and the selection are captured before setInput replaces the
                // model.
                ArrayList<Object> expanded = new ArrayList<Object>(getTreeViewer().getExpandedItems());
                StructuredSelection selection = (StructuredSelection)getTreeViewer().getSelection();
                getTreeViewer().setInput(root);
                // Expansion is restored for only two levels, top elements and their direct
                // children, and only where a new node equals an old one under equals.
                Object[] children = getTreeViewer().getContentProvider().getElements(root);
                for (Object child: children) {
                  if (expanded.contains(child)) {
                    getTreeViewer().setExpanded(child, 1);                    
                    Object[] innerchildren = getTreeViewer().getContentProvider().getChildren(child);                    
                    for (Object innerchild: innerchildren) {
                      if (expanded.contains(innerchild)) {
                        getTreeViewer().setExpanded(innerchild, 1);
                      }
                    }
                  }
                }       
                // The selection is reapplied by value, so it survives only if the new tree has
                // elements equal to the old ones.
                getTreeViewer().setSelection(new StructuredSelection(selection.toArray()));
              }              
              if (origin != null) {
                getTreeViewer().getScrolledComposite().setOrigin(origin);
              }
            } finally {
                getTreeViewer().getScrolledComposite().setRedraw(true);
                myUpdatingTree.set(false);
              } 
          }
        }
      });
    }
  }

  protected ProjectTreeModelFactory getModelFactory() {
    if (myModelFactory == null) {
      myModelFactory = new ProjectTreeModelFactory();
    }
    return myModelFactory;
  }
  protected abstract ProjectTreeNode createInput();

  /**
   * Only the toolbar state changes here; status line handling lives in the selection provider.
   */
  public void selectionChanged(final SelectionChangedEvent event) {
    updateToolbar(isTreeVisible());
  }

}
