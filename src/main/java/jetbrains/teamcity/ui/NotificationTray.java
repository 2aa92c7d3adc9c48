/*
 * Shows a small always-on-top popup in the bottom-right corner of the screen that stacks
 * notification entries, each with an icon, a bold title, message text and optional link actions.
 * getTray keeps one shared instance, building it through create, and callers then pass entries to
 * show, which replaces any control already shown for the same entry, resizes and repositions the
 * shell, and restarts a ten-second autohide timer. When the timer fires and the tray lacks focus,
 * entries marked autohide are removed on the UI thread, or the whole tray is disposed when every
 * entry is marked. Focus listeners on the shell, the form body and each message text track focus,
 * which both blocks autohide and colours the header.
 */
package jetbrains.teamcity.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class NotificationTray
{
  /**
   * Time in milliseconds to autohide the tray.
   */
  private static final long TIMEOUT = 10000;

  /**
   * The one tray handed out by getTray, replaced only after the current one is disposed, so every
   * caller shares the same popup while it is open.
   */
  private static NotificationTray ourOpenedTray;

  private Shell myShell;
  private final Shell myParentShell;
  private FormToolkit myToolkit;
  private ScrolledForm myForm;
  private Color myBackground;

  /**
   * Maps each shown entry to the composite built for it by add; because entries are hash keys, an
   * equal entry shown again replaces its old control instead of adding a second one.
   */
  private final HashMap<ITrayEntry, Control> myEntryToControlMap = new HashMap<ITrayEntry, Control>();
  private FocusListener myFocusListener;
  /**
   * Written by the focus listener and read by both the autohide runnable and the header paint
   * listener; while it is true the tray is never autohidden.
   */
  private boolean hasFocus;
  private Composite myTrayHeader;
  /**
   * Stays null until autohide is first enabled; created as a daemon timer, so it does not keep the
   * JVM running.
   */
  private Timer myAutohideTimer;

  NotificationTray(final Shell shell)
  {
    myParentShell = shell;
  }

  /**
   * Must run once before show or hide, since it creates the shell, toolkit and form that they use;
   * it returns this so getTray can chain it after the constructor.
   */
  public NotificationTray create()
  {
    myShell = new Shell(myParentShell, SWT.ON_TOP | SWT.TOOL);
    myBackground = myShell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
    myShell.setBackground(myBackground);
    myToolkit = new FormToolkit(myShell.getDisplay());
    myToolkit.setBackground(myBackground);
    myShell.setLayout(new GridLayout(1, false));
    // Runs after setLayout because makeEmptyBorderSpaces only touches a GridLayout; the result is
    // that the header and form sit flush against the shell edges.
    makeEmptyBorderSpaces(myShell);

    // The header is built in its own fresh composite, and its close button disposes the whole
    // tray, including the autohide timer.
    setupTitleArea(myShell.getDisplay().getSystemColor(SWT.COLOR_WHITE), myShell.getDisplay().getSystemColor(SWT.COLOR_GRAY),
                   myToolkit.createComposite(myShell), SharedImages.getImageByPath("icons/tc_icon.png"), "TeamCity Notification", new SelectionAdapter()
    {
      public void widgetSelected(final SelectionEvent e)
      {
        dispose();
      }
    });

    myForm = myToolkit.createScrolledForm(myShell);
    final GridLayout formLayout = new GridLayout();
    myForm.getBody().setLayout(formLayout);
    myForm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    myFocusListener = new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
        setFocus(true);
        if (!myTrayHeader.isDisposed())
          myTrayHeader.redraw();
      }

      public void focusLost(FocusEvent e)
      {
        setFocus(false);
        if (!myTrayHeader.isDisposed())
          myTrayHeader.redraw();
      }
    };

    // The same listener is also added to each entry's message text in add, so focusing any of
    // these areas marks the tray focused and repaints the header.
    myShell.addFocusListener(myFocusListener);
    myForm.getBody().addFocusListener(myFocusListener);
    setupAutohide();
    return this;
  }

  private void setFocus(final boolean focus)
  {
    hasFocus = focus;
  }

  /**
   * Does nothing unless at least one autohide preference is on; which entries then disappear is
   * decided per entry by isAutohide, not by which preference is set.
   */
  private void setupAutohide()
  {
    if (isAutohidePublic() || isAutohidePersonal()) {
      final Display display = myShell.getDisplay();
      // create timer for autohide feature, counting anew from the last shown entries
      if (myAutohideTimer != null)
        myAutohideTimer.cancel();
      // A new Timer is created each time because a cancelled Timer cannot schedule further tasks.
      myAutohideTimer = new Timer(true);
      myAutohideTimer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          // The task runs on the timer thread, so widget work is handed to the display thread
          // through asyncExec; the check skips this when the display is already gone.
          if (!display.isDisposed()) {
            display.asyncExec(new Runnable()
            {
              public void run()
              {
                // Checked again on the UI thread, because the user may have focused or closed the
                // tray while the task was queued.
                if (!hasFocus && !isDisposed())
                  fireAutohide();
              }
            });
          }
        }
      }, TIMEOUT);
    }
  }

  /**
   * Entries are collected into a list first because hide removes them from the map being iterated.
   * If every entry is marked, including the case of an empty map, the tray is disposed; otherwise
   * only the marked ones go. For example, with three entries and two marked, the two are removed
   * and the third stays.
   */
  private synchronized void fireAutohide()
  {
    ArrayList<ITrayEntry> entryToHide = new ArrayList<ITrayEntry>();
    for (Map.Entry<ITrayEntry, Control> entry : myEntryToControlMap.entrySet()) {
      if (entry.getKey().isAutohide())
        entryToHide.add(entry.getKey());
    }

    // Do we need to hide the whole tray?
    if (entryToHide.size() == myEntryToControlMap.size())
      dispose();
    else
      hide(entryToHide.toArray(new ITrayEntry[entryToHide.size()]));
  }

  /**
   * Returns the open tray when there is one, so parent is used only when a new tray has to be
   * built; a disposed tray is replaced.
   */
  public static synchronized NotificationTray getTray(final Shell parent)
  {
    if (ourOpenedTray == null || ourOpenedTray.isDisposed()) {
      ourOpenedTray = new NotificationTray(parent);
      ourOpenedTray.create();
    }
    return ourOpenedTray;
  }

  public boolean isDisposed()
  {
    // Also true before create and after dispose, since dispose sets myShell to null.
    return myShell == null || myShell.isDisposed();
  }

  /**
   * Read from the plugin preference store on each call, so a changed setting takes effect at the
   * next show or timer check.
   */
  public static boolean isAutohidePublic()
  {
    return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.notification.autohide.public.build");
  }

  public static boolean isAutohidePersonal()
  {
    return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.notification.autohide.private.build");
  }

  /**
   * Calls hide for the same entries first, so an entry that is already shown loses its old control
   * before a new one is built. Redraw is switched off during the batch and restored in finally
   * even if building a control throws. The shell is then shown and the autohide countdown
   * restarts.
   */
  public void show(ITrayEntry... entries)
  {
    // Hide
    hide(entries);

    myShell.setRedraw(false);
    try {
      for (ITrayEntry entry : entries) {
        // Add to list
        Control newControl = add(entry);
        myEntryToControlMap.put(entry, newControl);
      }

      adjustSize(myShell);
    }
    finally {
      myShell.setRedraw(true);
    }

    myShell.setVisible(true);
    setupAutohide();
  }

  /**
   * Entries not in the map are skipped, and disposing a stored composite removes every widget that
   * add built for it. The shell is resized even when nothing was removed.
   */
  private void hide(ITrayEntry... entries)
  {
    myShell.setRedraw(false);
    try {
      for (ITrayEntry entry : entries) {
        if (myEntryToControlMap.containsKey(entry)) {
          Control control = myEntryToControlMap.remove(entry);
          control.dispose();
        }
      }
      adjustSize(myShell);
    }
    finally {
      myShell.setRedraw(true);
    }
  }

  /**
   * Builds one entry's bordered block inside the form body and returns its composite for show to
   * store.
   */
  private Control add(final ITrayEntry entry)
  {
    Composite sectionClient = new Composite(myForm.getBody(), SWT.NONE);
    myToolkit.adapt(sectionClient);

    GridLayout sectionAreaLayout = new GridLayout();
    GridData sectionAreaData = new GridData(GridData.FILL_HORIZONTAL);
    sectionClient.setLayoutData(sectionAreaData);
    sectionClient.setLayout(sectionAreaLayout);

    // Draws a dark-gray rounded frame one pixel inside the composite bounds on every paint, then
    // restores the previous foreground so later drawing is unaffected.
    sectionClient.addPaintListener(new PaintListener()
    {
      public void paintControl(PaintEvent e)
      {
        GC gc = e.gc;
        Color gcForeground = gc.getForeground();
        gc.setForeground(myParentShell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        gc.drawRoundRectangle(0, 0, sectionClient.getBounds().width - 1, sectionClient.getBounds().height - 1, 5, 5);
        gc.setForeground(gcForeground);
      }
    });

    CLabel titleArea = new CLabel(sectionClient, SWT.NONE);
    myToolkit.adapt(titleArea);
    titleArea.setForeground(myShell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
    titleArea.setImage(entry.getIcon());
    titleArea.setText(entry.getTitle());
    titleArea.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

    StyledText messageArea = new StyledText(sectionClient, SWT.MULTI | SWT.READ_ONLY);
    myToolkit.adapt(messageArea);
    messageArea.setForeground(myShell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));

    // getMessage must not return null, since the text is trimmed before display.
    messageArea.setText(entry.getMessage().trim());
    Font messageFont = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);

    messageArea.setFont(messageFont);
    GridData textLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);

    messageArea.setLayoutData(textLayoutData);

    final IAction[] actions = entry.getActions();
    // Null and empty action arrays both skip the link row; otherwise the grid has one column per
    // action, so all links sit on one line.
    if (actions != null && actions.length > 0) {
      Composite actionsArea = myToolkit.createComposite(sectionClient, SWT.NONE);
      final GridLayout actionsLayout = new GridLayout(actions.length, false);
      actionsLayout.marginWidth = 0;
      actionsArea.setLayout(actionsLayout);
      GridData actionsAreaData = new GridData(GridData.FILL_HORIZONTAL);
      actionsAreaData.verticalIndent = 0;
      actionsArea.setLayoutData(actionsAreaData);

      for (final IAction action : actions) {
        final HyperlinkHelper hyperlink = new HyperlinkHelper(actionsArea, SWT.NO_FOCUS, action);
        myToolkit.adapt(hyperlink);
        hyperlink.setForeground(JFaceColors.getHyperlinkText(myShell.getDisplay()));
        hyperlink.setUnderlined(true);
        hyperlink.setLayoutData(new GridData());
      }
    }

    messageArea.addFocusListener(myFocusListener);
    return sectionClient;
  }

  /**
   * Zeroes spacing and margins only when the layout is already a GridLayout; any other or missing
   * layout is left alone, so callers set the layout first.
   */
  private void makeEmptyBorderSpaces(Composite composite)
  {
    if (composite.getLayout() instanceof GridLayout) {
      ((GridLayout)composite.getLayout()).horizontalSpacing = 0;
      ((GridLayout)composite.getLayout()).verticalSpacing = 0;
      ((GridLayout)composite.getLayout()).marginHeight = 0;
      ((GridLayout)composite.getLayout()).marginWidth = 0;
    }
  }

  /**
   * Builds the header strip as a two-column grid, with a label that takes the spare width and a
   * close button at the end that fires the given listener.
   */
  private void setupTitleArea(final Color foregroundColor, final Color backgroundColor, final Composite area,
                              final Image image, final String title, final SelectionListener action)
  {
    // A toolkit composite starts without a layout, so it gets a full-width grid here; a composite
    // that already has a layout keeps it.
    if (area.getLayout() == null) {
      area.setLayout(new GridLayout());
      area.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      makeEmptyBorderSpaces(area);
    }

    myTrayHeader = myToolkit.createComposite(area);
    myTrayHeader.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    myTrayHeader.setLayout(new GridLayout(2, false));
    makeEmptyBorderSpaces(myTrayHeader);
    myTrayHeader.setBackground(backgroundColor);

    final Label headerLabel = new Label(myTrayHeader, SWT.NONE);
    headerLabel.setForeground(foregroundColor);
    headerLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    headerLabel.setBackground(backgroundColor);

    // Chooses dark blue while the tray has focus and gray otherwise; the focus listener calls
    // redraw, so this runs on each change.
    myTrayHeader.addPaintListener(new PaintListener()
    {
      public void paintControl(PaintEvent e)
      {
        if (hasFocus) {
          Color blueColor = myParentShell.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
          myTrayHeader.setBackground(blueColor);
          headerLabel.setBackground(blueColor);
        }
        else {
          Color garyColor = myParentShell.getDisplay().getSystemColor(SWT.COLOR_GRAY);
          myTrayHeader.setBackground(garyColor);
          headerLabel.setBackground(garyColor);
        }
      }
    });

    headerLabel.setImage(image);
    headerLabel.setText(title);
    headerLabel.setToolTipText(title);
    headerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final Button closeButton = myToolkit.createButton(myTrayHeader, "", SWT.FLAT); //$NON-NLS-1$
    GridData layoutData = new GridData();
    layoutData.horizontalAlignment = SWT.END;
    layoutData.grabExcessHorizontalSpace = true;
    closeButton.setLayoutData(layoutData);
    Image closeButtonImage = SharedImages.getImageByPath("icons/common/Tooltip-CloseButton.png");
    closeButton.setBackground(myTrayHeader.getBackground());
    closeButton.setImage(closeButtonImage);
    closeButton.setToolTipText(Messages.getString("StatusWidgetTip.close.tooltip")); //$NON-NLS-1$
    // Both hints take the image width, which gives a square button sized to its icon.
    layoutData.heightHint = layoutData.widthHint = closeButtonImage.getBounds().width;
    closeButton.addSelectionListener(action);
  }

  /**
   * Lays the form out at its natural size, clamps its width to between a quarter and half of the
   * screen, caps its height, packs again and places the shell 5 pixels from the right and bottom
   * of the display client area. For example, in a 1920x1080 area a 1200-wide shell gets widthHint
   * 960, a 300-wide one gets 480, and one taller than 1050 gets heightHint 1015. Hints stay on the
   * form's GridData for later calls.
   */
  private void adjustSize(final Shell shell)
  {
    myForm.reflow(true);
    myForm.layout(true);
    myForm.getBody().layout(true);
    myShell.pack(true);
    final int screenWidth = shell.getDisplay().getClientArea().width;
    final int screenHeight = shell.getDisplay().getClientArea().height;
    final Point shellSize = shell.getSize();
    if (shellSize.x > screenWidth / 2) {
      ((GridData)myForm.getLayoutData()).widthHint = screenWidth / 2;
    }
    else if (shellSize.x < screenWidth / 4) {
      ((GridData)myForm.getLayoutData()).widthHint = screenWidth / 4;
    }
    if (shellSize.y > screenHeight - 30) {
      ((GridData)myForm.getLayoutData()).heightHint = screenHeight - 65;
    }
    myForm.reflow(true);
    shell.pack(true);
    final Rectangle clientArea = shell.getDisplay().getClientArea();
    final int x = clientArea.width - shell.getClientArea().width - 5;
    final int y = clientArea.height - shell.getClientArea().height - 5;
    shell.setLocation(x, y);
  }

  /**
   * Cancels the timer before disposing, so no pending autohide acts on the closed tray, and sets
   * myShell to null so isDisposed reports true and getTray builds a new tray. A repeated call
   * finds myShell null and only cancels the timer again.
   */
  public void dispose()
  {
    if (myAutohideTimer != null)
      myAutohideTimer.cancel();
    if (myShell != null) {
      if (!myShell.isDisposed()) {
        myShell.setVisible(false);
        myShell.dispose();
      }
      myShell = null;
    }
  }

  /**
   * Everything the tray reads from a notification: isAutohide marks entries that the timer may
   * remove, and getActions may return null or an empty array to show no links.
   */
  public static interface ITrayEntry
  {
    boolean isAutohide();

    String getTitle();

    String getMessage();

    Image getIcon();

    IAction[] getActions();
  }


  /**
   * A hyperlink that listens to itself and runs its action when activated; its label is the action
   * text with every & removed, since JFace uses & to mark mnemonics.
   */
  static class HyperlinkHelper extends Hyperlink implements IHyperlinkListener
  {
    private final IAction myAction;

    public HyperlinkHelper(final Composite parent, final int style, final IAction action)
    {
      super(parent, style);
      myAction = action;
      addHyperlinkListener(this);
      setText(action.getText().replace("&", "").trim());
    }

    /**
     * Runs the action later through asyncExec, so it executes after the current link event has
     * been handled.
     */
    public void linkActivated(final HyperlinkEvent e)
    {
      this.getShell().getDisplay().asyncExec(new Runnable()
      {
        public void run()
        {
          myAction.run();
        }
      });
    }

    public void linkEntered(final HyperlinkEvent e)
    {
    }

    public void linkExited(final HyperlinkEvent e)
    {
    }
  }
}
