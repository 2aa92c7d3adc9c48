/*
 * Shows an empty composite and hides the Default and Apply buttons, which must be switched off
 * before super.createControl builds the button bar.
 */
package jetbrains.teamcity.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class TeamCityRootPropertyPage extends PropertyPage {
    @Override
    protected Control createContents(final Composite parent) {
        return new Composite(parent, SWT.NONE);
    }

    @Override
    public void createControl(final Composite parent) {
        noDefaultAndApplyButton();
        super.createControl(parent);

    }
}
