/*
 * Builds a header for property pages: a check box that turns project-specific settings on, a link
 * that opens a given workspace preference page, and a separator added to the parent below them.
 * The box's state is mirrored in a field that callers read through isEnabled. Each toggle updates
 * that field and then notifies the registered selection listeners. setEnabled sets both the field
 * and the box without notifying anyone.
 */
package jetbrains.teamcity.ui.preferences;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ProjectSpecificControl {
	public ProjectSpecificControl(Composite parent, final String workspacePreferencePageId) {
		myComposite = new Composite(parent, SWT.NONE);
		GridLayout buttonAndLinkLayout = new GridLayout(2, false);
		buttonAndLinkLayout.marginHeight = 0;
		buttonAndLinkLayout.marginWidth = 0;
		myComposite.setLayout(buttonAndLinkLayout);
		myComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		myEnableProjectSpecificButton = new Button(myComposite, SWT.CHECK);
		myEnableProjectSpecificButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		myEnableProjectSpecificButton.setText(Messages.getString("GitProjectPropertyPage.enable.project.specific.button.label"));
		// Default selection is routed to widgetSelected, so both events update the flag and notify
		// listeners the same way.
		myEnableProjectSpecificButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// The flag is updated before the listeners run, so a listener that calls isEnabled
				// sees the new state.
				isEnabled = myEnableProjectSpecificButton.getSelection();
				for (Object listener : myListeners.getListeners())
					((SelectionListener)listener).widgetSelected(e);
			}
		});

		Link link = new Link(myComposite, SWT.NONE);
		link.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		link.setText(Messages.getString("ProjectSpecificControl.navigate_to_global_settings_hyperlink"));
		link.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e) {
				// Opens the preference dialog on the workspace page and filters it to display only
				// that page; no data object is passed.
				PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(myComposite.getShell(), workspacePreferencePageId,
						new String[] { workspacePreferencePageId}, null);
				pref.open();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// The separator is added to parent rather than to myComposite, so it sits below the
		// box-and-link row as a sibling spanning the parent's width.
		Label horizontalLine = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		horizontalLine.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public Control getControl() {
		return myComposite;
	}

	public void setEnabled(boolean specificEnabled) {
		isEnabled = specificEnabled;
		// The box is skipped once disposed, but the flag is still updated, so isEnabled reports
		// the last value set.
		if (!myEnableProjectSpecificButton.isDisposed())
			myEnableProjectSpecificButton.setSelection(specificEnabled);
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void addSelectionListener(SelectionListener listener) {
		// ListenerList ignores a listener that is already registered, so each listener is notified
		// once per toggle.
		myListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		myListeners.remove(listener);
	}

	private final Composite myComposite;
	private final Button myEnableProjectSpecificButton;
	private boolean isEnabled;
	private final ListenerList myListeners = new ListenerList();
}
