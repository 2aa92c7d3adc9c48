package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;

/**
 * An editable table of name/value pairs (build parameters, system properties or environment variables of a remote
 * run): values can be changed, pairs added and removed, and everything reverted to the defaults. Changed values
 * are shown in bold; the value patterns are offered as completions (Ctrl+Space) while a value is edited. The
 * column widths are kept in the dialog settings section named by the settings id.
 */
public class VariablesTableControl {
	/**
	 * The settings key is this prefix plus the column index: "width.0" holds the name column,
	 * "width.1" the value column.
	 */
	private static final String WIDTH_KEY = "width."; //$NON-NLS-1$
	/**
	 * Base of the names of added pairs: "name", then "name1", "name2" and so on.
	 */
	private static final String NEW_NAME = "name"; //$NON-NLS-1$

	/**
	 * Rows are mutable, so an edit changes the viewer's element in place.
	 */
	private static class Row {
		String name;
		String value;

		Row(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private final String mySettingsId;
	private final Map<String, String> myDefaults;
	private final Collection<String> myValuePatterns;
	private final ArrayList<Row> myRows = new ArrayList<Row>();
	private final Composite myControl;
	private final TableViewer myViewer;

	public VariablesTableControl(@NotNull String settingsId, @NotNull Composite parent,
			@NotNull Map<String, String> defaults, @NotNull Map<String, String> values,
			@NotNull Collection<String> valuePatterns) {
		mySettingsId = settingsId;
		// The defaults are copied, so later changes to the caller's map do not affect the bold
		// marking or revert.
		myDefaults = new LinkedHashMap<String, String>(defaults);
		myValuePatterns = new ArrayList<String>(valuePatterns);
		// The rows are filled before the viewer exists; setInput picks them up below.
		setRows(values);

		myControl = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		myControl.setLayout(layout);

		myViewer = new TableViewer(myControl, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = myViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = 60;
		table.setLayoutData(tableData);
		createColumn(0, "Name", true); //$NON-NLS-1$
		createColumn(1, "Value", false); //$NON-NLS-1$
		myViewer.setContentProvider(ArrayContentProvider.getInstance());
		// The input is the live row list, so after any change to myRows a refresh is enough.
		myViewer.setInput(myRows);

		Composite buttons = new Composite(myControl, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		GridLayout buttonsLayout = new GridLayout(1, true);
		buttonsLayout.marginWidth = 0;
		buttonsLayout.marginHeight = 0;
		buttons.setLayout(buttonsLayout);
		createButton(buttons, "Add", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event event) {
				add();
			}
		});
		createButton(buttons, "Remove", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event event) {
				removeSelected();
			}
		});
	}

	private void setRows(Map<String, String> values) {
		myRows.clear();
		for (Map.Entry<String, String> entry : values.entrySet())
			myRows.add(new Row(entry.getKey(), entry.getValue() != null ? entry.getValue() : "")); //$NON-NLS-1$
		// Rows are sorted by name, ignoring case. add appends at the end, so new pairs stay last
		// until the next setRows.
		Collections.sort(myRows, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	private void createColumn(final int index, String title, final boolean isName) {
		TableViewerColumn column = new TableViewerColumn(myViewer, SWT.LEFT);
		final TableColumn tableColumn = column.getColumn();
		tableColumn.setText(title);
		// A stored width is used only if it is positive; a missing or zero width falls back to 200
		// pixels.
		tableColumn.setWidth(getSettings().get(WIDTH_KEY + index) != null && getSettings().getInt(WIDTH_KEY + index) > 0
				? getSettings().getInt(WIDTH_KEY + index) : 200);
		tableColumn.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// Every resize is stored at once, so the next table with this settings id opens
				// with the same widths.
				getSettings().put(WIDTH_KEY + index, tableColumn.getWidth());
			}
		});
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return isName ? ((Row) element).name : ((Row) element).value;
			}

			@Override
			public Font getFont(Object element) {
				Row row = (Row) element;
				// Bold whenever the value differs from the default. A name with no default (get
				// returns null) is always bold, which covers every added pair.
				return row.value.equals(myDefaults.get(row.name)) ? null : JFaceResources.getFontRegistry().getBold(
						JFaceResources.DEFAULT_FONT);
			}
		});
		column.setEditingSupport(new EditingSupport(myViewer) {
			private TextCellEditor myEditor;

			@Override
			protected CellEditor getCellEditor(Object element) {
				// One editor per column is created lazily and reused for all rows.
				if (myEditor != null)
					return myEditor;
				TextCellEditor editor = myEditor = new TextCellEditor(myViewer.getTable());
				// Completion is offered only on the value column and only when there are patterns:
				// Ctrl+Space opens it, and an accepted proposal replaces the whole text.
				if (!isName && !myValuePatterns.isEmpty()) {
					ContentProposalAdapter assist = new ContentProposalAdapter(editor.getControl(), new TextContentAdapter(),
							new SimpleContentProposalProvider(myValuePatterns.toArray(new String[myValuePatterns.size()])),
							KeyStroke.getInstance(SWT.CTRL, ' '), null);
					assist.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
				}
				return editor;
			}

			/** Names of the defaults stay; values and the names of added pairs can be edited. */
			@Override
			protected boolean canEdit(Object element) {
				return !isName || !myDefaults.containsKey(((Row) element).name);
			}

			@Override
			protected Object getValue(Object element) {
				return isName ? ((Row) element).name : ((Row) element).value;
			}

			@Override
			protected void setValue(Object element, Object value) {
				String text = value != null ? value.toString() : ""; //$NON-NLS-1$
				if (isName) {
					text = text.trim();
					// A blank name, or a name another row already uses, is dropped silently and
					// the row keeps its old name. Re-entering the same name is allowed.
					if (text.length() == 0 || (!text.equals(((Row) element).name) && find(text) != null))
						return;
					((Row) element).name = text;
				} else {
					((Row) element).value = text;
				}
				myViewer.update(element, null);
			}
		});
	}

	private static void createButton(Composite parent, String text, Listener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addListener(SWT.Selection, listener);
	}

	private Row find(String name) {
		for (Row row : myRows) {
			if (row.name.equals(name))
				return row;
		}
		return null;
	}

	/** Adds a pair with a free name and starts editing its name. */
	private void add() {
		String name = NEW_NAME;
		// E.g. with "name" and "name1" taken, the new pair is called "name2".
		for (int i = 1; find(name) != null; i++)
			name = NEW_NAME + i;
		Row row = new Row(name, ""); //$NON-NLS-1$
		myRows.add(row);
		myViewer.refresh();
		myViewer.editElement(row, 0);
	}

	private void removeSelected() {
		// Row does not override equals, so rows are removed by identity.
		for (Object selected : ((IStructuredSelection) myViewer.getSelection()).toArray())
			myRows.remove(selected);
		myViewer.refresh();
	}

	private IDialogSettings getSettings() {
		IDialogSettings root = Activator.getDefault().getDialogSettings();
		IDialogSettings section = root.getSection(mySettingsId);
		// The section is created on first use, so this never returns null.
		return section != null ? section : root.addNewSection(mySettingsId);
	}

	@NotNull
	public Composite getControl() {
		return myControl;
	}

	/** The pairs as the table shows them now. */
	@NotNull
	public Map<String, String> getValues() {
		// A pending edit is applied first, so the map includes the text still in the editor.
		if (myViewer.isCellEditorActive())
			myViewer.applyEditorValue();
		// Table order is kept. Names are unique, so no pair overwrites another.
		LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
		for (Row row : myRows)
			out.put(row.name, row.value);
		return out;
	}

	/** Back to the defaults: changed values are restored, added pairs dropped, removed ones restored. */
	public void revert() {
		// A pending edit is cancelled rather than applied, so it cannot write into a row that is
		// about to be replaced.
		if (myViewer.isCellEditorActive())
			myViewer.cancelEditing();
		setRows(myDefaults);
		myViewer.refresh();
	}
}
