/*
 * Builds a two-column grid of labels and text fields inside the given parent and exposes the
 * entered name and description. A saved description is read when the control is built and written
 * back by a dispose listener, so the value stored is whatever the field held when it went away.
 * Callers call setEnabled(true) to make the fields usable.
 */
package jetbrains.teamcity.ui.controls;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The name and description fields of a new change set. The last description entered is kept in the dialog settings
 * and offered again next time. The fields start disabled.
 */
public class ChangeSetControl {

  private static final String DESCRIPTION_SETTING = "description"; //$NON-NLS-1$

  private final Label myNameLabel;
  private final Text myName;
  private final Label myDescriptionLabel;
  private final Text myDescription;

  public ChangeSetControl(@NotNull Composite parent, @Nullable final IDialogSettings settings) {
    Composite root = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(2, false);
    // A zero horizontal margin lets the fields line up with the edges of the enclosing content.
    layout.marginWidth = 0;
    root.setLayout(layout);
    root.setLayoutData(new GridData(GridData.FILL_BOTH));

    myNameLabel = new Label(root, SWT.NONE);
    myNameLabel.setText("Name:");
    myName = new Text(root, SWT.SINGLE | SWT.BORDER);
    myName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    myDescriptionLabel = new Label(root, SWT.NONE);
    myDescriptionLabel.setText("Description:");
    // Top alignment keeps the label beside the first line of the taller multi-line field.
    myDescriptionLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
    myDescription = new Text(root, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
    GridData descriptionData = new GridData(GridData.FILL_BOTH);
    descriptionData.heightHint = 60;
    myDescription.setLayoutData(descriptionData);

    if (settings != null && settings.get(DESCRIPTION_SETTING) != null) {
      myDescription.setText(settings.get(DESCRIPTION_SETTING));
    }
    // Saving on dispose rather than on OK means a cancelled dialog also stores its description.
    // With null settings, nothing is read or written.
    myDescription.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        if (settings != null) {
          settings.put(DESCRIPTION_SETTING, myDescription.getText());
        }
      }
    });

    setEnabled(false);
  }

  @NotNull
  public String getName() {
    // Trimmed, so a name of only spaces comes back as the empty string, while the description
    // below is returned untrimmed.
    return myName.getText().trim();
  }

  @NotNull
  public String getDesription() {
    return myDescription.getText();
  }

  public void setEnabled(boolean enabled) {
    myNameLabel.setEnabled(enabled);
    myName.setEnabled(enabled);
    myDescriptionLabel.setEnabled(enabled);
    myDescription.setEnabled(enabled);
    if (enabled) {
      // Focus moves to the name field only when enabling, not when disabling.
      myName.setFocus();
    }
  }
}
