/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.userChanges.PersonalChangeDescriptor;
import jetbrains.buildServer.vcs.VcsModification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change of the user (a commit or a personal change) and the builds of the affected configurations. Its status is
 * worked out from the first build of each configuration that contains the change.
 */
public class UserChangeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final VcsModification myModification;
	private final ArrayList<BuildType> myBuildTypes = new ArrayList<BuildType>();
	private final HashMap<String, Build> myFirstRunIn = new HashMap<String, Build>();
	private final HashMap<String, Build> myFixedIn = new HashMap<String, Build>();
	private final HashMap<String, Build> myCurrentBuilds = new HashMap<String, Build>();
	private final PersonalChangeDescriptor myPersonalChangeDescriptor;

	/**
	 * @param buildTypes the configurations the change affects
	 * @param firstRunIn by configuration id: the first build that contains the change (queued, running or finished)
	 * @param fixedIn by configuration id: the build that fixed the configuration after the change broke it
	 * @param currentBuilds by configuration id: the latest build of the configuration
	 * @param personalChangeDescriptor for a personal change, <code>null</code> for a commit
	 */
	public UserChangeInfo(@NotNull VcsModification modification, @Nullable List<BuildType> buildTypes, @Nullable Map<String, Build> firstRunIn,
						  @Nullable Map<String, Build> fixedIn, @Nullable Map<String, Build> currentBuilds,
						  @Nullable PersonalChangeDescriptor personalChangeDescriptor) {
		myModification = modification;
		if (buildTypes != null) myBuildTypes.addAll(buildTypes);
		if (firstRunIn != null) myFirstRunIn.putAll(firstRunIn);
		if (fixedIn != null) myFixedIn.putAll(fixedIn);
		if (currentBuilds != null) myCurrentBuilds.putAll(currentBuilds);
		myPersonalChangeDescriptor = personalChangeDescriptor;
	}

	@NotNull
	public VcsModification getModification() {
		return myModification;
	}

	@NotNull
	public List<BuildType> getBuildTypes() {
		return Collections.unmodifiableList(myBuildTypes);
	}

	/**
	 * @return the builds that contain the change, one per configuration at most
	 */
	@NotNull
	public Collection<Build> getAllInstances() {
		final LinkedHashSet<Build> builds = new LinkedHashSet<Build>();
		for (BuildType type : myBuildTypes) {
			final Build build = myFirstRunIn.get(type.getBuildTypeId());
			if (build != null) builds.add(build);
		}
		return new ArrayList<Build>(builds);
	}

	@Nullable
	public Build getFirstRunIn(@NotNull BuildType type) {
		return myFirstRunIn.get(type.getBuildTypeId());
	}

	@Nullable
	public Build getFixedIn(@NotNull BuildType type) {
		return myFixedIn.get(type.getBuildTypeId());
	}

	@Nullable
	public Build getCurrentBuild(@NotNull BuildType type) {
		return myCurrentBuilds.get(type.getBuildTypeId());
	}

	@Nullable
	public PersonalChangeDescriptor getPersonalChangeDescriptor() {
		return myPersonalChangeDescriptor;
	}

	/**
	 * @return {@link UserChangeStatus#PENDING} while no build contains the change; RUNNING_* while some
	 * configuration has no finished build yet; otherwise FAILED when a build failed, CANCELED when one was stopped,
	 * CHECKED when all succeeded
	 */
	@NotNull
	public UserChangeStatus getChangeStatus() {
		int pending = 0;
		int running = 0;
		boolean failed = false;
		boolean canceled = false;
		for (BuildType type : myBuildTypes) {
			final Build build = myFirstRunIn.get(type.getBuildTypeId());
			if (build == null) {
				pending++;
			} else if (!build.isFinished()) {
				running++;
				failed |= build.getBuildStatus() != null && build.getBuildStatus().isFailed();
			} else if (build.getCanceledInfo() != null) {
				canceled = true;
			} else if (build.getBuildStatus() == null || build.getBuildStatus().isFailed()) {
				failed = true;
			}
		}
		if (pending == myBuildTypes.size()) return UserChangeStatus.PENDING;
		if (pending > 0 || running > 0) return failed ? UserChangeStatus.RUNNING_FAILED : UserChangeStatus.RUNNING_SUCCESSFULY;
		if (failed) return UserChangeStatus.FAILED;
		if (canceled) return UserChangeStatus.CANCELED;
		return UserChangeStatus.CHECKED;
	}

	/**
	 * @return true when every affected configuration has a finished build with the change
	 */
	public boolean isChangeFinished() {
		final UserChangeStatus status = getChangeStatus();
		return status == UserChangeStatus.CHECKED || status == UserChangeStatus.FAILED || status == UserChangeStatus.CANCELED;
	}

	/**
	 * @return true when every affected configuration has a successful finished build with the change
	 */
	public boolean isChangeSuccessful() {
		return getChangeStatus() == UserChangeStatus.CHECKED;
	}

	@Override
	public String toString() {
		return myModification + " [" + getChangeStatus() + "]";
	}
}
