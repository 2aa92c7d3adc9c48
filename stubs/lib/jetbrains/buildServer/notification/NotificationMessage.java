/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.notification;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event the server tells the IDE of: a build started, failed, succeeded, an investigation changed...
 */
public class NotificationMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long myId;
	private final EventType myEventType;
	private final String myMessage;
	private final String myDetailLink;
	private final String myBuildTypeId;
	private final boolean myImportant;
	private final boolean myPersonalBuild;
	private final Date myDate;

	/**
	 * @param id the server's event id; ids grow with time
	 * @param detailLink the web page that tells more
	 * @param buildTypeId the configuration the event is about, <code>null</code> when none
	 * @param important the user wants to hear of it even when it concerns none of the IDE's projects
	 * @param personalBuild the event is about a personal build
	 */
	public NotificationMessage(long id, @NotNull EventType eventType, @NotNull String message, @Nullable String detailLink,
							   @Nullable String buildTypeId, boolean important, boolean personalBuild, @Nullable Date date) {
		myId = id;
		myEventType = eventType;
		myMessage = message;
		myDetailLink = detailLink;
		myBuildTypeId = buildTypeId;
		myImportant = important;
		myPersonalBuild = personalBuild;
		myDate = date;
	}

	public long getId() {
		return myId;
	}

	@NotNull
	public EventType getEventType() {
		return myEventType;
	}

	@NotNull
	public String getMessage() {
		return myMessage;
	}

	@Nullable
	public String getDetailLink() {
		return myDetailLink;
	}

	@Nullable
	public String getBuildTypeId() {
		return myBuildTypeId;
	}

	public boolean isImportant() {
		return myImportant;
	}

	public boolean isPersonalBuild() {
		return myPersonalBuild;
	}

	@Nullable
	public Date getDate() {
		return myDate;
	}

	@Override
	public String toString() {
		return myEventType.getName() + ": " + myMessage;
	}
}
