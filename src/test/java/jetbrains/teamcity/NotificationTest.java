package jetbrains.teamcity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Build events of the server reach the listeners of the plug-in's NotificationDispatcher. */
@RunWith(IdeTestRunner.class)
public class NotificationTest {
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
	}

	@Test
	public void aFailedBuildReachesTheListeners() throws Exception {
		StandIn.login("admin", "admin");
		Activator.getDefault().getNotificationDispatcher().addListener(myListener, NotificationDispatcher.Scope.ALL);
		Activator.getDefault().getSnapshot().getServerFacade().addToQueue(
				Collections.singletonList(new AddToQueueRequest("Demo_Tests", -1)), "test");
		StandIn.waitFor("the failed build's message", 60000, () -> myMessages.stream().anyMatch(
				m -> m.getEventType() == EventType.BUILD_FAILED && "Demo_Tests".equals(m.getBuildTypeId())));
	}
}
