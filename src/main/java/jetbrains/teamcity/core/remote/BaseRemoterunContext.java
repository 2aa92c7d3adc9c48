package jetbrains.teamcity.core.remote;

import java.io.Serializable;
import java.util.HashMap;

import org.eclipse.core.runtime.QualifiedName;

/**
 * The context a remote run starts with. QualifiedName is not serializable: values are kept under its string form.
 */
public class BaseRemoterunContext implements ITCRemoterunContext {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are stored by their string form, so two names with equal strings share one slot.
	 */
	private final HashMap<String, Serializable> myValues = new HashMap<String, Serializable>();
	/**
	 * Stored as mutable, but handed out only as the read-only interface.
	 */
	private MutableRemoteRunSessionData mySessionData;

	public Object get(QualifiedName key) {
		return myValues.get(key.toString());
	}

	public void put(QualifiedName key, Serializable value) {
		myValues.put(key.toString(), value);
	}

	public IRemoteRunSessionData getSessionData() {
		return mySessionData;
	}

	public void setSessionData(MutableRemoteRunSessionData sessionData) {
		mySessionData = sessionData;
	}
}
