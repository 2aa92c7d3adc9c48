/*
 * Turns nodes of the changes tree into the display fields of a GroupTreeItemInfo: a message for
 * empty and date-group nodes, icon, bold title, tooltip and summary line for change nodes, and
 * name and icon for resource nodes. fillElementInfo branches on the node type and writes straight
 * into the info object it is given. For change nodes it picks icons from the change status, cuts
 * the title to its first line via removeTitleEOLs, and then populateChangeList adds the sorted
 * file paths to the tooltip that was set just before. The two date formats built once in the
 * constructor choose between time only and date plus time.
 */
package jetbrains.teamcity.ui.views;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.TreeSet;

import jetbrains.buildServer.UserChangeStatus;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeDescriptor;
import jetbrains.buildServer.vcs.VcsModification;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.util.ChangeStatusHelper;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.views.model.ProjectTreeChangeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeDateNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeEmptyNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeResourceNode;
import jetbrains.teamcity.ui.views.tree.GroupTreeItemInfo;
import jetbrains.teamcity.ui.views.tree.IGroupTreeLabelProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ChangesTreeLabelProvider extends LabelProvider implements IGroupTreeLabelProvider {

	/**
	 * Used only to look up system colors for the message and error text.
	 */
	private final Display myDisplay;
	private final DateFormat myTimeFormat;
	private final DateFormat myDateTimeFormat;

	public ChangesTreeLabelProvider(Display display) {
		myDisplay = display;
		// Short localized time, used for changes under the "today" group, where the day is already
		// implied by the group.
		myTimeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
		// Short date plus time, used under every other group so the day stays visible.
		myDateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	/**
	 * Sets only the fields that suit the node type and leaves the others as they came in; an
	 * element of any other type leaves info untouched.
	 */
	public void fillElementInfo(Object element, GroupTreeItemInfo info) {
		if (element instanceof ProjectTreeEmptyNode) {
			info.title = null;
			info.message = Messages.getString("ChangesTreeLabelProvider.project_no_knoen_changes_message");
			info.messageColor = myDisplay.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
			info.image = SharedImages.getImageByPath("icons/tc/unknown.png");
		} else if (element instanceof ProjectTreeDateNode) {
			ProjectTreeDateNode node = (ProjectTreeDateNode)element;
			// Group labels are keyed by node ID: "today" and "yesterday" get their own text, and
			// any other ID gets the older-changes label.
			if ("today".equals(node.getID())) { //$NON-NLS-1$
				info.message = Messages.getString("ChangesTreeLabelProvider.today_node_name");
			} else if ("yesterday".equals(node.getID())) { //$NON-NLS-1$
				info.message = Messages.getString("ChangesTreeLabelProvider.yesterday_node_name");
			} else {
				info.message = Messages.getString("ChangesTreeLabelProvider.older_node_name");
			}
		} else if (element instanceof ProjectTreeChangeNode) {
			ProjectTreeChangeNode node = (ProjectTreeChangeNode)element;
			VcsModification modification = node.getChangeInfo().getModification();
			// Non-personal changes take the title from the VCS description and the icon from the
			// change status; both running states reuse the finished icons, and any status not
			// listed here, CANCELED included, shows pending.
			if (!modification.isPersonal()) {
				UserChangeStatus status = node.getChangeInfo().getChangeStatus();
				if (status == UserChangeStatus.CHECKED) {
					info.image = SharedImages.getImageByPath("icons/tc/Build_Configuration_succeed.png");
				} else if (status == UserChangeStatus.FAILED) {
					info.image = SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png");
				} else if (status == UserChangeStatus.PENDING) {
					info.image = SharedImages.getImageByPath("icons/tc/Build_Configuration_pending.png");
				} else if (status == UserChangeStatus.RUNNING_FAILED) {
					info.image = SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png");
				} else if (status == UserChangeStatus.RUNNING_SUCCESSFULY) {
					info.image = SharedImages.getImageByPath("icons/tc/Build_Configuration_succeed.png");
				} else {
					info.image = SharedImages.getImageByPath("icons/tc/Build_Configuration_pending.png");
				}
				
				info.title = modification.getDescription();
				// Trimming before the emptiness test means a description of only whitespace also
				// gets the no-comments text.
				info.title = info.title.trim();
				if ("".equals(info.title)) { //$NON-NLS-1$
					info.title = Messages.getString("ChangesTreeLabelProvider.no_comments_message");
				}
				// The tooltip keeps the full multi-line text because it is copied before
				// removeTitleEOLs cuts the title to its first line.
				info.tooltip = info.title;
				removeTitleEOLs(info);
				info.titleFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT); 
				
				info.message = Messages.getString("ChangesTreeLabelProvider.commit_to_message_part") + modification.getVersionControlName(); //$NON-NLS-1$
				DateFormat format = myTimeFormat;
				// The parent group ID picks the format: under "today" only the short time is
				// shown, under "yesterday" or older the date and time.
				if (!"today".equals(node.getParent().getID())) { //$NON-NLS-1$
					format = myDateTimeFormat;
				}
				info.message += " | " + format.format(modification.getVcsDate()); //$NON-NLS-1$
				info.message += " | " + modification.getChangeCount() + " ";  //$NON-NLS-1$ //$NON-NLS-2$
				// The plural is used only for counts above 1, so 0 and 1 both get the singular
				// word; a count of 3 gives "| 3 " plus the plural word.
				info.message += modification.getChangeCount() > 1 ? Messages.getString("ChangesTreeLabelProvider.files_message_part") : Messages.getString("ChangesTreeLabelProvider.file_message_part"); //$NON-NLS-1$ //$NON-NLS-2$
				info.messageColor = myDisplay.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
			} else if (modification.isPersonal()) {
				UserChangeStatus status = node.getChangeInfo().getChangeStatus();
				if (status == UserChangeStatus.CHECKED) {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_succeed.png");
				} else if (status == UserChangeStatus.FAILED) {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_failed.png");
				} else if (status == UserChangeStatus.PENDING) {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_pending.png");
				} else if (status == UserChangeStatus.RUNNING_FAILED) {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_running2.png");
				} else if (status == UserChangeStatus.RUNNING_SUCCESSFULY) {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_running1.png");
				} else if (status == UserChangeStatus.CANCELED) {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_cancelled.png");
				} else {
					info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_pending.png");
				}
				
				RemoteRunSessionData data = node.getRemoteRunData();
				info.title = data.getComment();
				info.title = info.title.trim();
				if ("".equals(info.title)) { //$NON-NLS-1$
					info.title = Messages.getString("ChangesTreeLabelProvider.no_comments_message");
				}
				info.tooltip = info.title;
				removeTitleEOLs(info);
				info.titleFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				info.messageFont = JFaceResources.getFontRegistry().defaultFont();

				info.message = Messages.getString("ChangesTreeLabelProvider.remote_run");
				// Cleared so the commit-state branches below can set a color and the fallback at
				// the end can tell whether any of them did.
				info.messageColor = null;
				// Commit state is added only for sessions that perform a pre-tested commit or that
				// ChangeStatusHelper reports as manual commits.
				if (data.isPerformPreTestedCommit() || ChangeStatusHelper.isManualCommit(node.getRemoteRunData().getChangeId())) {
					PersonalChangeDescriptor pInfo = node.getChangeInfo().getPersonalChangeDescriptor();
					if (pInfo != null && pInfo.getStatus() != null) {
						// NORMAL gives committed text in green, FAILURE or ERROR gives
						// commit-failed text in red, and WARNING gives cancelled text in dark
						// yellow and swaps in a warning icon chosen by whether the build FAILED;
						// any other or missing status gives the plain with-commit text.
						if (pInfo.getStatus() == Status.NORMAL) {
							info.message += Messages.getString("ChangesTreeLabelProvider.state_commited");
							info.messageColor = myDisplay.getSystemColor(SWT.COLOR_DARK_GREEN);
						} else if (pInfo.getStatus() == Status.FAILURE || pInfo.getStatus() == Status.ERROR) {
							info.message += Messages.getString("ChangesTreeLabelProvider.state_commit_failed");
							info.messageColor = myDisplay.getSystemColor(SWT.COLOR_RED);
						} else if (pInfo.getStatus() == Status.WARNING) {
							if (status == UserChangeStatus.FAILED) {
								info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_failed_warning.png");
							} else {
								info.image = SharedImages.getImageByPath("icons/tc/Personal_Build_succeed_warning.png");
							}
							info.message += Messages.getString("ChangesTreeLabelProvider.state_commit_cancelled");
							info.messageColor = myDisplay.getSystemColor(SWT.COLOR_DARK_YELLOW);
						} else {
							info.message += Messages.getString("ChangesTreeLabelProvider.with_commit_message");
						}
					} else {
						info.message += Messages.getString("ChangesTreeLabelProvider.with_commit_message");
					}
				}
				
				DateFormat format = myTimeFormat;
				if (!"today".equals(node.getParent().getID())) { //$NON-NLS-1$
					format = myDateTimeFormat;
				}
				info.message += " | " + format.format(modification.getVcsDate()); //$NON-NLS-1$
				// For personal builds the file count comes from the session's path list, not from
				// the VCS modification.
				info.message += " | " + data.getPaths().size() + " ";  //$NON-NLS-1$ //$NON-NLS-2$
				info.message += data.getPaths().size() > 1 ? Messages.getString("ChangesTreeLabelProvider.files_message_part") : Messages.getString("ChangesTreeLabelProvider.file_message_part"); //$NON-NLS-1$ //$NON-NLS-2$
				// If ChangeStatusHelper holds a failure for this change ID, an error line is added
				// whose action opens an error dialog showing that IStatus; the local is final so
				// the anonymous Runnable can capture it.
				final IStatus failure = ChangeStatusHelper.getFailure(data.getChangeId());
				if (failure != null) {
					info.errorMessage = Messages.getString("ChangesTreeLabelProvider.commit_failed_error_message");
					info.errorColor = myDisplay.getSystemColor(SWT.COLOR_RED);
					info.errorAction = new Runnable() {
						public void run() {
							InformationalDialog.openError(UIUtil.getWorkbenchShell(), Messages.getString("ChangesTreeLabelProvider.commit_failed_error_dialog_title"), Messages.getString("ChangesTreeLabelProvider.commit_failed_error_dialog_message"), failure, null);
						}
					};
				}

				// Fallback so a personal change with no commit-state color still uses the list
				// foreground color.
				if (info.messageColor == null) {
					info.messageColor = myDisplay.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
				}
			}
			// Runs for both personal and non-personal change nodes; without remote-run data it
			// returns at once and the tooltip stays as the full title.
			populateChangeList(node.getRemoteRunData(), info);
		} else if (element instanceof ProjectTreeResourceNode) {
			ProjectTreeResourceNode resourceNode = (ProjectTreeResourceNode) element;
			info.message = resourceNode.getName();
			info.tooltip = ""; //$NON-NLS-1$
			info.image = resourceNode.getIcon();
		}
	}

	/**
	 * Adds a newline and then the session paths to the tooltip, sorted without regard to case;
	 * paths that are directories on the local file system are skipped. Since the comparator
	 * ignores case, paths that differ only in case collapse into one entry. It returns with no
	 * change for null data or an empty path list.
	 */
	private void populateChangeList(RemoteRunSessionData remoteRunData, GroupTreeItemInfo info) {
		if (remoteRunData == null || remoteRunData.getPaths().size() <= 0) {
			return;
		}
		TreeSet<String> orderedChanges = new TreeSet<String>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}});
		orderedChanges.addAll(remoteRunData.getPaths());
		info.tooltip += "\n";
		for (String path : orderedChanges) {
			if (!new File(path).isDirectory()) {
				info.tooltip += (path + "\n");
			}
		}
	}

	/**
	 * Cuts the title at the first line break, whichever of '\r' or '\n' comes first, and adds the
	 * shortened-text marker; a title with no break is left alone. "Fix bug\r\nmore" is cut at the
	 * '\r' at 7 to "Fix bug" plus the marker, while "a\nb\rc" is cut at the '\n' at 1.
	 */
	private void removeTitleEOLs(GroupTreeItemInfo info) {
		int index = info.title.indexOf('\r');
		// With no '\r', or with a '\n' before it, the '\n' position is used, which may itself be
		// -1.
		if (index < 0 || (info.title.indexOf('\n') >= 0 && info.title.indexOf('\n') < index)) {
			index = info.title.indexOf('\n');
		}
		if (index >= 0) {
			info.title = info.title.substring(0, index);
			info.title += Messages.getString("ChangesTreeLabelProvider.shotern_text_ends");
		}
	}
}
