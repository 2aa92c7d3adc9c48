/*
 * A workbench view that hosts a synchronize page for a TCModelParticipant and acts as that page's
 * own site, so the page's action bars, selection provider, shell and key bindings all come from
 * the view's site. createPartControl builds the content through initContent and setupVcsPageTo,
 * reusing the memento from init for the participant and putting an empty XML stub in its place
 * when none was given. The view registers with the ShelveManager singleton when constructed and
 * unregisters in dispose. Each shelve change reruns updateContentDescription, so the header tells
 * the user whether anything is shelved.
 */
package jetbrains.teamcity.vcs.ui;

import java.io.StringReader;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.shelve.IShelveListener;
import jetbrains.teamcity.core.shelve.ShelveChangedEvent;
import jetbrains.teamcity.core.shelve.ShelveManager;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.RefreshParticipantAction;
import jetbrains.teamcity.vcs.ui.synchronize.TCModelParticipant;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.internal.ui.synchronize.SynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.ISynchronizePageSite;
import org.eclipse.team.ui.synchronize.SynchronizePageActionGroup;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.jetbrains.annotations.NotNull;

public class TCSubscriberView extends ViewPart implements ISynchronizePageSite, IShelveListener {
  
  public final static String VIEW_ID = "jetbrains.teamcity.ui.RemoteRunView";

  /**
   * The page displayed to the user
   */
  private IPageBookViewPage myCurrentPage;

  /**
   * The participant being dislayed by this view.
   */
  private TCModelParticipant myParticipant;

  /**
   * The layout used in this view
   */
  private StackLayout myLayout;

  /**
   * The view's parent composite
   */
  private Composite myParent;
  
  /**
   * Created in setupVcsPageTo, so getConfig returns null until createPartControl has built the
   * content without failing.
   */
  private ISynchronizePageConfiguration myConfig;
  /**
   * Set from init, replaced by a stub when null, and overwritten with every memento passed to
   * saveState.
   */
  private IMemento myMemento;

  public ISynchronizePageConfiguration getConfig() {
    return myConfig;
  }

  public TCSubscriberView() {
    // The view registers before init or createPartControl runs, so a shelve event can arrive
    // early; the handler only changes the content description and never touches the page.
    ShelveManager.getInstance().addListener(this);
  }
  
  @Override
  public void dispose() {
    // The view unregisters first, so later shelve events no longer schedule work on a disposed
    // view.
    ShelveManager.getInstance().removeListener(this);
    if (myCurrentPage != null) {
      myCurrentPage.dispose();
    }
    if (myParticipant != null) {
      myParticipant.dispose();
    }
    super.dispose();
  }
  
  private void initContent(Composite parent) throws CoreException {
    // register busy indicator
    IWorkbenchSiteProgressService progress = getSite().getAdapter(IWorkbenchSiteProgressService.class);
    if (progress != null) {
      progress.showBusyForFamily(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION);
    }

    Composite vcsChangesPane = new Composite(parent, SWT.BORDER);
    GridLayout vcsChangeLayout = new GridLayout();
    vcsChangeLayout.marginHeight = 0;
    vcsChangeLayout.marginWidth = 0;
    vcsChangesPane.setLayout(vcsChangeLayout);
    
    // The page is built inside this bordered pane, not directly in the view's parent.
    setupVcsPageTo(vcsChangesPane);
    // This sets the header once from the current shelve state; after that only shelveChanged
    // updates it.
    updateContentDescription();
  }

  private void setFocusedElement() {
    // setFocus has already checked that myCurrentPage is non-null, but the control itself can
    // still be null here.
    Control control = myCurrentPage.getControl();
    if (control != null && !control.isDisposed()) {
      control.setFocus();
    }
  }
  
  /**
   * The order matters: the participant is initialised before it creates the configuration, the
   * site is set before the page is created, and the control exists before it becomes the stack's
   * top control.
   */
  private void setupVcsPageTo(Composite parent) throws WorkbenchException {
    myLayout = new StackLayout();
    parent.setLayout(myLayout);

    myParticipant = new TCModelParticipant();

    // null memento can be passed in
    if (myMemento == null) {
      // The stub is an XML document with an empty root, so participant.init always gets a non-null
      // memento.
      myMemento = XMLMemento.createReadRoot(new StringReader(
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><dummy></dummy>")); //$NON-NLS-1$
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("%s: IMemento stub created", getClass().getSimpleName()));
    }
    myParticipant.init(myParticipant.getSecondaryId(), myMemento);

    myConfig = myParticipant.createPageConfiguration();
    ((SynchronizePageConfiguration)myConfig).setSite(this);
    // The group adds the refresh action to the toolbar once the configuration initialises it.
    myConfig.addActionContribution(new RefreshParticipantActionGroup());
    myCurrentPage = myParticipant.createPage(myConfig);
    myCurrentPage.createControl(parent);
    // A StackLayout shows only its topControl, so the page stays invisible until this is set.
    myLayout.topControl = myCurrentPage.getControl();

    myCurrentPage.setActionBars(getViewSite().getActionBars());
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IViewPart#init(org.eclipse.ui.IViewSite,
   * org.eclipse.ui.IMemento)
   */
  @Override
  public void init(IViewSite site, IMemento memento) throws PartInitException {
    super.init(site, memento);
    // The memento is kept for setupVcsPageTo, which runs later from createPartControl; it may be
    // null.
    myMemento = memento;
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.ui.part.ViewPart#saveState(org.eclipse.ui.IMemento)
   */
  @Override
  public void saveState(IMemento memento) {
    myMemento = memento;
    // The participant writes state only if it was created, which means createPartControl got far
    // enough.
    if (memento != null && myParticipant != null) {
      myParticipant.saveState(memento);
    }

    super.saveState(memento);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite
   * )
   */
  public void createPartControl(Composite parent) {
    // A failure while building the content is logged and swallowed, so the view can open empty
    // with myCurrentPage still null; the help context is registered either way.
    try {
      myParent = parent;
      initContent(myParent);
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e);
    }
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
      "jetbrains.teamcity.help.remoteRunView");
  }

  public void setFocus() {
    // This guards against a call before the content is built or after a failed build.
    if (myCurrentPage != null && !myCurrentPage.getControl().isDisposed()) {
      setFocusedElement();
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.team.ui.synchronize.ISynchronizePageSite#getActionBars()
   */
  public IActionBars getActionBars() {
    return getViewSite().getActionBars();
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.team.ui.synchronize.ISynchronizePageSite#getKeyBindingService()
   */
  public IKeyBindingService getKeyBindingService() {
    return getViewSite().getKeyBindingService();
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.team.ui.synchronize.ISynchronizePageSite#getPageSettings()
   */
  public IDialogSettings getPageSettings() {
    // The page settings are the plugin's shared dialog settings, not a section specific to this
    // view.
    return Activator.getDefault().getDialogSettings();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.team.ui.synchronize.ISynchronizePageSite#getPart()
   */
  public IWorkbenchPart getPart() {
    return getSite().getPart();
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.team.ui.synchronize.ISynchronizePageSite#getSelectionProvider()
   */
  public ISelectionProvider getSelectionProvider() {
    return getViewSite().getSelectionProvider();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.team.ui.synchronize.ISynchronizePageSite#getShell()
   */
  public Shell getShell() {
    return getViewSite().getShell();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.team.ui.synchronize.ISynchronizePageSite#getWorkbenchSite()
   */
  public IWorkbenchSite getWorkbenchSite() {
    return getSite();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.team.ui.synchronize.ISynchronizePageSite#isModal()
   */
  public boolean isModal() {
    // The page lives in a view, not in a dialog.
    return false;
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.team.ui.synchronize.ISynchronizePageSite#setSelectionProvider(org.eclipse.jface
   * .viewers.ISelectionProvider)
   */
  public void setSelectionProvider(ISelectionProvider provider) {
    getViewSite().setSelectionProvider(provider);
  }

  private class RefreshParticipantActionGroup extends SynchronizePageActionGroup {
    @Override
    public void initialize(ISynchronizePageConfiguration configuration) {
      super.initialize(configuration);
      // The refresh action joins the synchronize group of the toolbar menu for this configuration.
      appendToGroup(ISynchronizePageConfiguration.P_TOOLBAR_MENU, ISynchronizePageConfiguration.SYNCHRONIZE_GROUP, new RefreshParticipantAction(configuration));
    }
  }

  public void shelveChanged(@NotNull ShelveChangedEvent event) {
    // The update goes through UIUtil.execUI because setContentDescription changes the view's
    // widgets.
    UIUtil.execUI(new Runnable() {
      public void run() {
        updateContentDescription();
      }
    }, true);
  }

  private void updateContentDescription() {
    // The description is blank only when the default change set has no members and at most one
    // change set exists. For example, an empty default set plus a second change set gives a count
    // of 2 and shows the notice, and so does one member in the default set.
    if (ShelveManager.getInstance().getDefaultChangeSet().members().isEmpty() && ShelveManager.getInstance().getChangeSets().size() <= 1) {
      this.setContentDescription("");
    } else {
      this.setContentDescription("You have Shelved Resources. See \"TeamCity Shelf\" view for more detail.");
    }

  }

  @Override
  public String getContentDescription() {
    // This only delegates to the superclass.
    return super.getContentDescription();
  }

}
