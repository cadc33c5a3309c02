/**
 * A timed effect whose behaviour comes from script ids run through CommandDispatcher. update adds
 * each frame's delta to elapsed; once elapsed reaches a positive duration it runs the follow-up
 * script, then the end script through onStop, and sets done. start and draw run the start and tick
 * scripts, and each script call first stores this task, plus position, sprite and opcode for draw,
 * in static CommandDispatcher fields. Instances are pooled through a shared static stack in obtain
 * and recycle. applyOpcode handles a few opcodes directly against an Actor.
 */
public final class EventTask {
	private int category;
	private int opcode;
	private int layer;
	private int startAction;
	private int endAction;
	private int auxAction;
	private int tickAction;
	private int param;
	private int followUpAction;
	private boolean done;
	private int duration;
	private int elapsed;
	private Sprite target;
	private boolean skipNext;
	/**
	 * A stack of recycled tasks: slots 0 to poolSize-1 are filled, and obtain pops the top slot.
	 */
	private static EventTask[] pool;
	private static int poolSize = 0;

	private EventTask() {
		this.reset();
	}

	private void reset() {
		this.category = 0;
		this.opcode = 0;
		this.layer = 0;
		// -1 marks each script id and param as unset; start, onStop, draw and update skip execute
		// when they find it.
		this.startAction = -1;
		this.endAction = -1;
		this.auxAction = -1;
		this.tickAction = -1;
		this.param = -1;
		this.followUpAction = -1;
		this.done = false;
		this.duration = 0;
		this.elapsed = 0;
		this.target = null;
		this.skipNext = false;
	}

	public final void update(final int delta) {
		if (this.done) {
			return;
		}
		// deferUpdate swallows exactly one advance call, after which counting resumes.
		if (this.skipNext) {
			this.skipNext = false;
			return;
		}
		// A duration of 0 or less never completes on its own; only markFinished or a load with
		// the done flag ends it.
		if (this.elapsed >= this.duration && this.duration > 0) {
			return;
		}
		if (this.opcode == 111 || this.opcode == 108) {
			// These opcodes run ten times faster in fast mode.
			if (Game.isFastMode() && Game.isBoosted()) {
				// With fast mode and boost on, a delta of 16 adds 160; the float product is
				// truncated back to int.
				this.elapsed += (int) (delta * 10.0f);
			} else {
				this.elapsed += delta;
			}
		} else {
			this.elapsed += delta;
		}
		// Example: duration 100, elapsed 90 and delta 16 give 106, so the follow-up runs, then the
		// end script, and done is set; later calls return at the done check.
		if (this.elapsed >= this.duration && this.duration > 0) {
			if (this.followUpAction != -1) {
				CommandDispatcher.effect = this;
				CommandDispatcher.execute(this.followUpAction);
			}
			// Re-tested after the follow-up script, which receives this task through
			// CommandDispatcher.effect; if elapsed is below duration by then, the task neither
			// stops nor finishes.
			if (this.elapsed >= this.duration) {
				this.onStop();
				this.done = true;
			}
		} else if (this.elapsed < 0) {
			this.elapsed = 0;
		}
	}

	public final void deferUpdate() {
		this.skipNext = true;
	}

	public final void markFinished() {
		this.done = true;
	}

	public final boolean isFinished() {
		return this.done;
	}

	public final void start() {
		if (this.startAction != -1) {
			CommandDispatcher.effect = this;
			CommandDispatcher.execute(this.startAction);
		}
	}

	public final void onStop() {
		if (this.endAction != -1) {
			CommandDispatcher.effect = this;
			CommandDispatcher.execute(this.endAction);
		}
	}

	public final void draw(final int x, final int y, final int frame) {
		if (this.tickAction != -1) {
			// The frame argument is not passed on; scripts read their inputs from the static
			// CommandDispatcher fields set just before run.
			CommandDispatcher.posX = x;
			CommandDispatcher.posY = y;
			CommandDispatcher.effectImage = this.target;
			CommandDispatcher.opcode = this.opcode;
			CommandDispatcher.effect = this;
			CommandDispatcher.execute(this.tickAction);
		}
	}

	public final int getCategory() {
		return this.category;
	}

	public final void setCategory(final int category) {
		this.category = category;
	}

	public final int getType() {
		return this.opcode;
	}

	public final void setOpcode(final int opcode) {
		this.opcode = opcode;
	}

	public final int getLayer() {
		return this.layer;
	}

	public final void setLayer(final int layer) {
		this.layer = layer;
	}

	/**
	 * Without this call startAction stays -1 and start does nothing.
	 */
	public final void initStartAction() {
		this.startAction = 104;
	}

	public final void setEndAction(final int endAction) {
		this.endAction = endAction;
	}

	public final void setTickAction(final int tickAction) {
		this.tickAction = tickAction;
	}

	/**
	 * param backs getIndex, setIndex and getDecrement alike.
	 */
	public final int getIndex() {
		return this.param;
	}

	public final void setIndex(final int param) {
		this.param = param;
	}

	public final void setFollowUp(final int followUpAction) {
		this.followUpAction = followUpAction;
	}

	public final int getDuration() {
		return this.duration;
	}

	public final void setDuration(final int duration) {
		this.duration = duration;
	}

	public final int getElapsed() {
		return this.elapsed;
	}

	public final void setElapsed(final int elapsed) {
		this.elapsed = elapsed;
	}

	public final Sprite getTarget() {
		return this.target;
	}

	public final void setTarget(final Sprite target) {
		this.target = target;
	}

	// Copies the configuration (not the done/skip state) into the second task.
	public static EventTask copy(final EventTask source, final EventTask destination) {
		destination.category = source.category;
		destination.opcode = source.opcode;
		destination.layer = source.layer;
		destination.startAction = source.startAction;
		destination.endAction = source.endAction;
		destination.auxAction = source.auxAction;
		destination.tickAction = source.tickAction;
		destination.param = source.param;
		destination.followUpAction = source.followUpAction;
		destination.duration = source.duration;
		// Progress is copied too, so the destination resumes at the source's elapsed and duration
		// while keeping its own done flag.
		destination.elapsed = source.elapsed;
		destination.target = source.target;
		destination.value = source.value;
		return destination;
	}

	public static EventTask obtain() {
		// pool stays null until the first recycle, so early calls always allocate.
		if (EventTask.pool != null && poolSize != 0) {
			final EventTask eventTask = EventTask.pool[--poolSize];
			// The popped task is reset, so it starts in the same state as a new one.
			eventTask.reset();
			return eventTask;
		}
		return new EventTask();
	}

	public static void recycle(final EventTask eventTask) {
		if (EventTask.pool == null) {
			EventTask.pool = new EventTask[32];
		} else if (poolSize == EventTask.pool.length) {
			final int length = EventTask.pool.length;
			final EventTask[] grown = new EventTask[length << 1];
			System.arraycopy(EventTask.pool, 0, grown, 0, length);
			EventTask.pool = grown;
		}
		// The same task recycled twice fills two slots, and two later obtain calls return that one
		// object.
		EventTask.pool[poolSize++] = eventTask;
	}

	public final DataStream save(final DataStream stream) {
		// Only progress is saved; configuration such as opcode and actions must be set again
		// before load.
		stream.writeBoolean(this.done);
		stream.writeInt(this.elapsed);
		stream.writeInt(this.duration);
		return stream;
	}

	public final DataStream load(final DataStream stream) {
		// load only ever sets done and never clears it, so a saved false leaves the current flag
		// as it is, which is false after obtain.
		if (stream.readBoolean()) {
			this.done = true;
		}
		this.elapsed = stream.readInt();
		this.duration = stream.readInt();
		return stream;
	}

	/**
	 * Returns true only when a handled opcode actually acted; any other opcode leaves the result
	 * false. The dispatcher fields are set first so scripts run from here can see this task and
	 * the actor.
	 */
	public final boolean applyOpcode(final Actor actor) {
		CommandDispatcher.effect = this;
		CommandDispatcher.actor = actor;
		boolean applied = false;
		switch (this.opcode) {
		case 140: {
			// Opcode 140 acts only on a done, active actor, replacing its component 140 with a
			// newly created 138.
			if (actor.isDone() && actor.isActive()) {
				actor.stopComponent(140);
				actor.addComponent(EffectFactory.create(138));
				applied = true;
				break;
			}
			break;
		}
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122: {
			// Unlike 138, 139 and 140, this range has no done or active check. The amount comes
			// from TileMap.sumIncome after beginSearch on this actor, and the award is unit price
			// times amount, so a price of 5 and an amount of 4 give 20.
			actor.stopComponent(CommandDispatcher.takingsEffect(actor));
			TileMap.beginSearch(actor, false);
			final int amount = TileMap.sumIncome(1, false);
			if (actor.getOwnerId() == 17 && amount > 0) {
				GameScreens.tryUnlock(28);
				// Each threshold is tested on its own, so one large amount can unlock 18, 19 and
				// 20 in a single call.
				if (amount >= GameScreens.getAchievementThreshold(18)) {
					GameScreens.tryUnlock(18);
				}
				if (amount >= GameScreens.getAchievementThreshold(19)) {
					GameScreens.tryUnlock(19);
				}
				if (amount >= GameScreens.getAchievementThreshold(20)) {
					GameScreens.tryUnlock(20);
				}
			} else if (actor.getOwnerId() == 18 && amount > 0) {
				GameScreens.tryUnlock(29);
				if (amount >= GameScreens.getAchievementThreshold(21)) {
					GameScreens.tryUnlock(21);
				}
			} else if (actor.getOwnerId() == 22 && amount > 0 && amount >= GameScreens.getAchievementThreshold(22)) {
				GameScreens.tryUnlock(22);
			}
			Game.showEffect(1, actor);
			Game.award(actor, actor.getUnitPrice() * amount, 137);
			actor.setIndex(amount);
			Game.dispatch(1001, actor);
			applied = true;
			break;
		}
		case 138: {
			if (actor.isDone() && actor.isActive()) {
				// Type 3 ends the case with applied still false, even though the actor is done and
				// active.
				if (actor.getType() == 3) {
					break;
				}
				// When neither branch matches, nothing is selected, yet applied is still set to
				// true.
				if (Game.isSelecting()) {
					Game.select(actor, false);
				} else if (TutorialController.getState() == 19) {
					Game.select(actor, false);
					Game.nextMode();
				}
				applied = true;
				break;
			} else {
				break;
			}
		}
		case 139: {
			if (actor.isDone() && actor.isActive()) {
				Game.showEffect(1, actor);
				Game.award(actor, GameScreens.computeIncome(actor), 137);
				Game.dispatch(1000, actor);
				// Clearing the end action here stops onStop from running it after this opcode has
				// already handled the result.
				this.endAction = -1;
				actor.stopComponent(139);
				actor.addComponent(EffectFactory.create(138));
				// Short-circuit evaluation tries 30, 31 and 32 in order and stops at the first
				// that returns true; 33 is tried only when all three return false.
				if (!GameScreens.tryUnlock(30) && !GameScreens.tryUnlock(31) && !GameScreens.tryUnlock(32)) {
					GameScreens.tryUnlock(33);
				}
				Game.refresh();
				applied = true;
				break;
			}
			break;
		}
	}
		return applied;
	}

	/** The effect's value: a meter level, a timer figure, a range (command 101). */
	private int value;

	public final int getValue() {
		return this.value;
	}

	public final void setValue(final int value) {
		this.value = value;
	}

	/** How much the meter (effect 125) loses per frame: the effect's parameter. */
	public final int getDecrement() {
		return this.param;
	}
}
