/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.users;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A set of users, for instance the committers of a project.
 */
public class UserSet<T extends User> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<T> myUsers = new ArrayList<T>();

	public UserSet() {
	}

	public UserSet(Collection<? extends T> users) {
		for (T user : users) {
			if (!myUsers.contains(user)) {
				myUsers.add(user);
			}
		}
	}

	public Collection<T> getUsers() {
		return myUsers;
	}
}
