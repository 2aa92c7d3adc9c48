/*
 * Saves, reads back and deletes one Java-serialized object kept as a named file inside a storage
 * directory; each method must get the same directory and file name to act on the same file.
 * Failures are logged rather than thrown.
 */
package jetbrains.teamcity.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.core.Debug;

import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Persistence {

	/**
	 * Persists any object into $STORAGE/$FILENAME$
	 */
	public static void persistObject(@NotNull IPath storage, @Nullable Object object, String fileName) {
		try {
			// A null object writes nothing, so any earlier file stays in place.
			if ( object != null ) {
				final File storageLocation = storage.toFile();
				final File dataFile = new File(storageLocation, String.format("%s", fileName));
				// Opening the stream creates or overwrites the file; if the directory does not
				// exist, the exception is caught and only logged.
				final ObjectOutputStream serializer = new ObjectOutputStream(new FileOutputStream(dataFile));
				try {
					serializer.writeObject(object);
				} finally {
					serializer.close();
				}
			}
		}
		catch (Exception e) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/coverage", e.getMessage());
		}
	}

	@Nullable
	public static Object loadObject(@NotNull IPath storage, @NotNull String fileName) {
		final File storageLocation = storage.toFile();
		final File dataFile = new File(storageLocation, String.format("%s", fileName));
		if (dataFile.exists()) {
			try {
				final FileInputStream in = new FileInputStream(dataFile);
				try {
					final ObjectInputStream serializer = new ObjectInputStream(in);
					return serializer.readObject();
				} finally {
					in.close();
				}
			}
			catch (Exception e) {
				// An unreadable or incompatible file is deleted, so later loads return null
				// instead of failing on it again.
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e.getMessage());
				FileUtil.delete(dataFile);
			}
		}
		return null;
	}
	
	public static void flushStorage(@NotNull IPath storage, @NotNull String fileName) {
		final File storageLocation = storage.toFile();
		final File dataFile = new File(storageLocation, String.format("%s", fileName));
		if (dataFile.exists()) {
			FileUtil.delete(dataFile);
		}		
	}

}
