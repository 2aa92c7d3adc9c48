/*
 * Records and reads the outcome of a manual commit for a personal change, keyed by change id. Each
 * change's flags live in a map that is written as one serialized Java object per file in the
 * plugin state directory, with a soft-reference cache in front. setCommitStatus reports the status
 * to the server in a background job and stores the executed flag, the result and any failure text;
 * isManualCommit, isCommitSucceed and getFailure read them back. updateComment edits the stored
 * remote-run session instead and saves all sessions.
 */
package jetbrains.teamcity.core.util;

import com.intellij.util.containers.SoftHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.PersonalBuildsSnapshot;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Messages;
import jetbrains.teamcity.core.remote.RemoteRunManager2;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeStatusHelper {
    public static final String MANUAL_COMMIT_EXECUTED = "manual_commit_executed";
    public static final String MANUAL_COMMIT_RESULT = "manual_commit_result";
    public static final String FAILURE_MESSAGE = "failure_message";
    
    /**
     * True once setCommitStatus has recorded this change, whatever the outcome was.
     */
    public static boolean isManualCommit(long changeId) {
        Map<String, Object> properties = getChangeProperties(changeId);
        Object value = properties.get(MANUAL_COMMIT_EXECUTED);
        return Boolean.TRUE.equals(value);
    }
    
    /**
     * A pre-tested delayed commit counts as succeeded without reading the stored flags.
     */
    public static boolean isCommitSucceed(@NotNull RemoteRunSessionData data, UserChangeInfo info) {
        if (isDelayedCommit(data, info)) {
            return true;
        } 
        
        Map<String, Object> properties = getChangeProperties(data.getChangeId());
        Object executed = properties.get(MANUAL_COMMIT_EXECUTED);
        Object result = properties.get(MANUAL_COMMIT_RESULT);
        // The executed flag must be set, and a missing result still counts as success.
        return Boolean.TRUE.equals(executed) && (Boolean.TRUE.equals(result) || result == null);
    }

	/**
	 * Delayed means the session asked for a pre-tested commit and the change status is NORMAL; any
	 * null along the way gives false.
	 */
	public static boolean isDelayedCommit(@Nullable RemoteRunSessionData data,	@Nullable UserChangeInfo info) {
		if (data != null
				&& info != null
				&& info.getPersonalChangeDescriptor() != null
				&& info.getPersonalChangeDescriptor().getStatus() != null
				&& data.isPerformPreTestedCommit()
				&& info.getPersonalChangeDescriptor().getStatus() == Status.NORMAL) {
			return true;
		}
		
		return false;
	}
    
    /**
     * Nothing happens when no session has this change id; otherwise the snapshot is marked dirty
     * and every session is written for the current server URL.
     */
    public static void updateComment(long changeId, @NotNull String comments) {
        PersonalBuildsSnapshot personalSnapshot = Activator.getDefault().getSnapshot().getPersonalSnapshot();
        RemoteRunSessionData sessionData = personalSnapshot.findSessionByChangeId(changeId);
        if (sessionData != null) {
            sessionData.setComment(comments);
            personalSnapshot.shouldBeSaved();
            RemoteRunManager2.saveData(Activator.getDefault().getIDE().getServerURL(), personalSnapshot.getSessions());
        }
    }

    /**
     * Runs asynchronously, so the server and disk are not yet updated when this returns.
     */
    public static void setCommitStatus(final long changeId, @NotNull final Status status, @Nullable final IStatus errorStatus) {
        Job job = new Job(Messages.getString("Util.update.commit.status.job.name")) {
            protected IStatus run(IProgressMonitor monitor) {
                Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable() {
                    public void run() {
                        Activator.getDefault().getSnapshot().getServerFacade().setPersonalChangeStatus(changeId, status);
                    }
                }, getName(), ConnectionStatusListener.ErrorProcessingKind.IGNORE);    
                Map<String, Object> properties = getChangeProperties(changeId);
                properties.put(MANUAL_COMMIT_EXECUTED, Boolean.TRUE);
                if (Status.FAILURE.equals(status)) {
                    // Callers passing FAILURE must supply errorStatus, because its text becomes
                    // the stored failure message.
                    assert errorStatus != null;
                    properties.put(FAILURE_MESSAGE, ChangeStatusHelper.toString(errorStatus));
                    properties.put(MANUAL_COMMIT_RESULT, Boolean.FALSE);
                } else {
                    // A success clears the failure text from an earlier failed attempt, so
                    // getFailure returns null afterwards.
                    properties.remove(FAILURE_MESSAGE);
                    properties.put(MANUAL_COMMIT_RESULT, Boolean.TRUE);
                }
                saveChangeProperties(changeId, properties);
                return org.eclipse.core.runtime.Status.OK_STATUS;
            }
        };

        // The shared rule keeps this job from running at the same time as other jobs that use the
        // same rule.
        job.setRule(Constants.TEAMCITY_SCHEDULING_RULE);
        job.schedule();
    }

    @NotNull
    private static String toString(@NotNull IStatus status) {
        IStatus[] children = status.getChildren();
        
        if (children != null && children.length > 0) {
            StringBuffer result = new StringBuffer(status.getMessage()).append("\n");
            for (IStatus child : children) {
                result.append(child.getMessage()).append("\n");
            }
            return result.toString();
        } else {
            String message = status.getMessage();
            if (message != null) return message;
        }
        throw new IllegalStateException("@NotNull method jetbrains/teamcity/core/util/ChangeStatusHelper.toString must not return null");
    }
    
    private static File getChangePropertyFile(long changeId) {
        IPath stateLocation = Activator.getDefault().getStateLocation();
        // Change 42 maps to "42.properties" in the state directory, and mkdirs makes sure that
        // directory exists before any read or write.
        File file = new File(stateLocation.toFile(), changeId + ".properties");
        file.getParentFile().mkdirs();
        return file;
    }    

    /**
     * Returns null when no failure text is recorded, for example after a successful commit.
     */
    public static IStatus getFailure(long changeId) {
        Map<String, Object> properties = getChangeProperties(changeId);
        String message = (String)properties.get(FAILURE_MESSAGE);
        if (message != null) {
            return new org.eclipse.core.runtime.Status(
                    IStatus.ERROR,
                    "jetbrains.teamcity.core",
                    0,
                    message,
                    null);
        }
        return null;
    }
    
    @NotNull
    private static Map<String, Object> getChangeProperties(long changeId) {
        Map<String, Object> properties = Cache.getChangeProperties(changeId);
        if (properties != null){
            return properties;
        } else {        
            Map<String, Object> loaded = loadChangeProperties(changeId);
            Cache.putChangeProperties(changeId, loaded);
            return loaded;
        }
    }
    
    @NotNull
    private static Map<String, Object> loadChangeProperties(long changeId) {
        File file = getChangePropertyFile(changeId);
        if (file.exists() && file.canRead()) {
            ObjectInputStream os = null;
            try {
                os = new ObjectInputStream(new FileInputStream(file));
                Object properties = os.readObject();
                if (properties != null && properties instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>)properties;
                    return map;
                }
            } catch (Exception ignored) {
            } finally {
                FileUtil.close(os);
            }
        }
        return new HashMap<String, Object>();
    }

    private static void saveChangeProperties(long changeId, Map<String, Object> properties) {
        File file = getChangePropertyFile(changeId);
        ObjectOutputStream os = null;
        // The cache is updated before writing, so readers see the new values even when the write
        // fails, and write errors are ignored.
        Cache.putChangeProperties(changeId, properties);
        try {
            os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(properties);
        } catch (IOException ignored) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }
    }    
    
    private static class Cache {
        /**
         * Entries are held by soft references and may be dropped under memory pressure, after
         * which getChangeProperties reloads them from disk.
         */
        private static final SoftHashMap<Long, Map<String, Object>> mySoftHashMap = new SoftHashMap<Long, Map<String, Object>>();
        
        @Nullable
        private static Map<String, Object> getChangeProperties(@NotNull Long key) {
            if (mySoftHashMap.containsKey(key)) {
                synchronized (mySoftHashMap) {
                    if (mySoftHashMap.containsKey(key)) {
                        return mySoftHashMap.get(key);
                    }
                }
            }
            return null;
        }
        
        private static void putChangeProperties(@NotNull Long key, @NotNull Map<String, Object> value) {
            // Writes happen under the map's own lock.
            synchronized (mySoftHashMap) {
                mySoftHashMap.put(key, value);
            }
        }
    }
}
