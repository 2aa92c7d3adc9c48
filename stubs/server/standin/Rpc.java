// A stand-in for the TeamCity server (not TeamCity's code): the XML-RPC methods of stubs/PROTOCOL.md.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.XmlRpcException;

/**
 * The methods TeamCity.*: arguments are strings, ints and booleans (a long as a string, an object as XStream XML);
 * the answer is XStream XML ("" for none) or, for file contents, bytes. Wrong credentials: fault 401; a plug-in build
 * that is too old: fault 426; any other failure: fault 500.
 */
public class Rpc implements AuthenticatedXmlRpcHandler {
	/** A fault whose string on the wire is its message alone (Apache XML-RPC 2 sends toString()). */
	static final class Fault extends XmlRpcException {
		private static final long serialVersionUID = 1L;

		Fault(int code, String message) {
			super(code, message);
		}

		@Override
		public String toString() {
			return getMessage();
		}
	}

	private final State state;
	private final Runner runner;

	public Rpc(State state, Runner runner) {
		this.state = state;
		this.runner = runner;
	}

	@Override
	public Object execute(String method, @SuppressWarnings("rawtypes") Vector params, String user, String password) throws Exception {
		State.User u = state.authenticate(user, password);
		if (u == null) {
			throw new Fault(401, "Authentication failed for user " + (user == null ? "(none)" : user));
		}
		String name = method.substring(method.lastIndexOf('.') + 1);
		try {
			Object result = call(name, params, u);
			return result == null ? "" : result;
		} catch (XmlRpcException e) {
			throw e;
		} catch (Exception | LinkageError e) {
			throw new Fault(500, e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	private Object call(String name, List<?> p, State.User u) throws Exception {
		switch (name) {
			case "logon": {
				if (tooOld(str(p, 0))) {
					synchronized (state) {
						throw new Fault(426, state.serverBuild);
					}
				}
				return Model.xml(Model.user(u));
			}
			case "getSummary":
				return Model.xml(Model.summary(state, u, strings(Model.read(str(p, 0)))));
			case "getSuitableConfigurationIds":
				return Model.xml(new ArrayList<>(state.suitableConfigs(strings(Model.read(str(p, 0))))));
			case "addToQueue":
				return Model.xml(addToQueue(Model.read(str(p, 0)), str(p, 1), u));
			case "stopBuild":
				runner.cancel(lng(p, 0), u, str(p, 1));
				return "";
			case "findBuildInstanceById": {
				State.Build b = build(lng(p, 0), false);
				synchronized (state) {
					return b == null ? "" : Model.xml(Model.build(state, b, u));
				}
			}
			case "getBuildLog":
				synchronized (state) {
					return Model.xml(window(build(lng(p, 0), true).log, integer(p, 1), integer(p, 2)));
				}
			case "getCompilationErrors":
				synchronized (state) {
					return Model.xml(new ArrayList<>(build(lng(p, 0), true).compilationErrors));
				}
			case "getBuildFailedTests":
				synchronized (state) {
					State.Build b = build(lng(p, 0), true);
					List<Object> tests = new ArrayList<>();
					for (State.Test t : window(b.tests, integer(p, 1), integer(p, 2))) {
						tests.add(Model.testData(state, b, t));
					}
					return Model.xml(tests);
				}
			case "getCanRunAndCompatibleAgents":
				synchronized (state) {
					List<Object> agents = new ArrayList<>();
					for (State.Agent a : state.agents.values()) {
						if (a.canRun(str(p, 0))) {
							agents.add(Model.agent(a));
						}
					}
					return Model.xml(agents);
				}
			case "getModificationFiles":
				synchronized (state) {
					List<Object> files = new ArrayList<>();
					State.Change ch = change(lng(p, 0));
					for (State.FileChange f : ch.files) {
						files.add(Model.changeFile(state, ch, f));
					}
					return Model.xml(files);
				}
			case "getContentBefore":
			case "getContentAfter":
				synchronized (state) {
					String path = str(p, 2);
					for (State.FileChange f : change(lng(p, 0)).files) {
						if (f.path.equals(path) || path.endsWith("/" + f.path) || f.path.endsWith("/" + path)) {
							return name.equals("getContentBefore") ? f.before : f.after;
						}
					}
					throw new IllegalArgumentException("change " + lng(p, 0) + " has no file " + path);
				}
			case "getProjectCommitters":
				return Model.xml(Model.userSet(state.committers(str(p, 0))));
			case "getUsers":
				synchronized (state) {
					return Model.xml(Model.userSet(new ArrayList<>(state.users.values())));
				}
			case "updateResponsibility":
				updateResponsibility(Model.read(str(p, 0)), str(p, 1), str(p, 2), str(p, 3), str(p, 4), str(p, 5), u);
				return "";
			case "setPersonalChangeStatus":
				synchronized (state) {
					State.Change ch = change(lng(p, 0));
					ch.commitStatus = str(p, 1).toUpperCase();
					return "";
				}
			case "getMessages": {
				String after = str(p, 0);
				long afterId = after == null || after.trim().isEmpty() ? 0 : Long.parseLong(after.trim());
				List<Object> messages = new ArrayList<>();
				synchronized (state) {
					for (State.Event e : state.eventsFor(u.id, afterId)) {
						messages.add(Model.message(state, e));
					}
				}
				return Model.xml(messages);
			}
			default:
				throw new Fault(500, "no such method: TeamCity." + name);
		}
	}

	private boolean tooOld(String pluginBuild) {
		synchronized (state) {
			try {
				return Long.parseLong(pluginBuild.trim()) < Long.parseLong(state.minPluginBuild.trim());
			} catch (NumberFormatException | NullPointerException e) {
				// a build that is not a number (a developer's build) is accepted
				return false;
			}
		}
	}

	private Object addToQueue(Object requests, String triggeredBy, State.User u) {
		List<String[]> failures = new ArrayList<>();
		List<State.Build> queued = new ArrayList<>();
		for (Object r : (Collection<?>) requests) {
			Model.Request q = Model.request(r);
			String why = runner.queue(q.configId, u, triggeredBy, q.changeId, q.agentId, q.params, q.onTop, queued);
			if (why != null) {
				failures.add(new String[] {q.configId, why});
			}
		}
		return Model.queueResult(state, queued, failures);
	}

	private void updateResponsibility(Object ids, String newState, String assigneeId, String reporterId, String comment,
			String removeMethod, State.User caller) {
		List<Set<Long>> told = new ArrayList<>();
		List<String[]> what = new ArrayList<>();
		synchronized (state) {
			String st = newState == null || newState.isEmpty() ? "TAKEN" : newState.toUpperCase();
			for (Object id : (Collection<?>) ids) {
				// configuration id, project id, test name
				String[] target = Model.responsibilityTarget(id);
				State.Config c = target[0] == null ? null : state.configs.get(target[0]);
				if (target[2] == null && c == null) {
					throw new IllegalArgumentException("no build configuration with id " + target[0]);
				}
				String projectId = c != null ? c.projectId : target[1];
				State.Investigation inv = state.investigationOf(target[2] == null ? target[0] : null, projectId, target[2]);
				if (inv == null) {
					inv = new State.Investigation();
					inv.configId = target[2] == null ? target[0] : null;
					inv.projectId = projectId;
					inv.testName = target[2];
					state.investigations.add(inv);
				}
				Set<Long> to = new LinkedHashSet<>();
				if (inv.userId != 0) {
					to.add(inv.userId);
				}
				State.User assignee = userById(assigneeId, inv.userId != 0 ? state.users.get(inv.userId) : caller);
				State.User reporter = userById(reporterId, caller);
				inv.state = st;
				inv.userId = assignee.id;
				inv.reporterId = reporter.id;
				inv.comment = comment == null ? "" : comment;
				inv.removeMethod = removeMethod == null || removeMethod.isEmpty() ? "MANUALLY" : removeMethod.toUpperCase();
				inv.date = new java.util.Date();
				to.add(assignee.id);
				for (State.User w : state.users.values()) {
					for (String watched : w.watched) {
						State.Config wc = state.configs.get(watched);
						if (watched.equals(inv.configId) || inv.testName != null && wc != null && wc.projectId.equals(projectId)) {
							to.add(w.id);
						}
					}
				}
				told.add(to);
				String subject = inv.testName == null ? "configuration " + c.name : "test " + inv.testName;
				what.add(new String[] {inv.configId, inv.testName == null ? "RESPONSIBILITY_CHANGES" : "TEST_RESPONSIBILITY_CHANGES",
						"Investigation of " + subject + ": " + assignee.username + ", " + st.toLowerCase().replace('_', ' ') + " (by "
								+ caller.username + ")"});
			}
		}
		for (int i = 0; i < what.size(); i++) {
			String[] w = what.get(i);
			state.investigationEvent(told.get(i), w[1], w[0], w[2]);
		}
	}

	private State.User userById(String id, State.User dflt) {
		if (id == null || id.trim().isEmpty()) {
			return dflt;
		}
		State.User u = state.users.get(Long.parseLong(id.trim()));
		if (u == null) {
			throw new IllegalArgumentException("no user with id " + id);
		}
		return u;
	}

	private State.Build build(long id, boolean required) {
		synchronized (state) {
			State.Build b = state.builds.get(id);
			if (b == null && required) {
				throw new IllegalArgumentException("no build with id " + id);
			}
			return b;
		}
	}

	private State.Change change(long id) {
		State.Change ch = state.changes.get(id);
		if (ch == null) {
			throw new IllegalArgumentException("no change with id " + id);
		}
		return ch;
	}

	/** count &lt; 0: all from {@code from} on */
	private static <T> ArrayList<T> window(List<T> all, int from, int count) {
		int start = Math.max(0, Math.min(from, all.size()));
		int end = count < 0 ? all.size() : (int) Math.min(all.size(), (long) start + count);
		return new ArrayList<>(all.subList(start, end));
	}

	private static List<String> strings(Object o) {
		List<String> out = new ArrayList<>();
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) {
				out.add(String.valueOf(e));
			}
		}
		return out;
	}

	private static String str(List<?> p, int i) {
		Object o = i < p.size() ? p.get(i) : null;
		return o == null ? null : o instanceof byte[] ? new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8) : o.toString();
	}

	private static long lng(List<?> p, int i) {
		String s = str(p, i);
		if (s == null || s.trim().isEmpty()) {
			throw new IllegalArgumentException("argument " + (i + 1) + " is missing");
		}
		return Long.parseLong(s.trim());
	}

	private static int integer(List<?> p, int i) {
		Object o = i < p.size() ? p.get(i) : null;
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
	}
}
