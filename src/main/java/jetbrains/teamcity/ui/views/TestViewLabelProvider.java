/*
 * Turns the tests view's elements into labels. A failed test (TestData) gets a text with markers,
 * a status image and a multi-line tooltip. A stack trace row (IStackTraceElement) gets its raw
 * line and a frame or exception image. The text and the tooltip both read the test's
 * investigation: getInvestigator gives the short bracketed name and describe gives the tooltip's
 * fuller wording. Any other element falls back to its toString text, with no image and no tooltip.
 */
package jetbrains.teamcity.ui.views;

import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.tests.TestCurrentMuteData;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.tests.TestInfo;
import jetbrains.buildServer.tests.TestResponsibilityData;
import jetbrains.buildServer.users.User;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.test.IStackTraceElement;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the tests view: the failed tests of the tree (name, state, investigation) and the stack trace lines of the
 * table.
 */
public class TestViewLabelProvider extends ColumnLabelProvider {
  /**
   * Lines starting with this prefix count as stack frames in getImage, even when no file name was
   * parsed for them.
   */
  private static final String FRAME_PREFIX = "at ";

  /**
   * Builds the test name, then adds " (new)" for a new failure, " (muted)" when mute data exists
   * and the active investigator in brackets. For example, a new, unmuted failure under
   * investigation reads "testFoo (new) [name]".
   */
  @Override
  public String getText(Object element) {
    if (element instanceof TestData) {
      final TestData test = (TestData) element;
      final StringBuilder text = new StringBuilder(test.getTestInfo().getName());
      if (test.isNewFailed()) {
        text.append(" (new)");
      }
      if (test.getCurrentMuteData() != null) {
        text.append(" (muted)");
      }
      final String investigator = getInvestigator(test);
      if (investigator != null) {
        text.append(" [").append(investigator).append("]");
      }
      return text.toString();
    }
    if (element instanceof IStackTraceElement) {
      return ((IStackTraceElement) element).getLine();
    }
    // A null element yields an empty string rather than failing.
    return element == null ? "" : element.toString();
  }

  @Override
  public Image getImage(Object element) {
    // The first matching case wins: an investigation marked fixed, then any active investigation,
    // then the test's own fixed flag.
    if (element instanceof TestData) {
      final TestData test = (TestData) element;
      final TestResponsibilityData responsibility = test.getResponsibilityData();
      // FIXED is tested before isActive, so a fixed investigation shows the fixed image whatever
      // isActive returns for it.
      if (responsibility != null && responsibility.getState() == ResponsibilityEntry.State.FIXED) {
        return SharedImages.getImageByPath(SharedImages.TESTS_FIXED_TEST);
      }
      if (responsibility != null && responsibility.getState().isActive()) {
        return SharedImages.getImageByPath(SharedImages.TESTS_TRACKED_TEST);
      }
      // With no investigation, or one that is neither fixed nor active, the image tells only
      // whether the test passed in a later build.
      return SharedImages.getImageByPath(test.isFixed() ? SharedImages.TEST_OK_IMG : SharedImages.TEST_ERR_IMG);
    }
    if (element instanceof IStackTraceElement) {
      final IStackTraceElement frame = (IStackTraceElement) element;
      final String line = frame.getLine();
      // A row is a code frame if the parser found its file name or its text starts with "at ".
      // Otherwise, as for the exception message line, it gets the exception image.
      if (frame.getFileName() != null || (line != null && line.startsWith(FRAME_PREFIX))) {
        return SharedImages.getImageByPath(SharedImages.STACKTRACE_IMG);
      }
      return SharedImages.getImageByPath(SharedImages.TEST_EXCEPTION_IMG);
    }
    return null;
  }

  /**
   * The tree's tool tip: the failure message, then the investigation and mute state.
   */
  @Override
  public String getToolTipText(Object element) {
    if (!(element instanceof TestData)) {
      return null;
    }
    final TestData test = (TestData) element;
    final TestInfo info = test.getTestInfo();
    final StringBuilder tip = new StringBuilder(info.getName());
    final String message = info.getStacktraceMessage();
    // An empty failure message adds no blank line to the tip.
    if (message.length() > 0) {
      tip.append('\n').append(message);
    }
    if (test.isFixed()) {
      tip.append("\nPassed in a later build");
    }
    final TestResponsibilityData responsibility = test.getResponsibilityData();
    // State NONE is left out, so a test that nobody investigates gets no investigation line.
    if (responsibility != null && responsibility.getState() != ResponsibilityEntry.State.NONE) {
      tip.append("\nInvestigation: ").append(describe(responsibility));
    }
    final TestCurrentMuteData mute = test.getCurrentMuteData();
    // The mute line is "Muted", then " by" and the muting user, then ": " and the comment, each
    // part added only when present.
    if (mute != null) {
      tip.append("\nMuted");
      if (mute.getMutedBy() != null) {
        tip.append(" by ").append(mute.getMutedBy().getDescriptiveName());
      }
      if (mute.getComment() != null && mute.getComment().length() > 0) {
        tip.append(": ").append(mute.getComment());
      }
    }
    return tip.toString();
  }

  /**
   * Returns a name only for an active investigation with a known user; a null result leaves the
   * label text without brackets.
   */
  private static String getInvestigator(TestData test) {
    final TestResponsibilityData responsibility = test.getResponsibilityData();
    if (responsibility != null && responsibility.getState().isActive() && responsibility.getResponsibleUser() != null) {
      return responsibility.getResponsibleUser().getDescriptiveName();
    }
    return null;
  }

  private static String describe(TestResponsibilityData responsibility) {
    final StringBuilder text = new StringBuilder();
    switch (responsibility.getState()) {
      case TAKEN:
        text.append("taken");
        break;
      case FIXED:
        text.append("fixed");
        break;
      case GIVEN_UP:
        text.append("given up");
        break;
      // States without their own wording fall back to the enum name in lower case.
      default:
        text.append(responsibility.getState().name().toLowerCase());
    }
    final User user = responsibility.getResponsibleUser();
    if (user != null) {
      text.append(" by ").append(user.getDescriptiveName());
    }
    // A null or empty comment adds nothing, so the result can be just the state word, e.g.
    // "taken", or "given up by" followed by a user name.
    if (responsibility.getComment() != null && responsibility.getComment().length() > 0) {
      text.append(": ").append(responsibility.getComment());
    }
    return text.toString();
  }
}
