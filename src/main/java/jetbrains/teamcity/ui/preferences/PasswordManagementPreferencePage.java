/*
 * Shows a preference page listing the stored credentials of every subscriber of the plugin's
 * provider that also implements ICredentialProvider. Buttons delete either the selected entries or
 * all of them. The content provider queries the subscribers again on each viewer refresh, so the
 * page caches no list. Each removal goes through the owning provider and is followed by refresh
 * and handleSelection to resync the rows and button states. OK and Restore Defaults change
 * nothing, because deletions take effect as soon as a button is pressed.
 */
package jetbrains.teamcity.ui.preferences;

import java.util.Collection;
import java.util.LinkedList;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.vcs.ICredential;
import jetbrains.teamcity.vcs.ICredentialProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.ui.PixelConverter;
import org.eclipse.team.internal.ui.SWTUtils;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PasswordManagementPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	
	/**
	 * Ignores the viewer input and rebuilds the list from the live subscribers on each call, which
	 * is why refresh picks up removals.
	 */
	private final class CredentialContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Concatenates each qualifying subscriber's credentials in subscriber order. Duplicates
		 * across providers are kept, and an empty array results when no subscriber qualifies.
		 */
		public Object[] getElements(Object inputElement) {
			LinkedList<ICredential> result = new LinkedList<ICredential>();

			Collection<Subscriber> subscribers = Activator.getDefault().getProvider().getSubscribers();

			for (Subscriber subscriber : subscribers) {
				if (subscriber instanceof ICredentialProvider) {
					Collection<ICredential> credentials = ((ICredentialProvider) subscriber)
							.getCredentials();
					result.addAll(credentials);
				}
			}
			
			return result.toArray(new ICredential[result.size()]);
		}

	}

	/**
	 * Maps the three table columns to location, username and type; any other element or column
	 * index yields null, shown as an empty cell.
	 */
	class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ICredential) {
				ICredential entry = (ICredential) element;
				switch (columnIndex) {
				case 0:
					return entry.getLocation();
				case 1:
					return entry.getUsername();
				case 2:
					return entry.getType();
				default:
					return null;
				}
			}
			return null;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	private TableViewer viewer;
	private Button removeButton;
	private Button removeAllButton;

	public void init(IWorkbench workbench) {
		setDescription(Messages.getString("PasswordManagementPreferencePage.description")); //$NON-NLS-1$
	}

	/**
	 * Lays out a grid holding the table and a column of buttons. Setting the input near the end
	 * triggers the first subscriber query, and handleSelection then sets the initial button
	 * states.
	 */
	protected Control createContents(Composite ancestor) {
		Composite parent= new Composite(ancestor, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		layout.numColumns= 3;
		parent.setLayout(layout);
		GridData data= new GridData();
		data.verticalAlignment= GridData.FILL;
		data.horizontalAlignment= GridData.FILL;
		parent.setLayoutData(data);
		// 1st column: table.
		viewer= new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		final Table table= viewer.getTable();
		TableEditor editor = new TableEditor(table);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		GridData gd = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gd);
		// Every selection change recomputes whether Remove is available.
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				handleSelection();
			}
		});
		new TableColumn(table, SWT.NONE);
		new TableColumn(table, SWT.NONE);
		new TableColumn(table, SWT.NONE);
		TableColumn[] columns= table.getColumns();
		columns[0].setText(Messages.getString("PasswordManagementPreferencePage.location.header"));
		columns[1].setText(Messages.getString("PasswordManagementPreferencePage.username.header"));
		columns[2].setText(Messages.getString("PasswordManagementPreferencePage.vcs.header"));		
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new CredentialContentProvider());
		
		TableLayout tl = new TableLayout();
		Dialog.applyDialogFont(ancestor);
		PixelConverter converter= new PixelConverter(table);
		// Spare width is shared 50:30:20, and each column keeps at least its minimum of 50, 12 or
		// 15 average-character widths converted to pixels.
		tl.addColumnData(new ColumnWeightData(50, converter.convertWidthInCharsToPixels(50)));
		tl.addColumnData(new ColumnWeightData(30, converter.convertWidthInCharsToPixels(12)));
		tl.addColumnData(new ColumnWeightData(20, converter.convertWidthInCharsToPixels(15)));
		table.setLayout(tl);
		// 2nd column: buttons
		Composite buttons= new Composite(parent, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		layout= new GridLayout();
		layout.marginHeight= 0;
		layout.marginWidth= 0;
		buttons.setLayout(layout);
		removeButton= new Button(buttons, SWT.PUSH);
		removeButton.setText(Messages.getString("PasswordManagementPreferencePage.remove.name")); //$NON-NLS-1$
		// Starts disabled because nothing is selected yet; handleSelection corrects both buttons
		// once the input is loaded.
		removeButton.setEnabled(false);
		removeButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				remove();
			}
		});
		removeAllButton= new Button(buttons, SWT.PUSH);
		removeAllButton.setText(Messages.getString("PasswordManagementPreferencePage.removeall.name")); //$NON-NLS-1$
		removeAllButton.setEnabled(true);
		removeAllButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				removeAll();
			}
		});
		// One width, computed from both buttons, is applied to each so they render at equal width.
		int buttonWidth = SWTUtils.calculateControlSize(SWTUtils.createDialogPixelConverter(parent), new Button[] {
				removeButton, removeAllButton });
		data = SWTUtils.createGridData(buttonWidth, SWT.DEFAULT, SWT.END, SWT.CENTER, false, false);
		removeButton.setLayoutData(data);
		removeAllButton.setLayoutData(data);

		Dialog.applyDialogFont(ancestor);
		// The string only gives the viewer a non-null input to start it; the content provider
		// never reads it.
		viewer.setInput("Input");
		handleSelection();
		// Attaches the plugin's password-management help context to the page.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "jetbrains.teamcity.help.passwordManagement");
		return parent;
	}

	/**
	 * Removals were already applied when the buttons were pressed, so there is nothing to save.
	 */
	public boolean performOk() {
		return true;
	}

	protected void performDefaults() {
		// nothing to do
		super.performDefaults();
	}
	
	/**
	 * Deletes each selected credential through its own provider. A CoreException is logged and the
	 * loop moves on to the next entry, so some selected credentials may remain. The table is
	 * refreshed afterwards in every case.
	 */
	private void remove() {
		IStructuredSelection s = (IStructuredSelection) viewer.getSelection();
		for (Object element : s.toArray()) {
			ICredential credential = (ICredential) element;
			try {
				credential.getProvider().remove(credential);
			} catch (CoreException e) {
				Activator.getDefault().getLog().log(e.getStatus());
			}
		}
		viewer.refresh();
		handleSelection();
	}

	/**
	 * Asks each credential-providing subscriber to clear its own credentials; a CoreException from
	 * one is logged and does not stop the others.
	 */
	private void removeAll() {
		Collection<Subscriber> subscribers = Activator.getDefault().getProvider()
				.getSubscribers();

		for (Subscriber subscriber : subscribers) {
			if (subscriber instanceof ICredentialProvider) {
				try {
					((ICredentialProvider) subscriber).removeAll();
				} catch (CoreException e) {
					Activator.getDefault().getLog().log(e.getStatus());
				}
			}
		}
		viewer.refresh();
		handleSelection();
	}
	
	/**
	 * Remove needs at least one selected row and Remove All needs at least one row, so after a
	 * refresh that leaves the table empty both are disabled.
	 */
	private void handleSelection() {
		if (viewer.getTable().getSelectionCount() > 0) {
			removeButton.setEnabled(true);
		} else {
			removeButton.setEnabled(false);
		}
		removeAllButton.setEnabled(viewer.getTable().getItemCount() > 0);
	}
}
