// A stand-in for the TeamCity server (not TeamCity's code): runs queued builds on the pretend agents.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A queued build waits for a free agent that can run its configuration, then runs for State.buildSeconds, emitting
 * its configuration's log lines as it goes, and ends with the outcome its configuration gives (failed tests half way
 * when it fails). Every step is a tick of one scheduler thread.
 */
public class Runner {
	private static final long TICK_MS = 200;

	private final State state;
	private final ScheduledExecutorService timer;

	public Runner(State state) {
		this.state = state;
		this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "standin-build-runner");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::tickSafely, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		timer.shutdownNow();
	}

	/** Queues a build; answers why it cannot be queued, or null when it was. */
	public String queue(String configId, State.User by, String triggeredBy, long personalChangeId, Integer agentId,
			Map<String, String> params, boolean onTop, List<State.Build> queued) {
		synchronized (state) {
			State.Config c = state.configs.get(configId);
			if (c == null) {
				return "no build configuration with id " + configId;
			}
			if (c.paused) {
				return "build configuration " + c.name + " is paused";
			}
			State.Change personal = null;
			if (personalChangeId > 0) {
				personal = state.changes.get(personalChangeId);
				if (personal == null || !personal.personal) {
					return "no personal change with id " + personalChangeId;
				}
			}
			boolean anyAgent = false;
			for (State.Agent a : state.agents.values()) {
				if (a.canRun(configId) && (agentId == null || agentId <= 0 || a.id == agentId)) {
					anyAgent = true;
				}
			}
			if (!anyAgent) {
				return "no compatible agent can run " + c.name;
			}
			State.Build b = new State.Build();
			b.id = state.nextBuildId();
			b.configId = configId;
			// The build number here is the configuration's bare counter, whereas TeamCity builds
			// it from the configuration's build number format, which only by default is the
			// counter alone.
			b.number = String.valueOf(c.nextNumber++);
			b.queued = new Date();
			b.status = "SUCCESS";
			b.statusText = "Queued";
			b.outcome = c.outcome;
			b.triggeredBy = triggeredBy(triggeredBy, by);
			b.ownerId = by.id;
			b.requestedAgentId = agentId != null && agentId > 0 ? agentId : null;
			b.params.putAll(c.params);
			if (params != null) {
				b.params.putAll(params);
			}
			if (personal != null) {
				b.personal = true;
				b.personalChangeId = personal.id;
				b.changeIds.add(personal.id);
				personal.configIds.add(configId);
				personal.changeStatus = "RUNNING_SUCCESSFULY";
				personal.decision = "UNDECIDED";
			} else {
				// the changes of this configuration that no earlier build of it had
				for (State.Change ch : state.changes.values()) {
					if (!ch.personal && ch.configIds.contains(configId) && !alreadyBuilt(configId, ch.id)) {
						b.changeIds.add(ch.id);
					}
				}
			}
			b.onTop = onTop;
			state.builds.put(b.id, b);
			if (queued != null) {
				queued.add(b);
			}
			return null;
		}
	}

	/** "userId=2;IDEPlugin=Eclipse" (escaped with \\) reads "jdoe (IDEPlugin Eclipse)"; other text stays as it is. */
	private String triggeredBy(String text, State.User by) {
		if (text == null || text.isEmpty()) {
			return by.username;
		}
		if (!text.contains("=")) {
			return text;
		}
		String who = by.username;
		StringBuilder rest = new StringBuilder();
		StringBuilder cur = new StringBuilder();
		String key = null;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ';';
			if (c == '\\' && i + 1 < text.length()) {
				cur.append(text.charAt(++i));
			} else if (c == '=' && key == null) {
				key = cur.toString();
				cur.setLength(0);
			} else if (c == ';') {
				if (key != null && key.equals("userId")) {
					State.User u = state.users.get(Long.parseLong(cur.toString().trim()));
					who = u == null ? who : u.username;
				} else if (key != null) {
					rest.append(rest.length() == 0 ? "" : ", ").append(key).append(' ').append(cur);
				}
				key = null;
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		return rest.length() == 0 ? who : who + " (" + rest + ")";
	}

	private boolean alreadyBuilt(String configId, long changeId) {
		for (State.Build o : state.builds.values()) {
			if (!o.personal && o.configId.equals(configId) && o.changeIds.contains(changeId)) {
				return true;
			}
		}
		return false;
	}

	/** Stops a queued or running build. */
	public void cancel(long buildId, State.User by, String comment) {
		State.Build b;
		synchronized (state) {
			b = state.builds.get(buildId);
			if (b == null) {
				throw new IllegalArgumentException("no build with id " + buildId);
			}
			if (b.isFinished()) {
				return;
			}
			b.canceledBy = by.username;
			b.canceledComment = comment == null ? "" : comment;
			b.log.add("Build canceled by " + by.username + (comment == null || comment.isEmpty() ? "" : ": " + comment));
			b.status = "ERROR";
			b.statusText = "Canceled";
			finish(b);
		}
		state.event("BUILD_FAILED", b, title(b) + " canceled by " + by.username, false);
		personalDone(b);
	}

	private void tickSafely() {
		try {
			tick();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void tick() {
		List<Runnable> afterwards = new ArrayList<>();
		synchronized (state) {
			long now = System.currentTimeMillis();
			long duration = Math.max(1, state.buildSeconds) * 1000L;
			List<State.Build> all = new ArrayList<>(state.builds.values());
			all.sort((x, y) -> Boolean.compare(y.onTop && y.started == null, x.onTop && x.started == null));
			for (State.Build b : all) {
				if (b.isFinished()) {
					continue;
				}
				State.Config c = state.configs.get(b.configId);
				if (b.started == null) {
					State.Agent agent = freeAgent(b);
					if (agent == null) {
						continue;
					}
					agent.runningBuild = b.id;
					b.agentId = agent.id;
					b.started = new Date(now);
					b.statusText = "Running";
					b.log.add("Build started on " + agent.name + ", triggered by " + b.triggeredBy);
					b.log.add("Updating sources from " + (c.vcsRoot.isEmpty() ? "(no VCS root)" : c.vcsRoot));
					if (b.personal) {
						b.log.add("Applying personal change " + b.personalChangeId);
					}
					afterwards.add(() -> state.event("BUILD_STARTED", b, title(b) + " started", false));
					continue;
				}
				double done = Math.min(1.0, (now - b.started.getTime()) / (double) duration);
				// the configuration's log lines, in step with the time
				int lines = (int) Math.floor(c.log.size() * done);
				while (b.logEmitted < lines) {
					b.log.add(c.log.get(b.logEmitted++));
				}
				if (done >= 0.5 && b.outcome.equals("FAILURE") && b.tests.isEmpty() && !c.tests.isEmpty()) {
					for (State.Test t : c.tests) {
						b.tests.add(t.copy());
						b.log.add("Test failed: " + t.name + ": " + t.message);
					}
					b.status = "FAILURE";
					b.statusText = "Tests failed: " + b.tests.size();
					afterwards.add(() -> state.event("BUILD_FAILING", b, title(b) + " is failing: " + b.statusText, true));
					if (b.personal) {
						State.Change ch = state.changes.get(b.personalChangeId);
						if (ch != null) {
							ch.changeStatus = "RUNNING_FAILED";
						}
					}
				}
				if (done >= 1.0) {
					end(b, c);
					String type = b.status.equals("SUCCESS") ? "BUILD_SUCCESSFUL" : "BUILD_FAILED";
					afterwards.add(() -> {
						state.event(type, b, title(b) + (b.status.equals("SUCCESS") ? " successful" : " failed") + ": " + b.statusText,
								!b.status.equals("SUCCESS") || b.personal);
						personalDone(b);
					});
				}
			}
		}
		for (Runnable r : afterwards) {
			r.run();
		}
	}

	private void end(State.Build b, State.Config c) {
		switch (b.outcome) {
			case "FAILURE":
				b.status = "FAILURE";
				b.compilationErrors.addAll(c.compilationErrors);
				for (String e : c.compilationErrors) {
					b.log.add("Compilation error: " + e);
				}
				if (b.tests.isEmpty() && c.tests.isEmpty()) {
					b.statusText = c.compilationErrors.isEmpty() ? "Build failed" : "Compilation failed";
				}
				if (!c.compilationErrors.isEmpty() && !b.statusText.contains("Compilation")) {
					b.statusText += ", compilation failed";
				}
				b.log.add("Build failed");
				break;
			case "ERROR":
				b.status = "ERROR";
				b.statusText = "Build error: the build process exited with an error";
				b.log.add("Error: the build process exited with an error");
				break;
			default:
				b.status = "SUCCESS";
				b.statusText = "Success";
				b.log.add("Build finished successfully");
		}
		finish(b);
	}

	private void finish(State.Build b) {
		b.finished = new Date();
		if (b.agentId != null) {
			State.Agent a = state.agents.get(b.agentId);
			if (a != null && Long.valueOf(b.id).equals(a.runningBuild)) {
				a.runningBuild = null;
			}
		}
	}

	private State.Agent freeAgent(State.Build b) {
		for (State.Agent a : state.agents.values()) {
			if (a.runningBuild == null && a.canRun(b.configId) && (b.requestedAgentId == null || b.requestedAgentId == a.id)) {
				return a;
			}
		}
		return null;
	}

	/** When every build of a personal change has ended, its status and the commit decision follow. */
	private void personalDone(State.Build b) {
		if (!b.personal) {
			return;
		}
		synchronized (state) {
			State.Change ch = state.changes.get(b.personalChangeId);
			if (ch == null) {
				return;
			}
			boolean allDone = true, allOk = true, canceled = false, anyFailed = false;
			for (State.Build o : state.builds.values()) {
				if (o.personal && o.personalChangeId == ch.id) {
					allDone &= o.isFinished();
					allOk &= o.isFinished() && o.status.equals("SUCCESS");
					canceled |= o.canceledBy != null;
					anyFailed |= !o.status.equals("SUCCESS") && o.canceledBy == null;
				}
			}
			if (!allDone) {
				ch.changeStatus = anyFailed ? "RUNNING_FAILED" : "RUNNING_SUCCESSFULY";
				return;
			}
			ch.changeStatus = allOk ? "CHECKED" : canceled && !anyFailed ? "CANCELED" : "FAILED";
			boolean commit;
			switch (ch.commitType) {
				case "ifSuccessful":
				case "COMMIT_IF_SUCCESSFUL":
					commit = allOk;
					break;
				case "ifNoNewFailures":
				case "COMMIT_IF_NO_NEW_FAILURES":
					commit = !canceled && noNewFailures(ch.id);
					break;
				default:
					commit = false;
			}
			ch.decision = commit ? "COMMIT" : "DO_NOT_COMMIT";
		}
	}

	/** Every build of the personal change passed, or failed only in tests that failed before. */
	private boolean noNewFailures(long changeId) {
		for (State.Build o : state.builds.values()) {
			if (o.personal && o.personalChangeId == changeId && !o.status.equals("SUCCESS")) {
				if (!o.status.equals("FAILURE") || !o.compilationErrors.isEmpty() || o.tests.isEmpty()) {
					return false;
				}
				for (State.Test t : o.tests) {
					if (t.newFailure) {
						return false;
					}
				}
			}
		}
		return true;
	}

	String title(State.Build b) {
		State.Config c = state.configs.get(b.configId);
		State.Project p = c == null ? null : state.projects.get(c.projectId);
		return (b.personal ? "Personal build " : "Build ") + (p == null ? "" : p.name + " :: ") + (c == null ? b.configId : c.name)
				+ " #" + b.number;
	}
}
