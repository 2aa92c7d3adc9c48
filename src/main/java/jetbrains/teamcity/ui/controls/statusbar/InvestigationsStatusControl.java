/*
 * Status-bar label that tracks investigations assigned to the current user. Listeners registered
 * at construction recompute the tooltip from the server summary on state changes and summary
 * updates. Responsibility-change notifications also start the icon blinking. Blinking runs on its
 * own thread, swapping two images every 500 ms until blink(false), a double-click, disposal or
 * loss of the label stops it. dispose() unregisters both listeners, so each instance must be
 * disposed to stop receiving events.
 */
package jetbrains.teamcity.ui.controls.statusbar;

import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.core.workflow.WorkItemFactory;
import jetbrains.teamcity.ui.StatusUtil;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;

public class InvestigationsStatusControl extends LabelBasedControl {

  /**
   * Shared across instances and loaded lazily by checkImages, since getDefaultLabelImage is called
   * from the superclass field initializer before this class's constructor runs.
   */
  private static Image LABEL_IMAGE;
  private static Image BLANK_IMAGE;
  /**
   * Set while a blink thread runs; it keeps that thread looping and keeps a second one from
   * starting.
   */
  private final AtomicBoolean isBlinking = new AtomicBoolean(false);
  private TeamCityIDEAdapter myNotificationListener;
  private StateChangedListener myStateChangedListener;

  public InvestigationsStatusControl() {
    super();
    initListeners();
  }

  public InvestigationsStatusControl(String id) {
    super(id);
    initListeners();
  }

  private static void checkImages() {
    // Both images are reloaded if either one is missing.
    if (LABEL_IMAGE == null || BLANK_IMAGE == null) {
      LABEL_IMAGE = SharedImages.getImageByPath("icons/obj16/responsibility.png");
      BLANK_IMAGE = SharedImages.getImageByPath("icons/obj16/task_choice_grayed.gif");
    }
  }

  private void initListeners() {

    myNotificationListener = new TeamCityIDEAdapter() {
      public boolean isActive() {
        return false;
      }

      public void onMessageReceived(@NotNull NotificationMessage event, final boolean silent) {
        // Only investigation and test-investigation changes react; other event types are ignored.
        if (EventType.RESPONSIBILITY_CHANGES.equals(event.getEventType()) || EventType.TEST_RESPONSIBILITY_CHANGES.equals(event.getEventType())) {
          updateResponsibility(Activator.getDefault().getSnapshot().getSummaryProvider().getSummary());
          blink(true);
        }
      }

      public void updateStatus() {
        TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
        if (snapshot == null) {
          return;
        }
        updateResponsibility(snapshot.getSummaryProvider().getSummary());
      }

      public void updateSummary(@NotNull TeamServerSummaryProvider summaryProvider) {
        updateResponsibility(summaryProvider.getSummary());        
      }
    };
    Activator.getDefault().getNotificationDispatcher().addListener(myNotificationListener, NotificationDispatcher.Scope.ALL);

    myStateChangedListener = new StateChangedListener() {
      public void stateChanged(@NotNull StateChangedEvent event) {
        updateResponsibility(event.getSource().getSummaryProvider().getSummary());
      }
    };
    Activator.getDefault().getIDE().addListener(myStateChangedListener);
    // Fills the tooltip immediately instead of waiting for the first event; it returns early when
    // no snapshot exists yet.
    myNotificationListener.updateStatus();
  }

  /**
   * Stops blinking before unregistering, so no thread keeps swapping images on a label that is
   * going away.
   */
  public void dispose() {
    blink(false);
    Activator.getDefault().getNotificationDispatcher().removeListener(myNotificationListener);
    Activator.getDefault().getIDE().removeListener(myStateChangedListener);
    super.dispose();
  }

  protected void init() {
    getLabel().addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        // A double-click stops blinking, then opens the investigations view in the active page and
        // logs any failure to open it.
        blink(false);
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null && window.getActivePage() != null) {
          try {
            window.getActivePage().showView("jetbrains.teamcity.ui.InvestigationsView");
          } catch (PartInitException e1) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e1);
          }
        }
      }
    });
    getLabel().setMenu(StatusUtil.createDefaultContextMenu(getLabel()));
  }


  protected Image getDefaultLabelImage() {
    checkImages();
    return LABEL_IMAGE;
  }

  /**
   * Starts or stops blinking the investigations image
   *
   * @param blink <code>true</code> to blink
   */
  public void blink(final boolean blink) {
    checkImages();
    if (blink) {
      // getAndSet makes the start atomic: when a thread is already blinking, this call returns
      // without starting another.
      if (isBlinking.getAndSet(true)) {
        return;
      }
      new Thread(new Runnable() {
        public void run() {
          boolean isBlank = false;
          // The label is captured once. The thread clears the flag and stops if the label is
          // absent or disposed, as when blink is called before the control is created.
          Label label = getLabel();
          try {
            while (isBlinking.get()) {
              if (label == null || label.isDisposed()) {
                isBlinking.set(false);
                return;
              }
              if (!isBlank) {
                setImage(LABEL_IMAGE);
              } else {
                setImage(BLANK_IMAGE);
              }
              scheduleLabelUpdate();
              isBlank = !isBlank;
              Thread.sleep(500);
            }
          } catch (InterruptedException ex) {
            // ignore
          } finally {
            // The plain icon is restored in the image field on any exit, but only blink(false)
            // schedules it onto the label.
            setImage(LABEL_IMAGE);
          }
        }
      }).start();

    } else {
      // The running thread sees the cleared flag on its next check, within one 500 ms sleep.
      isBlinking.set(false);
      setImage(LABEL_IMAGE);
      scheduleLabelUpdate();
    }
  }

  private void updateResponsibility(@NotNull final TeamServerSummary summary) {
    WorkItemFactory factory = WorkItemFactory.getFactory(summary);
    // The tooltip counts active items for the snapshot's user; two items give "Investigation
    // assigned to you(2 item(s))" inside the standard header.
    IWorkItem[] activeItems = factory.getActiveWorkitems(Activator.getDefault().getSnapshot().getUser());
    if (activeItems.length > 0) {
      setToolTip(StatusUtil.wrapWithTooltipHeader(String.format("%s(%s item(s))", "Investigation assigned to you", activeItems.length)));
    } else {
      setToolTip(StatusUtil.wrapWithTooltipHeader("No investigations"));
    }
    scheduleLabelUpdate();
  }
}
