/*
 * Builds a comment entry area: an optional caption label, a wrapped multi-line text box and,
 * unless hidden, a read-only combo of recently used comments. Every edit of the text box is copied
 * into myComment by a modify listener, and both getComment and saveHistory read that copy rather
 * than the widget. The history is a string array stored under one key in an IDialogSettings. The
 * combo lists a placeholder entry first, and choosing any other entry copies it into the text box.
 * saveHistory puts the trimmed comment at the front, drops its older duplicate and keeps at most
 * ten entries.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class CommentsComposite {
  /**
   * Placeholder that is always the first combo element and is selected at start; choosing it
   * leaves the text box unchanged.
   */
  private static final String HISTORY_FAKE_ITEM = Messages.getString("RemoteRunDialog.fake.history.entry");
  /**
   * Settings key for the saved history array; changing it makes previously saved comments
   * unreachable.
   */
  private static final String COMMENTS_HISTORY_KEY = "commentshistory222";
  /**
   * Upper bound on the number of comments saveHistory writes back.
   */
  private static final int MAX_HISTORY_DEEP = 10;

  private final Text myCommentText;
  private ComboViewer myCommentsHistory;
  /**
   * Last text seen by the modify listener; it stays null until the first modification, and
   * getComment maps null to "".
   */
  private String myComment;
  private final Composite myComposite;

  private Label myCaptionLabel;

  /**
   * With hideRecentComments true, myCommentsHistory stays null, which is why setEnabled checks it
   * for null; the style argument does not reach any widget here.
   */
  public CommentsComposite(final Composite parent, final int style, final IDialogSettings settings, final String caption, final String initialComment, boolean hideRecentComments) {
    myComposite = new Composite(parent, SWT.NONE);
    GridLayout compositeLayout = new GridLayout(1, false);
    compositeLayout.marginHeight = 0;
    compositeLayout.marginWidth = 0;
    compositeLayout.horizontalSpacing = 0;
    myComposite.setLayout(compositeLayout);
    GridData compositeData = new GridData(GridData.FILL_BOTH);
    compositeData.horizontalIndent = 0;
    compositeData.verticalIndent = 0;
    compositeData.grabExcessHorizontalSpace = true;
    compositeData.grabExcessVerticalSpace = true;
    myComposite.setLayoutData(compositeData);

    if (caption != null) {
      myCaptionLabel = new Label(myComposite, SWT.NONE);
      myCaptionLabel.setText(caption);
      myCaptionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }
    // Children sit in one column in creation order: caption, text box, then history combo.
    myCommentText = new Text(myComposite, SWT.BORDER| SWT.V_SCROLL| SWT.MULTI| SWT.WRAP);
    final GridData commentData = new GridData(GridData.FILL_BOTH);
    commentData.horizontalIndent= 0;
    commentData.verticalIndent= 0;
    myCommentText.setLayoutData(commentData);
    // Ctrl+Enter lets the dialog handle the key instead of inserting a new line
    myCommentText.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        // Only Return with Ctrl held changes doit; a plain Return is left to the multi-line text
        // box.
        if (e.detail == SWT.TRAVERSE_RETURN && ((e.stateMask & SWT.CTRL) != 0)) {
          e.doit = true;
        }
      }
    });
    myCommentText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        myComment = myCommentText.getText();
      }
    });

    if (!hideRecentComments) {
      myCommentsHistory = new ComboViewer(myComposite, SWT.BORDER | SWT.READ_ONLY);
      myCommentsHistory.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      setupCommentsHistory(settings);
    }

    // Set after the modify listener is attached, so the initial text also lands in myComment and
    // getComment returns it without further edits.
    if (initialComment != null) {
      myCommentText.setText(initialComment);
    }
  }

  public CommentsComposite(final Composite parent, final int style, final IDialogSettings settings, final String caption, final String initialComment) {
    this(parent, style, settings, caption, initialComment, false);
  }

  public void setEnabled(final boolean value) {
    if (myCaptionLabel != null) myCaptionLabel.setEnabled(value);
    if (myCommentText != null) myCommentText.setEnabled(value);
    if (myCommentsHistory != null) myCommentsHistory.getControl().setEnabled(value);
  }

  public Composite getComposite() {
    return myComposite;
  }


  /**
   * Never returns null, so callers can trim or compare without a null check.
   */
  public String getComment() {
    return myComment == null ? "" : myComment;
  }

  public void setComment(final String text) {
    // setText fires the modify listener, which keeps myComment in step with the widget.
    myCommentText.setText(text == null ? "" : text);
  }

  private void setupCommentsHistory(@Nullable
                                    final IDialogSettings settings) {
    myCommentsHistory.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        // Line breaks become "/" so a multi-line comment fits on one combo row; only the label
        // changes, and a selected entry is copied with its original breaks.
        return String.valueOf(element).replaceAll("[\r\n]", "/");
      }
    });
    myCommentsHistory.setContentProvider(new IStructuredContentProvider() {
      private Object[] myElements;

      public Object[] getElements(final Object inputElement) {
        return myElements;
      }

      public void dispose() {
      }

      // Rebuilds the elements from the settings on each input change, with the placeholder first;
      // a stored ["b", "a"] becomes [placeholder, "b", "a"], and a missing array gives just the
      // placeholder.
      public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        final String[] stored = settings != null ? settings.getArray(COMMENTS_HISTORY_KEY) : null;
        if (stored != null) {
          myElements = new Object[stored.length + 1];
          myElements[0] = HISTORY_FAKE_ITEM;
          System.arraycopy(stored, 0, myElements, 1, myElements.length - 1);
        } else {
          myElements = new Object[]{HISTORY_FAKE_ITEM};
        }
      }
    });
    // The input object is ignored by the content provider; setting it only triggers inputChanged
    // to load the elements.
    myCommentsHistory.setInput(this);
    // Selected before the listener is added, so this initial selection does not touch the text
    // box.
    myCommentsHistory.setSelection(new StructuredSelection(HISTORY_FAKE_ITEM));
    myCommentsHistory.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {
        final IStructuredSelection selection = (IStructuredSelection) myCommentsHistory.getSelection();
        if (!selection.isEmpty() && !HISTORY_FAKE_ITEM.equals(selection.getFirstElement())) {
          final String text = String.valueOf(selection.getFirstElement());
          myCommentText.setText(text);
          myCommentText.setFocus();
          // Places the caret after the last character so the user can go on typing.
          myCommentText.setSelection(text.length());
        }
      }
    });
  }

  public void saveHistory(final IDialogSettings settings) {
    // Null, empty or whitespace-only comments leave the stored history untouched.
    if (myComment != null && myComment.trim().length() > 0) {
      final String trimedComment = myComment.trim();

      final String[] array = settings.getArray(COMMENTS_HISTORY_KEY);
      final ArrayList<String> oldComments = new ArrayList<String>(Arrays.asList(array == null ? new String[0] : array));
      // Entries are stored trimmed, so an exact match finds an earlier copy of the same comment,
      // which is removed so it only reappears at the front.
      final int entryPos = oldComments.indexOf(trimedComment);
      if (entryPos != -1) {
        oldComments.remove(entryPos);
      }
      List<String> newCommentsList = new ArrayList<String>();
      newCommentsList.add(trimedComment);
      newCommentsList.addAll(oldComments);

      // With ten stored comments and a new one, the list has eleven entries and the oldest is cut
      // off; the copy makes the list independent of the sublist view.
      final List<String> strings = new ArrayList<String>(newCommentsList.subList(0, Math.min(MAX_HISTORY_DEEP, newCommentsList.size())));
      settings.put(COMMENTS_HISTORY_KEY, strings.toArray(new String[strings.size()]));
    }
  }

  public void setFocus() {
    myCommentText.setFocus();
  }
}
