/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverProxy;

import jetbrains.buildServer.messages.XStreamHolder;
import jetbrains.buildServer.xstream.XStreamWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the server's XML into model objects bound to the facade they came from: the objects that fetch data on
 * demand (builds, changed files) pick up the facade while they are read.
 */
public class ProxyFactory {
	private static final ThreadLocal<RemoteBuildServerFacade> ourCurrentFacade = new ThreadLocal<RemoteBuildServerFacade>();

	private final RemoteBuildServerFacade myFacade;
	private final XStreamHolder myXStreamHolder = new XStreamHolder();

	public ProxyFactory(@NotNull RemoteBuildServerFacade facade) {
		myFacade = facade;
	}

	@NotNull
	public RemoteBuildServerFacade getFacade() {
		return myFacade;
	}

	/**
	 * @return the object the XML describes, <code>null</code> for an empty answer
	 */
	@Nullable
	public Object read(@Nullable String xml) {
		if (xml == null || xml.trim().length() == 0) return null;
		final RemoteBuildServerFacade previous = ourCurrentFacade.get();
		ourCurrentFacade.set(myFacade);
		try {
			return XStreamWrapper.deserializeObject(ProxyFactory.class.getClassLoader(), xml, myXStreamHolder);
		} finally {
			if (previous == null) {
				ourCurrentFacade.remove();
			} else {
				ourCurrentFacade.set(previous);
			}
		}
	}

	/**
	 * @return the facade of the {@link #read} running in this thread, <code>null</code> outside of one
	 */
	@Nullable
	public static RemoteBuildServerFacade getCurrentFacade() {
		return ourCurrentFacade.get();
	}
}
