/*
 * Represents one file or directory change inside a change node of the project tree, pairing a
 * remote resource with the VCS modification it came from. The display name, icon and directory
 * test are derived from the resource's local URI and the modification type. Equality is based on
 * the parent node and the resource's remote ID. When adapted to IStorageComparable for a
 * non-directory change, it builds a compare pair: the local workspace file on the left and, on the
 * right, a read-only storage that fetches the post-change content on demand.
 */
package jetbrains.teamcity.ui.views.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.vcs.VcsChangeInfo;
import jetbrains.buildServer.vcs.VcsException;
import jetbrains.buildServer.vcs.VcsFileModification;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.ui.IStorageComparable;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

public class ProjectTreeResourceNode extends ProjectTreeNode {

	private final VcsFileModification myVcsFileModification;
	private final RemoteResource myRemoteResource;

	protected ProjectTreeResourceNode ( ProjectTreeChangeNode parent, RemoteResource ress, @NotNull VcsFileModification modification) {
		// The relative file name becomes the base-class id, so the inherited hashCode and toString
		// come from it.
		super ( parent, modification.getRelativeFileName() );
		myRemoteResource = ress;
		myVcsFileModification = modification;
	}

	/**
	 * @return Returns the resource.
	 */
	public RemoteResource getRemoteResource() {
		return myRemoteResource;
	}

	public VcsFileModification getVcsFileModification() {
		return myVcsFileModification;
	}

	public String getName() {

		try {
			final String fullPath = myRemoteResource.getLocalURI().toURL().getFile();
			// Example: a path of "/C:/work/src/A.java" gives the name "A.java" and, because it
			// contains ':', the path "C:/work/src" without its leading slash; "/home/u/A.java"
			// gives the path "/home/u". Slashes are then replaced with the platform separator.
			final int lastIndexOf = fullPath.lastIndexOf("/");
			final String name = fullPath.substring(lastIndexOf + 1, fullPath.length() ).replace("/", File.separator);
			final String path = fullPath.substring ( fullPath.contains(":") ? 1 : 0, lastIndexOf).replace("/", File.separator);

			// A revision of "empty" drops the revision suffix from the label.
			if ("empty".equals(myRemoteResource.getRevision())) {
				return String.format("%s - %s", name, path);
			}

			return String.format("%s - %s (%s)", name, path, myRemoteResource.getRevision());
		}
		catch (MalformedURLException e) {
			return myRemoteResource.getLocalURI().toString();
		}
	}

	public URI getURI() {
		return myRemoteResource.getLocalURI();
	}

	public Image getIcon() {
		final VcsChangeInfo.Type changeType = myVcsFileModification.getType();

		if (VcsChangeInfo.Type.ADDED == changeType) {
			return SharedImages.getImageByPath("file.out.add");
		}
		if (VcsChangeInfo.Type.DIRECTORY_ADDED == changeType) {
			return SharedImages.getImageByPath("folder.out.add");
		}
		if (VcsChangeInfo.Type.DIRECTORY_REMOVED == changeType) {
			return SharedImages.getImageByPath("folder.out.del");
		}
		if (VcsChangeInfo.Type.REMOVED == changeType) {
			return SharedImages.getImageByPath("file.out.del");
		}
		if (VcsChangeInfo.Type.DIRECTORY_CHANGED == changeType) {
			return SharedImages.getImageByPath("folder.out.change");
		}
		if (VcsChangeInfo.Type.CHANGED == changeType) {
			return SharedImages.getImageByPath("file.out.change");
		}

		// Any other change type yields no icon.
		return null;
	}

	public boolean isDirectory() {
		final VcsChangeInfo.Type changeType = myVcsFileModification.getType();
		return VcsChangeInfo.Type.DIRECTORY_ADDED == changeType || VcsChangeInfo.Type.DIRECTORY_REMOVED == changeType || VcsChangeInfo.Type.DIRECTORY_CHANGED == changeType;
	}

	@Override
	public boolean equals(Object other) {
		// Two resource nodes are equal only with equal parents and equal remote IDs; any other
		// object is equal only if it is this same instance.
		if (other instanceof ProjectTreeResourceNode) {
            return getParent().equals(((ProjectTreeResourceNode) other).getParent()) && myRemoteResource.getRemoteID().equals(((ProjectTreeResourceNode) other).myRemoteResource.getRemoteID());
        }

		return this == other;
	}

	@Override
	public Object getAdapter(Class adapter) {
		// isAssignableFrom matches a request for IStorageComparable or any supertype of it;
		// directories fall through to the base adapter.
		if (adapter.isAssignableFrom(IStorageComparable.class) && !isDirectory()) {
			final URI localURI = getRemoteResource().getLocalURI();
			final IPath changeLocalPath = URIUtil.toPath(localURI);
			// Concatenating "" turns a null description into the text "null", so later string
			// calls never see null.
			final String changeDescription = ((ProjectTreeChangeNode) getParent()).getChangeInfo().getModification().getDescription() + "";

			final IStorage remoteStorage = new IStorage() {
				public InputStream getContents() throws CoreException {
					// The one-slot array carries either the fetched bytes or the caught
					// VcsException out of the Runnable, because the anonymous class cannot assign
					// to a local variable.
					final Object[] out = new Object[1];
					Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable() {
						public void run() {
							try {
								out[0] = getVcsFileModification().getContentAfter();
							}
							catch (VcsException e) {
								Activator.getDefault().getLog().log( Util.createStatus(e) );
								out[0] = e;
							}
						}
					}, "Content loading", ConnectionStatusListener.ErrorProcessingKind.RETHROW);

					// The error is rethrown only after the action returns, wrapped as a
					// CoreException for the compare framework.
					if (out[0] instanceof VcsException) {
						throw new CoreException(Util.createStatus((VcsException) out[0]));
					}
					return new ByteArrayInputStream((byte[]) out[0]);
				}

				public IPath getFullPath() {
					return null;
				}

				public String getName() {
					return changeLocalPath.lastSegment();
				}

				public boolean isReadOnly() {
					return true;
				}

				public Object getAdapter(Class adapter) {
					return null;
				}
			};

			// When several workspace files map to the URI, the last is used; with none, a file
			// handle for the local path is taken from the workspace root.
			final IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(localURI);
			final IResource resource = files.length > 0 ? files[files.length - 1] :
					ResourcesPlugin.getWorkspace().getRoot().getFile(changeLocalPath);

			return new IStorageComparable() {
				public String getTitle() {
					return "Compare";
				}

				public String getRightStorageTitle() {
					// The change description has its line breaks removed and is shortened to 20
					// characters before use as the title.
					return String.format("%s: ", UIUtil.getShortenText(changeDescription.replaceAll("[\n\r]", ""), 20));
				}

				public IStorage getRightStorage() {
					return remoteStorage;
				}

				public String getLeftStorageTitle() {
					return "Local: ";
				}

				public IStorage getLeftStorage() {
					return (IFile) resource;
				}

				public Image getImage() {
					return SharedImages.getImageByPath("icons/eview16/changes_view.png");
				}
			};
		}

		return super.getAdapter(adapter);
	}
}
