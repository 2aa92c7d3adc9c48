/*
 * Collects resources from given roots and their descendants into a set, keeping those a filter
 * accepts and turning each into a result through a converter; the nested interfaces and constants
 * supply ready filters and converters for it.
 */
package jetbrains.teamcity.core.util;

import java.util.Collection;
import java.util.HashSet;

import jetbrains.buildServer.util.Converter;
import jetbrains.buildServer.util.filters.Filter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.jetbrains.annotations.NotNull;

public final class Resources {

	public interface IResourceConverter<ResultType extends IResource> extends Converter<ResultType, IResource> {
	}

	public interface IResourceFilter extends Filter<IResource> {
	}

	public @NotNull
	static <ResultType extends IResource> Collection<ResultType> traverse(final int depth, final int membersFlag,
			@NotNull final IResourceFilter filter, @NotNull final IResourceConverter<ResultType> converter,
			IResource... resources) throws CoreException {
		// The HashSet collapses repeats, such as a root checked directly and reached again by the
		// visitor, or overlapping roots; passing no roots returns an empty set.
		final HashSet<ResultType> out = new HashSet<ResultType>();
		for (IResource resource : resources) {
			// get all filtered with path
			if (filter.accept(resource)) {
				out.add(converter.createFrom(resource));
			}

			// Only accessible containers are walked, to the given depth and member flags; files
			// and inaccessible containers are checked on their own.
			if (resource instanceof IContainer && resource.isAccessible()) {
				resource.accept(new IResourceVisitor() {
					public boolean visit(IResource resource) {
						if (filter.accept(resource)) {
							out.add(converter.createFrom(resource));
						}
						// Returning true lets the walk continue into each member's children.
						return true;
					}
				}, depth, membersFlag);
			}
		}
		return out;
	}

	public static final IResourceFilter ACCEPT_ALL_RESOURCES_FITER = new IResourceFilter() {
		public boolean accept(@NotNull IResource path) {
			return true;
		}
	};

	public static final IResourceConverter<IResource> SAME = new IResourceConverter<IResource>() {
		public IResource createFrom(@NotNull IResource base) {
			return base;
		}
	};

	/**
	 * Casts without checking, so pair it with a filter that accepts only files or a
	 * ClassCastException is thrown.
	 */
	public static final IResourceConverter<IFile> TO_IFILE = new IResourceConverter<IFile>() {
		public IFile createFrom(@NotNull IResource base) {
			return (IFile) base;
		}
	};

	public static Collection<IResource> traverse(final int depth, final int membersFlag, IResource... resources)
			throws CoreException {
		return traverse(depth, membersFlag, ACCEPT_ALL_RESOURCES_FITER, SAME, resources);
	}

}
