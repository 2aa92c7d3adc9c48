/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide.auth;

/**
 * What a user may do in a project, see {@link jetbrains.buildServer.users.UserData#isPermissionGrantedForProject}.
 */
public enum Permission {
	/**
	 * Only this one constant exists in this stub, unlike TeamCity's Permission enum, which has
	 * many.
	 */
	CANCEL_BUILD
}
