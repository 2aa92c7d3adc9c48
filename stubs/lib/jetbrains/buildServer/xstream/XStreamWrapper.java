/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.xstream;

import com.thoughtworks.xstream.XStreamException;

import jetbrains.buildServer.messages.XStreamHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns objects into XML and back with the XStream instances of an {@link XStreamHolder}.
 */
public final class XStreamWrapper {
	private XStreamWrapper() {
	}

	@NotNull
	public static String serializeObject(@Nullable Object object, @NotNull XStreamHolder holder) {
		return holder.getXStream(null).toXML(object);
	}

	/**
	 * Reads an object with the library's class loader.
	 */
	public static Object deserializeObject(@Nullable String xml, @NotNull XStreamHolder holder) throws XStreamException {
		return deserializeObject(null, xml, holder);
	}

	/**
	 * @param classLoader the loader of the classes to read besides the library's, <code>null</code> for none
	 * @throws XStreamException for empty or malformed XML, or XML naming a type that is not allowed
	 */
	public static Object deserializeObject(@Nullable ClassLoader classLoader, @Nullable String xml, @NotNull XStreamHolder holder) throws XStreamException {
		if (xml == null || xml.trim().length() == 0) {
			throw new XStreamException("Nothing to read: the XML text is empty");
		}
		return holder.getXStream(classLoader).fromXML(xml);
	}
}
