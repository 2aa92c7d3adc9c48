/*
 * Keeps shelved change sets and their resources as folders on disk under a ".shelved" directory.
 * Each change set folder holds a serialized ".changeset" object, and each resource subfolder holds
 * a ".properties" map plus an optional ".content" byte file. Both load methods first run a
 * migration that renames legacy 17-character folders to the hashed names that the getRoot helpers
 * compute, deleting any that fail to load. Each getRoot helper creates its folder when missing, so
 * lookups, saves and removals all produce the directory before acting on it.
 */
package jetbrains.teamcity.core.shelve;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.util.Persistence;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.jetbrains.annotations.NotNull;

class ShelveFileStorage {

	/**
	 * Same length as an md5Hex result (32 characters), so the 17-character legacy check in migrate
	 * never matches the default change set's folder.
	 */
	private static final String DEFAULT_CHANGESET_FOLDER_NAME = "00000000000000000000000000000000"; //$NON-NLS-1$
	private static final String CHANGESET_DATA_FILE_NAME = ".changeset"; //$NON-NLS-1$
	private static final String RESOURCE_PROPERTIES_FILE_NAME = ".properties"; //$NON-NLS-1$
	private static final String RESOURCE_CONTENT_FILE_NAME = ".content"; //$NON-NLS-1$
	/**
	 * The three map keys below are shared by saveChangeSetResource and loadChangeSetResources; the
	 * reader casts their values to String, Long and Map, so the writer must store those types.
	 */
	private static final String PROPERTY_PATH = "path"; //$NON-NLS-1$
	private static final String PROPERTY_TIME = "time"; //$NON-NLS-1$
	private static final String PROPERTY_CUSTOM_PROPERTIES = "custom.properties"; //$NON-NLS-1$

	/**
	 * Migrates first so every change set folder carries its current hashed name, then deserializes
	 * each subfolder that holds a .changeset file; objects that load as null are skipped, and the
	 * HashSet merges entries that are equal.
	 */
	static Collection<IShelvedChangeSet> loadChangeSets() {
		// migrate if need.
		migrate(ShelveFileStorage.getRoot());
		HashSet<IShelvedChangeSet> out = new HashSet<IShelvedChangeSet>();
		for (File changeFolder : getRoot().listFiles()) {
			if (changeFolder.isDirectory() && new File(changeFolder, CHANGESET_DATA_FILE_NAME).exists()) {
				IPath changeIPath = Path.fromOSString(changeFolder.getAbsolutePath());
				IShelvedChangeSet changeSet = (IShelvedChangeSet)Persistence.loadObject(changeIPath, CHANGESET_DATA_FILE_NAME);
				if (changeSet != null) {
					out.add(changeSet);
				}
			}
		}
		return out;
	}

	/**
	 * Migrates this change set's resource folders, then builds a ShelvedFile from each subfolder
	 * holding .properties; since getRoot creates the change set folder, a set with no resources
	 * yields an empty collection.
	 */
	@SuppressWarnings("unchecked")
	static Collection<IShelvedResource> loadChangeSetResources(IShelvedChangeSet changeset) throws CoreException {
		// migrate if need
		migrate(changeset);
		HashSet<IShelvedResource> out = new HashSet<IShelvedResource>();
		final File root = getRoot(changeset);
		if (root.isDirectory() && root.exists()) {
			for (File resourceRoot : root.listFiles()) {
				File propsFile = new File(resourceRoot, RESOURCE_PROPERTIES_FILE_NAME);
				if (resourceRoot.isDirectory() && propsFile.exists()) {
					Map<String, Object> data = (Map<String, Object>)Persistence
							.loadObject(Path.fromOSString(resourceRoot.getAbsolutePath()), RESOURCE_PROPERTIES_FILE_NAME);
					out.add(new ShelvedFile(changeset, (String)data.get(PROPERTY_PATH), (Long)data.get(PROPERTY_TIME), (Map<String, Object>)data.get(PROPERTY_CUSTOM_PROPERTIES)));
				}
			}
		}
		return out;
	}

	// rename change folder to md5 hex digit.
	private static void migrate(@NotNull final File shelvingRoot) {
		// Only directories whose names are exactly 17 characters are treated as legacy, so folders
		// already renamed to 32-character hashes are left alone on later loads.
		final List<File> changesets = Arrays.asList(shelvingRoot.listFiles());
		long migratedResourcesCount = 0;
		Debug.TimestampMarker resMigrationMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/debug/platform", //$NON-NLS-1$
				"Shelved resources migration"); //$NON-NLS-1$
		for (File changeFolder : changesets) {
			try {
				if (changeFolder.isDirectory()) {
					if (17 == changeFolder.getName().length()) {
						IPath changeIPath = Path.fromOSString(changeFolder.getAbsolutePath());
						final IShelvedChangeSet changeSet = (IShelvedChangeSet)Persistence.loadObject(changeIPath,
								CHANGESET_DATA_FILE_NAME);
						if (changeSet != null) {
							final File oldChangeFolder = new File(changeFolder.getAbsolutePath());
							// The new name is computed the same way as in
							// getRoot(IShelvedChangeSet), so later lookups find the renamed
							// folder.
							final File newChangeFolder = changeSet.isDefault() ? new File(
									changeFolder.getParentFile(), DEFAULT_CHANGESET_FOLDER_NAME) : new File(
									changeFolder.getParentFile(), DigestUtils.md5Hex(changeSet.getName()));
							FileUtil.rename(oldChangeFolder, newChangeFolder);
							Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", //$NON-NLS-1$
									String.format("Shelved Changeset migration: '%s' renamed to '%s'", //$NON-NLS-1$
											oldChangeFolder, newChangeFolder.getName()));
							++migratedResourcesCount;
						} else {
							// A legacy folder whose .changeset does not load is deleted with
							// everything in it.
							FileUtil.delete(changeFolder);
							Debug.getInstance()
									.log("jetbrains.teamcity.core/debug/platform", //$NON-NLS-1$
											String.format("Could not load changeset from '%s'. Broken folder dropt.",
													changeFolder));
						}
					}
				}
			} catch (Exception e) {
				// The try sits inside the loop, so one failing folder is logged and the remaining
				// folders are still migrated.
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e); //$NON-NLS-1$
			}
		}
		// The timing marker is reported only when at least one folder was renamed.
		if (migratedResourcesCount > 0) {
			resMigrationMarker.report(String.format("%s Chanheset(s) has been migrated", migratedResourcesCount));
		}
	}

	// rename change file resources to md5 hex digit of full path.
	@SuppressWarnings("unchecked")
	private static void migrate(IShelvedChangeSet changeset) {
		// Resource folders are renamed to the md5Hex of their stored path; saveChangeSetResource
		// stores getOrigin().toOSString() under that key, which is exactly what
		// getRoot(IShelvedResource) hashes, so the names agree.
		try {
			final File root = getRoot(changeset);
			if (root.isDirectory() && root.exists()) {
				final List<File> resources = Arrays.asList(root.listFiles());
				long migratedResourcesCount = 0;
				Debug.TimestampMarker resMigrationMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/debug/platform", //$NON-NLS-1$
						"Shelved resources migration"); //$NON-NLS-1$
				for (File resourceRoot : resources) {
					if (17 == resourceRoot.getName().length()) {
						Map<String, Object> data = (Map<String, Object>)Persistence.loadObject(
								Path.fromOSString(resourceRoot.getAbsolutePath()),
								RESOURCE_PROPERTIES_FILE_NAME);
						if (data != null) {
							String fullResourcePath = String.valueOf(data.get(PROPERTY_PATH));
							File oldResourceName = new File(resourceRoot.getAbsolutePath());
							String newResourceName = DigestUtils.md5Hex(fullResourcePath);
							Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", //$NON-NLS-1$
									String.format("Shelved Resource migration: '%s' renamed to '%s'", //$NON-NLS-1$
											oldResourceName, newResourceName));
							FileUtil.rename(oldResourceName, new File(root, newResourceName));
							++migratedResourcesCount;
						} else {
							FileUtil.delete(resourceRoot);
							Debug.getInstance().log(
									"jetbrains.teamcity.core/debug/platform", //$NON-NLS-1$
									String.format("Could not load shelved resource from '%s'. Broken folder dropt.",
											resourceRoot));
						}
					}
				}
				if (migratedResourcesCount > 0) {
					resMigrationMarker.report(String.format("%s resource(s) has been migrated", migratedResourcesCount));
				}
			}
		} catch (Exception e) {
			// Unlike the change set migration, one try wraps the whole loop, so the first
			// exception stops migrating the remaining resources of this change set.
			Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns a buffered stream over .content when it exists, otherwise an empty stream, so the
	 * result is never null; the caller owns and must close the stream.
	 */
	@NotNull
	static InputStream loadChangeSetResourceContent(@NotNull IShelvedResource resource) throws CoreException {
		final File resourceFolder = getRoot(resource);
		File contentFile = new File(resourceFolder, RESOURCE_CONTENT_FILE_NAME);
		if (contentFile.exists()) {
			try {
				return new BufferedInputStream(new FileInputStream(contentFile));
			} catch (FileNotFoundException e) {
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e.getMessage()); //$NON-NLS-1$
				//should not happen
			}
		}
		return new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * The folder is derived from the change set's current name, so saving after a name change
	 * writes to a different folder than before.
	 */
	static void saveChangeSet(IShelvedChangeSet changeset) throws CoreException {
		final File changeFolder = getRoot(changeset);
		Persistence.persistObject(Path.fromOSString(changeFolder.getAbsolutePath()), changeset,
				CHANGESET_DATA_FILE_NAME);
	}

	static void saveChangeSetResource(IShelvedResource resource) throws CoreException {
		final File resourceFolder = getRoot(resource);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PROPERTY_PATH, resource.getOrigin().toOSString());
		properties.put(PROPERTY_TIME, resource.getTime());
		properties.put(PROPERTY_CUSTOM_PROPERTIES, resource.getProperties());
		Persistence.persistObject(Path.fromOSString(resourceFolder.getAbsolutePath()), properties,
				RESOURCE_PROPERTIES_FILE_NAME);
	}

	/**
	 * The whole stream is read into memory before writing; an IOException is rethrown as a
	 * CoreException with ERROR status.
	 */
	static void saveChangeSetResourceContent(IShelvedResource resource, InputStream stream) throws CoreException {
		final File resourceFolder = getRoot(resource);
		try {
			final byte[] content = Util.readBytes(stream);
			FileUtil.writeToFile(new File(resourceFolder.getAbsolutePath(), RESOURCE_CONTENT_FILE_NAME), content);
		} catch (IOException e) {
			throw new CoreException(Util.createStatus(IStatus.ERROR, e));
		}
	}

	static void remove(IShelvedResource resource) throws CoreException {
		// getRoot creates the folder if absent, then the delete removes it with its .properties
		// and .content files.
		FileUtil.delete(getRoot(resource));
	}

	static void remove(IShelvedChangeSet changeset) throws CoreException {
		// Resource folders are nested inside the change set folder, so this also removes every
		// resource shelved in the set.
		FileUtil.delete(getRoot(changeset));
	}

	@NotNull
	private static File getRoot(@NotNull IShelvedResource resource) throws CoreException {
		// Two resources with the same origin path share a folder within one change set but get
		// separate folders in different change sets.
		String changeResourceName = DigestUtils.md5Hex(resource.getOrigin().toOSString());
		final File changeFolder = new File(getRoot(resource.getChangeSet()), changeResourceName);
		if (!changeFolder.exists()) {
			changeFolder.mkdirs();
		}
		return changeFolder;
	}

	private static File getRoot(IShelvedChangeSet changeset) throws CoreException {
		String changeFolderName;
		if (changeset.isDefault()) {
			changeFolderName = DEFAULT_CHANGESET_FOLDER_NAME;
		} else {
			changeFolderName = DigestUtils.md5Hex(changeset.getName());
		}
		File changeFolder = new File(getRoot(), changeFolderName);
		if (!changeFolder.exists()) {
			changeFolder.mkdirs();
		}
		return changeFolder;
	}

	private static File getRoot() {
		File root;
		// Falls back to the user's home directory when no Activator instance is available.
		if (Activator.getDefault() != null) {
			root = Activator.getDefault().getStateLocation().toFile();
		} else {
			root = new File(System.getProperty("user.home")); //$NON-NLS-1$
		}
		File changeRootFolder = new File(root.getAbsolutePath(), ".shelved"); //$NON-NLS-1$
		if (!changeRootFolder.exists()) {
			changeRootFolder.mkdirs();
		}
		return changeRootFolder;
	}

}
