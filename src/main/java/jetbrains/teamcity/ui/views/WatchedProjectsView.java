package jetbrains.teamcity.ui.views;

import jetbrains.buildServer.TeamServerSummary;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.ui.actions.OpenBuildURLAction;
import jetbrains.teamcity.ui.actions.TeamCityDataScopeAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The watched projects: the projects and build configurations the user watches on the server, with their status,
 * investigations and running builds. The details part beside the tree ({@link BuildTypeDetailsControl}) shows the
 * running and latest builds of the selected configuration, with their log, errors, tests, stop and open-in-browser
 * actions. Running a build, investigations and opening in the browser are commands contributed to the view's toolbar
 * and context menu; the toolbar's toggle filters the tree to the configurations of the open projects.
 */
public class WatchedProjectsView extends AbstractTreeViewer {

  public static final String VIEW_ID = Constants.Views.WATCHED_PROJECTS;

  /**
   * The details object lives as long as the view; its widgets are made only in
   * createPropertiesControl.
   */
  private final BuildTypeDetailsControl myDetailsControl = new BuildTypeDetailsControl();
  /**
   * Stays null until createPropertiesControl runs, hence the check in dispose.
   */
  private ToolBarManager myDetailsToolbar;

  @Override
  protected ProjectTreeNode createInput() {
    // The tree is built from the summary the snapshot holds now.
    final TeamServerSummary summary = getSnapshot().getSummaryProvider().getSummary();
    return getModelFactory().createProjectTree(summary);
  }

  @Override
  protected ILabelProvider createLabelProvider() {
    return new ProjectTreeLabelProvider(getViewSite().getShell().getDisplay());
  }

  @Override
  protected void createChildPartControl(final Composite parent) {
    // the tree and the details part fill the view
  }

  @Override
  protected Control createPropertiesControl(final FormToolkit toolkit, final Composite parent) {
    final Composite container = toolkit.createComposite(parent);
    final GridLayout layout = new GridLayout(1, false);
    // No vertical spacing, so the toolbar sits directly above the details.
    layout.verticalSpacing = 0;
    container.setLayout(layout);

    myDetailsToolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
    final ToolBar toolbar = myDetailsToolbar.createControl(container);
    toolkit.adapt(toolbar);
    // The toolbar is right-aligned and takes only width; the details below fill the rest.
    toolbar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));

    myDetailsControl.createControl(toolkit, container);
    myDetailsControl.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Filled as soon as it exists, so the toolbar is set up before any selection.
    myDetailsControl.updateToolbar(myDetailsToolbar);
    return container;
  }

  @Override
  protected void updateSelection(final ISelection selection) {
    super.updateSelection(selection);
    // Details are shown only for exactly one selected element. No selection, or several elements,
    // clears them with null.
    if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
      myDetailsControl.update(((IStructuredSelection) selection).getFirstElement());
    } else {
      myDetailsControl.update(null);
    }
    // Updated after the details, so the toolbar reflects the element just shown.
    myDetailsControl.updateToolbar(myDetailsToolbar);
  }

  @Override
  protected void initToolbar(final IToolBarManager toolbar) {
    // The data scope action comes first, then a separator, then the inherited toolbar items.
    toolbar.add(TeamCityDataScopeAction.getDefault());
    toolbar.add(new Separator());
    super.initToolbar(toolbar);
  }

  /**
   * A double-click on a configuration opens its page in the browser.
   */
  public void open(final OpenEvent event) {
    // Only the first selected element counts; nodes that are not configurations do nothing.
    final Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
    if (selected instanceof ProjectTreeBuildTypeNode) {
      new OpenBuildURLAction(((ProjectTreeBuildTypeNode) selected).getURL()).run();
    }
  }

  @Override
  protected String getContextHelpID() {
    return "jetbrains.teamcity.help.watchedProjectsView"; //$NON-NLS-1$
  }

  @Override
  public void dispose() {
    // The details and their toolbar are disposed before the base view.
    myDetailsControl.dispose();
    if (myDetailsToolbar != null) {
      myDetailsToolbar.dispose();
    }
    super.dispose();
  }
}
