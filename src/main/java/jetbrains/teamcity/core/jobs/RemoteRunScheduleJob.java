/*
 * Submits a personal (pre-tested) build from an Eclipse background job. It builds two patch files
 * from the sync tree and uploads one of them over HTTP. The server's reply is parsed as a change
 * list id, and one queue request per chosen build type is sent in a single batch, each shaped by
 * stored per-type custom data. A personal session is then started with the local patch, each
 * changed file's revision is recorded, and the context is saved under that id. The steps must run
 * in this order because the id from the upload feeds queueing, session start and saving, and the
 * provider is released once the main try block is entered.
 */
package jetbrains.teamcity.core.jobs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.AddToQueueResult;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.serverSide.TriggeredByBuilder;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.BaseRemoterunContext;
import jetbrains.teamcity.core.remote.MutableRemoteRunSessionData;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.core.remote.RemoteRunPreferencesHelper;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.Messages;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.service.prefs.BackingStoreException;

public class RemoteRunScheduleJob extends Job {
    /**
     * Shared status returned from run whenever the monitor reports cancellation at one of its
     * checkpoints.
     */
    public static final IStatus CANCEL_STATUS = Util.createStatus(IStatus.CANCEL, "Remote Run cancelled");

    /**
     * Passed unchanged to startRemoteSession.
     */
    private final boolean myConfirm;
    /**
     * Sent as the upload's description query parameter and also stored with the personal session.
     */
    private final String myComment;
    /**
     * Each build type here gets its own queue request, and the whole collection is used again to
     * format failure reasons.
     */
    private final Collection<BuildType> myBuildTypes;
    /**
     * Its id is sent as the commitType query parameter, and the type itself goes to
     * startRemoteSession.
     */
    private final PreTestedCommitType myPreTestedCommitType;
    /**
     * Single source of both patch files and of the per-file changes recorded in the session.
     */
    private final SyncInfoTree mySyncTree;
    /**
     * Prepared before the patches are filled and released in run's finally block.
     */
    private final TCWorkspaceRemoteRunProvider myProvider;

    public RemoteRunScheduleJob(TCWorkspaceRemoteRunProvider provider, boolean confirm, @NotNull String comment, SyncInfoTree tree, Collection<BuildType> buildTypes, PreTestedCommitType preTestedCommitType) {
        super(Messages.getString("RemoteRunHelper.remoterun.job.name"));
        myProvider = provider;
        myConfirm = confirm;
        myComment = comment;
        mySyncTree = tree;
        myBuildTypes = buildTypes;
        myPreTestedCommitType = preTestedCommitType;
        // A rule on the workspace root conflicts with every workspace resource rule, so this job
        // does not run alongside jobs holding such rules.
        setRule(ResourcesPlugin.getWorkspace().getRoot());
    }

    protected IStatus run(IProgressMonitor monitor) {
        User user = Activator.getDefault().getSnapshot().getUser();
        // Checked before the try block, so on this early return the provider is neither prepared
        // nor released.
        if (user == null) {
            return Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("DelayedCommitJob.logged.out.error.dialog.message"), Activator.getDefault().getIDE().getServerURL()));
        }
        final String serverUrl = Activator.getDefault().getIDE().getServerURL();
        final long userId = user.getId();
        try {
            // The remote patch is uploaded to the server, while the local patch is kept and handed
            // to the personal session.
            File remotePatchFile = PatcherHelper.createRemotePatchFile(Activator.getDefault().getIDE().getServerURL(), ".patch");
            File localPatchFile = PatcherHelper.createLocalPatchFile();
            BaseRemoterunContext context = new BaseRemoterunContext();
            // Prepares the provider with the context and tree before either patch is filled.
            myProvider.prepare(context, mySyncTree,monitor);

            // This is the first cancellation checkpoint; the finally block still releases the
            // provider.
            if (monitor.isCanceled()) return CANCEL_STATUS;
            try {
                PatcherHelper.fillPatch(myProvider, remotePatchFile, true, userId, mySyncTree, monitor);
                PatcherHelper.fillPatch(myProvider, localPatchFile, false, userId, mySyncTree, monitor);
            } catch (CoreException e) {
                // The CoreException's own status is reported as the job result, and the provider
                // is still released.
                return e.getStatus();
            }

            if (monitor.isCanceled()) return CANCEL_STATUS;
            String response = sendPatchToServer(serverUrl, userId, remotePatchFile);
            final long changeListID;
            try {
                // The upload's response body must be a plain number, since a null or non-numeric
                // body throws NumberFormatException here.
                changeListID = Long.parseLong(response);
            } catch (NumberFormatException e) {
                // The outer Throwable handler catches this and turns it into an ERROR status, so
                // no builds are queued.
                throw new IllegalStateException("Invalid servers response: " + StringUtil.first(response, 30, false));
            }

            //collect custom data and sent it together with the request
            Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable() {
                public void run() {
                    // Custom data is loaded from preferences once, at construction, and looked up
                    // per build type below.
                    final RemoteRunAgentHelper helper = new RemoteRunAgentHelper();
                    ArrayList<AddToQueueRequest> batch = new ArrayList<AddToQueueRequest>();
                    for (BuildType type : myBuildTypes) {
                        AddToQueueRequest request = new AddToQueueRequest(type.getBuildTypeId(), changeListID);
                        RemoteRunCustomData customData = helper.getCustomData(type.getBuildTypeId());
                        // With null or empty custom data, the request keeps its default settings.
                        if (customData != null && !customData.isEmpty()) {
                            setupCustomParameters(type, request, customData);
                        } else {
                            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", "No customization data found");
                        }
                        batch.add(request);
                    }
                    // The triggered-by text carries the user and the IDE product name.
                    TriggeredByBuilder builder = new TriggeredByBuilder(user);
                    builder.addParameter("IDEPlugin", Platform.getProduct().getName());
                    // All requests go in one call, so a failure for one build type does not stop
                    // the others from being sent.
                    final AddToQueueResult status = Activator.getDefault().getSnapshot().getServerFacade().addToQueue(batch, builder.toString());
                    // Failures only produce an error dialog on the UI thread, and the job goes on
                    // to start the session anyway.
                    if (status.hasFailures()) {
                        //show error dialog in cases when some of build type were unable to enter build queue for some reasons
                        UIUtil.execUI(new Runnable() {
                            public void run() {
                                InformationalDialog.openError(UIUtil.getWorkbenchShell(), Messages.getString("RemoteRunHelper.adding.error.dialog.title"), null, Util.createStatus(IStatus.ERROR, status.formatReasons(myBuildTypes)), null);
                            }
                        }, true);
                    }
                }
            }, Messages.getString("RemoteRunHelper.remoterun.core.action.name"), ConnectionStatusListener.ErrorProcessingKind.RETHROW);

            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", MessageFormat.format("Starting RemoteRun Session {0}", changeListID));
            // The session is tied to the change list id and keeps the local patch file, not the
            // uploaded one.
            RemoteRunSessionData rawData =
                    Activator.getDefault().getSnapshot().getPersonalSnapshot().startRemoteSession(
                            changeListID,
                            myComment,
                            localPatchFile,
                            myPreTestedCommitType,
                            myConfirm,
                            serverUrl,
                            userId
                    );
            ArrayList<RemoteResource> resources = new ArrayList<RemoteResource>();
            // The wrapper copies the id, comment and file from the raw session, and below both
            // objects receive each change.
            MutableRemoteRunSessionData rawDataWrapper = new MutableRemoteRunSessionData(
                    rawData.getChangeId(),
                    rawData.getComment(),
                    rawData.getFile()
            );
            for (SyncInfo info : mySyncTree.getSyncInfos()) {
                IResource iResource = info.getLocal();
                IPath rawLocation = Util.getLocation(iResource);
                // Only entries with a local resource, a file-system location and a remote resource
                // are recorded; all others are logged and skipped.
                if (iResource != null && rawLocation != null && info instanceof ITCSyncInfo && ((ITCSyncInfo)info).getRemoteResource() != null) {
                    final ITCSyncInfo syncInfo = (ITCSyncInfo)info;
                    RemoteResource remoteResource = syncInfo.getRemoteResource();
                    resources.add(remoteResource);
                    File ioFile = rawLocation.toFile();
                    String revision = syncInfo.getRevision();
                    // The same file and revision go to the raw session as a File and to the
                    // wrapper as an absolute path together with its resource.
                    rawData.addChange(ioFile, revision);
                    rawDataWrapper.addPath(ioFile.getAbsolutePath(), revision, iResource);
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("+ local: %s, remote: %s, revision: %s", syncInfo.getLocalURI(), syncInfo.getRemoteID(), syncInfo.getRevision()));
                } else {
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", MessageFormat.format("Wrong RemoteResource wasn't added to session - no local or no location found: {0}", info));
                }
            }
            // Both puts must come before flushChanges, which saves this context under the change
            // list id.
            context.put(Constants.ProjectProps.RR_REMOTE_REF_KEY, resources);
            context.setSessionData(rawDataWrapper);
            flushChanges(changeListID, context);
            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", MessageFormat.format("RemoteRun Session {0} started.", changeListID));

            // Schedules a snapshot update so the new session shows up.
            Activator.getDefault().getSnapshot().scheduleUpdate();
        } catch (Throwable e) {
            // Any failure inside the try becomes an ERROR status, using the exception message or,
            // if it has none, the class name.
            return new Status(IStatus.ERROR, "jetbrains.teamcity.core", 0, e.getMessage() != null ? e.getMessage() : e.getClass().toString(), e);
        } finally {
            myProvider.release();
        }
        return Status.OK_STATUS;
    }

    /**
     * Sends patch file to server
     *
     * @param serverUrl server
     * @param userId    current user id
     * @param patch     a descriptor of a patch file
     * @return changeListID if successful, null otherwise
     * @throws IOException if any I/O error occurred during HTTP request
     */
    @Nullable
    private String sendPatchToServer(@NotNull String serverUrl, long userId, @NotNull File patch) throws IOException {
        // A new connection manager is created on each call, and the host is taken from the full
        // server URL.
        SimpleHttpConnectionManager manager = new SimpleHttpConnectionManager();
        HostConfiguration hostConfiguration = new HostConfiguration();
        hostConfiguration.setHost(new URI(serverUrl, false));
        HttpConnection connection = manager.getConnection(hostConfiguration);
        if (!connection.isOpen()) {
            connection.open();
        }

        if(!serverUrl.endsWith("/")){
            serverUrl += "/";
        }
        serverUrl += "uploadChanges.html";
        PostMethod postMethod = new PostMethod(serverUrl);

        BufferedInputStream content = new BufferedInputStream(new FileInputStream(patch));
        try {
            // The patch is streamed as the request body with its file length given up front.
            postMethod.setRequestEntity(new InputStreamRequestEntity(content, patch.length()));
            // The metadata travels in the query string while the body carries only the patch
            // bytes.
            postMethod.setQueryString(
                    new NameValuePair[]{
                            // form parameters
                            new NameValuePair("userId", String.valueOf(userId)),
                            new NameValuePair("description", myComment),
                            new NameValuePair("date", String.valueOf(System.currentTimeMillis())),
                            new NameValuePair("commitType", String.valueOf(myPreTestedCommitType.getId()))
                    });
            postMethod.execute(new HttpState(), connection);
            // The raw body is returned unparsed, and run treats it as the change list id.
            return postMethod.getResponseBodyAsString();
        } finally {
            // Runs even if the request throws, so both the file stream and the connection are
            // closed.
            content.close();
            connection.close();
        }
    }


    /**
     * Personal changes are flushed before the context is saved under the change list id.
     */
    private void flushChanges(long changeListID, @NotNull BaseRemoterunContext context) throws IOException {
        Activator.getDefault().getIDE().flushPersonalChanges(Activator.getDefault().getSnapshot());
        RemoteRunManager2.save(changeListID, context);

    }

    /**
     * Applies the preferred agent, queue-top and rebuild-dependencies flags to the request, then
     * merges build parameters.
     */
    protected void setupCustomParameters(BuildType type, AddToQueueRequest request, RemoteRunCustomData customData) {
        //prefered agent
        if (customData.getAgent() != null) {
            request.setAgentId(customData.getAgent().getId());
            Debug
                    .getInstance()
                    .log(
                            "jetbrains.teamcity.core/debug/teamcity",
                            MessageFormat.format(
                                    "Custom parameters: Agent \"{0}\" has been selected for running",
                                    customData.getAgent().getName()
                            )
                    );
        } else {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", "Custom parameters: No preferred Agent found");
        }

        //put on the top of the build queue setting
        request.setPutBuildOnTheQueueTop(customData.isHighestPriority());
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Custom parameters: PutBuildOnTheQueueTop=%s", customData.isHighestPriority()));
        //rebuild dependencies setting
        request.setRebuildDependencies(customData.isRebuildDependencies());
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Custom parameters: RebuildDependencies=%s", customData.isRebuildDependencies()));

        //merge serverside and clientside build parameters for this build type
        HashMap<String, String> parameters = new HashMap<String, String>();

        //serverside build parameters configured on the server for current buildType
        Map<String, String> globalParameters = type.getBuildParameters();
        // Server-side parameters go in first, so the client values added later overwrite any
        // matching keys.
        parameters.putAll(globalParameters);
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Custom parameters: Serverside: %s", globalParameters));

        //clientside parameters (which overrides corresponding serverside parameters) - build parameters, system properties, environment variables.
        Map<String, String> owerridingParameters = wrap(
                customData.getConfigParameters(),
                customData.getSystemProperties(),
                customData.getEnvVariables());   // wrap up system & env parameters
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Custom parameters: Clientside changed: %s", owerridingParameters));
        // Example: if the server has system.x=1 and the client sets system property x=2, then the
        // key system.x ends up as 2.
        parameters.putAll(owerridingParameters);
        request.setBuildParameters(parameters);
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Custom parameters: Merged: %s", request.getBuildParameters()));
    }

    /**
     * Config parameters keep their names, system properties get a system. prefix and environment
     * variables get an env. prefix. If two maps yield the same key, the later one wins, so env
     * beats system and system beats config.
     */
    private Map<String, String> wrap(@NotNull Map<String, String> configParameters, @NotNull Map<String, String> systemProperties, @NotNull Map<String, String> envVariables) {
        HashMap<String, String> out = new HashMap<String, String>();
        wrapWithKeyPrefix(configParameters, out, null);
        wrapWithKeyPrefix(systemProperties, out, "system");
        wrapWithKeyPrefix(envVariables, out, "env");
        return out;
    }

    private void wrapWithKeyPrefix(@NotNull Map<String, String> source, @NotNull HashMap<String, String> dest, @Nullable String prefix) {
        for (Map.Entry<String, String> prop : source.entrySet()) {
            // Keys are trimmed before they are named, but values are copied as they are.
            dest.put(createTeamCityPropertyName(prop.getKey().trim(), prefix), prop.getValue());
        }
    }

    /**
     * A name that already starts with system. or env. is kept whatever map it came from, so
     * env.PATH found among system properties stays env.PATH. Otherwise Xmx with prefix system
     * becomes system.Xmx, and with no prefix the name is returned unchanged.
     */
    private String createTeamCityPropertyName(@NotNull String name, @Nullable String defaultPrefix) {
        String tcKey;
        if (name.startsWith("system.") || name.startsWith("env.")) {
            tcKey = name;
            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Property name '%s' was not transformed", name));
        } else if (defaultPrefix != null) {
            tcKey = String.format("%s.%s", defaultPrefix, name);
        } else {
            tcKey = String.format("%s", name);
        }
        return tcKey;
    }

    /**
     * Holds the stored custom data for each build type, keyed by build type id, and drops null
     * entries.
     */
    static class RemoteRunAgentHelper {
        private final HashMap<String, RemoteRunCustomData> remoteRunCustomData = new HashMap<String, RemoteRunCustomData>();

        RemoteRunAgentHelper() {
            Map<String, RemoteRunCustomData> customs = new HashMap<String, RemoteRunCustomData>();
            try {
                RemoteRunPreferencesHelper helper = new RemoteRunPreferencesHelper(Platform.getPreferencesService());
                helper.load(customs);
                for (Iterator<Map.Entry<String, RemoteRunCustomData>> it = customs.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, RemoteRunCustomData> entry = it.next();
                    String buildTypeId = entry.getKey();
                    RemoteRunCustomData customData = entry.getValue();
                    if (customData != null) {
                        remoteRunCustomData.put(buildTypeId, customData);
                    }
                }
            } catch (BackingStoreException e) {
                Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
            }
        }

        /**
         * Returns null for build type ids that have no stored data.
         */
        RemoteRunCustomData getCustomData(String buildTypeId) {
            return remoteRunCustomData.get(buildTypeId);
        }
    }
}
