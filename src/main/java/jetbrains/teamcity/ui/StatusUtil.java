/*
 * Derives icons, tooltip text and counters for TeamCity build configurations, summaries and
 * personal changes shown in the Eclipse UI. Small predicates over a configuration's status, pause
 * flag and investigation entry are the building blocks. getImage, getComment and
 * computeWatchedStatus test those predicates in a fixed priority order, so a configuration that
 * matches several lands in the first matching case. computeWatchedStatus keeps one cached result
 * keyed by summary identity, held softly so memory pressure can drop it. getHeader and
 * computePersonalStatus read the plugin's current snapshot through Activator.
 */
package jetbrains.teamcity.ui;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.UserChangeStatus;
import jetbrains.buildServer.delayedCommit.PersonalBuildsSnapshot;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.impl.Util;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.util.Pair;
import jetbrains.teamcity.ui.util.MenuUtil;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusUtil {

  /**
   * Format pattern that getHeader fills with the server URL first and the username second.
   */
  public final static String CONNECTED_TO_SERVER_PATTERN
    = Messages.getString("StatusUtil.connected_to_server_header_pattern");

  @Nullable
  public static Image getImage(@NotNull final BuildType type) {
    return getImage(type, true);
  }

  @Nullable
  public static Image getImage(@NotNull final BuildType type, final boolean withResponsibility) {
    if (withResponsibility && hasResponsibility(type)) {
      final User logged = Activator.getDefault().getSnapshot().getUser();
      final ResponsibilityEntry responsibilityEntry = type.getResponsibilityInfo();
      final User person = responsibilityEntry.getResponsibleUser();
      if (logged != null) {
        if (logged.getId() == person.getId()) {
          return SharedImages.getImageByPath("icons/tc/resp_mine.png");
        } else {
          return SharedImages.getImageByPath("icons/tc/resp_others.png");
        }
      }
    } else {
      if (isPaused(type)) {
        return SharedImages.getImageByPath("icons/tc/Build_Configuration_paused.png");
      }
      if (isOK(type)) {
        return SharedImages.getImageByPath("icons/tc/Build_Configuration_succeed.png");
      }
      // This check must come before the isFailed test, because a fixed failure also satisfies
      // isFailed; swapping them would hide the failed-fixed icon.
      if (isFailedFixed(type)) {
        return SharedImages.getImageByPath("icons/tc/Build_Configuration_failed_fixed.png");
      }
      if (isFailed(type)) {
        return SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png");
      }
      if (isUnknown(type)) {
        return SharedImages.getImageByPath("icons/tc/unknown.png");
      }
    }
    return SharedImages.getImageByPath("icons/tc/Build_Configuration_pending.png");
  }

  @Nullable
  public static Image getImage(final Status status) {
    if (status == Status.WARNING || status == Status.FAILURE || status == Status.ERROR) {
      return SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png");
    } else if (status == Status.NORMAL) {
      return SharedImages.getImageByPath("icons/tc/Build_Configuration_succeed.png");
    } else if (status == Status.UNKNOWN) {
      return SharedImages.getImageByPath("icons/tc/unknown.png");
    } else {
      return SharedImages.getImageByPath("icons/tc/Build_Configuration_pending.png");
    }
  }

  @Nullable
  public static String getComment(@NotNull final BuildType type) {
    if (hasResponsibility(type)) {
      final ResponsibilityEntry respEntry = type.getResponsibilityInfo();
      final String responsibleComment = respEntry.getComment();
      final String responsibleUsername = respEntry.getResponsibleUser().getUsername();
      // A blank or whitespace-only comment counts as absent and selects the shorter message.
      if (!StringUtil.isEmptyOrSpaces(responsibleComment)) {
        return String.format("'%s' is investigating (%s), since %s", responsibleUsername, responsibleComment, respEntry.getTimestamp());
      } else {
        return String.format("'%s' is investigating, since %s", responsibleUsername, respEntry.getTimestamp());
      }
    }
    if (isPaused(type)) {
      return null;
    }
    if (isOK(type)) {
      return null;
    }
    if (isFailedFixed(type)) {
      final ResponsibilityEntry respEntry = type.getResponsibilityInfo();
      final String comment = respEntry.getComment();
      final String username = respEntry.getResponsibleUser().getUsername();
      if (!StringUtil.isEmptyOrSpaces(comment)) {
        return String.format(jetbrains.teamcity.ui.views.Messages.getString("ProjectTreeLabelProvider.fixed_hint_with_comments"),
                             username,
                             comment);
      }
      return String.format(jetbrains.teamcity.ui.views.Messages.getString("ProjectTreeLabelProvider.fixed_hint_without_comments"), username);
    }
    if (isFailed(type)) {
    }
    return null;
  }

  public static boolean isOK(@NotNull final BuildType type) {
    return type.getStatus().isSuccessful();
  }

  public static boolean hasResponsibility(@NotNull final BuildType type) {
    return Util.isActive(type.getResponsibilityInfo());
  }

  public static boolean isPaused(@NotNull final BuildType type) {
    return type.isPaused();
  }

  public static boolean isFailed(@NotNull final BuildType type) {
    return type.getStatus().isFailed();
  }

  public static boolean isFailedFixed(@NotNull final BuildType type) {
    // isFailed short-circuits, so the investigation state is read only for failed configurations.
    return isFailed(type) && type.getResponsibilityInfo().getState().isFixed();
  }

  public static boolean isUnknown(@Nullable final BuildType type) {
    // A missing configuration or status counts as not unknown instead of throwing.
    if (type == null || type.getStatus() == null) return false;
    return type.getStatus() == Status.UNKNOWN;
  }

  @NotNull
  public static String getHeader() {
    if (Activator.getDefault() != null &&
        Activator.getDefault().getSnapshot() != null &&
        Activator.getDefault().getSnapshot().getServerURL() != null &&
        Activator.getDefault().getSnapshot().getUser() != null) {
      TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
      final String username = snapshot.getUser().getUsername();
      final String server = snapshot.getServerURL();
      final String s = String.format(CONNECTED_TO_SERVER_PATTERN, server, username);
      if (s != null) {
        return s;
      }
    }

    return "";
  }

  @NotNull
  public static WatchedSummary computeWatchedStatus(@NotNull TeamCitySnapshot snapshot) {
    return computeWatchedStatus(snapshot.getSummaryProvider().getSummary());
  }

  @NotNull
  public static WatchedSummary computeWatchedStatus(@NotNull TeamServerSummary summary) {
    // Single-entry cache: the stored result is reused only when it was computed for this very
    // summary object (identity, not equals) and the garbage collector has not cleared the soft
    // reference.
    final SoftReference<Pair<TeamServerSummary,WatchedSummary>> reference = ourComputedPairSoftReference.get();
    Pair<TeamServerSummary, WatchedSummary> pair;

    if (reference != null && (pair = reference.get()) != null && pair.first == summary && pair.second != null) {
      return pair.second;
    }

    int okStatus = 0;
    int failedStatus = 0;
    int pausedStatus = 0;
    int unknownStatus = 0;

    final Set<String> watchedBuildTypeIds = summary.getWatchedConfigurationIds();
    final Collection<BuildType> watchedBuildTypes = new ArrayList<BuildType>(watchedBuildTypeIds.size());
    // Keeps every project configuration whose id is in the watched set; watched ids that match no
    // configuration add nothing to any counter.
    for (BuildProject project : summary.getProjects()) {
      for (BuildType type : project.getBuildTypes()) {
        if (watchedBuildTypeIds.contains(type.getBuildTypeId())) {
          watchedBuildTypes.add(type);
        }
      }
    }

    // Each watched configuration lands in exactly one counter, tested as paused, then successful,
    // then failed, else unknown. Example: one paused failed configuration, one successful one and
    // one that is neither give ok 1, failed 0, paused 1, unknown 1.
    for (BuildType watchedBuildType : watchedBuildTypes) {
      if (isPaused(watchedBuildType)) {
        pausedStatus++;
      } else if (isOK(watchedBuildType)) {
        okStatus++;
      } else if (isFailed(watchedBuildType)) {
        failedStatus++;
      } else {
        unknownStatus++;
      }
    }

    final WatchedSummary watchedSummary =
      new WatchedSummary(okStatus, failedStatus, pausedStatus, unknownStatus, summary.getFilteredOutProjectsCount());
    // Replaces any earlier entry. Concurrent callers may each compute and store a result, which
    // only repeats work.
    ourComputedPairSoftReference.set(new SoftReference<Pair<TeamServerSummary, WatchedSummary>>(new Pair<TeamServerSummary, WatchedSummary>(summary, watchedSummary)));
    return watchedSummary;
  }

  /**
   * Holds the last computed pair. The AtomicReference swaps the entry atomically and the
   * SoftReference lets memory pressure discard it.
   */
  private static final AtomicReference<SoftReference<Pair<TeamServerSummary,WatchedSummary>>>
    ourComputedPairSoftReference = new AtomicReference<SoftReference<Pair<TeamServerSummary,WatchedSummary>>>();

  /**
   * Counts personal changes by status and skips any change that has no matching remote-run session
   * in the personal snapshot. CHECKED, FAILED and PENDING each have their own counter, CANCELED is
   * counted nowhere, and any other status counts as running. The constructor takes pending,
   * running, ok and failed in that order. A null summary or an empty list gives all zeros without
   * touching the snapshot.
   */
  public static PersonalBuildStatus computePersonalStatus(final TeamServerSummary summary) {
    int pending = 0;
    int ok = 0;
    int failed = 0;
    int running = 0;
    final List<UserChangeInfo> changes = summary != null ? summary.getPersonalChanges() : null;
    if (changes == null || changes.isEmpty()) {
      return new PersonalBuildStatus(0, 0, 0, 0);
    }

    final PersonalBuildsSnapshot snapshot = Activator.getDefault().getSnapshot().getPersonalSnapshot();
    for (UserChangeInfo change : changes) {
      final RemoteRunSessionData session = snapshot.findSessionByChangeId(change.getModification().getId());
      if (session == null) {
        continue;
      }
      final UserChangeStatus status = change.getChangeStatus();
      if (status == UserChangeStatus.CHECKED) {
        ok++;
      } else if (status == UserChangeStatus.FAILED) {
        failed++;
      } else if (status == UserChangeStatus.PENDING) {
        pending++;
      } else if (status == UserChangeStatus.CANCELED) {
      } else {
        running++;
      }
    }

    return new PersonalBuildStatus(pending, running, ok, failed);
  }

  public static String wrapWithTooltipHeader(final String string) {
    // When not connected, getHeader is empty and the tooltip is just the given string.
    return String.format("%s%s", getHeader(), string);
  }

  public static Menu createDefaultContextMenu(final Control parent) {
    // Commands are added by id in this order: logout, a separator, web client and notification
    // rules, a separator, then the three views.
    final Menu menu = new Menu(parent);
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.logout");
    MenuUtil.addMenuSeparator(menu);
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.openWebClient");
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.configureNotificationRules");
    MenuUtil.addMenuSeparator(menu);
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.viewWatchedProjects");
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.viewPersonalChanges");
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.viewLocalChanges");
    return menu;
  }
}
