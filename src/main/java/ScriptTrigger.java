/**
 * A rectangular map trigger. Each update it looks for a matching actor inside its area, or facing
 * into it in byTile mode, and execute then runs one numbered action. Actions include toggling or
 * scheduling other triggers, steering the shared script bot, halving hit points, switching
 * spawners, and ending or restoring play. Triggers find each other in GameWorld.triggers by
 * matching a stored tile against another trigger's origin. Scheduling sets deferred and
 * pendingTarget on the other trigger, whose next update runs execute with that actor before any
 * other check. A firing is held back while delayTicks is positive, and a non-permanent trigger
 * finishes after delayCounter firings.
 */
public final class ScriptTrigger
{
	/**
	 * originX/originY together with width and height give the covered area; other triggers also
	 * locate this one by its origin.
	 */
	private byte originX;
	private byte originY;
	private byte actionType;
	public byte targetKind;
	private byte width;
	private byte height;
	/**
	 * tileX/tileY name the tile an action works on; actions 1, 2 and 8 also use it as the origin
	 * of the trigger they affect.
	 */
	private byte tileX;
	private byte tileY;
	/**
	 * targetTileX/targetTileY name the origin of the trigger that is enabled or scheduled after
	 * every firing; they are used only when chained is set.
	 */
	private byte targetTileX;
	private byte targetTileY;
	/**
	 * Remaining firings; 0 makes the trigger permanent in the constructor, and action 20 also uses
	 * it as a count of firings to swallow.
	 */
	private byte delayCounter;
	private byte delayFrames;
	private byte actionParam;
	private boolean enabled;
	private Actor target;
	public boolean finished;
	/**
	 * Set by another trigger; the next update runs execute with pendingTarget and clears it.
	 */
	private boolean deferred;
	private boolean chained;
	private boolean propagates;
	public boolean instant;
	public boolean byTile;
	private boolean permanent;
	public boolean waiting;
	/**
	 * While positive, execute only stores the actor and sets waiting; it is set to delayFrames *
	 * 25 at construction and after each firing that leaves the trigger alive, so delayFrames 2
	 * gives 50.
	 */
	public long delayTicks;
	public Actor pendingTarget;
	/**
	 * Set for actions 19 and 24 so that update rescans the actor list every time instead of
	 * keeping its current target.
	 */
	private boolean retargetable;

	public ScriptTrigger(byte originX, byte originY, byte actionType, byte width, byte height, byte targetKind, byte tileX, byte tileY, byte delayCounter, byte delayFrames, boolean enabled, boolean instant, boolean byTile, byte targetTileX, byte targetTileY, boolean propagates, byte actionParam)
	{
		this.originX = originX;
		this.originY = originY;
		this.actionType = actionType;
		this.targetKind = targetKind;
		// Outside the campaign, targetKind 0 (hero only) becomes 3, which matches any actor with
		// owner >= 0.
		if ((!GameWorld.isCampaign()) && (this.targetKind == 0))
		{
			this.targetKind = 3;
		}
		this.width = width;
		this.height = height;
		this.tileX = tileX;
		this.tileY = tileY;
		// Actions 1, 2 and 5 need a valid tile, so with an out-of-bounds tile the trigger is
		// finished from the start.
		if ((!WorldObject.isTileInBounds(this.tileX, this.tileY)) && ((this.actionType == 1) || (this.actionType == 2) || (this.actionType == 5)))
		{
			this.finished = true;
		}
		this.targetTileX = targetTileX;
		this.targetTileY = targetTileY;
		// chained is decided once here; an in-bounds target tile makes every firing enable or
		// schedule the trigger whose origin is that tile.
		if (WorldObject.isTileInBounds(this.targetTileX, this.targetTileY))
		{
			this.chained = true;
		}
		this.propagates = propagates;
		this.enabled = enabled;
		this.instant = instant;
		this.byTile = byTile;
		this.delayCounter = delayCounter;
		// delayCounter 0 means unlimited firings; execute then never counts down.
		if (this.delayCounter == 0)
		{
			this.permanent = true;
		}
		this.delayFrames = delayFrames;
		this.delayTicks = this.delayFrames * 25;
		this.waiting = false;
		this.actionParam = actionParam;
		this.target = null;
		// Action 3 sets this global flag as soon as the trigger exists, before it ever fires.
		if (this.actionType == 3)
		{
			GameWorld.specialFlag = true;
		}
		else if ((this.actionType == 19) || (this.actionType == 24))
		{
			this.retargetable = true;
		}
		// Registering here puts the trigger in the list that update, execute and other triggers
		// scan.
		GameWorld.triggers.addElement(this);
	}

	/**
	 * Called each tick; decides whether the trigger fires now and may also raise the script bot's
	 * request flag.
	 */
	public final void update()
	{
		// A scheduled run comes first and skips the actor scan; execute still checks enabled
		// itself.
		if (this.deferred)
		{
			execute(this.pendingTarget);
			this.deferred = false;
			return;
		}
		if ((!this.enabled) || (GameWorld.actorList == null))
		{
			return;
		}
		// Action 24 never calls execute: every tick it finishes each Bomb whose cell lies in the
		// area.
		if (this.actionType == 24)
		{
			for (int idx = 0; idx < GameWorld.bombs.size(); idx++)
			{
				Bomb actor = (Bomb)GameWorld.bombs.elementAt(idx);
				if (containsTile(actor.cellX, actor.cellY))
				{
					actor.finished = true;
				}
			}
			return;
		}
		// targetKind 1 never fires from update; it runs only when another trigger schedules it.
		if (this.targetKind == 1)
		{
			return;
		}
		// targetKind 7 fires every tick with no actor, except while a delayed firing is pending.
		if ((this.targetKind == 7) && (!this.waiting))
		{
			execute(null);
			return;
		}
		// A held target is dropped once it leaves the area, or in byTile mode no longer faces into
		// it, so the scan below can pick it or another actor again.
		if (this.target != null)
		{
			if (this.byTile)
			{
				if (!isAdjacentOpen(this.target))
				{
					this.target = null;
				}
			}
			else if (!containsTile(this.target.tileX, this.target.tileY))
			{
				this.target = null;
			}
		}
		// Only the first matching actor in list order is taken. An area trigger that is not
		// instant fires as soon as it finds a target. An actor that stays inside therefore fires
		// it only on entry unless the trigger is retargetable. byTile and instant triggers just
		// hold the target here.
		if ((this.target == null) || (this.retargetable))
		{
			for (int idx = 0; idx < GameWorld.actorList.size(); idx++)
			{
				Actor candidate;
				if (((candidate = (Actor)GameWorld.actorList.elementAt(idx)) != null) && (matchesTarget(candidate)) && (this.byTile ? isAdjacentOpen(candidate) : containsTile(candidate.tileX, candidate.tileY)))
				{
					this.target = candidate;
					if ((!this.byTile) && (!this.instant))
					{
						execute(this.target);
					}
					break;
				}
			}
		}
		// The script bot is asked to act only when its cursor is inside the area and a target is
		// held.
		if ((!containsTile(GameWorld.scriptBot.cursorX, GameWorld.scriptBot.cursorY)) || (this.target == null))
		{
			return;
		}
		GameWorld.scriptBot.requested = true;
	}

	/**
	 * Runs the action once for actor, which may be null, then handles chaining and the firing
	 * count; the fall-through between cases is deliberate.
	 */
	public final void execute(Actor actor)
	{
		if (!this.enabled)
		{
			return;
		}
		// While a delay runs, the latest actor replaces any earlier pendingTarget and the action
		// is not run.
		if (this.delayTicks > 0L)
		{
			this.pendingTarget = actor;
			this.waiting = true;
			return;
		}
		int chain = 0;
		int clear = 0;
		switch (this.actionType)
		{
			// Falls through: 8 sets clear and chain, 2 sets chain only, 1 sets neither. Only the
			// first trigger whose origin equals tileX/tileY is affected. With chain it is
			// scheduled for its next update, and 8 also cancels its delay; without chain its
			// enabled flag is flipped.
			case 8:
				clear = 1;
			case 2:
				chain = 1;
			case 1:
				if (GameWorld.triggers != null)
				{
					for (int idx = 0; idx < GameWorld.triggers.size(); idx++)
					{
						ScriptTrigger other;
						if (((other = (ScriptTrigger)GameWorld.triggers.elementAt(idx)) == null) || (other.originX != this.tileX) || (other.originY != this.tileY))
						{
							continue;
						}
						if (chain != 0)
						{
							if ((clear != 0) && (other.delayTicks != 0L))
							{
								other.delayTicks = 0L;
							}
							other.deferred = true;
							other.pendingTarget = actor;
							break;
						}
						other.enabled = (!other.enabled);
						break;
					}
				}
				break;
			case 3:
				GameWorld.scriptBot.setMode(true, false);
				break;
			case 4:
				GameWorld.scriptBot.setMode(false, false);
				break;
			// Points the script bot's cursor at the tile and chooses its phase from the triggers
			// covering that tile; phase stays 0 if none qualifies.
			case 5:
			{
				GameWorld.scriptBot.phase = 0;
				GameWorld.scriptBot.cursorX = this.tileX;
				GameWorld.scriptBot.cursorY = this.tileY;
				GameWorld.scriptBot.moveStep = 0;
				byte startX = this.tileX;
				byte startY = this.tileY;
				byte x = startX;
				ScriptTrigger[] candidates = null;
				// first pass counts the active triggers covering the tile, second pass collects them
				if (GameWorld.triggers != null)
				{
					int pass = 0;
					while (pass < 2)
					{
						int count = 0;
						for (int idx = 0; idx < GameWorld.triggers.size(); idx++)
						{
							ScriptTrigger trigger;
							if (((trigger = (ScriptTrigger)GameWorld.triggers.elementAt(idx)) == null) || (trigger.finished) || (!trigger.containsTile(x, startY)))
							{
								continue;
							}
							if (pass == 1)
							{
								candidates[count] = trigger;
							}
							count++;
						}
						if (pass == 0)
						{
							if (count > 0)
							{
								candidates = new ScriptTrigger[count];
								pass++;
								 continue;
							}
							candidates = null;
							break;
						}
						break;
					}
				}
				// Candidates are checked in list order and the first hit wins: phase 1 for
				// instant, 2 for byTile, 3 for this trigger's delayed chain target. A disabled
				// trigger counts only when it is that chain target, and this trigger itself is
				// included if it covers the tile.
				if (candidates != null)
				{
					for (int idx = 0; idx < candidates.length; idx++)
					{
						if (candidates[idx] != null)
							if ((candidates[idx].instant) || (candidates[idx].byTile))
							{
								if ((candidates[idx].enabled) || ((!candidates[idx].enabled) && (this.chained) && (candidates[idx].originX == this.targetTileX) && (candidates[idx].originY == this.targetTileY)))
								{
									if (candidates[idx].instant)
									{
										GameWorld.scriptBot.phase = 1;
										break;
									}
									if (candidates[idx].byTile)
									{
										GameWorld.scriptBot.phase = 2;
										break;
									}
								}
							}
							else if ((this.chained) && (candidates[idx].originX == this.targetTileX) && (candidates[idx].originY == this.targetTileY) && (candidates[idx].delayFrames > 0))
							{
								GameWorld.scriptBot.phase = 3;
								break;
							}
					}
				}
				break;
			}
			case 6:
				GameWorld.scriptBot.phase = -1;
				break;
			case 7:
			case 22:
				// Half the actor's hit points, at least 1: hp 9 gives 4, and hp 1 gives 0, raised
				// to 1. Action 22 sets hp to that value; action 7 deals it as damage.
				if (actor != null)
				{
					int half;
					if ((half = actor.hp / 2) == 0)
					{
						half = 1;
					}
					if (this.actionType == 22)
					{
						actor.hp = half;
					}
					else
					{
						actor.setInfection(half, -1, -1, true, false, true);
					}
				}
				break;
				case 9:
				{
					Spawner[] spawners;
					if ((spawners = Spawner.findSpawners(this.tileX, this.tileY)) != null)
					{
						for (int idx = 0; idx < spawners.length; idx++)
						{
							if (spawners[idx] != null)
							{
								spawners[idx].active = true;
							}
						}
					}
					break;
				}
				case 10:
				{
					Spawner[] spawners;
					if ((spawners = Spawner.findSpawners(this.tileX, this.tileY)) != null)
					{
						for (int idx = 0; idx < spawners.length; idx++)
						{
							if (spawners[idx] != null)
							{
								spawners[idx].active = false;
							}
						}
					}
					break;
				}
				// Flips frozen on every effect returned for the tile, so firing twice restores the
				// earlier state.
				case 11:
				{
					Effect[] effects;
					if ((effects = Effect.findAt(this.tileX, this.tileY)) != null)
					{
						for (int idx = 0; idx < effects.length; idx++)
						{
							if (effects[idx] != null)
							{
								Effect effect = effects[idx];
								boolean toggled = !effects[idx].frozen;
								Effect effect1 = effect;
								effect.frozen = toggled;
							}
						}
					}
					break;
				}
				// A record at the tile is applied only when its type fits the action: type 1 for
				// 12, type 3 for 13; any other pairing does nothing.
				case 12:
				case 13:
				{
					Record record;
					if ((record = Record.findByXY(this.tileX, this.tileY)) != null)
					{
						if ((this.actionType == 12) && (record.type == 1))
						{
							MapLoader.applyTerrainRecord(record.data, record.x, record.y, false, false);
						}
						else if ((this.actionType == 13) && (record.type == 3))
						{
							MapLoader.applyEntityRecord(record.data, record.x, record.y, false, false);
						}
					}
					break;
				}
				// Action 14 places a new unit with a random variant 0 to 2 on a free in-bounds
				// tile; action 15 removes an existing unit and sets the tile state to -1.
				case 14:
					if ((WorldObject.isTileInBounds(this.tileX, this.tileY)) && (!Unit.isBlocked(this.tileX, this.tileY)))
					{
						GameWorld.tiles[this.tileX][this.tileY].unit = new Unit((byte)0, (byte)GameState.rng.nextInt(3), this.tileX, this.tileY, (byte)0);
						GameWorld.walkMap[this.tileX][this.tileY] = 0;
					}
					break;
				case 15:
					if ((WorldObject.isTileInBounds(this.tileX, this.tileY)) && (Unit.isBlocked(this.tileX, this.tileY)))
					{
						GameWorld.tiles[this.tileX][this.tileY].unit.clearTile();
						GameWorld.tiles[this.tileX][this.tileY].unit = null;
						GameWorld.walkMap[this.tileX][this.tileY] = -1;
					}
					break;
				// Ends play: sets the transition time (60, or 10 for action 23), clears the
				// selection and sets the reset and pixel position to tile * 30 + 15, so tile 4
				// gives 135. Only action 16 also centres the camera on that point.
				case 16:
				case 17:
				case 23:
					GameWorld.transitionTicks = 60;
					if (GameWorld.selectedActor == GameWorld.player)
					{
						GameWorld.player.requestStop();
						GameWorld.scriptBot.reset();
					}
					if (this.actionType == 23)
					{
						GameWorld.transitionTicks = 10;
					}
					GameState.gameOver = true;
					GameWorld.focusOn(null, true);
					GameWorld.selectedActor = null;
					GameWorld.resetX = GameWorld.pixelX = this.tileX * 30 + 15;
					GameWorld.resetY = GameWorld.pixelY = this.tileY * 30 + 15;
					if (this.actionType == 16)
					{
						GameWorld.cameraX = GameWorld.pixelX - GameState.screenWidth / 2;
						GameWorld.cameraY = GameWorld.pixelY - GameState.screenHeight / 2;
					}
					break;
				// Resumes play; the view returns to the hero only when nothing is selected and no
				// load is in progress.
				case 18:
					GameState.gameOver = false;
					GameWorld.transitionTicks = 60;
					GameWorld.scriptBot.reset();
					if ((GameWorld.selectedActor == null) && (!GameState.loading))
					{
						GameWorld.pixelX = GameWorld.resetX = GameWorld.player.tileX * 30 + 15 - GameState.screenWidth / 2;
						GameWorld.pixelY = GameWorld.resetY = GameWorld.player.tileY * 30 + 15 - GameState.screenHeight / 2;
						GameWorld.focusOn(GameWorld.player, false);
					}
					break;
				case 19:
					if (actor != null)
					{
						actor.setDirty();
					}
					break;
				// Action 20 swallows firings. With delayCounter 3, the first two calls only count
				// down to 1 and return before chaining. The third proceeds, and the countdown
				// below then finishes the trigger.
				case 20:
					if (this.delayCounter > 1)
					{
						this.delayCounter = (byte)(this.delayCounter - 1);
						return;
					}
					break;
				// A negative actionParam leaves the slot selection unchanged.
				case 21:
					if (this.actionParam >= 0)
					{
						GameWorld.scriptBot.selectSlot(this.actionParam);
					}
					break;
		}
		// Only the first other trigger whose origin is targetTileX/targetTileY is affected: with
		// propagates it is scheduled with the same actor, otherwise it is just enabled.
		if ((this.chained) && (GameWorld.triggers != null))
		{
			for (int idx = 0; idx < GameWorld.triggers.size(); idx++)
			{
				ScriptTrigger other;
				if (((other = (ScriptTrigger)GameWorld.triggers.elementAt(idx)) == null) || (other == this) || (other.originX != this.targetTileX) || (other.originY != this.targetTileY))
				{
					continue;
				}
				if (this.propagates)
				{
					other.deferred = true;
					other.pendingTarget = actor;
					break;
				}
				other.enabled = true;
				break;
			}
		}
		// With delayCounter 2 the trigger finishes on its second firing; permanent triggers skip
		// this.
		if (!this.permanent)
		{
			this.delayCounter = (byte)(this.delayCounter - 1);
			if (this.delayCounter <= 0)
			{
				ScriptTrigger self = this;
				this.finished = true;
			}
		}
		// A trigger that stays alive reloads delayTicks, so its next firing is held again.
		if (!this.finished)
		{
			this.waiting = false;
			this.delayTicks = this.delayFrames * 25;
		}
	}
	/**
	 * Tests the tile one step ahead of the actor: dir 0 checks y+1, dir 2 checks y-1, dir 1 checks
	 * x-1, dir 3 checks x+1; any other dir gives false.
	 */
	private boolean isAdjacentOpen(Actor actor)
	{
		if (actor.dir == 0)
		{
			if (containsTile(actor.tileX, actor.tileY + 1))
			{
				return true;
			}
		}
		else if (actor.dir == 2)
		{
			if (containsTile(actor.tileX, actor.tileY - 1))
			{
				return true;
			}
		}
		else if (actor.dir == 1)
		{
			if (containsTile(actor.tileX - 1, actor.tileY))
			{
				return true;
			}
		}
		else if ((actor.dir == 3) && (containsTile(actor.tileX + 1, actor.tileY)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Only actors with mode 0 qualify. Kind 0 matches the hero, 2 any actor, 3 owner >= 0, 4 owner
	 * < 0, 5 owner 0, 6 owner 1. Kinds 1, 7 and any others never match, which is why update fires
	 * kind 7 without an actor.
	 */
	public final boolean matchesTarget(Actor actor)
	{
		if (actor == null)
		{
			return false;
		}
		if (actor.mode != 0)
		{
			return false;
		}
		switch (this.targetKind)
		{
			case 0:
				if (actor == GameWorld.player)
				{
					return true;
				}
				break;
			case 2:
				if (actor != null)
				{
					return true;
				}
				break;
			case 3:
				if (actor.owner >= 0)
				{
					return true;
				}
				break;
			case 4:
				if (actor.owner < 0)
				{
					return true;
				}
				break;
			case 5:
				if (actor.owner == 0)
				{
					return true;
				}
				break;
			case 6:
				if (actor.owner == 1)
				{
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Half-open rectangle: origin (2,3) with width 4 and height 2 covers x 2 to 5 and y 3 to 4; a
	 * width or height of 0 covers nothing.
	 */
	public final boolean containsTile(int x, int y)
	{
		if ((x >= this.originX) && (y >= this.originY) && (x < this.originX + this.width) && (y < this.originY + this.height))
		{
			return true;
		}
		return false;
	}
}
