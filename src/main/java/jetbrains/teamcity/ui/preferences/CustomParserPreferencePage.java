/*
 * Lets the user view, add, edit and remove the custom patterns held by TestTraceParser, in a
 * three-column table of name, file path pattern and line number pattern. Setting the viewer's
 * input makes the content provider load the parser's pattern collection into a field. The button
 * handlers change that collection in place, refresh the viewer and recompute which buttons are
 * enabled. Nothing reaches the parser until OK or Apply, when the field's collection is passed
 * back to setCustomPatterns. A hyperlink above the table opens a regular-expression tutorial URL.
 */
package jetbrains.teamcity.ui.preferences;

import java.util.Collection;
import java.util.Collections;

import jetbrains.teamcity.core.test.ICustomPattern;
import jetbrains.teamcity.core.test.TestTraceParser;
import jetbrains.teamcity.ui.actions.OpenURLAction;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.team.internal.ui.PixelConverter;
import org.eclipse.team.internal.ui.SWTUtils;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class CustomParserPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
  static final String NAME = Messages.getString("CustomParserPreferencePage.column.name.caption"); //$NON-NLS-1$
  static final String LINE_NUMBER_PATTERN = Messages.getString("CustomParserPreferencePage.column.line.caption"); //$NON-NLS-1$
  static final String FILE_PATH_PATTERN = Messages.getString("CustomParserPreferencePage.column.file.caption"); //$NON-NLS-1$

  private TableViewer viewer;

  private Button newButton;
  private Button editButton;
  private Button removeButton;
  private Button removeAllButton;

  /**
   * Starts empty and is replaced by the parser's collection once the viewer's input is set; add,
   * remove and clear then act on whatever collection getCustomPatterns returned.
   */
  private Collection<ICustomPattern> myCustomPatterns = Collections.emptyList();

  private final class CustomPatternsContentProvider implements IStructuredContentProvider {

    public void dispose() {
    }

    public void inputChanged(Viewer viewer,
                             Object oldInput,
                             Object newInput) {
      // Ignores both inputs and reloads from the parser singleton; the setInput call in
      // createContents is what triggers this load.
      myCustomPatterns = TestTraceParser.getInstance().getCustomPatterns();
    }

    public Object[] getElements(Object inputElement) {
      // Also ignores its input and returns an array of the field's current contents, so each
      // refresh after a change shows the latest patterns.
      return myCustomPatterns.toArray(new ICustomPattern[myCustomPatterns.size()]);
    }
  }

  class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

    public String getColumnText(Object element,
                                int columnIndex) {
      if (element instanceof ICustomPattern) {
        ICustomPattern entry = (ICustomPattern) element;
        // Case order must match the column headers set in createContents: 0 name, 1 file path
        // pattern, 2 line number pattern; any other index yields no text.
        switch (columnIndex) {
          case 0:
            return entry.getName();
          case 1:
            return entry.getFilePathPattern();
          case 2:
            return entry.getLineNumberPattern();
          default:
            return null;
        }
      }
      return null;
    }

    public Image getColumnImage(Object element,
                                int columnIndex) {
      return null;
    }
  }

  public void init(IWorkbench workbench) {
    setDescription(Messages.getString("CustomParserPreferencePage.page.description")); //$NON-NLS-1$
  }

  private void openRegexpTutorial() {
    final OpenURLAction openWikiAction = new OpenURLAction(Messages.getString("CustomParserPreferencePage.open.regexp.action.text")) { //$NON-NLS-1$

      @Override
      protected String getURL() {
        return Messages.getString("CustomParserPreferencePage.regexp.url"); //$NON-NLS-1$
      }
    };
    // Runs the action later on the UI thread, after the current hyperlink event has been handled.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        openWikiAction.run();
      }
    });
  }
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

    final Hyperlink wiki = new Hyperlink(parent, SWT.WRAP);
    GridData wikiLayoutData = new GridData(GridData.END);
    wikiLayoutData.horizontalSpan = 3;
    wikiLayoutData.horizontalAlignment = GridData.END;
    wiki.setLayoutData(wikiLayoutData);
    wiki.setText(Messages.getString("CustomParserPreferencePage.open.regexp.link.text")); //$NON-NLS-1$
    // Uses the shell background so the link blends in with the page, and the platform hyperlink
    // colour for the text.
    wiki.setBackground(getShell().getBackground());
    wiki.setForeground(JFaceColors.getHyperlinkText(getShell().getDisplay()));
    wiki.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkEntered(HyperlinkEvent e) {
        wiki.setUnderlined(true);
      }

      public void linkExited(HyperlinkEvent e) {
        wiki.setUnderlined(false);
      }

      public void linkActivated(HyperlinkEvent e) {
        openRegexpTutorial();
      }
    });

    
    // Table composition
    this.viewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    final Table table = this.viewer.getTable();
    TableEditor editor= new TableEditor (table);

    table.setHeaderVisible (true);
    table.setLinesVisible (true);

    GridData gd = new GridData(GridData.FILL_BOTH);
    table.setLayoutData(gd);
    
    // Every selection change recomputes button enablement.
    table.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        handleSelection();
      }
    });
    // Create columns for the table
    new TableColumn(table, SWT.NONE);
    new TableColumn(table, SWT.NONE);
    new TableColumn(table, SWT.NONE);
    // Headers are set by index, in the same order in which the label provider returns column text.
    TableColumn[] columns = table.getColumns();
    columns[0].setText(NAME);
    columns[1].setText(FILE_PATH_PATTERN);
    columns[2].setText(LINE_NUMBER_PATTERN);

    viewer.setLabelProvider(new TableLabelProvider());
    viewer.setContentProvider(new CustomPatternsContentProvider());
    
    // Set the default widths of the columns
    TableLayout tl = new TableLayout();
    // Applies the dialog font before the PixelConverter measures the table, so the character-based
    // widths below use that font.
    Dialog.applyDialogFont(ancestor);
    PixelConverter converter = new PixelConverter(table);
    // Weights 15, 45 and 50 out of 110 give roughly 14%, 41% and 45% of the width; each minimum is
    // that many average character widths in pixels.
    tl.addColumnData(new ColumnWeightData(15, converter.convertWidthInCharsToPixels(15)));
    tl.addColumnData(new ColumnWeightData(45, converter.convertWidthInCharsToPixels(45)));
    tl.addColumnData(new ColumnWeightData(50, converter.convertWidthInCharsToPixels(50)));
    table.setLayout(tl);
    
    final Composite buttons = new Composite(parent, SWT.NONE);
    buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
    layout= new GridLayout();
    layout.marginHeight= 0;
    layout.marginWidth= 0;
    buttons.setLayout(layout);
    
    this.newButton = new Button(buttons, SWT.PUSH);
    newButton.setText(Messages.getString("CustomParserPreferencePage.button.new.caption")); //$NON-NLS-1$
    // Disabled here, but the handleSelection call at the end of this method always enables it.
    newButton.setEnabled(false);
    newButton.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        newPattern();
      }
    });
    editButton = new Button(buttons, SWT.PUSH);
    editButton.setText(Messages.getString("CustomParserPreferencePage.button.edit.caption")); //$NON-NLS-1$
    editButton.setEnabled(false);
    editButton.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        editPattern();
      }
    });
    removeButton = new Button(buttons, SWT.PUSH);
    removeButton.setText(Messages.getString("PasswordManagementPreferencePage.remove.name")); //$NON-NLS-1$
    removeButton.setEnabled(false);
    removeButton.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        remove();
      }
    });
    removeAllButton = new Button(buttons, SWT.PUSH);
    removeAllButton.setText(Messages.getString("PasswordManagementPreferencePage.removeall.name")); //$NON-NLS-1$
    // Its real state is set by handleSelection once the table has been filled.
    removeAllButton.setEnabled(true);
    removeAllButton.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        removeAll();
      }
    });

    // One width computed across all four buttons; the single layout data object below is shared,
    // so they all get that size.
    int buttonWidth = SWTUtils.calculateControlSize(SWTUtils.createDialogPixelConverter(parent), new Button[]{newButton, editButton, removeButton, removeAllButton});
    data = SWTUtils.createGridData(buttonWidth, SWT.DEFAULT, SWT.END, SWT.CENTER, false, false);
    newButton.setLayoutData(data);
    editButton.setLayoutData(data);
    removeButton.setLayoutData(data);
    removeAllButton.setLayoutData(data);
    
    Dialog.applyDialogFont(ancestor);
    
    // The content provider ignores the input's value; setting it is what loads the patterns, so it
    // must come after setContentProvider.
    viewer.setInput("Input");
    // Runs after the input is set so the item count, and with it Remove All, reflects the loaded
    // patterns.
    handleSelection(); // set button enablements
    PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "jetbrains.teamcity.help.customParser"); //$NON-NLS-1$
    return parent;
  }

  public boolean performOk() {
    // Returns true without calling the inherited performOk.
    persistPatterns();
    return true;
  }
  
  @Override
  protected void performApply() {
    persistPatterns();
    super.performApply();
  }
  
  @Override
  protected void performDefaults() {
    super.performDefaults();
  }

  private void persistPatterns() {
    // BusyIndicator shows a busy cursor while the parser receives the collection; the runnable
    // executes synchronously on this thread.
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      public void run() {
        TestTraceParser.getInstance().setCustomPatterns(myCustomPatterns);
      }
    });
  }
  
  protected void editPattern() {
    IStructuredSelection s = (IStructuredSelection) this.viewer.getSelection();
    // Acts only on the first selected element; the Edit button is enabled only when exactly one
    // row is selected.
    if (s != null && !s.isEmpty() && s.getFirstElement() instanceof ICustomPattern) {
      final ICustomPattern pattern = (ICustomPattern) s.getFirstElement();
      CustomPatternDialog patternDialog = new CustomPatternDialog(getShell(), pattern);
      if (Window.OK == patternDialog.open()) {
        final ICustomPattern newPattern = patternDialog.getCustomPattern();
        // The original object is removed and the dialog's result added, rather than the old
        // pattern being changed.
        myCustomPatterns.remove(pattern);
        myCustomPatterns.add(newPattern);
        viewer.refresh();
        handleSelection();
      }
    }
  }

  
  protected void newPattern() {
    CustomPatternDialog patternDialog = new CustomPatternDialog(getShell());
    // Cancel leaves the collection untouched.
    if (Window.OK == patternDialog.open()) {
      final ICustomPattern newPattern = patternDialog.getCustomPattern();
      myCustomPatterns.add(newPattern);
      viewer.refresh();
      handleSelection();
    }
  }

  
  private void remove() {
    IStructuredSelection s = (IStructuredSelection) this.viewer.getSelection();
    if (s != null && !s.isEmpty()) {
      // Each selected pattern is removed by equality; SWT.MULTI allows several rows at once.
      for (Object element: s.toArray()) {
        myCustomPatterns.remove(element);
      }
      viewer.refresh();
      handleSelection();
    }
  }

  private void removeAll() {
    // Clears in place; the parser sees the change only on OK or Apply.
    myCustomPatterns.clear();
    viewer.refresh();
    handleSelection();
  }

  /**
   * Example: with two rows selected, Edit is disabled and Remove enabled; with none selected both
   * are disabled, and Remove All depends only on the table having any rows.
   */
  private void handleSelection() {
    newButton.setEnabled(true);
    int selectionCount = this.viewer.getTable().getSelectionCount();
    if (selectionCount == 1) {
      editButton.setEnabled(true);
    } else {
      editButton.setEnabled(false);
    }
    if (selectionCount > 0) {
      removeButton.setEnabled(true);
    } else {
      removeButton.setEnabled(false);
    }
    removeAllButton.setEnabled(this.viewer.getTable().getItemCount() > 0); 
  }
}
