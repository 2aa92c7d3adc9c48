/*
 * A JFace Viewer that draws a tree as nested SWT composites inside a ScrolledComposite: an element
 * with children becomes a group composite whose first child is a header item, and an element
 * without children becomes a LeafItem. The content provider decides the structure and the label
 * provider fills each item's GroupTreeItemInfo. Expansion state lives in myExpandedElements,
 * selection in mySelectedItems and the focus mark in myFocusedItem, and most actions end in
 * internalReveal to update all three. Every structural change disposes or creates widgets and then
 * calls updateLayout, so the scrollable size follows the content. Set the content provider and
 * input before expanding or selecting, because most tree operations call getContentProvider()
 * without a null check.
 */
package jetbrains.teamcity.ui.views.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.jetbrains.annotations.Nullable;

/**
 * This class is tree-like viewer that supports grouping for leaf elements in the tree.
 */
public class GroupTreeViewer extends Viewer implements Listener {

  /**
   * Inner composite that holds every item widget. Its data is the input, and it receives mouse,
   * key and focus events and the context menu, while getControl exposes the outer scrolled
   * composite.
   */
  private final Composite myControl;
  private final ScrolledComposite myScrolledComposite;

  private Object myInput;
  private ITreeContentProvider myContentProvider;
  private ILabelProvider myLabelProvider;

  /**
   * Elements whose children are shown, or will be shown once an ancestor opens, because
   * internalAdd consults this set. refresh and collapseAll reset it to just the input, which
   * isExpanded treats as always expanded.
   */
  private final Set<Object> myExpandedElements = new HashSet<Object>();
  private final Set<IOpenListener> myOpenListeners = new HashSet<IOpenListener>();
  /**
   * Selected items in the order they were added. internalRemove drops disposed widgets from it and
   * getSelection prunes any that remain.
   */
  private final LinkedList<GroupTreeItem> mySelectedItems = new LinkedList<GroupTreeItem>();
  /**
   * Item that carries the focus mark. Arrow traversal starts from it, and a shift-click range is
   * anchored on it.
   */
  private GroupTreeItem myFocusedItem;
  /**
   * The single hover tooltip shell, or null when no tooltip is open. Most mouse and key events
   * close it.
   */
  private Shell myToolTipShell;
  /**
   * Whether the viewer currently has focus. setEnabled pushes this value to each selected item.
   */
  private boolean myIsEnabled;

  public GroupTreeViewer(final Composite parent, final int style) {
    super();
    // The caller's style is combined with both scroll bars.
    myScrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | style);
    int height = JFaceResources.getDefaultFont().getFontData()[0].getHeight();
    // One scroll-arrow step moves the view by twice the default font height.
    myScrolledComposite.getVerticalBar().setIncrement(height * 2);
    myScrolledComposite.setExpandHorizontal(true);
    myScrolledComposite.setExpandVertical(true);

    // Create internal placeholder and configure layout
    myControl = new Composite(myScrolledComposite, SWT.NONE);
    GridLayout l = new GridLayout();
    l.marginHeight = 0;
    l.marginWidth = 0;
    l.horizontalSpacing = 0;
    l.verticalSpacing = 0;
    myControl.setLayout(l);
    // Uses the shared form toolkit background, the same colour createWidget and createGroupWidget
    // give each item, so items blend into the panel.
    myControl.setBackground(Activator.getDefault().getFormToolkit(myControl.getDisplay()).getColors().getBackground());

    myScrolledComposite.setContent(myControl);
    myScrolledComposite.addControlListener(new ControlAdapter() {
      public void controlMoved(final ControlEvent e) {
        disposeToolTip();
      }

      public void controlResized(final ControlEvent e) {
        disposeToolTip();
        // updateLayout computes the content height at the current client width, so a resize must
        // reflow wrapped content and reset the scrollable minimum size.
        updateLayout();
      }
    });

    // Double-click, hover and move events are not registered on myControl here. handleEvent
    // receives them only through other routes, such as the items given this viewer as event
    // target.
    myControl.addListener(SWT.MouseDown, this);
    myControl.addListener(SWT.MouseUp, this);
    myControl.addListener(SWT.FocusIn, this);
    myControl.addListener(SWT.FocusOut, this);
    myControl.addListener(SWT.Traverse, this);
    myControl.addListener(SWT.KeyDown, this);
  }

  ////////////////////////////////////////////////////////////////////////////
  // public interface methods
  public void addOpenListener(final IOpenListener listener) {
    // Listeners are held in a set, so adding the same listener twice registers it once and
    // fireOpenEvent calls it once.
    myOpenListeners.add(listener);
  }

  public void removeOpenListener(final IOpenListener listener) {
    myOpenListeners.remove(listener);
  }

  public void setFocus() {
    // Enabling right away lets selected items show the focused state without waiting for a FocusIn
    // event.
    myControl.setFocus();
    setEnabled(true);
  }

  public void setContentProvider(final ITreeContentProvider contentProvider) {
    ITreeContentProvider oldContentProvider = myContentProvider;
    // The old provider is told the input is going away and then disposed, the new one is told the
    // input is arriving, and refresh rebuilds every widget from the new provider.
    myContentProvider = contentProvider;

    // Notify old Provider
    if (oldContentProvider != null) {
      oldContentProvider.inputChanged(this, getInput(), null);
      oldContentProvider.dispose();
    }

    // Notify new provider
    if (myContentProvider != null) {
      myContentProvider.inputChanged(this, null, getInput());
    }

    refresh();
  }

  public ITreeContentProvider getContentProvider() {
    return myContentProvider;
  }

  public void setLabelProvider(final ILabelProvider labelProvider) {
    // The viewer disposes the label provider it replaces. refresh then rebuilds all items so their
    // info comes from the new provider.
    if (myLabelProvider != null) {
      myLabelProvider.dispose();
    }
    myLabelProvider = labelProvider;
    refresh();
  }

  public ILabelProvider getLabelProvider() {
    return myLabelProvider;
  }

  public Control getControl() {
    // Returns the outer scrolled composite, so layout data and sizing apply to it and not to the
    // inner item container.
    return myScrolledComposite;
  }

  public void handleEvent(final Event event) {
    switch (event.type) {

      // End and Home select and scroll to the last or first top-level item, replacing the
      // selection. Keypad plus and minus expand or collapse everything, and the page keys scroll
      // without selecting.
      case SWT.KeyDown:
        disposeToolTip();
        setFocus();
        if (event.keyCode == SWT.END) {
          internalReveal(findLastItem(), true, false, true);
        } else if (event.keyCode == SWT.HOME) {
          internalReveal(findFirstItem(), true, false, true);
        } else if (event.keyCode == SWT.KEYPAD_ADD) {
          expandAll();
        } else if (event.keyCode == SWT.KEYPAD_SUBTRACT) {
          collapseAll();
        } else if (event.keyCode == SWT.PAGE_DOWN) {
          handlePageDown();
        } else if (event.keyCode == SWT.PAGE_UP) {
          handlePageUp();
        }
        break;

      case SWT.FocusIn:
        setEnabled(true);
        break;

      case SWT.FocusOut:
        setEnabled(false);
        break;

      case SWT.MouseDown:
        disposeToolTip();
        setFocus();
        // original keeps the coordinates relative to the clicked widget for the toggle hit test,
        // while event.x and event.y are converted to myControl coordinates for placing the menu.
        Point original = new Point(event.x, event.y);
        if (event.widget != myControl) {
          Point display = ((Control) event.widget).toDisplay(event.x, event.y);
          display = myControl.toControl(display);
          event.x = display.x;
          event.y = display.y;
        }

        // Any button but the right one toggles a node. When the node is in double-click mode, a
        // single click toggles it only when it lands on the toggle area.
        if (event.widget instanceof NodeItem && event.button != 3) {
          if (!((NodeItem) event.widget).isDobleClickExpantion() || ((NodeItem) event.widget).onToggle(original)) {
            boolean expanded = isExpanded(event.widget.getData());
            if (expanded) {
              setCollapsed(event.widget.getData());
            } else {
              setExpanded(event.widget.getData(), 1);
            }
          }
        }

        // A left click with any modifier goes to multi-selection. A plain left click selects only
        // this item without scrolling, because reveal is false.
        if (event.button == 1 && event.widget instanceof GroupTreeItem) {
          final GroupTreeItem item = (GroupTreeItem) event.widget;
          if ((event.stateMask & SWT.MODIFIER_MASK) != 0) {
            handleMultiSelection(event, item);
          } else {
            internalReveal(item, true, false, false);
          }
        }

        // A right click opens the inner composite's menu at the click point, converted to display
        // coordinates.
        if (event.button == 3 && myControl.getMenu() != null) {
          Point location = myControl.toDisplay(event.x, event.y);
          myControl.getMenu().setLocation(location);
          myControl.getMenu().setVisible(true);
        }
        break;

      case SWT.MouseDoubleClick:
        disposeToolTip();
        // Double-clicking a leaf notifies the open listeners with that element. A node toggles
        // only when it uses double-click expansion.
        if (event.widget instanceof LeafItem) {
          fireOpenEvent(event.widget.getData());
        } else if (event.widget instanceof NodeItem && ((NodeItem) event.widget).isDobleClickExpantion()
                   && event.button != 3) {
          boolean expanded = isExpanded(event.widget.getData());
          if (expanded) {
            setCollapsed(event.widget.getData());
          } else {
            setExpanded(event.widget.getData(), 1);
          }
        }
        break;

      case SWT.MouseMove:
      case SWT.MouseWheel:
        disposeToolTip();
        break;

      case SWT.MouseHover:
        // createToolTipShell closes any previous tooltip before deciding whether to show one.
        createToolTipShell(event);
        break;

      case SWT.Traverse:
        disposeToolTip();
        // Arrow traversal needs a focused item to start from. Before the first selection, arrows
        // do nothing here.
        if (myFocusedItem != null) {
          handleArrows(myFocusedItem, event);
        }
        break;

      default:
    }
  }

  private void setEnabled(final boolean enable) {
    // Only the flag is stored and passed to the selected items; the enabled state of the SWT
    // controls themselves is untouched.
    myIsEnabled = enable;
    for (GroupTreeItem selected : mySelectedItems) {
      selected.setEnabled(myIsEnabled);
    }
  }

  private void handleArrows(final GroupTreeItem current, final Event event) {
    // doit serves both as the traversal result handed back to SWT and as this method's flag to
    // continue moving.
    event.doit = true;

    if (event.keyCode == SWT.ARROW_RIGHT && current instanceof NodeItem) {
      // doit is read before expanding. Right on a collapsed node expands it and stops, while on an
      // already expanded node it moves on to the next item. Left works the same way in reverse.
      event.doit = isExpanded(current.getData());
      setExpanded(current.getData(), 1);
    } else if (event.keyCode == SWT.ARROW_LEFT && current instanceof NodeItem) {
      event.doit = !isExpanded(current.getData());
      setCollapsed(current.getData());
    }

    if (!event.doit) {
      return;
    }

    // go on arrows processing
    GroupTreeItem next = null;

    // Only next and previous arrow traversals move. Other traversal details leave next null, so
    // nothing changes.
    if ((event.detail & SWT.TRAVERSE_ARROW_NEXT) != 0) {
      next = findNextItem(current);
    } else if ((event.detail & SWT.TRAVERSE_ARROW_PREVIOUS) != 0) {
      next = findPreviousItem(current);
    }

    if (next != null) {
      boolean shift = (event.stateMask & SWT.MODIFIER_MASK & SWT.SHIFT) != 0;
      // With Shift held, stepping onto an already selected item means the range is shrinking, so
      // the current item is deselected and only the focus mark moves. Otherwise next is selected
      // and added to the selection when Shift is held.
      if (shift && next.isSelected()) {
        internalReveal(current, false, true, true);
        transferFocus(current, next);
      } else {
        internalReveal(next, true, shift, true);
      }
    }
  }

  private void transferFocus(final GroupTreeItem current, final GroupTreeItem next) {
    // Only the focus mark moves; the selection and scroll position stay as they are.
    current.setFocus(false);
    next.setFocus(true);
    myFocusedItem = next;
  }

  private void handleMultiSelection(final Event event, final GroupTreeItem item) {
    // Ctrl toggles the clicked item in the selection. Shift selects a range from the focused item,
    // and any other modifier does nothing here.
    int modifiers = event.stateMask & SWT.MODIFIER_MASK;
    if ((modifiers & SWT.CTRL) != 0) {
      if (getSelectedItems().contains(item)) {
        internalReveal(item, false, true, true);
      } else {
        internalReveal(item, true, true, true);
      }
    } else if ((modifiers & SWT.SHIFT) != 0 && myFocusedItem != null) {
      // Redraw stays off while the range is built step by step, and the finally block turns it
      // back on even if a step throws.
      myControl.setRedraw(false);
      try {
        // select the range between the focused item and the clicked one
        Object lastData = item.getData();
        Object focusedData = myFocusedItem.getData();
        // The old focused item is captured before internalReveal moves the focus to the clicked
        // item, which also replaces the selection with that single item.
        GroupTreeItem next = myFocusedItem;
        internalReveal(item, true, false, true);

        // The walk direction depends on comparing element data. If the data is not Comparable, or
        // the two elements compare equal, only the clicked item stays selected.
        if (lastData instanceof Comparable && focusedData instanceof Comparable) {
          int compareTo = ((Comparable) lastData).compareTo(focusedData);

          // A negative result walks forward with findNextItem from the old focus, and a positive
          // result walks backward. Each step adds an item and moves the focus, and the loop stops
          // on reaching the clicked item or running out of items.
          if (compareTo < 0) {
            internalReveal(next, true, true, true);
            do {
              next = findNextItem(next);
              internalReveal(next, true, true, true);
            } while (next != item && next != null);
          } else if (compareTo > 0) {
            internalReveal(next, true, true, true);
            do {
              next = findPreviousItem(next);
              internalReveal(next, true, true, true);
            } while (next != item && next != null);
          }
        }
      } finally {
        myControl.setRedraw(true);
      }
    }
  }

  private void handlePageUp() {
    // Page keys clear the selection and shift the view by exactly one client-area height.
    clearSelection();
    ScrolledComposite composite = getScrolledComposite();
    Point curentOrigin = composite.getOrigin();
    composite.setOrigin(curentOrigin.x, curentOrigin.y - composite.getClientArea().height);
  }

  private void handlePageDown() {
    clearSelection();
    ScrolledComposite composite = getScrolledComposite();
    Point curentOrigin = composite.getOrigin();
    composite.setOrigin(curentOrigin.x, curentOrigin.y + composite.getClientArea().height);
  }

  public void setInput(final Object input) {
    Object oldInput = getInput();
    // The input is stored even after disposal, but widgets are rebuilt only while the inner
    // composite still exists. Storing the input as its data keeps findItem from matching it as an
    // item.
    myInput = input;
    if (!myControl.isDisposed()) {
      myControl.setData(input);
      if (myContentProvider != null) {
        myContentProvider.inputChanged(this, oldInput, myInput);
      }
      refresh();
    }
  }

  public Object getInput() {
    return myInput;
  }

  public void setSelection(final ISelection selection, final boolean reveal) {
    // An empty or non-structured selection is ignored, leaving the current selection as it is.
    if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
      setSelection(((IStructuredSelection) selection).toArray(), reveal);
    }
  }

  public ISelection getSelection() {
    // The list is copied so that disposed items can be pruned from mySelectedItems while
    // iterating. Only the data of live items is returned.
    LinkedList<GroupTreeItem> items = new LinkedList<GroupTreeItem>(getSelectedItems());

    ArrayList<Object> result = new ArrayList<Object>(items.size());
    for (GroupTreeItem item : items) {
      if (!item.isDisposed()) {
        result.add(item.getData());
      } else {
        mySelectedItems.remove(item);
      }
    }
    return new StructuredSelection(result);
  }

  public boolean isExpanded(final Object element) {
    // null is never expanded and the input always is, even though refresh adds the input to the
    // set as well.
    if (element == null) {
      return false;
    }

    if (element.equals(getInput())) {
      return true;
    }
    return myExpandedElements.contains(element);
  }

  public void setExpanded(final Object element, final int expandLevel) {
    // expandLevel counts levels including the element itself: 1 opens only the element, and 2 also
    // opens its children. A negative value such as -1 never reaches zero after decrementing, so it
    // opens every level.
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() {
        int level = expandLevel;
        if (getContentProvider().hasChildren(element)) {
          // Widgets are created only on the first add. If the element has no widget yet because an
          // ancestor is collapsed, it is still recorded, and internalAdd shows it expanded when
          // the ancestor opens.
          if (myExpandedElements.add(element)) {
            //need to expand
            GroupTreeItem item = findItem(myControl, element);
            if (item instanceof NodeItem && !item.isDisposed()) {
              ((NodeItem) item).setExpanded(true);
              // The header's parent is its group composite, so the children are appended after the
              // header inside that group.
              internalAdd(item.getParent(), getContentProvider().getChildren(element));
            }
          }
        }

        // Example with level 2 on A, whose children are B and C: A opens, level drops to 1, then B
        // and C each open with level 1, which decrements to 0 and stops.
        if (--level != 0) {
          Object[] children = getContentProvider().getChildren(element);
          for (int i = 0; children != null && i < children.length; i++) {
            setExpanded(children[i], level);
          }
        }
        updateLayout();
      }
    });
  }

  public void setCollapsed(final Object element) {
    // Does nothing unless the element was expanded. Descendants stay in the set, so reopening the
    // element restores their open state through internalAdd.
    if (myExpandedElements.remove(element)) {
      //need to collapse
      GroupTreeItem item = findItem(myControl, element);
      if (item instanceof LeafItem) {
        internalRemove(item);
      } else if (item instanceof NodeItem) {
        // Every widget in the header's group except the header itself is disposed, which removes
        // all child widgets of the node.
        Control[] children = item.getParent().getChildren();
        ((NodeItem) item).setExpanded(false);
        for (Control aChildren : children) {
          if (aChildren == item) { //do not collapse root
            continue;
          }
          internalRemove(aChildren);
        }
      }
      updateLayout();
    }
  }

  public void collapseAll() {
    if (getInput() == null) {
      return;
    }
    myControl.setRedraw(false);

    // Assumes the input has at least one child. The loop climbs from the first child to the
    // top-level element whose parent is the input, and that element is selected at the end.
    Object data = getContentProvider().getChildren(getInput())[0];
    while (!getContentProvider().getParent(data).equals(getInput())) {
      data = getContentProvider().getParent(data);
    }

    Object[] elements = getContentProvider().getChildren(getInput());
    for (Object element : elements) {
      setCollapsed(element);
    }
    // Clearing the whole set also forgets expansion deeper down, so elements that are opened later
    // start with all their children collapsed.
    myExpandedElements.clear();
    myExpandedElements.add(getInput());
    setSelection(new Object[]{data}, true);
    myControl.setRedraw(true);
  }

  public void expandAll() {
    if (getInput() == null) {
      return;
    }
    myControl.setRedraw(false);
    Object[] elements = getContentProvider().getChildren(getInput());
    for (Object element : elements) {
      // -1 means every level, as traced in setExpanded.
      setExpanded(element, -1);
    }
    // A null item with keepPreviousSelection true keeps the selection and only scrolls back to the
    // top.
    internalReveal(null, false, true, true);
    myControl.setRedraw(true);
  }

  public void setSelection(final Object[] data, final boolean reveal) {
    // Selection always starts empty and fires an empty selection event first. Each element is then
    // added to the selection built so far.
    clearSelection();
    Object parent;
    for (Object aData : data) {
      parent = aData;
      // Expansion starts from the element when it has children, otherwise from its parent.
      if (!getContentProvider().hasChildren(aData)) {
        parent = getContentProvider().getParent(aData);
      }

      List<Object> path = new ArrayList<Object>();
      // Climbs until it hits an expanded ancestor, normally the input, and collects the unexpanded
      // ancestors top-down. Example: leaf L in group G under top-level T, with only the input
      // expanded, gives path [T, G].
      while (parent != null && !myExpandedElements.contains(parent)) {
        path.add(0, parent);
        parent = getContentProvider().getParent(parent);
      }
      // Opens each path entry one level so the element gets a widget. Stopping at aData means a
      // selected node is not itself expanded.
      for (int i = 0; i < path.size() && path.get(i) != aData; i++) {
        setExpanded(path.get(i), 1);
        parent = path.get(i);
      }

      // If the element still has no widget, null is passed and the selection only scrolls to the
      // top.
      GroupTreeItem found = findItem(myControl, aData);
      internalReveal(found, true, true, reveal);
    }
  }


  public void add(final Object parent, Object[] children) {
    // An empty array returns early, even though the expanded branch below rebuilds from the
    // content provider rather than from this array.
    if (children.length == 0) {
      return;
    }
    GroupTreeItem parentItem = findItem(myControl, parent);
    if (parentItem != null) {
      if (isExpanded(parent)) {
        myControl.setRedraw(false);
        // The selection is copied because internalRemove drops disposed items from mySelectedItems
        // during the rebuild.
        LinkedList<GroupTreeItem> items = new LinkedList<GroupTreeItem>(getSelectedItems());
        try {
          Control[] childWidgets = parentItem.getParent().getChildren();
          // remove existing leaf items before adding the children again
          for (Control childWidget : childWidgets) {
            if (childWidget instanceof LeafItem) {
              internalRemove(childWidget);
            }
          }
          // The provider's full child list replaces the array passed in, so the provider must
          // already contain the new children.
          children = getContentProvider().getChildren(parent);
          internalAdd(parentItem.getParent(), children);
          clearSelection();
          ArrayList<GroupTreeItem> selectedItems = new ArrayList<GroupTreeItem>(items.size());
          // Only items still alive after the rebuild are looked up again by their data and
          // reselected.
          for (GroupTreeItem item : items) {
            if (!item.isDisposed()) {
              GroupTreeItem selected = findItem(myControl, item.getData());
              if (selected != null) {
                selectedItems.add(selected);
              }
            }
          }
          addSelected(selectedItems);
        } finally {
          myControl.setRedraw(true);
        }
      }
      parentItem.redraw();
      updateLayout();
    } else if (parent.equals(getInput())) {
      internalAdd(myControl, children);
      updateLayout();
    }
  }

  public void remove(final Object[] elements) {
    if (elements.length == 0) {
      return;
    }
    ArrayList<GroupTreeItem> removedItems = new ArrayList<GroupTreeItem>(elements.length);
    Collection<Object> removed = new HashSet<Object>();
    removed.addAll(Arrays.asList(elements));
    for (Object element : elements) {
      GroupTreeItem item = findItem(myControl, element);
      if (item != null) {
        removedItems.add(item);
        // Removing a node disposes its whole group, header and children, and every element found
        // in the disposed widgets is dropped from the expanded set.
        if (item instanceof NodeItem) {
          removed.addAll(internalRemove(item.getParent()));
        } else {
          removed.addAll(internalRemove(item));
        }
      }
    }
    myExpandedElements.removeAll(removed);

    updateLayout();
    // removeSelection runs after disposal, so it only updates the selected list and fires a
    // selection change without restyling the items.
    removeSelection(removedItems);
  }

  public void update(final Object[] elements) {
    update(elements, true);
  }

  public void update(final Object[] elements, final boolean updateLabels) {
    for (Object element : elements) {
      GroupTreeItem item = findItem(myControl, element);
      if (item != null) {
        if (updateLabels) {
          // The freshly built info is passed first, then the element is set back, so the item's
          // data ends as the element, which findItem and getSelection match on.
          item.setData(createGroupTreeInfo(element));
        }
        item.setData(element);
      }
    }
    // Layout is recomputed only when labels changed, since only new label info can change item
    // sizes.
    if (updateLabels) {
      updateLayout();
    }
  }

  public void refresh() {
    // Disposes every widget and forgets all expansion, so after a refresh only the top level is
    // shown.
    Control[] widgets = myControl.getChildren();
    for (Control widget : widgets) {
      internalRemove(widget);
    }

    myExpandedElements.clear();

    if (getContentProvider() != null && getInput() != null) {
      internalAdd(myControl, getContentProvider().getChildren(getInput()));
      myExpandedElements.add(getInput());
      updateLayout();
    }

    GroupTreeItem item = findFirstItem();
    // Selects and reveals the first item. When the tree is empty this passes null, which clears
    // the selection and scrolls to the top.
    internalReveal(item, true, true, true);
  }

  ////////////////////////////////////////////////////////////////////////////
  //  protected methods
  protected void fireOpenEvent(final Object data) {
    // Each listener receives a selection holding the single opened element.
    OpenEvent event = new OpenEvent(this, new StructuredSelection(data));
    for (IOpenListener listener : myOpenListeners) {
      listener.open(event);
    }
  }

  protected void internalAdd(final Control parentWidget, final Object[] childElements) {
    if (!parentWidget.isDisposed()) {
      for (int i = 0; childElements != null && i < childElements.length; i++) {
        // createWidget returns the group composite for nodes, so the children of an expanded
        // element are created inside its group. Recursion follows the expanded set to any depth,
        // and a null array adds nothing.
        Control childWidget = createWidget(parentWidget, childElements[i]);
        if (childWidget != null && isExpanded(childElements[i])) {
          internalAdd(childWidget, getContentProvider().getChildren(childElements[i]));
        }
      }
    }
  }

  protected Collection<Object> internalRemove(final Control widget) {
    // Children are removed depth-first. The returned set holds the data of every disposed widget;
    // group composites carry no data and add nothing.
    if (widget.isDisposed()) {
      return new HashSet<Object>();
    }

    Collection<Object> removed = new HashSet<Object>();
    if (widget instanceof Composite) {
      Control[] children = ((Composite) widget).getChildren();
      for (Control aChildren : children) {
        removed.addAll(internalRemove(aChildren));
      }
    }
    if (widget.getData() != null) {
      removed.add(widget.getData());
    }
    // Removing the widget here keeps mySelectedItems free of disposed items. The data is cleared
    // before disposal.
    mySelectedItems.remove(widget);
    widget.setData(null);
    widget.dispose();
    return removed;
  }

  protected void updateLayout() {
    myControl.layout(true);
    Rectangle size = myScrolledComposite.getClientArea();
    // Width is fixed to the client width and only the height is computed, so content wraps to the
    // visible width and overflow scrolls vertically.
    Point newSize = myControl.computeSize(size.width, SWT.DEFAULT);
    myScrolledComposite.setMinSize(newSize);
  }

  protected GroupTreeItem findItem(final Control root, final Object element) {
    // The input is never an item, so it and null yield null. Otherwise the search is depth-first
    // over widget data using equals and returns the first match in child order.
    if (element == null || element.equals(getInput())) {
      return null;
    }

    if (element.equals(root.getData())) {
      return (GroupTreeItem) root;
    }
    if (root instanceof Composite) {
      Control[] children = ((Composite) root).getChildren();
      for (Control aChildren : children) {
        Control found = findItem(aChildren, element);
        if (found != null) {
          return (GroupTreeItem) found;
        }
      }
    }
    return null;
  }

  //mutation/getters

  public synchronized LinkedList<GroupTreeItem> getSelectedItems() {
    // Returns the live list, not a copy. Callers that change the selection while iterating copy it
    // first.
    return mySelectedItems;
  }

  public synchronized Collection<Object> getExpandedItems() {
    return myExpandedElements;
  }

  //selection helpers

  private synchronized void clearSelection() {
    //remove backgound of selection
    for (GroupTreeItem item : getSelectedItems()) {
      item.setSelected(false);
    }
    mySelectedItems.clear();
    // An event fires even when nothing was selected.
    fireSelectionChanged(new SelectionChangedEvent(this, StructuredSelection.EMPTY));
  }

  private synchronized void addSelected(Collection<GroupTreeItem> added) {
    // Items already selected are dropped from the copy, so duplicates never enter mySelectedItems.
    // The event carries the whole current selection, not just the added items.
    added = new ArrayList<GroupTreeItem>(added);
    added.removeAll(mySelectedItems);
    mySelectedItems.addAll(added);
    ArrayList<Object> data = new ArrayList<Object>(added.size());
    for (GroupTreeItem item : added) {
      if (!item.isDisposed()) {
        item.setSelected(true);
        data.add(item.getData());
      }
    }
    fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
  }

  private void removeSelection(Collection<GroupTreeItem> removed) {
    // Disposed items are removed from the list but not restyled.
    mySelectedItems.removeAll(removed);
    ArrayList<Object> data = new ArrayList<Object>(removed.size());
    for (GroupTreeItem item : removed) {
      if (!item.isDisposed()) {
        item.setSelected(false);
        data.add(item.getData());
      }
    }
    fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
  }

  private void internalReveal(@Nullable final GroupTreeItem item,
                              final boolean select,
                              final boolean keepPreviousSelection,
                              final boolean reveal) {
    // A null item clears the selection unless it is kept, and scrolls to the top.
    if (item == null) {
      if (!keepPreviousSelection) {
        clearSelection();
      }
      myScrolledComposite.setOrigin(0, 0);
      return;
    }

    if (reveal) {
      Point location = item.getLocation();
      // Items sit inside nested group composites, so their position is mapped into myControl
      // coordinates; getLocation alone would be relative to the immediate parent.
      location = myControl.getDisplay().map(item, myControl, 0, 0);
      if (location.y < myScrolledComposite.getOrigin().y) {
        myScrolledComposite.setOrigin(0, location.y);
      } else if ((location.y + item.getSize().y) > (myScrolledComposite.getOrigin().y + myScrolledComposite.getSize().y)) {
        // Scrolls just enough to show the item's bottom edge. Example: item at y 500 with height
        // 20, origin 300 and client height 200 gives distance 520 - 300 - 200 = 20, so the new
        // origin is 320.
        int distance = (location.y + item.getSize().y) -
                       myScrolledComposite.getOrigin().y -
                       myScrolledComposite.getClientArea().height;
        myScrolledComposite.setOrigin(location.x, myScrolledComposite.getOrigin().y + distance);
      }
    }

    if (select) {
      if (!keepPreviousSelection) {
        clearSelection();
      }
      addSelected(Collections.singletonList(item));
    } else {
      // select false removes the item from the selection, which is how Ctrl-click deselects.
      removeSelection(Collections.singletonList(item));
    }

    if (myFocusedItem != null) {
      myFocusedItem.setFocus(false);
    }
    // The item gets the focus mark whether it was selected or deselected.
    item.setFocus(true);
    myFocusedItem = item;

    // Reapplies the focus state so newly selected items match it.
    setEnabled(myIsEnabled);
  }

  //find navigation helpers
  private GroupTreeItem findFirstItem() {
    // Looks only at the first top-level widget: an item is returned directly, and for a group
    // composite its header, the group's first child, is returned. An empty tree gives null.
    Control[] children = myControl.getChildren();
    if (children.length > 0 && children[0] instanceof Composite) {
      if (children[0] instanceof GroupTreeItem) {
        return (GroupTreeItem) children[0];
      } else {
        Composite child = (Composite) children[0];
        if (child.getChildren().length > 0 && child.getChildren()[0] instanceof GroupTreeItem) {
          return (GroupTreeItem) child.getChildren()[0];
        }
      }
    }
    return null;
  }

  private GroupTreeItem findLastItem() {
    // Mirrors findFirstItem. For a group, the last direct child is returned only if it is an item,
    // otherwise the result is null.
    Control[] children = myControl.getChildren();
    if (children.length > 0 && children[children.length - 1] instanceof Composite) {
      if (children[children.length - 1] instanceof GroupTreeItem) {
        return (GroupTreeItem) children[children.length - 1];
      } else {
        Composite child = (Composite) children[children.length - 1];
        if (child.getChildren().length > 0 && child.getChildren()[child.getChildren().length - 1] instanceof GroupTreeItem) {
          return (GroupTreeItem) child.getChildren()[child.getChildren().length - 1];
        }
      }
    }
    return null;
  }

  private GroupTreeItem findNextItem(final GroupTreeItem item) {
    // Tries the next widget in the same composite first. Failing that, it takes the first child of
    // the parent's next sibling, which for a group composite is its header.
    Control nextSibling = findSibling(item, true);
    if (nextSibling != null) {
      return (GroupTreeItem) nextSibling;
    }
    Control parentSibling = findSibling(item.getParent(), true);
    if (parentSibling != null) {
      return (GroupTreeItem) ((Composite) parentSibling).getChildren()[0];
    }
    return null;
  }

  private GroupTreeItem findPreviousItem(final GroupTreeItem item) {
    // Tries the previous widget in the same composite first. Failing that, it takes the last child
    // of the parent's previous sibling.
    Control prevSibling = findSibling(item, false);
    if (prevSibling != null) {
      return (GroupTreeItem) prevSibling;
    }
    Control parentSibling = findSibling(item.getParent(), false);
    if (parentSibling != null) {
      Control[] children = ((Composite) parentSibling).getChildren();
      return (GroupTreeItem) children[children.length - 1];
    }
    return null;
  }

  private Control findSibling(final Control control, final boolean next) {
    // Siblings are matched by identity. The result is null when the control is first or last in
    // the given direction.
    Composite parent = control.getParent();
    Control[] siblings = parent.getChildren();
    for (int i = 0; i < siblings.length; i++) {
      if (siblings[i] == control) {
        if (next ? i + 1 < siblings.length : i - 1 >= 0) {
          return siblings[next ? i + 1 : i - 1];
        }
      }
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////////////////
  //  template method creates a widget for the given element and adds it to the tree
  protected Control createWidget(final Control parent, final Object element) {
    // Elements with children become group composites. All others become leaf items created by
    // NodeFactory with the flag false.
    if (parent.isDisposed()) {
      return null;
    }
    if (getContentProvider().hasChildren(element)) {
      return createGroupWidget(parent, element);
    }

    final LeafItem label = (LeafItem) NodeFactory.createNode((Composite) parent, element, createGroupTreeInfo(element), false);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.grabExcessHorizontalSpace = true;
    label.setLayoutData(gd);
    FormToolkit toolkit = Activator.getDefault().getFormToolkit(parent.getDisplay());
    label.setBackground(toolkit.getColors().getBackground());

    // Routing the item's events to this viewer, and setting the element as its data, is what lets
    // handleEvent and findItem work with it.
    label.setEventTarget(this);
    label.setData(element);

    return label;
  }

  protected Control createGroupWidget(final Control parent, final Object element) {
    if (parent.isDisposed()) {
      return null;
    }
    // NO_FOCUS keeps the group composite from taking keyboard focus. The zero margins and spacing
    // match the inner composite, so nesting adds no gaps.
    Composite group = new Composite((Composite) parent, SWT.NO_FOCUS);
    GridLayout l = new GridLayout(1, false);
    l.marginHeight = 0;
    l.marginWidth = 0;
    l.horizontalSpacing = 0;
    l.verticalSpacing = 0;
    group.setLayout(l);

    FormToolkit toolkit = Activator.getDefault().getFormToolkit(parent.getDisplay());

    GroupTreeItem label;
    // The header is created first, so it is the group's first child, which findFirstItem and
    // setCollapsed rely on. The group composite itself is returned so internalAdd nests the
    // children inside it.
    label = NodeFactory.createNode(group, element, createGroupTreeInfo(element), true);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.grabExcessHorizontalSpace = true;
    label.setLayoutData(gd);
    label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
    label.setBackground(toolkit.getColors().getBackground());
    label.setEventTarget(this);
    label.setData(element);

    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return group;
  }

  private GroupTreeItemInfo createGroupTreeInfo(final Object object) {
    // An IGroupTreeLabelProvider fills the whole info. A plain label provider supplies text and
    // image, with the font and colour taken from the inner composite, and without any label
    // provider the element's toString() is used as the title.
    GroupTreeItemInfo info = new GroupTreeItemInfo();
    if (getLabelProvider() instanceof IGroupTreeLabelProvider) {
      ((IGroupTreeLabelProvider) getLabelProvider()).fillElementInfo(object, info);
    } else if (getLabelProvider() != null) {
      info.title = getLabelProvider().getText(object);
      info.titleFont = myControl.getFont();
      info.titleColor = myControl.getForeground();
      info.image = getLabelProvider().getImage(object);
    } else {
      info.title = object.toString();
      info.titleFont = myControl.getFont();
      info.titleColor = myControl.getForeground();
    }

    return info;
  }

  private void disposeToolTip() {
    // Safe to call repeatedly: after closing, the field is null and later calls do nothing.
    if (myToolTipShell != null) {
      myToolTipShell.close();
      myToolTipShell.dispose();
      myToolTipShell = null;
    }
  }

  private void createToolTipShell(final Event event) {
    disposeToolTip();
    if (!(event.widget instanceof GroupTreeItem)) {
      return;
    }

    GroupTreeItem item = (GroupTreeItem) event.widget;
    GroupTreeItemInfo info = ((GroupTreeItem) event.widget).getInfo();

    if (info == null || info.tooltip == null) {
      return;
    }

    // A tooltip appears only when the item has tooltip text and either its title is shortened or
    // the tooltip differs from the title.
    if (!item.isShortened() && info.tooltip.equals(info.title)) {
      return;
    }

    Shell parentShell = getControl().getShell();
    myToolTipShell = new Shell(parentShell, SWT.TOOL | SWT.ON_TOP | SWT.NO_FOCUS);
    GridLayout layout = new GridLayout(1, false);
    layout.horizontalSpacing = 0;
    layout.verticalSpacing = 4;
    layout.marginHeight = 2;
    layout.marginWidth = 4;
    myToolTipShell.setLayout(layout);
    myToolTipShell.setBackground(parentShell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));

    Label title = new Label(myToolTipShell, SWT.NONE);
    title.setText(info.title != null ? info.title : info.message);
    title.setFont(info.titleFont);
    title.setBackground(myToolTipShell.getBackground());
    title.setForeground(parentShell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
    title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // A blank tooltip shows only the title line, without a body.
    if (info.tooltip.trim().length() != 0) {
      final StyledText styledText = new StyledText(myToolTipShell, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
      String text = info.tooltip;
      styledText.setIndent(0);
      styledText.setCaret(null);
      styledText.setText(text);
      styledText.setBackground(myToolTipShell.getBackground());
      styledText.setForeground(parentShell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
      styledText.setLineSpacing(3);
      styledText.setLayoutData(new GridData(GridData.FILL_BOTH));
      styledText.setFont(info.messageFont);
    }

    Point location = ((Control) event.widget).toDisplay(event.x, event.y);
    Point[] sizes = parentShell.getDisplay().getCursorSizes();
    // The tooltip opens one cursor height below the pointer, or 16 pixels if the display reports
    // no cursor sizes.
    int verticalGap = sizes != null && sizes.length > 0 ? sizes[0].y : 16;
    myToolTipShell.setLocation(location.x, location.y + verticalGap);
    myToolTipShell.pack();
    myToolTipShell.setVisible(true);
  }

  public Control getMenuControl() {
    // Menus must be attached to the inner composite, because a right click in handleEvent opens
    // myControl's menu.
    return myControl;
  }

  public ScrolledComposite getScrolledComposite() {
    return myScrolledComposite;
  }

}
