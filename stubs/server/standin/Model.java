// A stand-in for the TeamCity server (not TeamCity's code): its state as the client library's model classes.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.AddToQueueResult;
import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildAgentData;
import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.CanceledInfo;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.messages.XStreamHolder;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.impl.BuildTypeResponsibilityId;
import jetbrains.buildServer.responsibility.impl.TestResponsibilityId;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeCommitDecision;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeDescriptor;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.tests.TestInfo;
import jetbrains.buildServer.tests.TestName;
import jetbrains.buildServer.tests.TestResponsibilityData;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.UserData;
import jetbrains.buildServer.users.UserSet;
import jetbrains.buildServer.vcs.ModificationData;
import jetbrains.buildServer.vcs.VcsChangeInfo;
import jetbrains.buildServer.vcs.VcsFileModification;
import jetbrains.buildServer.xstream.XStreamWrapper;

/**
 * Turns the stand-in's state into the client library's model classes, and XStream XML both ways (the library's own
 * XStreamWrapper, so that both ends agree). Callers hold the State's lock.
 */
final class Model {
	private static final XStreamHolder XSTREAM = new XStreamHolder();

	private Model() {
	}

	static String xml(Object o) {
		return XStreamWrapper.serializeObject(o, XSTREAM);
	}

	/** An XML argument; "" reads as an empty list. */
	static Object read(String xml) {
		return xml == null || xml.trim().isEmpty() ? new ArrayList<Object>() : XStreamWrapper.deserializeObject(Model.class.getClassLoader(), xml, XSTREAM);
	}

	static UserData user(State.User u) {
		if (u == null) {
			return null;
		}
		List<Permission> all = new ArrayList<>();
		all.add(Permission.CANCEL_BUILD);
		// Every user gets the single permission CANCEL_BUILD here, whoever the user is; TeamCity
		// itself grants a user's permissions through the roles assigned to that user.
		return new UserData(u.id, u.username, u.name, all, null);
	}

	static UserSet<User> userSet(List<State.User> users) {
		List<User> out = new ArrayList<>();
		for (State.User u : users) {
			out.add(user(u));
		}
		return new UserSet<User>(out);
	}

	static BuildAgentData agent(State.Agent a) {
		return new BuildAgentData(a.id, a.name, a.connected, a.enabled);
	}

	// ---- summary ------------------------------------------------------------------------------

	/**
	 * The summary for a user: every project and configuration; the user's watched configurations; the filter (when
	 * ids are given: configuration ids, or locations of local resources whose suitable configurations count); the
	 * user's changes and personal changes.
	 */
	static TeamServerSummary summary(State s, State.User u, List<String> ids) {
		synchronized (s) {
			Set<String> filter = null;
			if (!ids.isEmpty()) {
				filter = new LinkedHashSet<>();
				for (String id : ids) {
					if (s.configs.containsKey(id)) {
						filter.add(id);
					} else {
						filter.addAll(s.suitableConfigs(List.of(id)));
					}
				}
			}
			Map<String, BuildType> types = new HashMap<>();
			List<BuildProject> projects = new ArrayList<>();
			for (State.Project p : s.projects.values()) {
				List<BuildType> list = new ArrayList<>();
				for (State.Config c : s.configs.values()) {
					if (c.projectId.equals(p.id)) {
						BuildType t = buildType(s, c, u);
						types.put(c.id, t);
						list.add(t);
					}
				}
				projects.add(new BuildProject(p.id, p.name, list));
			}
			List<UserChangeInfo> changes = new ArrayList<>(), personal = new ArrayList<>();
			for (State.Change ch : s.changes.values()) {
				if (ch.userId == u.id) {
					(ch.personal ? personal : changes).add(changeInfo(s, ch, types, u));
				}
			}
			// newest first
			java.util.Collections.reverse(changes);
			java.util.Collections.reverse(personal);
			return new TeamServerSummary(projects, u.watched, filter, changes, personal);
		}
	}

	/** A configuration with its status, investigation, parameters, running builds and last finished builds. */
	static BuildType buildType(State s, State.Config c, State.User viewer) {
		State.Project p = s.projects.get(c.projectId);
		State.Build last = s.lastFinished(c.id, false);
		State.Investigation inv = s.investigationOf(c.id, c.projectId, null);
		BuildType t = new BuildType(c.id, c.name, c.projectId, p == null ? c.projectId : p.name,
				last == null ? Status.UNKNOWN : status(last), c.paused, responsibility(s, inv), c.params);
		List<Build> running = new ArrayList<>();
		for (State.Build b : s.builds.values()) {
			if (b.configId.equals(c.id) && !b.isFinished() && (!b.personal || viewer != null && b.ownerId == viewer.id)) {
				running.add(build(s, b, t));
			}
		}
		t.setRunningBuilds(running);
		t.setLastChangesFinished(last == null ? null : build(s, last, t));
		State.Build ok = s.lastFinished(c.id, true);
		t.setLastChangesSuccessfullyFinished(ok == null ? null : build(s, ok, t));
		return t;
	}

	static Build build(State s, State.Build b, State.User viewer) {
		return build(s, b, buildType(s, s.configs.get(b.configId), viewer));
	}

	private static Build build(State s, State.Build b, BuildType t) {
		String agent = null;
		if (b.agentId != null) {
			State.Agent a = s.agents.get(b.agentId);
			agent = a == null ? "agent " + b.agentId : a.name;
		}
		CanceledInfo canceled = null;
		if (b.canceledBy != null) {
			State.User by = s.findUser(b.canceledBy);
			canceled = new CanceledInfo(by == null ? 0 : by.id, b.canceledComment);
		}
		return new Build(b.id, b.number, t, status(b), b.statusText, b.started, b.isFinished(), b.personal, agent, canceled);
	}

	private static Status status(State.Build b) {
		if (b.started == null || b.canceledBy != null) {
			return Status.UNKNOWN;
		}
		switch (b.status) {
			case "FAILURE": return Status.FAILURE;
			case "ERROR": return Status.ERROR;
			default: return Status.NORMAL;
		}
	}

	private static ResponsibilityEntry responsibility(State s, State.Investigation inv) {
		if (inv == null) {
			return null;
		}
		return new ResponsibilityEntry(investigationState(inv), user(s.users.get(inv.userId)), user(s.users.get(inv.reporterId)), inv.date,
				inv.comment, removeMethod(inv));
	}

	private static ResponsibilityEntry.State investigationState(State.Investigation inv) {
		try {
			return ResponsibilityEntry.State.valueOf(inv.state);
		} catch (IllegalArgumentException e) {
			return ResponsibilityEntry.State.TAKEN;
		}
	}

	private static ResponsibilityEntry.RemoveMethod removeMethod(State.Investigation inv) {
		for (ResponsibilityEntry.RemoveMethod m : ResponsibilityEntry.RemoveMethod.values()) {
			if (m.name().equals(inv.removeMethod)) {
				return m;
			}
		}
		return null;
	}

	// ---- changes ------------------------------------------------------------------------------

	private static UserChangeInfo changeInfo(State s, State.Change ch, Map<String, BuildType> types, State.User viewer) {
		List<BuildType> configs = new ArrayList<>();
		Map<String, Build> firstRun = new HashMap<>(), fixed = new HashMap<>(), current = new HashMap<>();
		for (String cid : ch.configIds) {
			BuildType t = types.get(cid);
			if (t == null) {
				continue;
			}
			configs.add(t);
			State.Build first = null, fix = null, running = null;
			for (State.Build b : s.builds.values()) {
				if (!b.configId.equals(cid) || b.personal != ch.personal || ch.personal && b.personalChangeId != ch.id) {
					continue;
				}
				if (b.changeIds.contains(ch.id) && first == null) {
					first = b;
				}
				if (first != null && b.isFinished() && b.canceledBy == null && b.status.equals("SUCCESS") && !first.status.equals("SUCCESS")
						&& fix == null && !ch.personal) {
					fix = b;
				}
				if (b.changeIds.contains(ch.id) && !b.isFinished()) {
					running = b;
				}
			}
			if (first != null) {
				firstRun.put(cid, build(s, first, t));
			}
			if (fix != null) {
				fixed.put(cid, build(s, fix, t));
			}
			if (running != null) {
				current.put(cid, build(s, running, t));
			}
		}
		PersonalChangeDescriptor descriptor = null;
		if (ch.personal) {
			PersonalChangeCommitDecision decision;
			try {
				decision = PersonalChangeCommitDecision.valueOf(ch.decision);
			} catch (IllegalArgumentException | NullPointerException e) {
				decision = PersonalChangeCommitDecision.UNDECIDED;
			}
			descriptor = new PersonalChangeDescriptor(commitType(ch.commitType), decision, commitStatus(ch.commitStatus));
		}
		return new UserChangeInfo(modification(s, ch), configs, firstRun, fixed, current, descriptor);
	}

	private static PreTestedCommitType commitType(String id) {
		PreTestedCommitType t = PreTestedCommitType.findById(id);
		if (t == null) {
			for (PreTestedCommitType v : PreTestedCommitType.values()) {
				if (v.name().equalsIgnoreCase(id)) {
					t = v;
				}
			}
		}
		return t == null ? PreTestedCommitType.NONE : t;
	}

	private static Status commitStatus(String status) {
		if (status == null) {
			return null;
		}
		try {
			return Status.valueOf(status);
		} catch (IllegalArgumentException e) {
			return Status.UNKNOWN;
		}
	}

	static ModificationData modification(State s, State.Change ch) {
		List<VcsFileModification> files = new ArrayList<>();
		for (State.FileChange f : ch.files) {
			files.add(new VcsFileModification(type(f), fileName(s, ch, f), f.path, ch.id, ch.personal));
		}
		State.User u = s.users.get(ch.userId);
		return new ModificationData(ch.id, ch.description, ch.date, ch.personal ? "personal" : ch.vcsName, ch.personal,
				u == null ? null : u.username, files);
	}

	static VcsChangeInfo changeFile(State s, State.Change ch, State.FileChange f) {
		return new VcsChangeInfo(type(f), fileName(s, ch, f), f.path);
	}

	private static VcsChangeInfo.Type type(State.FileChange f) {
		try {
			return VcsChangeInfo.Type.valueOf(f.type.toUpperCase());
		} catch (IllegalArgumentException e) {
			return VcsChangeInfo.Type.CHANGED;
		}
	}

	/** The full name of a changed file: its path under the VCS root of the change's first configuration. */
	private static String fileName(State s, State.Change ch, State.FileChange f) {
		if (f.path.contains("://")) {
			return f.path;
		}
		for (String cid : ch.configIds) {
			State.Config c = s.configs.get(cid);
			if (c != null && !c.vcsRoot.isEmpty()) {
				String root = c.vcsRoot.endsWith("/") ? c.vcsRoot : c.vcsRoot + "/";
				return root + (f.path.startsWith("/") ? f.path.substring(1) : f.path);
			}
		}
		return f.path;
	}

	// ---- tests --------------------------------------------------------------------------------

	static TestData testData(State s, State.Build b, State.Test t) {
		State.Config c = s.configs.get(b.configId);
		TestInfo info = new TestInfo(new TestName(t.name), Status.FAILURE, b.tests.indexOf(t) + 1, t.stacktrace, t.stdout, t.stderr);
		TestResponsibilityData resp = null;
		State.Investigation inv = c == null ? null : s.investigationOf(null, c.projectId, t.name);
		if (inv != null) {
			resp = new TestResponsibilityData(t.name, investigationState(inv), inv.date, inv.comment, user(s.users.get(inv.userId)),
					user(s.users.get(inv.reporterId)), removeMethod(inv));
		}
		return new TestData(info, resp, null, t.nameId, t.newFailure, false);
	}

	// ---- queue, investigations, messages ----------------------------------------------------

	static final class Request {
		String configId;
		long changeId;
		Integer agentId;
		Map<String, String> params;
		boolean onTop;
	}

	static Request request(Object o) {
		if (!(o instanceof AddToQueueRequest)) {
			throw new IllegalArgumentException("not an AddToQueueRequest: " + (o == null ? null : o.getClass().getName()));
		}
		AddToQueueRequest r = (AddToQueueRequest) o;
		Request q = new Request();
		q.configId = r.getBuildTypeId();
		q.changeId = r.isPersonal() ? r.getPersonalChangeId() : 0;
		q.agentId = r.getAgentId() > 0 ? r.getAgentId() : null;
		q.params = r.getBuildParameters();
		q.onTop = r.isPutBuildOnTheQueueTop();
		return q;
	}

	static AddToQueueResult queueResult(State s, List<State.Build> queued, List<String[]> failures) {
		Map<String, String> reasons = new LinkedHashMap<>();
		for (String[] f : failures) {
			reasons.put(f[0], f[1]);
		}
		return new AddToQueueResult(reasons);
	}

	/** configuration id (or null), project id, test name (or null) */
	static String[] responsibilityTarget(Object id) {
		if (id instanceof BuildTypeResponsibilityId) {
			BuildTypeResponsibilityId b = (BuildTypeResponsibilityId) id;
			return new String[] {b.getBuildTypeId(), b.getProjectId(), null};
		}
		if (id instanceof TestResponsibilityId) {
			TestResponsibilityId t = (TestResponsibilityId) id;
			return new String[] {null, t.getProjectId(), t.getTestName() == null ? null : t.getTestName().getAsString()};
		}
		throw new IllegalArgumentException("not a responsibility id: " + (id == null ? null : id.getClass().getName()));
	}

	static NotificationMessage message(State s, State.Event e) {
		String link = e.buildId > 0 ? s.rootUrl + "viewLog.html?buildId=" + e.buildId
				: e.configId != null ? s.rootUrl + "viewType.html?buildTypeId=" + e.configId : s.rootUrl;
		return new NotificationMessage(e.id, EventType.valueOf(e.type), e.message, link, e.configId, e.important, e.personal, e.date);
	}
}
