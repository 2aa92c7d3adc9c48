/*
 * createDialogArea builds four single-line fields, and each edit re-runs validate. validate checks
 * the name and both expressions, sets the title-area message, enables OK only when every check
 * passes, and fills the result label by applying both expressions to the sample. okPressed copies
 * the fields into an immutable ICustomPattern for getCustomPattern, which stays null after Cancel.
 */
package jetbrains.teamcity.ui.preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jetbrains.teamcity.core.test.ICustomPattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates or edits one custom stack trace pattern: a name and two regular expressions that must match a whole trace
 * line, group 1 of the first being the file path and group 1 of the second the line number. A sample line shows what
 * the patterns read from it.
 */
public class CustomPatternDialog extends TitleAreaDialog {
  /**
   * Null when creating a pattern; otherwise it chooses the window title and supplies the fields'
   * starting text.
   */
  private final ICustomPattern myInitial;
  private ICustomPattern myResult;

  private Text myName;
  private Text myFilePattern;
  private Text myLinePattern;
  private Text mySample;
  private Label mySampleResult;

  public CustomPatternDialog(Shell parentShell) {
    this(parentShell, null);
  }

  public CustomPatternDialog(Shell parentShell, ICustomPattern pattern) {
    super(parentShell);
    myInitial = pattern;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  /**
   * @return the pattern the user confirmed with OK, or null
   */
  public ICustomPattern getCustomPattern() {
    return myResult;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(myInitial == null ? "New Stack Trace Pattern" : "Edit Stack Trace Pattern");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    final Composite area = (Composite) super.createDialogArea(parent);
    setTitle("Stack Trace Pattern");

    final Composite composite = new Composite(area, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    myName = createField(composite, CustomParserPreferencePage.NAME, myInitial != null ? myInitial.getName() : "");
    myFilePattern = createField(composite, CustomParserPreferencePage.FILE_PATH_PATTERN, myInitial != null ? myInitial.getFilePathPattern() : "");
    myLinePattern = createField(composite, CustomParserPreferencePage.LINE_NUMBER_PATTERN, myInitial != null ? myInitial.getLineNumberPattern() : "");
    // The sample never reaches the result; it only feeds trySample.
    mySample = createField(composite, "Sample trace line:", "");

    // An empty label fills the first grid column so the result label sits under the text fields.
    new Label(composite, SWT.NONE);
    mySampleResult = new Label(composite, SWT.WRAP);
    mySampleResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return area;
  }

  private Text createField(Composite parent, String label, String value) {
    final Label caption = new Label(parent, SWT.NONE);
    // Adds a colon only when missing, so "Name" and "Sample trace line:" both end with exactly
    // one.
    caption.setText(label.endsWith(":") ? label : label + ":");
    final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
    final GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = convertWidthInCharsToPixels(60);
    text.setLayoutData(data);
    // The text is set before the listener is attached, so filling the fields does not trigger
    // validate.
    text.setText(value != null ? value : "");
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validate();
      }
    });
    return text;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    // The first validation happens here, because the OK button exists only after the superclass
    // creates it.
    validate();
  }

  private void validate() {
    // Returns early until both the result label and the OK button exist.
    if (mySampleResult == null || getButton(IDialogConstants.OK_ID) == null) {
      return;
    }
    final String error = check();
    if (error != null) {
      setMessage(error, IMessageProvider.ERROR);
    } else {
      setMessage("Both expressions must match the whole trace line; group 1 of each gives the file path and the line number.");
    }
    getButton(IDialogConstants.OK_ID).setEnabled(error == null);
    mySampleResult.setText(error == null ? trySample() : "");
    // Re-laid out because the wrapping result text can change the label's height.
    mySampleResult.getParent().layout();
  }

  private String check() {
    // A name of only spaces counts as empty.
    if (myName.getText().trim().length() == 0) {
      return "Enter a name for the pattern.";
    }
    final String fileError = checkPattern(myFilePattern.getText(), "file path");
    // The file path pattern is checked first, and its error hides any error in the line number
    // pattern.
    return fileError != null ? fileError : checkPattern(myLinePattern.getText(), "line number");
  }

  private static String checkPattern(String regexp, String what) {
    if (regexp.length() == 0) {
      return "Enter the " + what + " pattern.";
    }
    try {
      // The group count comes from a matcher on the empty string, which needs no match. For
      // example, "(\S+):(\d+)" has two groups and passes, while "\S+" has none and fails.
      if (Pattern.compile(regexp).matcher("").groupCount() < 1) {
        return "The " + what + " pattern needs a group (in parentheses) around the " + what + ".";
      }
    } catch (PatternSyntaxException e) {
      return "The " + what + " pattern is not a valid regular expression: " + e.getDescription();
    }
    return null;
  }

  private String trySample() {
    final String sample = mySample.getText().trim();
    if (sample.length() == 0) {
      return "";
    }
    final Matcher file = Pattern.compile(myFilePattern.getText()).matcher(sample);
    final Matcher line = Pattern.compile(myLinePattern.getText()).matcher(sample);
    // matches() requires the whole line to match. When both patterns fail, the message names the
    // file path pattern.
    if (!file.matches() || !line.matches()) {
      return "The sample line does not match " + (file.matches() ? "the line number pattern." : "the file path pattern.");
    }
    final String number = line.group(1);
    // Group 1 is null when it lies in an optional part that took no part in the match, for example
    // "(\d+)?.*" on a line without leading digits. Text such as "12a" is quoted back instead of
    // being shown as a line.
    if (number == null || !number.matches("\\d+")) {
      return "File: " + file.group(1) + "; the line number group holds \"" + number + "\", not a number.";
    }
    return "File: " + file.group(1) + ", line: " + number;
  }

  @Override
  protected void okPressed() {
    // Only the name is trimmed. The expressions are kept exactly as typed, since spaces in them
    // change what they match.
    myResult = new EnteredPattern(myName.getText().trim(), myFilePattern.getText(), myLinePattern.getText());
    super.okPressed();
  }

  private static final class EnteredPattern implements ICustomPattern {
    private final String myPatternName;
    private final String myFile;
    private final String myLine;

    EnteredPattern(String name, String file, String line) {
      myPatternName = name;
      myFile = file;
      myLine = line;
    }

    public String getName() {
      return myPatternName;
    }

    public String getFilePathPattern() {
      return myFile;
    }

    public String getLineNumberPattern() {
      return myLine;
    }
  }
}
