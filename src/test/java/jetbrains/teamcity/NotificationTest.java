/*
 * Exercises the plug-in's notification path against a logged-in server: failBuild queues a build
 * configuration and blocks until a listener, registered on the dispatcher or on the IDE, has
 * collected its BUILD_FAILED message. Other tests check that a freshly created dispatcher keeps an
 * unmapped message in a preference, that the tray shows a message only while the preference page's
 * enable box is on, and that an entry added to an open tray keeps its own time. The after-hook
 * removes the listener, logs out and resets the touched settings so each test starts from the same
 * state.
 */
package jetbrains.teamcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.NotificationTray;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.preferences.TeamCityRootPreferencePageTest;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Build events of the server reach the listeners of the plug-in's NotificationDispatcher, and the tray shows them. */
@RunWith(IdeTestRunner.class)
public class NotificationTest {
	/**
	 * Preference key under which the dispatcher keeps pending messages; the test resets it first
	 * and reads it after the fresh dispatcher is disposed.
	 */
	private static final String PENDING = "jetbrains.teamcity.notification.pending.messages";
	/**
	 * Copy-on-write because the listener adds from whichever thread delivers the message while the
	 * test thread streams over the list.
	 */
	private final List<NotificationMessage> myMessages = new CopyOnWriteArrayList<NotificationMessage>();
	private final TeamCityIDEAdapter myListener = new TeamCityIDEAdapter() {
		@Override
		public void onMessageReceived(@NotNull NotificationMessage message, boolean someFilterIsApplied) {
			myMessages.add(message);
		}
	};

	@After
	public void logout() {
		Activator.getDefault().getNotificationDispatcher().removeListener(myListener);
		Activator.getDefault().getSnapshot().logout();
		Activator.getDefault().getPreferenceStore().setToDefault("jetbrains.teamcity.notification.enablemed");
		Activator.getDefault().getIDE().setFilterSummaryByCurrentProject(false);
	}

	/** Queues Demo_Tests, which fails, and returns the message of its failure. */
	private NotificationMessage failBuild() throws Exception {
		// Cleared first so a failure message from an earlier build cannot satisfy the wait.
		myMessages.clear();
		Activator.getDefault().getSnapshot().getServerFacade().addToQueue(
				Collections.singletonList(new AddToQueueRequest("Demo_Tests", -1)), "test");
		// Matches only the failure of this configuration; other messages the listener collects are
		// ignored, and the wait allows up to 60 seconds.
		Predicate<NotificationMessage> failed = m -> m.getEventType() == EventType.BUILD_FAILED && "Demo_Tests".equals(m.getBuildTypeId());
		StandIn.waitFor("the failed build's message", 60000, () -> myMessages.stream().anyMatch(failed));
		return myMessages.stream().filter(failed).findFirst().get();
	}

	@Test
	public void aFailedBuildReachesTheListeners() throws Exception {
		StandIn.login("admin", "admin");
		Activator.getDefault().getNotificationDispatcher().addListener(myListener, NotificationDispatcher.Scope.ALL);
		failBuild();
	}

	/**
	 * A dispatcher that no project mapping has reached yet keeps the messages of other configurations for later.
	 * Filtered by the current projects, so that the build's failure is kept too, whichever messages the session
	 * heard before.
	 */
	@Test
	public void aMessageBeforeTheProjectMappingIsKept() throws Exception {
		StandIn.login("admin", "admin");
		Activator.getDefault().getIDE().setFilterSummaryByCurrentProject(true);
		Activator.getDefault().getPreferenceStore().setToDefault(PENDING);
		NotificationDispatcher fresh = new NotificationDispatcher();
		// the IDE tells its listeners in turn, so this one hears the message after the fresh dispatcher has
		Activator.getDefault().getIDE().addListener(myListener);
		try {
			failBuild();
		} finally {
			// Removed in finally so a failed wait does not leave the listener attached to the IDE
			// for later tests.
			Activator.getDefault().getIDE().removeListener(myListener);
		}
		// The fresh dispatcher is disposed before the check, and by then the pending-message
		// preference must name the configuration.
		fresh.dispose();
		assertTrue(Activator.getDefault().getPreferenceStore().getString(PENDING).contains("Demo_Tests"));
	}

	private static StyledText inTray(NotificationMessage message) throws Exception {
		return inTray(message.getMessage());
	}

	private static StyledText inTray(String message) throws Exception {
		return StandIn.ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				// An entry is found by exact text: the first StyledText in any open shell whose
				// text equals the trimmed message, or null when no shell shows it.
				Control found = StandIn.find(shell, c -> c instanceof StyledText && message.trim().equals(((StyledText) c).getText()));
				if (found != null) {
					return (StyledText) found;
				}
			}
			return null;
		});
	}

	private static void enableInPreferences(boolean enabled) throws Exception {
		StandIn.preferencePage("jetbrains.teamcity.ui.preferences.TeamCityRootPreferencePage", page -> {
			// Sets the enable checkbox, found by its message key, and applies the page; performOk
			// must return true.
			TeamCityRootPreferencePageTest.button(page.getControl(), "NotificationPreferencePage.ide.notification.enable.text").setSelection(enabled);
			assertTrue(page.performOk());
		});
	}

	@Test
	public void theTrayFollowsTheNotificationsTab() throws Exception {
		StandIn.login("admin", "admin");
		Activator.getDefault().getNotificationDispatcher().addListener(myListener, NotificationDispatcher.Scope.ALL);
		enableInPreferences(false);
		NotificationMessage quiet = failBuild();
		// With notifications off there is no tray event to wait for, so the test gives the tray
		// two seconds and then checks the message is absent.
		Thread.sleep(2000);
		assertEquals(null, inTray(quiet));
		enableInPreferences(true);
		NotificationMessage shown = failBuild();
		StandIn.waitFor("the tray", 10000, () -> {
			try {
				return inTray(shown) != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The tray shell that showed the message is disposed so later tests start without it.
		StandIn.ui(() -> {
			inTray(shown).getShell().dispose();
			return null;
		});
	}

	/**
	 * Builds a tray entry with autohide on, the given text as both title and message, no icon and
	 * no actions.
	 */
	private static NotificationTray.ITrayEntry autohidden(String message) {
		return new NotificationTray.ITrayEntry() {
			public boolean isAutohide() {
				return true;
			}

			public String getTitle() {
				return message;
			}

			public String getMessage() {
				return message;
			}

			public Image getIcon() {
				return null;
			}

			public IAction[] getActions() {
				return new IAction[0];
			}
		};
	}

	/** An entry shown into a tray that is already open stays its whole time, and is then hidden. */
	@Test
	public void aLateTrayEntryStaysItsWholeTimeAndIsThenHidden() throws Exception {
		StandIn.ui(() -> {
			// The tray is disposed first, so the first entry opens a new tray and the late one is
			// shown into that tray while it is still open.
			NotificationTray.getTray(UIUtil.getWorkbenchShell()).dispose();
			NotificationTray.getTray(UIUtil.getWorkbenchShell()).show(autohidden("first entry"));
			return null;
		});
		Thread.sleep(6000);
		StandIn.ui(() -> {
			NotificationTray.getTray(UIUtil.getWorkbenchShell()).show(autohidden("late entry"));
			return null;
		});
		// Six seconds after the late entry arrives, and twelve after the tray opened, the late
		// entry must still be visible; it must then disappear within ten more seconds.
		Thread.sleep(6000);
		assertTrue(inTray("late entry") != null);
		StandIn.waitFor("the late entry hidden", 10000, () -> {
			try {
				return inTray("late entry") == null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
