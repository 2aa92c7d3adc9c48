/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.messages;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the configured XStream instances used to turn model objects into XML and back, one per class loader.
 * They only accept the library's types (<code>jetbrains.buildServer.**</code>), the collections and other
 * types of <code>java.util</code>, strings, numbers, dates and files.
 */
public class XStreamHolder {
	private final Map<ClassLoader, XStream> myInstances = new HashMap<ClassLoader, XStream>();

	public XStreamHolder() {
	}

	/**
	 * @param classLoader the loader of the classes to read, besides the library's; <code>null</code> for the library's
	 */
	@NotNull
	public synchronized XStream getXStream(@Nullable ClassLoader classLoader) {
		final ClassLoader libraryLoader = XStreamHolder.class.getClassLoader();
		final ClassLoader key = classLoader != null ? classLoader : libraryLoader;
		XStream xstream = myInstances.get(key);
		if (xstream == null) {
			xstream = create(libraryLoader, key);
			myInstances.put(key, xstream);
		}
		return xstream;
	}

	@NotNull
	private static XStream create(@NotNull ClassLoader libraryLoader, @NotNull ClassLoader loader) {
		final XStream xstream = new XStream(new DomDriver("UTF-8"));
		final CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(libraryLoader);
		if (loader != libraryLoader) {
			classLoader.add(loader);
		}
		xstream.setClassLoader(classLoader);

		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class<?>[]{
				String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
				Float.class, Double.class, BigInteger.class, BigDecimal.class, File.class, StringBuffer.class, StringBuilder.class
		});
		xstream.allowTypesByWildcard(new String[]{"jetbrains.buildServer.**", "java.util.**"});
		return xstream;
	}
}
