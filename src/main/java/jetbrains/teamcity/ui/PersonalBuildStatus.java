/*
 * Holds counts of personal builds by state and turns them into an icon and a tooltip. The icon
 * reflects the most pressing state present, and the tooltip either names the single build's state
 * or lists a count for each state that is present.
 */
package jetbrains.teamcity.ui;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import jetbrains.teamcity.SharedImages;

import org.eclipse.swt.graphics.Image;

/**
 * Contains status and properties of personal builds
 */
public class PersonalBuildStatus
{
  private final int myPendingCount;
  private final int myRunningCount;
  private final int myFailedCount;
  private final int mySuccessfulCount;

  public PersonalBuildStatus(int pending, int running, int successful, int failed)
  {
    myPendingCount = pending;
    myRunningCount = running;
    mySuccessfulCount = successful;
    myFailedCount = failed;
  }

  public boolean isEmpty()
  {
    return myPendingCount == 0 && mySuccessfulCount == 0 && myRunningCount == 0 && myFailedCount == 0;
  }

  public int getTotalCount()
  {
    return myPendingCount + mySuccessfulCount + myRunningCount + myFailedCount;
  }

  /**
   * Checks the states in the order running, pending, failed, succeeded; for example, one running
   * and five failed builds show the running icon, and all-zero counts give the unknown icon.
   */
  public Image getImage()
  {
    if (myRunningCount > 0)
      return SharedImages.getImageByPath("icons/tc/Personal_Build_running1.png");
    if (myPendingCount > 0)
      return SharedImages.getImageByPath("icons/tc/Personal_Build_pending.png");
    if (myFailedCount > 0)
      return SharedImages.getImageByPath("icons/tc/Personal_Build_failed.png");
    if (mySuccessfulCount > 0)
      return SharedImages.getImageByPath("icons/tc/Personal_Build_succeed.png");
    return SharedImages.getImageByPath("icons/tc/unknown.png");
  }

  public String getTooltipText()
  {
    return getLegacyTooltipText();
  }

  public String getLegacyTooltipText()
  {
    if (isEmpty())
      return Messages.getString("PersonalChangesStatusControl.no_personal_builds_known_tooltip_text");

    // With exactly one build, the state defaults to finished successfully and is overridden by
    // running, pending or failed, in that order of precedence.
    if (getTotalCount() == 1) {
      String state = Messages.getString("StatusWidget.finished_successfully");
      if (myRunningCount > 0)
        state = Messages.getString("StatusWidget.running");
      else if (myPendingCount > 0)
        state = Messages.getString("StatusWidget.pending");
      else if (myFailedCount > 0)
        state = Messages.getString("StatusWidget.failed");
      return MessageFormat.format(Messages.getString("StatusWidget.personal_build_status_pattern"), state);
    }

    // index numbers the format argument that each line refers to and matches the position of that
    // line's count in counts. For example, running 2 and failed 1 give two lines with indices 0
    // and 1 and counts [2, 1]; states with a zero count get no line.
    int index = 0;
    Collection<Integer> counts = new ArrayList<Integer>(4);
    String message = Messages.getString("StatusWidget.personal_builds_header");
    if (myRunningCount > 0) {
      message += Messages.getString("StatusWidget.running_prefix") + index + Messages.getString("StatusWidget.running_postfix");
      counts.add(myRunningCount);
      index++;
    }
    if (myPendingCount > 0) {
      if (index > 0)
        message += "\n";
      message += Messages.getString("StatusWidget.pending_prefix") + index + Messages.getString("StatusWidget.running_postfix");
      counts.add(myPendingCount);
      index++;
    }
    if (mySuccessfulCount > 0) {
      if (index > 0)
        message += "\n";
      message += Messages.getString("StatusWidget.successful_prefix") + index + Messages.getString("StatusWidget.running_postfix");
      counts.add(mySuccessfulCount);
      index++;
    }
    if (myFailedCount > 0) {
      if (index > 0)
        message += "\n";
      message += Messages.getString("StatusWidget.failed_prefix") + index + Messages.getString("StatusWidget.running_postfix");
      counts.add(myFailedCount);
      index++;
    }

    // MessageFormat receives the counts as its arguments, in the same order in which the lines
    // were appended.
    return MessageFormat.format(message, counts.toArray());
  }
}
