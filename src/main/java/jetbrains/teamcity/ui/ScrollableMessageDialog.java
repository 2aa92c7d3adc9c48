/*
 * A message dialog that puts its text in a vertically scrolling area, for messages too long for
 * the standard layout. The message is kept aside and null is passed to MessageDialog, so the
 * parent message area shows only the image, and createMessageArea adds a scrolled label holding
 * the text.
 */
package jetbrains.teamcity.ui;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ScrollableMessageDialog extends MessageDialog
{
  private final String myMessage;
  private ScrolledComposite myScrolledComposite;
  private Composite myControl;

  public ScrollableMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
                                 String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
                                 int defaultIndex)
  {
    // Passing a null message keeps super.createMessageArea from adding its own text label.
    super(parentShell, dialogTitle, dialogTitleImage, null, dialogImageType, dialogButtonLabels, defaultIndex);
    myMessage = dialogMessage;
  }

  /**
   * Opens the dialog modally and returns true only when the first button, Yes, is pressed; any
   * other result gives false.
   */
  public static boolean openYesNoQuestion(Shell parent, String title, String message)
  {
    MessageDialog dialog = new ScrollableMessageDialog(
      parent, title, null,// accept the default window icon
      message, MessageDialog.QUESTION,
      new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0); // yes is the default
    return dialog.open() == 0;
  }

  protected Control createMessageArea(Composite composite)
  {
    Control control = super.createMessageArea(composite);
    // Without a message no scroll area is built, and the resize listener that depends on it is
    // never added.
    if (myMessage != null) {
      myScrolledComposite = new ScrolledComposite(composite, SWT.V_SCROLL);
      // The scroll step is twice the default font height, and the area is at least 200 pixels
      // high, about 300 dialog units wide, and always shows its scroll bar.
      int height = JFaceResources.getDefaultFont().getFontData()[0].getHeight();
      myScrolledComposite.getVerticalBar().setIncrement(height * 2);
      myScrolledComposite.setExpandHorizontal(true);
      myScrolledComposite.setMinHeight(200);
      myScrolledComposite.setExpandVertical(true);
      myScrolledComposite.setAlwaysShowScrollBars(true);

      GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(convertHorizontalDLUsToPixels(300), 200).applyTo(
              myScrolledComposite);
      myScrolledComposite.addControlListener(new ControlAdapter()
      {
        public void controlResized(ControlEvent e)
        {
          updateLayout();
        }
      });

      myControl = new Composite(myScrolledComposite, SWT.NONE);
      myControl.setLayout(new FillLayout());
      myControl.setBackground(Activator.getDefault().getFormToolkit(myControl.getDisplay()).getColors().getBackground());
      myScrolledComposite.setContent(myControl);
      Label label = new Label(myControl, SWT.VERTICAL);
      label.setText(myMessage);
      myControl.layout();
    }
    return control;
  }

  /**
   * Runs only from the resize listener, which exists only when a message was given. It computes
   * the content size for the current visible width with free height and sets that as the minimum
   * size, so the scroll range follows the height of the text after each resize.
   */
  protected void updateLayout()
  {
    myControl.layout(true);
    Rectangle size = myScrolledComposite.getClientArea();
    Point newSize = myControl.computeSize(size.width, SWT.DEFAULT);
    myScrolledComposite.setMinSize(newSize);
  }


}
