/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.users;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.serverSide.auth.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * A user as the server describes it: identity and the permissions granted to it.
 */
public class UserData implements User, Serializable {
	private static final long serialVersionUID = 1L;

	private final long myId;
	private final String myUsername;
	private final String myName;
	private final ArrayList<Permission> myGlobalPermissions = new ArrayList<Permission>();
	private final HashMap<String, ArrayList<Permission>> myProjectPermissions = new HashMap<String, ArrayList<Permission>>();

	/**
	 * @param name the full name, or <code>null</code>
	 * @param globalPermissions permissions granted in every project
	 * @param projectPermissions permissions granted in single projects, by project id
	 */
	public UserData(long id, String username, @Nullable String name, @Nullable Collection<Permission> globalPermissions,
					@Nullable Map<String, ? extends Collection<Permission>> projectPermissions) {
		myId = id;
		myUsername = username;
		myName = name;
		if (globalPermissions != null) {
			myGlobalPermissions.addAll(globalPermissions);
		}
		if (projectPermissions != null) {
			for (Map.Entry<String, ? extends Collection<Permission>> entry : projectPermissions.entrySet()) {
				myProjectPermissions.put(entry.getKey(), new ArrayList<Permission>(entry.getValue()));
			}
		}
	}

	public long getId() {
		return myId;
	}

	public String getUsername() {
		return myUsername;
	}

	/**
	 * @return the full name, or <code>null</code>
	 */
	@Nullable
	public String getName() {
		return myName;
	}

	public String getDescriptiveName() {
		return myName != null && myName.trim().length() > 0 ? myName : myUsername;
	}

	/**
	 * @return true when the permission is granted in every project or in the given one
	 */
	public boolean isPermissionGrantedForProject(@Nullable String projectId, Permission permission) {
		if (myGlobalPermissions.contains(permission)) return true;
		final ArrayList<Permission> granted = projectId == null ? null : myProjectPermissions.get(projectId);
		return granted != null && granted.contains(permission);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserData && ((UserData) o).myId == myId;
	}

	@Override
	public int hashCode() {
		return (int) (myId ^ (myId >>> 32));
	}

	@Override
	public String toString() {
		return getDescriptiveName();
	}
}
