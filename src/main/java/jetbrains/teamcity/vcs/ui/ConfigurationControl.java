/*
 * Shows build projects and their build configurations as a checkable tree inside a bordered pane,
 * with a toolbar, a clear button and a counter label. setInput supplies a map whose keys become
 * top-level project nodes and whose values become their child configuration nodes. Every change to
 * the checked set is sent to the registered listeners as a selection event holding the checked
 * elements, and then the counter label is refreshed. A synchronized customization map, keyed by
 * build type id, is loaded from preferences on construction. That same map is handed to the
 * customize and clean actions and to the label provider, so all of them read and write one shared
 * state.
 */
package jetbrains.teamcity.vcs.ui;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.core.remote.RemoteRunPreferencesHelper;
import jetbrains.teamcity.ui.StatusUtil;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.CleanCustomizationAction;
import jetbrains.teamcity.ui.actions.CustomizeAction;

import org.eclipse.compare.CompareViewerPane;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.themes.ITheme;
import org.osgi.service.prefs.BackingStoreException;

class ConfigurationControl {

  /**
   * Serves only as the source of events fired by notifyCheckedChanged. Listeners read the checked
   * elements from the event's selection, because this provider ignores every call and always
   * reports the empty selection.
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

  private Composite myComposite;
  private ContainerCheckedTreeViewer myViewer;
  /**
   * Passed by reference to both actions and to the label provider, so edits made by the actions
   * show up in labels and counts without copying.
   */
  private final Map<String, RemoteRunCustomData> myCustomizationHolder = Collections.synchronizedMap(new HashMap<String, RemoteRunCustomData>());
  private Map<BuildProject, Collection<BuildType>> myConfigurations;
  private Label myCounterLabel;
  /**
   * Being a set, registering the same listener twice keeps one entry, and notification order is
   * not defined.
   */
  private final HashSet<ISelectionChangedListener> listeners = new HashSet<ISelectionChangedListener>();
  private CustomizeAction myCustomizeAction;
  private CleanCustomizationAction myCleanCustomizationAction;
  private ToolBarManager myToolbarManager;
  private CompareViewerPane myBody;

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    listeners.add(listener);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    listeners.remove(listener);
  }

  /**
   * Loads saved customizations before any widget or action exists; the public constructor calls
   * this() first so the label provider and actions start with the loaded data. On
   * BackingStoreException the error is only logged, and the control goes on with whatever the
   * holder then contains.
   */
  private ConfigurationControl() {
    try {
      new RemoteRunPreferencesHelper(Platform.getPreferencesService()).load(myCustomizationHolder);
    } catch (BackingStoreException e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
    }
  }

  public void setText(String text){
    myBody.setText(text);
  }
  public ConfigurationControl(Composite parent, int style) {
    this();
    myComposite = new Composite(parent, style);
    myComposite.setLayout(new GridLayout(1, false));
    myComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    myBody = new CompareViewerPane(myComposite, SWT.BORDER | SWT.FLAT);
    GridData layoutData = new GridData(GridData.FILL_BOTH);
    myBody.setLayoutData(layoutData);


    myViewer = new ContainerCheckedTreeViewer(myBody, SWT.MULTI) {
      // checking the whole input (the tree itself) checks every real item below it
      @Override
      public boolean setSubtreeChecked(Object element, boolean state) {
        // For the viewer input, internalExpand yields the Tree itself, so every item under it is
        // walked here; any other element uses the inherited behavior.
        final Widget widget = internalExpand(element, false);
        if (widget instanceof Tree) {
          Tree tree = (Tree) widget;
          setCheckedChildren(tree, state);
          return true;
        } else {
          return super.setSubtreeChecked(element, state);
        }
      }

      // Creates child items before reading them so collapsed nodes are checked too, skips items
      // not bound to an element, and recurses into each TreeItem.
      private void setCheckedChildren(Widget item, boolean state) {
        createChildren(item);
        final Item[] items = getChildren(item);
        if (items != null) {
          for (Item it : items) {
            if (it.getData() != null) {
              if (it instanceof TreeItem) {
                TreeItem treeItem = (TreeItem) it;
                treeItem.setChecked(state);
                setCheckedChildren(treeItem, state);
              }
            }
          }
        }
      }
    };
    myViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    myBody.setContent(myViewer.getControl());
    myViewer.setContentProvider(new BuildProjectsContentProvider());
    myViewer.setLabelProvider(getLabelProvider());
    myViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        // Runs the customize action after the double-click event has finished, and only if it is
        // enabled at that moment.
        parent.getShell().getDisplay().asyncExec(new Runnable() {
          public void run() {
            if (myCustomizeAction.isEnabled()) {
              myCustomizeAction.run();
            }
          }
        });
      }
    });
    // Every check change made in the tree reaches the listeners and the counter through this
    // single path.
    myViewer.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
        notifyCheckedChanged();
      }
    });
    Composite buttonsComposite = new Composite(myComposite, SWT.NONE);
    buttonsComposite.setLayout(new GridLayout(3, false));
    buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Button clearButton = new Button(buttonsComposite, SWT.PUSH);
    clearButton.setText(Messages.ConfigurationControl_clear_action_name);
    clearButton.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      // Unchecks everything from the input root (via the override above), clears all
      // customizations, and only then notifies, so listeners and the counter see both changes at
      // once.
      public void widgetSelected(SelectionEvent e) {
        myViewer.setSubtreeChecked(myViewer.getInput(), false);
        myCleanCustomizationAction.cleanAll();
        notifyCheckedChanged();
      }
    });
    UIUtil.setButtonLayoutData(clearButton);
    // Fills the middle of the three columns, pushing the counter label to the right edge.
    Label spacer = new Label(buttonsComposite, SWT.NONE);
    spacer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    myCounterLabel = new Label(buttonsComposite, SWT.NONE);
    myCounterLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

    // Re-counts after each run, because changing a customization fires no check event that would
    // otherwise refresh the label.
    myCustomizeAction = new CustomizeAction(parent.getShell(), myCustomizationHolder) {

      public void run() {
        super.run();
        updateCounters();
      }
    };
    // As a selection listener, the action follows the current tree selection.
    myViewer.addSelectionChangedListener(myCustomizeAction);
    myCleanCustomizationAction = new CleanCustomizationAction(parent.getShell(), myCustomizationHolder) {

      public void run() {
        super.run();
        updateCounters();
      }
    };
    myViewer.addSelectionChangedListener(myCleanCustomizationAction);

    // The toolbar control is created only after both actions are added; update(true) forces it to
    // reflect them.
    myToolbarManager = CompareViewerPane.getToolBarManager(myBody);
    myToolbarManager.add(myCustomizeAction);
    myToolbarManager.add(myCleanCustomizationAction);
    myToolbarManager.createControl(myBody);
    myToolbarManager.update(true);
  }

  public ToolBarManager getToolbarManager() {
    return myToolbarManager;
  }

  /**
   * Formats the pattern with two arguments, the number of checked build types and the number of
   * customized ones; for example, 3 checked and 1 customized pass 3 and 1. The parent is laid out
   * again because the text width can change.
   */
  private void updateCounters(final Object[] checkedElements) {
    myCounterLabel.setText(MessageFormat.format(Messages.ConfigurationControl_counter_pattern,
            getSelectedConfigurations().size(), getCustomizedConfigurationCount()));
    myCounterLabel.getParent().layout(true);
  }

  private void updateCounters() {
    updateCounters(myViewer.getCheckedElements());
  }

  /**
   * Takes the checked elements once for the event. SafeRunner handles an exception from a
   * listener, which stops the remaining listeners in the loop, but the counter update after it
   * still runs.
   */
  private void notifyCheckedChanged() {
    final Object[] checkedElements = myViewer.getCheckedElements();
    SafeRunner.run(new SafeRunnable() {
      public void run() throws Exception {
        final SelectionChangedEvent event = new SelectionChangedEvent(EMPTY_SELECTION_PROVIDER, new StructuredSelection(
                checkedElements));

        for (ISelectionChangedListener listener : listeners) {
          listener.selectionChanged(event);
        }
      }
    });
    updateCounters(checkedElements);
  }

  /**
   * Looks only at second-level items, the children of each project item, and counts a build type
   * whenever the holder has a non-null entry for its id, even if that entry is empty. For example,
   * two projects with 2 and 3 configurations, where one id is in the holder, give 1. Items must
   * already exist, which expandAll in setInput ensures.
   */
  private int getCustomizedConfigurationCount() {
    int counter = 0;
    TreeItem[] rootItems = myViewer.getTree().getItems();
    for (TreeItem rootItem : rootItems) {
      for (TreeItem item : rootItem.getItems()) {
        if (item.getData() instanceof BuildType) {
          String typeId = ((BuildType) item.getData()).getBuildTypeId();
          if (myCustomizationHolder.get(typeId) != null) {
            counter++;
          }
        }
      }
    }
    return counter;
  }


  /**
   * Expanding everything creates all tree items, so the counter scan and recursive checking can
   * reach them; notifying afterwards brings listeners and the counter in line with the new tree.
   */
  public void setInput(Map<BuildProject, Collection<BuildType>> configurations) {
    myConfigurations = configurations;
    myViewer.setInput(myConfigurations);
    myViewer.expandAll();
    notifyCheckedChanged();

  }

  public Composite getControl() {
    return myComposite;
  }

  /**
   * Tries the styled provider first. If building it throws anything, including errors, it falls
   * back to the base provider wrapped with the workbench label decorator.
   */
  IBaseLabelProvider getLabelProvider() {
    try {
      return new AgentStyledLabelProvider(myCustomizationHolder);
    } catch (Throwable t) {
      return new DecoratingLabelProvider(new AgentBaseLabelProvider(myCustomizationHolder), PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator());
    }
  }

  /**
   * Projects show their status image and name, and build types their own image and name. The theme
   * font and colour for customized build types apply only while the preference is on.
   */
  private static class AgentBaseLabelProvider extends LabelProvider implements IFontProvider, IColorProvider {

    private final Map<String, RemoteRunCustomData> myCustomDataHolder;
    private final Font myAgenFont;
    private final Color myAgenColor;
    private final boolean isColorAndFontEnabled;

    public AgentBaseLabelProvider(Map<String, RemoteRunCustomData> myCustomizationHolder) {
      this.myCustomDataHolder = myCustomizationHolder;
      IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
      // Read once here, so a later change to the preference affects only providers created
      // afterwards.
      isColorAndFontEnabled = preferenceStore.getBoolean("remote_run_agent_decoration_color_and_font");

      ITheme current = Activator.getDefault().getWorkbench().getThemeManager().getCurrentTheme();
      myAgenFont = current.getFontRegistry().get("jetbrains.teamcity.ui.fontsandcolors.font.agent");
      myAgenColor = current.getColorRegistry().get("jetbrains.teamcity.ui.fontsandcolors.color.agent");
    }

    public Image getImage(Object element) {
      if (element instanceof BuildProject) {
        return StatusUtil.getImage(((BuildProject) element).getStatus());
      } else if (element instanceof BuildType) {
        return StatusUtil.getImage((BuildType) element);
      }
      return super.getImage(element);
    }

    public String getText(Object element) {
      if (element instanceof BuildProject) {
        return ((BuildProject) element).getName();
      } else if (element instanceof BuildType) {
        return ((BuildType) element).getName();
      }
      return super.getText(element);
    }

    /**
     * Needs customization data that is present and non-empty; a null result leaves the viewer's
     * default font.
     */
    public Font getFont(Object element) {
      if (isColorAndFontEnabled) {
        if (element instanceof BuildType) {
          RemoteRunCustomData customData = myCustomDataHolder.get(((BuildType) element).getBuildTypeId());
          if (customData != null && !customData.isEmpty()) {
            return myAgenFont;
          }
        }
      }
      return null;
    }

    public Color getBackground(Object element) {
      return null;
    }

    /**
     * Unlike getFont, any key in the holder qualifies, even one mapped to empty or null data.
     */
    public Color getForeground(Object element) {
      if (isColorAndFontEnabled) {
        if (element instanceof BuildType) {
          if (myCustomDataHolder.containsKey(((BuildType) element).getBuildTypeId())) {
            return myAgenColor;
          }
        }
      }
      return null;
    }

  }

  /**
   * Maps the input map to its project keys, and each project to its build type collection; build
   * types are leaves.
   */
  private static class BuildProjectsContentProvider implements ITreeContentProvider {

    private Map<BuildProject, Collection<BuildType>> myInput;

    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof Map) {
        // Top-level order follows the map's key-set iteration order.
        return ((Map) parentElement).keySet().toArray();
      } else if (parentElement instanceof BuildProject) {
        // Looks the project up in the map captured by inputChanged.
        return myInput.get(parentElement).toArray();
      }
      return null;
    }

    /**
     * Finds a build type's project by a linear search on project id, returning null when none
     * matches; a project's parent is the input map itself.
     */
    public Object getParent(Object element) {
      if (element instanceof BuildType) {
        String parentID = ((BuildType) element).getProjectId();
        for (BuildProject project : myInput.keySet()) {
          if (project.getProjectId().equals(parentID))
            return project;
        }
      } else if (element instanceof BuildProject) {
        return myInput;
      }
      return null;
    }

    /**
     * True for every project, even one whose collection is empty.
     */
    public boolean hasChildren(Object element) {
      return element instanceof Map || element instanceof BuildProject;
    }

    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // Input that is not a Map leaves the previously stored map in place.
      if(newInput instanceof Map)
        myInput = (Map)newInput;
    }
  }

  /**
   * syncExec lets this be called from any thread; on the UI thread it runs at once. Only BuildType
   * elements are collected, so checked project nodes are left out.
   */
  public Collection<BuildType> getSelectedConfigurations(){
    final HashSet<BuildType> result = new HashSet<BuildType>();
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        for (Object element : myViewer.getCheckedElements()) {
          if (element instanceof BuildType) {
            result.add((BuildType) element);
          }
        }
      }
    });
    return result; 
  }
  /**
   * Checks exactly the given configurations and unchecks all others on the UI thread, then
   * notifies listeners and refreshes the counter.
   */
  public void setSelectedConfigurations(final Collection<BuildType> selected){
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        myViewer.setCheckedElements(selected.toArray(new BuildType[selected.size()]));
        notifyCheckedChanged();
      }
    });
    
  }
}
