/*
 * Base for status-bar contributions drawn as a single label whose image and tooltip are kept in
 * fields. The setters only store values, and scheduleLabelUpdate copies them onto the label later
 * on the UI thread, so callers set first and schedule after. Subclasses add listeners and menus in
 * init(), which runs once the label exists.
 */
package jetbrains.teamcity.ui.controls.statusbar;

import jetbrains.teamcity.SharedImages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LabelBasedControl extends WorkbenchWindowControlContribution {
  @Nullable
  private Label myLabel;
  @NotNull
  private String myTooltip = "";
  @Nullable
  private Image myImage = getDefaultLabelImage();

  protected LabelBasedControl() {
    super();
  }

  protected LabelBasedControl(String id) {
    super(id);
  }

  /**
   * Creates the status label
   *
   * @param parent the parent control
   * @return the new control
   */
  protected final Control createControl(Composite parent) {
    myLabel = new Label(parent, SWT.NONE);
    myLabel.setImage(getImage());
    myLabel.setToolTipText(getTooltip());
    // init runs after the label already has its initial image and tooltip.
    init();
    return myLabel;
  }

  @Override
  public void dispose() {
    if (myLabel != null) {
      myLabel.dispose();
    }
    super.dispose();
  }

  protected abstract void init();

  @Nullable
  protected Image getDefaultLabelImage() {
    return SharedImages.getImageByPath("icons/tc/unknown.png");
  }


  /**
   * Queues the update on the default display so background threads can call it. It does nothing
   * when the label was never created or is already disposed.
   */
  protected void scheduleLabelUpdate() {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        Label label = getLabel();
        if (label == null) {
          return;
        }
        if (label.isDisposed()) {
          return;
        }
        label.setImage(myImage);
        label.setToolTipText(myTooltip);
      }
    });
  }

  protected Label getLabel() {
    return myLabel;
  }

  public String getTooltip() {
    return myTooltip;
  }

  public void setToolTip(@NotNull String tooltip) {
    this.myTooltip = tooltip;
  }

  public Image getImage() {
    return myImage;
  }

  public void setImage(@Nullable Image image) {
    this.myImage = image;
  }


}
