/*
 * Drives one enemy actor in one of two behaviour modes. Mode 1 units come from
 * ResourceLoader.personDefinitions and follow ResourceLoader.personScripts. Mode 2 units come from
 * trackMonsters, or from a placement table through setPosition, and follow a per-instance route or
 * ResourceLoader.monsterScripts. Each tick, update ends finished animations, fires frame-timed
 * attacks, deals and takes damage, and snaps to the floor; in app state 9 it also applies gravity
 * and tile collision through moveHorizontal, moveVertical and scanTiles, then runs the script
 * logic. Script steps go through advanceDemoAction and shouldAdvance, and each motion change goes
 * through resetMotion, which sets speeds and swaps the animation. Static fields such as
 * livingPersonCount, chargeTicks, triggerStep, randomChoice and ignoreInput are shared by every
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Actor {
	/**
	 * Shared by all instances. resetMotion(1) sets it to 0, and action 1 of type 18 adds one per
	 * tick; the wave volley fires only on the tick it reaches 2, so each start of action 1 fires
	 * once.
	 */
	public static int chargeTicks;

	/**
	 * Counts landing bounces for type 20 and 22 jumps with landing variant 0; once it is above 1,
	 * moveVertical moves on to the next script step.
	 */
	public byte bounceCount;
	/**
	 * Incremented by each mode 1 construction and decremented when a mode 1 death animation ends;
	 * at zero or below, the world's particles are cleared.
	 */
	public static byte livingPersonCount;
	/** 数据参数 **/
	public short[] stats = new short[24];
	/**
	 * Set when an attack route ends, a landing lands, or a route restores its saved set; cleared
	 * when a new attack begins. Mode 2 sets 1, 2 and 3 read it to decide whether to retreat or
	 * re-engage.
	 */
	private boolean hasHit = false;

	/**
	 * Shared by all instances. While true, mode 2 units skip their per-tick script logic; update
	 * clears it once this instance's invulnTimer counts down to zero.
	 */
	public static boolean ignoreInput = false;
	/**
	 * Set when action 39 lands in moveVertical and returned by shouldAdvance for a 39 step, so
	 * that step waits for the landing; setPosition clears it.
	 */
	private boolean landed = false;
	/**
	 * Starts at -1. A projectile hit sets it to 20; nextFrame counts it down, and at 0 it writes 3
	 * to stats[10] and goes back to -1.
	 */
	private byte cooldown = -1;

	/**
	 * Two-step route that setPosition installs as currentTable: action 36, then a 100 wait step
	 * with a limit of 10 ticks. Action set 3 reads its rows.
	 */
	private static final short[][] spawnRoute = { { 36 }, { 100, 10 } };

	/**
	 * Route rows for action set 3, where each row is read as a script step; the constructor loads
	 * it from ResourceLoader.trackRoutes for mode 2.
	 */
	private short[][] currentTable = null;

	/**
	 * Scratch buffer of four region values, refilled for each sprite segment in drawSprites before
	 * it is drawn.
	 */
	public short[] partRegion = new short[4];

	/**
	 * Indexed by stats[14] on each firing frame of type 20's action 15: the first shot keeps posY,
	 * each later one moves it by -30. Five entries match the five bonusFramesA frames, and
	 * stats[14] goes back to 0 when that action ends.
	 */
	private static final byte[] bounceOffsets = { 0, -30, -30, -30, -30 };

	/**
	 * Copied from argument 1 of a script step 25; update uses it to pick which timed effect
	 * schedule action 25 plays.
	 */
	public int stageVariant;

	/**
	 * Rows are indexed by stats[17]. getStat columns 0 to 6 go to properties[3], properties[4],
	 * spriteSet, stats[18], actionTimer, stats[15] and stats[13]. A type whose row is empty has no
	 * columns, so only filled rows can be selected.
	 */
	private static final short[][] typeStats = {
			{ 22, 0, 2, 8, 3, 2, 5 },
			{ 22, 0, 2, 20, 4, 3, 3 },
			{ 26, 0, 2, 8, 5, 2, 3 },
			{ 26, 0, 4, 5, 6, 3, 5 },
			{ 28, 0, 4, 5, 7, 2, 5 },
			{ 24, 0, 4, 5, 8, 3, 5 },
			{},
			{},
			{ 22, 0, 1, 8, 11, 2, 3 },
			{ 22, 0, 1, 8, 12, 2, 3 },
			{},
			{},
			{},
			{},
			{},
			{},
			{},
			{ 20, 0, 8, -1, 20, -1, 10 },
			{ 20, 0, 9, -1, 21, -1, 10 },
			{ 35, 0, 10, -1, 22, -1, 10 },
			{ 35, 0, 11, -1, 23, -1, 10 },
			{},
			{ 50, 0, 1, -1, 25, -1, 10 } };

	/**
	 * Rows indexed by stats[22], as x offset, y offset, width, height relative to posX/posY when
	 * facing bit is 1; getHitBox mirrors the x for facing 0. A null row yields no hit box, so the
	 * chase logic never triggers an attack.
	 */
	private static final short[][] hitBoxes = {
			{ 10, -40, 40, 31 },
			{ -130, -43, 260, 60 },
			{ 15, -36, 80, 30 },
			{ -30, -20, 60, 150 },
			/** 没有碰撞框 **/
			null,
			{ 10, -50, 20, 31 },
			{ -2, -32, 50, 32 },
			{ 0, -30, 48, 31 },
			{ -10, -30, 50, 30 },
			{ 10, -40, 90, 31 },
			{ 10, -40, 25, 31 } };

	/**
	 * Four X positions that get an effect (each shifted left by 11) when action 10 or 11 is five
	 * frames from its end.
	 */
	public static final short[] effectX = { 306, 226, 146, 76 };

	/**
	 * Runs only for modes 1 and 2 while speedX is nonzero. When tryAdvance(0) reports it could not
	 * complete the move, scanTiles(0) pulls nextX back to the edge of the blocking tile.
	 */
	private void moveHorizontal() {
		switch (this.mode) {
		case 1:
		case 2:
			if (this.speedX != 0) {
				if (!this.tryAdvance(0)) {
					this.scanTiles(0);
				}
			}
			break;
		}
	}

	/**
	 * Moves along Y. Rising motion only tries the move; falling motion reacts when tryAdvance(1)
	 * reports arrival; zero speed checks the ground through scanTiles(1). The landing reaction
	 * depends on the current action.
	 */
	private void moveVertical() {
		switch (this.mode) {
		case 1:

			// Going up needs no landing handling; the break skips the ground scan below.
			if (this.speedY < 0) {
				this.tryAdvance(1);
				break;
			}

			if (this.speedY > 0) {
				if (this.tryAdvance(1)) {
					// arrive destination

					switch (this.actionId) {
					case 4:
					case 7:
					case 12:

						// Landing from jump actions 4, 7 or 12 shakes the screen for definition 0,
						// and again for action 7, so definition 0 landing from 7 requests two
						// shakes.
						if (this.stats[16] == 0) {
							GameObject.world.startShake(-1, 1, -1, 5);
						}
						if (this.actionId == 7) {
							GameObject.world.startShake(-1, 1, -1, 5);
						}

						// Type 20 with landing variant 0 bounces when it lands within 20 of Y 288.
						// For example, posY 300 gives |288 - 300| = 12, so it bounces back against
						// its facing with speeds (-4 or 4, -2). The step advances only after the
						// second bounce; any other variant advances at once.
						if (this.stats[17] == 20) {
							switch (this.stats[8]) {
							case 0:
								if (Math.abs(288 - this.posY) < 20) {

									if (this.facing == 0) {
										this.speedX = -4;
										this.speedY = -2;
										this.bounceCount++;
									} else {
										this.speedX = 4;
										this.speedY = -2;
										this.bounceCount++;
									}
								}
								if (bounceCount > 1) {
									this.advanceDemoAction();
								}
								break;
							default:
								this.advanceDemoAction();
								break;
							}
							break;
						}
						// Type 22 follows the same bounce rule as type 20.
						if (this.stats[17] == 22) {
							switch (this.stats[8]) {
							case 0:
								if (Math.abs(288 - this.posY) < 20) {

									if (this.facing == 0) {
										this.speedX = -4;
										this.speedY = -2;
										this.bounceCount++;
									} else {
										this.speedX = 4;
										this.speedY = -2;
										this.bounceCount++;
									}
								}
								if (bounceCount > 1) {
									this.advanceDemoAction();
								}
								break;
							default:
								this.advanceDemoAction();
								break;
							}
							break;
						}

						if (this.stats[17] == 17) {
							this.advanceDemoAction();
							break;
						}
						this.advanceDemoAction();
						break;
					// Any other landing action returns to action 0.
					default:
						this.resetMotion((byte) 0);
						break;
					}
				}
				break;
			}

			// With no vertical speed, scanTiles checks whether the ground is still under the unit.
			this.scanTiles(1);
			break;
		case 2:
			// No break here, but the speedY > 0 branch below cannot run in the same pass, so
			// rising falls to the break after the ground scan is skipped.
			if (this.speedY < 0) {
				this.tryAdvance(1);
			}
			if (this.speedY > 0) {

				if (this.tryAdvance(1)) {
					// arrive destination

					switch (this.actionId) {
					// A fall (action 3) ends in action 0 with vertical speed cleared.
					case 3:
						this.resetMotion((byte) 0);
						this.speedY = 0;
						break;
					case 4:
						this.advanceDemoAction();
						break;
					// Landing from knock-back action 35 shakes for types 2 to 4, enters action 22
					// and marks hasHit so the chase logic treats the attack as done.
					case 35:
						if (this.stats[17] == 2 || this.stats[17] == 3 || this.stats[17] == 4) {
							GameObject.world.startShake(-1, 1, -1, 5);
						}
						this.resetMotion((byte) 22);
						hasHit = true;
						this.speedY = 0;
						break;
					// Action 39 only records the landing; shouldAdvance sees landed and moves the
					// route on.
					case 39:
						landed = true;
						this.speedY = 0;
						break;
					default:
						break;
					}

					break;
				}
				// failed to arrive

				if (this.actionId != 3 && this.actionId != 34 && this.actionId != 35) {
					if (this.actionId != 4) {
						this.resetMotion((byte) 3);
					}
				}
				break;
			}

			this.scanTiles(1);

			break;
		}
	}

	/**
	 * Builds a disabled shell with 30 empty damage-number slots; setPosition later loads stats and
	 * enables it.
	 */
	public Monster() {
		this.effectSlots = new int[30][5];
		this.effectIndex = 0;
		this.enabled = false;
	}

	/**
	 * 构造函数
	 *
	 * @param type
	 *            类型
	 * @param index
	 *            索引
	 */
	public Monster(int type, int index, int q) {
		// mode takes the type argument and index picks the definition row. Columns 0 and 1 give
		// the position, and loadStats reads columns 2 to 6; the remaining steps start the first
		// script step.
		this.effectSlots = new int[30][5];
		this.effectIndex = 0;
		short[] attributes = null;
		this.mode = (byte) type;
		switch (type) {

		case 1:
			// In scene 4 the starting person script comes from column 7 once playedScripts[3] is
			// 1, otherwise from column 3.
			attributes = ResourceLoader.personDefinitions[index];
			if (GameCanvas.sceneId == 4) {
				if (GameRenderer.playedScripts[3] == 1) {
					this.actionSet = attributes[7];
				} else {
					this.actionSet = attributes[3];
				}

			} else {
				this.actionSet = attributes[3];
			}

			// Fallback person script that advanceDemoAction restarts with in some scenes after a
			// script runs out.
			this.stats[21] = attributes[6];
			if (this.stats[16] == 0) {
				this.facing = 0;
			} else {
				this.facing = 1;
			}
			livingPersonCount++;
			break;
		case 2:
			// Mode 2 follows its own route table with action set 3.
			attributes = ResourceLoader.trackMonsters[index];
			this.currentTable = ResourceLoader.trackRoutes[index];
			this.actionSet = 3;
			break;
		}
		// Stored narrowed to byte; later code reads stats[16] to pick drops, damage and projectile
		// variants.
		this.stats[16] = (byte) index;
		this.posX = attributes[0];
		this.nextX = this.posX;
		this.nextY = attributes[1];
		this.posY = this.nextY;
		// Must run after posY is set, because loadStats copies posY into stats[1] as the starting
		// height.
		this.loadStats(attributes);

		// 敌人类型
		this.stats[20] = 1;
		this.resetMotion((byte) 0);
		// Step -1 makes the following advanceDemoAction start at step 0 of the chosen action set.
		this.actionStep = -1;
		// 无敌时间
		this.invulnTimer = 0;
		this.advanceDemoAction();
	}

	/**
	 * 加载属性
	 */
	private void loadStats(short[] entry) {
		// Each load replaces every property with a fresh BoundedValue, so a shell reused by
		// setPosition does not keep old values.
		for (int i = 0; i < this.properties.length; i++) {
			this.properties[i] = new BoundedValue();
		}

		// Starting height, later compared in resetMotion action 13 and in the chase logic of mode
		// 2 set 1/3.
		this.stats[1] = (short) this.posY;

		// Outside scene 1 the stat gains 100 on both value and max; for example, entry[2] = 50
		// gives 150/150.
		if (GameCanvas.sceneId == 1) {
			this.properties[0].value = entry[2];
			this.properties[0].max = entry[2];
		} else {
			this.properties[0].value = (short) (entry[2] + 100);
			this.properties[0].max = (short) (entry[2] + 100);
		}

		this.stats[22] = entry[3];
		// stats[17] must be set before the getStat calls below, because getStat reads the
		// typeStats row chosen by it.
		this.stats[17] = entry[4];
		this.stats[11] = entry[5];
		this.stats[12] = entry[6];

		this.properties[3].value = this.getStat(0);
		this.properties[4].value = this.getStat(1);

		this.spriteSet = this.getStat(2);
		this.stats[18] = this.getStat(3);
		this.actionTimer = (byte) this.getStat(4);
		this.stats[15] = this.getStat(5);

		this.stats[13] = this.getStat(6);
		this.enabled = true;
		this.stats[10] = 3;
	}

	/**
	 * Passes flag 1 to setStateFlags when the target is at or past posX (toward larger X) and 0
	 * otherwise; the hit box and sprite code treat facing bit 1 as extending toward larger X.
	 */
	private void faceTarget(int targetX) {
		if (this.posX <= targetX) {
			setStateFlags((byte) 0, (byte) 1);
		} else {
			setStateFlags((byte) 0, (byte) 0);
		}
	}

	/**
	 * 扫描边缘
	 */
	private void scanTiles(int direction) {
		// Direction 0 stops horizontal motion at walls and direction 1 checks the ground. Both
		// modes handle direction 0 the same way, but their ground checks apply to different
		// actions.
		int[] ts = null;
		int[] te = null;
		switch (this.mode) {
		case 1:
			if (direction == 0) {
				// off is the current action's box size plus offset, read at column actionId * 2,
				// and is used to place the box flush against the wall tile.
				int off = ResourceLoader.actorBoxSizes[this.spriteSet][this.actionId << 1]
						+ ResourceLoader.actorBoxOffsets[this.spriteSet][this.actionId << 1];

				if ((this.facing & 1) == 1) {
					ts = this.getProbeTile(2);
					te = this.getProbeTile(3);
				} else {
					ts = this.getProbeTile(0);
					te = this.getProbeTile(1);
				}

				// Scans the tile rows between the two probe points in the leading column; a
				// blocking tile snaps nextX to its edge with 16-pixel tiles. For example, column
				// 10 with off 12 gives 160 - 12 + 1 = 149 facing right, or 160 + 16 + 12 - 2 = 186
				// facing left.
				for (int i = ts[1] + 1; i <= te[1]; i++) {
					if (Actor.canStepOn(GameObject.world.tileAt(ts[0], i), this)) {
						if ((this.facing & 1) == 1) {
							this.nextX = ts[0] * 16 - off + 1;
						} else {
							this.nextX = ts[0] * 16 + 16 + off - 2;
						}
					}
				}
			}

			else if (direction == 1) {
				switch (this.actionId) {

				case 0:

					// An idle mode 1 unit that cannot settle, is off the floor and has no owner
					// starts falling action 4.
					if (!this.tryAdvance(1)) {
						if (!this.onFloor) {
							if (!this.hasOwner()) {
								this.resetMotion((byte) 4);
							}
						}
					}
					break;
				}
				break;
			}
			break;
		case 2:
			if (direction == 0) {
				int off = ResourceLoader.actorBoxSizes[this.spriteSet][this.actionId << 1]
						+ ResourceLoader.actorBoxOffsets[this.spriteSet][this.actionId << 1];

				if ((this.facing & 1) == 1) {
					ts = this.getProbeTile(2);
					te = this.getProbeTile(3);
				} else {
					ts = this.getProbeTile(0);
					te = this.getProbeTile(1);
				}

				for (int i = ts[1] + 1; i <= te[1]; i++) {
					if (Actor.canStepOn(GameObject.world.tileAt(ts[0], i), this)) {
						if ((this.facing & 1) == 1) {
							this.nextX = ts[0] * 16 - off + 1;
						} else {
							this.nextX = ts[0] * 16 + 16 + off - 2;
						}
					}
				}
			} else if (direction == 1) {
				switch (this.actionId) {
				case 0:
				case 1:
				case 11:
				case 30:
				case 36:

					// For these walking or idle actions, the ground test runs twice before the
					// unit is put into falling action 3.
					if (!this.tryAdvance(1)) {
						if (!this.onFloor) {
							if (!this.hasOwner()) {
								if (!this.tryAdvance(1)) {
									if (!this.onFloor) {
										if (!this.hasOwner()) {
											this.resetMotion((byte) 3);
										}
									}
								}
							}
						}
					}
					break;
				}
			}

			break;
		}
	}

	/**
	 * 获取属性
	 *
	 * @param index
	 *            索引
	 * @return 属性值
	 */

	private short getStat(int index) {
		// Reads column index of the unit's typeStats row; the row chosen by stats[17] must be
		// non-empty and long enough.
		return typeStats[this.stats[17]][index];
	}

	/**
	 * 获取命中框
	 *
	 * @return 命中框
	 */
	public final int[] getHitBox() {
		// Returns a new array each call, so callers may keep it. Mode 1 units and rows without a
		// box give null. For example, row {10, -40, 40, 31} at posX 100 gives x 110 when facing
		// bit is 1, and 100 - 10 - 40 = 50 when it is 0.
		int[] hitBox = null;

		if (this.mode == 1) {
			return hitBox;
		}

		hitBox = new int[4];

		if (hitBoxes[this.stats[22]] != null) {

			hitBox[0] = this.posX + hitBoxes[this.stats[22]][0];
			hitBox[1] = this.posY + hitBoxes[this.stats[22]][1];
			hitBox[2] = hitBoxes[this.stats[22]][2];
			hitBox[3] = hitBoxes[this.stats[22]][3];

			if ((this.facing & 1) == 0) {
				hitBox[0] = this.posX - hitBoxes[this.stats[22]][0] - hitBox[2];
			}

		} else {
			hitBox = null;
		}

		return hitBox;
	}

	/**
	 * Switches to another script set from its first step. Step -1 makes advanceDemoAction load
	 * step 0; mode 2 also stops motion first, so the new set starts from rest.
	 */
	private void setNextAction(int setIndex) {
		switch (this.mode) {
		case 1:
			this.actionStep = -1;
			this.actionSet = (short) (setIndex);
			this.advanceDemoAction();
			break;
		case 2:
			this.actionStep = -1;
			this.actionSet = (short) (setIndex);
			this.resetMotion((byte) 0);
			this.advanceDemoAction();
			break;
		}
	}

	@Override
	public final void onFrame(int step) {
		// Only mode 1 action set 16 reacts: at step 5, frame 6, it sets the player's motion to
		// action 57.
		switch (this.mode) {
		case 1:
			switch (this.actionSet) {
			case 16:
				switch (step) {
				case 5:
					switch (this.frame) {
					case 6:
						GameObject.world.player.resetMotion((byte) 57);
						break;
					}
					break;
				}

				break;
			}

			break;
		}
	}

	/**
	 * Called from update every tick the game is not frozen, so an attack box hurts for as long as
	 * the attacking action lasts.
	 */
	private void dealDamage() {
		switch (this.mode) {
		case 1:
			switch (this.actionId) {
			case 1:
			case 4:
			case 6:
			case 7:
			case 9:
			case 12:
			case 13:
			case 16:
			case 25:
			case 26:

				// Definition 6 always hits for 70; the others use getProValue(3).
				if (this.stats[16] == 6) {
					GameObject.world.hurtPlayerIn(this.getEnemyAttackBorder(), 70);
				} else {
					GameObject.world.hurtPlayerIn(this.getEnemyAttackBorder(), this.getProValue(3));
				}

				break;

			case 15:

				// Type 17's action 15 builds a column of 25x25 boxes from the attack box table.
				// The count is the box width divided by 25, so a width of 100 gives four boxes, d
				// = 0 to 3. Each box sits (12 - jumpSteps[frame]) * d below the previous one plus
				// jumpCurve[frame], and each deals 30.
				switch (this.stats[17]) {
				case 17:
					if (ResourceLoader.attackSequenceIds != null) {
						byte boxSet = ResourceLoader.attackSequenceIds[this.actionTimer][this.actionId];
						if (boxSet != -1) {
							// A -1 entry means this frame of the sequence has no attack box.
							if (ResourceLoader.attackBoxSequences[this.actionTimer][boxSet][this.frame] != -1) {
								int[] hitRect = new int[4];
								byte boxIndex = ResourceLoader.attackBoxSequences[this.actionTimer][boxSet][this.frame];
								for (int d = 0; d < ResourceLoader.attackBoxes[this.actionTimer][boxIndex][2] / 25; d++) {

									hitRect[0] = this.posX + ResourceLoader.attackBoxes[this.actionTimer][boxIndex][0];
									hitRect[1] = this.posY + ResourceLoader.attackBoxes[this.actionTimer][boxIndex][1]
											+ (12 - Actor.jumpSteps[this.frame]) * d
											+ Actor.jumpCurve[this.frame];
									hitRect[2] = 25;
									hitRect[3] = 25;

									// Facing 0 mirrors the box and shifts each box by d * 25 -
									// 150.
									if ((this.facing & 1) == 0) {
										hitRect[0] = this.posX - ResourceLoader.attackBoxes[this.actionTimer][boxIndex][0]
												- hitRect[2] + d * 25 - 150;
									}

									GameObject.world.hurtPlayerIn(hitRect, 30);
								}

							}
						}

					}

					break;
				default:
					GameObject.world.hurtPlayerIn(this.getEnemyAttackBorder(), this.getProValue(3));
					break;
				}
				break;
			}
			break;
		case 2:
			switch (this.actionId) {
			case 4:
			case 8:
			case 13:
			case 31:
			case 32:
			case 36:

				GameObject.world.hurtPlayerIn(this.getEnemyAttackBorder(), this.getProValue(3));

				break;
			}

			break;
		}
	}

	/**
	 * True unless the unit is in one of its listed reaction or death actions for its mode; units
	 * in any other mode return false.
	 */
	public final boolean isIdle() {
		switch (this.mode) {
		case 1:
			if (this.actionId != 14 && this.actionId != 24) {
				return true;
			}
			break;
		case 2:
			if (this.actionId != 14 && this.actionId != 22 && this.actionId != 34 && this.actionId != 35 && this.actionId != 39 && this.actionId != 33) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * 设置坐标
	 */
	public final void setPosition(short[][] table, int index) {
		// entry[0] picks a placement: 1 puts the unit left of the camera, 5 further out per index;
		// 2 puts it 325 past cameraX, 10 further per index; 3 uses entry[1] as X at the camera's
		// top; any other value is a literal X/Y. For example, code 1 with index 2 gives cameraX -
		// 15.
		short[] entry = table[index];
		switch (entry[0]) {
		case 1:
			this.posX = GameObject.world.cameraX - 5 - index * 5;
			this.posY = entry[1];
			break;
		case 2:
			this.posX = GameObject.world.cameraX + 320 + 5 + index * 10;
			this.posY = entry[1];
			break;
		case 3:
			this.posX = entry[1];
			this.posY = GameObject.world.cameraY;
			break;
		default:
			this.posX = entry[0];
			this.posY = entry[1];
			break;
		}

		// The unit becomes a mode 2 origin-2 unit on action set 5. The spawn route stays loaded
		// for when the logic later switches to set 3.
		this.currentTable = spawnRoute;
		this.actionSet = 5;
		// entry also supplies the stat columns 2 to 6 that loadStats reads.
		this.loadStats(entry);
		this.stats[20] = 2;
		this.mode = 2;
		this.actionStep = -1;
		this.stats[9] = 0;
		this.landed = false;
		this.advanceDemoAction();
		// Runs after the first script step, so the unit starts from rest in action 0 regardless of
		// what that step started.
		this.resetMotion((byte) 0);
	}

	/**
	 * Uses the same placement codes as setPosition but loads no stats or script. In scenes 17 to
	 * 19 it also queues event 22.
	 */
	public final void placeAt(short[][] table, int index) {
		short[] entry = table[index];
		switch (entry[0]) {
		case 1:
			this.posX = GameObject.world.cameraX - 5 - index * 5;
			this.posY = entry[1];
			break;
		case 2:
			this.posX = GameObject.world.cameraX + 320 + 5 + index * 10;
			this.posY = entry[1];
			break;
		case 3:
			this.posX = entry[1];
			this.posY = GameObject.world.cameraY;
			break;
		default:
			this.posX = entry[0];
			this.posY = entry[1];
			break;
		}

		switch (GameCanvas.sceneId) {
		case 17:
		case 18:
		case 19:
			EventRunner.enqueue(22, 0, 0);
			break;
		}
	}

	/**
	 * Counts down once per update and clears the shared ignoreInput flag when it reaches zero; the
	 * constructor starts it at 0.
	 */
	private byte invulnTimer;

	@Override
	public final void nextFrame() {
		// Runs once per enabled update, even while the game is frozen by a dialog.
		this.frame++;

		for (int i = 0; i < this.effectSlots.length; i++) {
			if (this.effectSlots[i][0] != 0) {
				// Each active damage number counts [3] down from 5; on the call after it reaches
				// 0, the slot is freed and reset. That gives six ticks on screen.
				if (this.effectSlots[i][3] > 0) {
					this.effectSlots[i][3]--;
				} else {
					this.effectSlots[i][0] = 0;
					this.effectSlots[i][3] = 5;
					this.effectSlots[i][4] = 0;
				}
			}
		}
		// cooldown at -1 or 0 takes the else branch, so stats[10] is rewritten to 3 on every tick
		// that no hit cooldown is running.
		if (this.cooldown > 0) {
			this.cooldown--;
		} else {
			this.stats[10] = 3;
			this.cooldown = -1;
		}
	}

	@Override
	public final void drawSprites(Graphics g) {
		// The sprite is a run of 4-value segments: image code, 1-based region number, x offset, y
		// offset. Both codes may be negative, and their absolute values pick the image and the
		// region.
		short[] arSeq = ResourceLoader.monsterSprites[this.spriteSet][this.spriteId];
		int cx = GameObject.world.cameraX;
		int cy = GameObject.world.cameraY;
		int segCount = arSeq.length / 4;

		for (int s = 0; s < segCount; s++) {
			int o = s * 4;
			// Region number n starts at actorRegions index (n - 1) * 4, so region 3 reads entries
			// 8 to 11.
			int pi = (Math.abs(arSeq[o + 1]) - 1) * 4;

			for (int k = 0; k < 4; k++) {
				this.partRegion[k] = ResourceLoader.actorRegions[this.spriteSet][pi + k];
			}

			// Facing 0 mirrors the x offset and also subtracts the part width (partRegion[2]) so
			// the part stays on the same side.
			if ((this.facing & 1) == 1) {
				this.screenX = this.posX + arSeq[o + 2] - cx;
			} else {
				this.screenX = this.posX - arSeq[o + 2] - this.partRegion[2] - cx;
			}

			this.screenY = this.posY + arSeq[o + 3] - cy;
			byte quadrant = GameObject.getQuadrant(arSeq[o], arSeq[o + 1]);

			Math.abs(arSeq[o]);

			Image gameImage = GameObject.world.iconImages[Math.abs(arSeq[o])];

			// May nudge screenX for a shake before the part is drawn.
			this.prepareDraw();

			if ((this.facing & 1) == 1) {
				GameRenderer.drawRegion(g, this.partRegion, this.screenX, this.screenY, quadrant, gameImage);
			} else {
				GameRenderer.drawRegionRotated(g, this.partRegion, this.screenX, this.screenY, quadrant, gameImage);
			}
		}
	}

	@Override
	public final void draw(Graphics g) {
		this.drawSprites(g);

		if (GameCanvas.sceneId == 31) {
			return;
		}

		for (int i = 0; i < this.effectSlots.length; i++) {
			if (this.effectSlots[i][0] != 0) {
				// The value in [4] is drawn with a digit width of one tenth of the strip. It rises
				// as [3] counts down: t * (t - 1) adds 20, 12, 6, 2, 0, 0 to the base Y for t = 5
				// to 0.
				GameRenderer.drawNumber(g, GameObject.world.hudImages[8], this.effectSlots[i][1],
						this.effectSlots[i][2] + this.effectSlots[i][3] * (this.effectSlots[i][3] - 1),
						GameRenderer.getImageWidth(GameObject.world.hudImages[8]) / 10,
						GameRenderer.getImageHeight(GameObject.world.hudImages[8]), this.effectSlots[i][4], 17);
			}
		}
	}

	@Override
	public final void resetMotion(byte action) {
		switch (this.mode) {
		case 1:
			switch (action) {
			// Type 19 keeps its current speed; every type resets the shared charge counter used by
			// type 18's volley.
			case 1:
				if (this.stats[17] != 19) {
					this.speedX = (applyFacing(10));
					this.speedY = (this.stats[5]);
				}
				chargeTicks = 0;
				break;
			case 2:
				// stats[23] = -1 reverses the direction, so the unit moves against its facing
				// toward the target X in stats[6].
				this.speedX = (this.stats[23] == -1 ? (-applyFacing(this.stats[4])) : (applyFacing(this.stats[4])));
				this.speedY = (this.stats[5]);
				break;
			case 4:
				this.speedX = (0);
				this.speedY = (2);
				break;
			case 7:
			case 8:
			case 12:
				this.speedX = (applyFacing(this.stats[4]));
				this.speedY = (this.stats[5]);
				break;
			case 9:
				if (this.stats[17] == 19) {
					break;
				}
				this.speedX = (applyFacing(10));
				this.speedY = (this.stats[5]);

				if (this.stats[17] == 21) {
					this.speedX = (0);
					this.speedY = (0);
				}
				break;
			case 13:
				switch (this.stats[17]) {
				case 17:
					if (this.stats[16] == 4 || this.stats[16] == 0 || this.stats[16] == 6) {
						this.speedX = 0;
						break;
					}
					this.speedX = (applyFacing(5));
					break;

				default:
					this.speedX = (applyFacing(3));

					// Drifts back toward its starting height: posY greater than stats[1] moves up
					// by 1, otherwise down by 4.
					if (this.posY > this.stats[1]) {
						this.speedY = (-1);
						break;
					}
					this.speedY = 4;
					break;
				}
				break;

			case 14:
				// Mode 1 death spawns an effect here; the unit is removed when the death animation
				// ends in update.
				EffectSprite.spawn(this.posX, this.posY, 1, 15, 4, 1, 13);
				break;
			default:
				this.speedY = (0);
				this.speedX = (0);
				break;
			}
			break;
		case 2:
			switch (action) {
			case 0:
				this.speedX = (0);
				this.speedY = (0);
				break;
			case 1:
				this.speedX = (applyFacing(this.stats[15]));
				this.speedY = (0);
				break;
			case 3:
				this.speedX = (0);
				this.speedY = (1);
				break;
			case 4:
				// The launch speed comes from computeLaunchSpeed with gravity step 3 and 60, and
				// actionId is set here directly.
				this.gravityStep = 3;
				this.speedX = applyFacing(3);
				this.speedY = this.computeLaunchSpeed(this.gravityStep, 60);
				this.actionId = 4;
				break;
			case 11:
				// When the unit faces the same way as the player it turns around, then stops
				// horizontally while flinching.
				if ((this.facing & 1) == GameObject.world.player.facing) {
					if ((this.facing & 1) == 1) {
						setStateFlags((byte) 0, (byte) 0);
					} else {
						setStateFlags((byte) 0, (byte) 1);
					}
				}
				this.speedX = 0;
				break;

			case 34:
				break;
			case 36:
				switch (this.stats[17]) {
				case 3:
				case 5:
					this.speedX = (applyFacing(this.stats[15] + 5));
					this.speedY = (0);
					break;
				case 20:
					this.speedX = 0;
					this.speedY = 0;
					break;
				default:
					this.speedX = (applyFacing(this.stats[15]));
					this.speedY = (0);
					break;
				}
				break;
			case 37:
				if (this.stats[17] != 20) {
					this.speedX = (-applyFacing(4));
					this.speedY = (0);
				}
				break;
			case 38:
				this.stats[19] = 0;
				this.speedY = 0;
				this.speedX = 0;
				break;
			case 35:
				// Knock-back moves away from the player on X.
				this.speedX = GameObject.world.player.posX >= this.posX ? -4 : 4;
				this.speedY = 2;

				break;
			case 39:
				this.speedX = 0;
				this.speedY = 9;

				break;
			case 14:
				this.speedY = 0;
				this.speedX = 0;
				this.enabled = false;
				EffectSprite.spawn(this.posX, this.posY, 1, 15, 4, 1, 13);
				// Spawns stats[13] drops, drop i at posX - offsetX * i and posY + offsetY * i, so
				// the first drop lands on the unit itself. Scene 31 spawns none.
				for (int i = 0; i < this.stats[13]; i++) {
					int offsetX = GameRenderer.randomRange(10, 20);
					int offsetY = GameRenderer.randomRange(10, 30);
					if (GameCanvas.sceneId != 31) {
						GameObject.world.spawnDrop(this.posX - offsetX * i, offsetY * i + this.posY, (byte) 2);
					}
				}
				break;
			default:
				this.speedY = (0);
				this.speedX = (0);
				break;
			}
			break;
		}
		try {
			this.setAction(action, ResourceLoader.monsterAnimationOverrides[this.stats[17]]);
		} catch (Exception eee) {
			System.out.println("changeFrame sssssssssssssssssss=  " + eee + " enemyType = " + this.stats[17] + " action = " + action);
		}

	}

	/**
	 * Shared. Holds the timer value when action 10 or 11 finishes; script step 50 launches the
	 * follow-up attack on the next timer tick.
	 */
	public static short triggerStep = -1;

	/**
	 * Shared choice for script step 50: 0 pairs action 10 with attack 1, and 1 pairs action 11
	 * with attack 9.
	 */
	public static short randomChoice = 0;

	/**
	 * Five (frame, x offset) pairs read during step 50 attacks 1 and 9; a wave spawns on each
	 * listed frame.
	 */
	public static final byte[] spawnFrames = { 4, 60, 10, 40, 16, 20, 22, 0, 25, -30 };
	public static final byte[] bonusFramesA = { 18, 24, 30, 36, 42 };
	public static final byte[] bonusFramesB = { 16, 26, 36, 46, 56 };

	@Override
	public final boolean shouldAdvance() {
		switch (this.mode) {
		case 1:
			switch (this.currentAction[0]) {
			case 1:

				// In scene 31 any type stops when it reaches target X stats[6] in its facing
				// direction, and the position is snapped onto the target.
				if (GameCanvas.sceneId == 31 && (((this.facing & 1) == 1) && this.posX >= this.stats[6]
						|| (this.facing & 1) == 0 && this.posX <= this.stats[6])) {
					this.posX = (this.stats[6]);
					this.resetMotion((byte) 0);
					return true;
				}
				if (GameCanvas.sceneId == 32 && ((this.facing & 1) == 1) && this.posX >= this.stats[6]) {
					this.posX = (this.stats[6]);
					this.resetMotion((byte) 0);
					return true;
				}

				// Outside these scenes, types 17 to 20 and 22 never finish a walk step here.
				if (this.stats[17] != 17 && this.stats[17] != 18 && this.stats[17] != 19
						&& this.stats[17] != 20 && this.stats[17] != 22) {
					if (((this.facing & 1) == 1) && this.posX >= this.stats[6]
							|| ((this.facing & 1) == 0) && this.posX <= this.stats[6]) {
						this.posX = (this.stats[6]);
						this.resetMotion((byte) 0);
						return true;
					}
				}

				break;
			case 4:

				// A falling step ends once the unit moves down onto a blocking tile in either of
				// two rows around probe point 5, or is already on the floor or owned.
				if (this.speedY >= 0) {
					int[] box = this.getProbeTile(5);
					int firstRow = box[1] - 1;
					int lastRow = box[1];
					int column = box[0];
					for (int row = firstRow; row <= lastRow; row++) {
						if (Actor.blocksVertical(GameObject.world.tileAt(column, row), this.speedY) || this.onFloor
								|| this.hasOwner()) {
							return true;
						}
					}
				}
				break;
			case 2:
				// stats[23] = -1 means moving against the facing, so the reach test is mirrored.
				switch (this.stats[23]) {
				case -1:
					if ((((this.facing & 1) == 0) && this.posX >= this.stats[6])
							|| (((this.facing & 1) == 1) && this.posX <= this.stats[6])) {
						this.posX = this.stats[6];
						this.resetMotion((byte) 0);
						return true;
					}
					break;
				default:
					if (((this.facing & 1) == 1) && this.posX >= this.stats[6]
							|| (((this.facing & 1) == 0) && this.posX <= this.stats[6])) {
						this.posX = this.stats[6];
						this.resetMotion((byte) 0);
						return true;
					}
					break;
				}

				break;
			case 7:

				// Action 7 finishes here only in scene 31 for type 19 at posY 480 or more;
				// otherwise it falls through to false. Jump steps 7 and 12 normally advance from
				// moveVertical on landing.
				if (GameCanvas.sceneId == 31 && this.stats[17] == 19) {
					if (this.posY >= 480) {
						return true;
					}
				}
			case 12:

				return false;
			case 100:

				// A wait step finishes once timer passes timerLimit; otherwise it falls through to
				// the 10/11 break.
				if (this.timer > this.timerLimit) {
					return true;
				}
			case 10:
			case 11:

				break;

			case 106:

				// Camera step: done when the camera is exactly on the target, or when it has moved
				// across the target since the saved position. For example, saved 100, target 150,
				// now 160 gives (-50) * 10 <= 0, so the camera snaps to 150 and the targets are
				// cleared.
				if (this.targetX == GameObject.world.cameraX && this.targetY == GameObject.world.cameraY) {
					return true;
				}

				if (this.targetX != -1
						&& (GameObject.world.savedCameraX - this.targetX) * (GameObject.world.cameraX - this.targetX) <= 0) {
					GameObject.world.cameraX = this.targetX;
					this.targetX = -1;
					this.targetY = -1;
					return true;
				}
				if (this.targetY != -1
						&& (GameObject.world.savedCameraY - this.targetY) * (GameObject.world.cameraY - this.targetY) <= 0) {
					GameObject.world.cameraY = this.targetY;
					this.targetX = -1;
					this.targetY = -1;
					return true;
				}
				break;
			case 50:
			case 51:
			case 53:
			case 54:
				// These steps advance themselves from update's script logic.
				return false;
			default:

				// Any other step lasts until its animation reaches the last frame.
				if (this.frame < this.frameSequence.length - 1) {
					break;
				}
				return true;
			}

			// When the unit has dropped back to action 0 while the step wants another action (not
			// a wait or flag step), that action is started again.
			if (this.actionId == 0) {
				if (this.actionId != this.currentAction[0]
						&& (this.currentAction[0] != 100 && this.currentAction[0] != 101)) {
					this.resetMotion((byte) this.currentAction[0]);
				}
			}

			break;
		case 2:
			// Mode 2 steps never finish during action 38.
			if (this.actionId != 38) {

				switch (this.currentAction[0]) {
				case 1:

					short target = this.currentAction[1];

					// Walk step to X currentAction[1]: turn toward it using the previous X,
					// restart walking from idle, and finish when reaching or crossing it. For
					// example, prevX 90 and posX 104 with target 100 give (-10) * 4 < 0, so posX
					// snaps to 100.
					if (this.posX == target) {
						this.resetMotion((byte) 0);
						return true;
					}
					if (this.prevX <= target && (((this.facing & 1) == 0))) {
						setStateFlags((byte) 0, (byte) 1);
					} else if (this.prevX >= target && (((this.facing & 1) == 1))) {
						setStateFlags((byte) 0, (byte) 0);
					}
					this.speedX = (applyFacing(this.speedX));

					if (this.actionId == 0) {
						this.resetMotion((byte) 1);
					}

					if ((this.prevX - target) * (this.posX - target) < 0) {
						this.posX = (this.currentAction[1]);
						this.resetMotion((byte) 0);
						return true;
					}
					break;

				case 100:
					if (this.timer > this.timerLimit) {
						return true;
					}
					break;
				case 39:

					return landed;

				default:

					if (this.frame < this.frameSequence.length - 1) {
						break;
					}
					return true;
				}
			}

			break;
		}
		return false;
	}

	/**
	 * Thirty damage-number slots of five ints: active flag, screen X, screen Y base, countdown,
	 * value. takeHit fills them, nextFrame ages them, and draw renders them.
	 */
	public int[][] effectSlots;

	/**
	 * Slot written by the latest takeHit.
	 */
	public int effectIndex;

	@Override
	public final void prepareDraw() {
		switch (this.mode) {
		case 2:
			switch (this.actionId) {
			case 11:

				if (this.frame % 2 == 0) {
					this.screenX++;
					break;
				}
				this.screenX--;

				break;

			}
			break;
		}
	}

	/**
	 * Applies the player's melee attack. A mode 2 unit turns to face the player and leaves route
	 * set 3 for chase set 1; player kind 0 adds a hit effect; the damage uses the player's attack
	 * power as source 1. Exceptions are printed rather than thrown.
	 */
	public final void playerAttack() {
		try {

			switch (this.mode) {
			case 2:
				if (((this.facing & 1) == GameObject.world.player.facing)) {
					if ((this.facing & 1) == 1) {
						setStateFlags((byte) 0, (byte) 0);
					} else {
						setStateFlags((byte) 0, (byte) 1);
					}
				}
				if (this.actionSet == 3) {
					this.setNextAction(1);
				}
				break;

			}

			switch (GameObject.world.player.kind) {
			case 0:
				EffectSprite.spawn(this.posX, this.posY, 1, 18, 0, 0, 26);

				break;
			}

			this.takeHit(GameObject.world.playerCharacter.getAttackPower(GameObject.world.player.kind), 1);

		} catch (Exception e) {
			System.out.println("attack err-r " + e + " bug = 0");
		}
	}

	@Override
	public final void update() {
		// Disabled units do nothing, not even nextFrame.
		if (this.enabled) {
			int endFrame = this.frameSequence.length - 1;

			switch (this.mode) {
			case 1:
				// The frame has run past the last one: wrap to 0 and run the action's end
				// transition. Scene 31 returns early for some actions, which skips the rest of
				// this tick.
				if (this.frame > endFrame) {

					this.frame = 0;

					switch (this.actionId) {
					case 1:
					case 9:
						if (GameCanvas.sceneId == 31) {
							return;
						}
						switch (this.stats[17]) {
						case 17:
						case 18:
						case 19:
						case 22:
							this.advanceDemoAction();
							break;
						default:
							this.advanceDemoAction();
							break;
						}
						break;

					case 6:
					case 12:
						if (GameCanvas.sceneId == 31) {
							return;
						}
						this.resetMotion((byte) 0);
						break;

					case 7:
						this.advanceDemoAction();
						break;

					case 10:
					// Records when the wind-up ended so script step 50 can launch its attack one
					// tick later.
					case 11:
						triggerStep = this.timer;
						break;

					case 13:
						switch (this.stats[17]) {
						case 17:
							this.advanceDemoAction();
							break;
						}
						break;

					// Death ends the animation: livingPersonCount counts living mode 1 units, and when it
					// reaches zero all projectiles are cleared.
					case 14:
						--livingPersonCount;
						this.enabled = false;
						this.alive = false;
						// The player's property 0 is adjusted by this unit's full stat maximum.
						GameObject.world.player.adjustProperty(0, this.properties[0].max);

						// Each special type sets its own quest marks, weapon slot states, pending
						// level and world objects on death.
						switch (this.stats[17]) {
						case 17:

							if (GameCanvas.questMarks[GameCanvas.questMarkIndex] == -1) {
								GameCanvas.questMarkIndex++;
								GameObject.world.npcs[0].visible = true;
								GameObject.world.npcs[0].facing = 0;
								GameObject.world.pendingLevel = 4;
								GameCanvas.questMarks[GameCanvas.questMarkIndex] = 0;
								GameCanvas.questMarks[2] = 0;
							}

							WeaponScreen.slotStates[1] = 2;
							if (WeaponScreen.slotStates[2] == 0) {
								WeaponScreen.slotStates[2] = 1;
							}
							GameCanvas.cameraMaxX = -1;
							break;
						case 18:

							if (GameCanvas.questMarks[GameCanvas.questMarkIndex] == -1) {
								GameCanvas.questMarkIndex++;
								GameCanvas.questMarks[GameCanvas.questMarkIndex] = 0;
							}

							GameObject.world.traps[0].reset(true);

							if (WeaponScreen.petUnlocked[1] == 0) {

								GameObject.world.pendingLevel = 6;
								GameObject.world.playerCharacter.effect.setup(this.posX, this.posY - 30, 19, 13, 1, 37);
								WeaponScreen.petUnlocked[1] = 1;
							}

							GameCanvas.questMarks[3] = 0;
							WeaponScreen.slotStates[2] = 2;
							if (WeaponScreen.slotStates[3] == 0) {
								WeaponScreen.slotStates[3] = 1;
							}

							break;

						case 19:
							GameCanvas.questMarks[4] = 0;
							if (GameCanvas.sceneId != 31) {
								GameObject.world.npcs[0].visible = true;
							}
							GameObject.world.pendingLevel = 7;
							WeaponScreen.slotStates[3] = 2;
							if (WeaponScreen.slotStates[4] == 0) {
								WeaponScreen.slotStates[4] = 1;
							}
							if (GameCanvas.sceneId != 31) {
								GameObject.world.traps[0].reset(true);
							}
							break;
						case 20:
							GameCanvas.questMarks[7] = 0;
							WeaponScreen.slotStates[6] = 2;
							GameObject.world.pendingLevel = 19;

							break;
						case 22:
							switch (GameCanvas.sceneId) {
							case 32:
								GameCanvas.questMarks[4] = 0;
								if (GameCanvas.sceneId != 31) {
									GameObject.world.npcs[0].visible = true;
								}
								GameObject.world.pendingLevel = 7;
								WeaponScreen.slotStates[3] = 2;
								if (WeaponScreen.slotStates[4] == 0) {
									WeaponScreen.slotStates[4] = 1;
								}
								if (GameCanvas.sceneId != 31) {
									GameObject.world.traps[0].reset(true);
								}
								break;

							default:
								GameCanvas.questMarks[6] = 0;

								GameObject.world.npcs[0].visible = true;
								GameObject.world.pendingLevel = 15;
								WeaponScreen.slotStates[5] = 2;
								if (WeaponScreen.slotStates[6] == 0) {
									WeaponScreen.slotStates[6] = 1;
								}
								GameObject.world.traps[0].reset(true);

								break;
							}

							break;
						}

						if (GameCanvas.sceneId != 31) {
							// Drop rows are triples (dx, dy, kind), spawned 20 above the offset
							// point. Definitions beyond the table drop nothing, and scene 31
							// spawns no drops.
							if (this.stats[16] < ResourceLoader.monsterDrops.length) {
								for (int i = 0; i < ResourceLoader.monsterDrops[this.stats[16]].length / 3; i++) {

									GameObject.world.spawnDrop(this.posX + ResourceLoader.monsterDrops[this.stats[16]][i * 3],
											this.posY + ResourceLoader.monsterDrops[this.stats[16]][i * 3 + 1] - 20,
											ResourceLoader.monsterDrops[this.stats[16]][i * 3 + 2]);
								}
							}
						}

						if (livingPersonCount <= 0) {
							GameObject.world.clearParticles();
						}
						break;
					case 15:
						switch (this.stats[17]) {
						case 18:
							this.resetMotion((byte) 0);
							this.advanceDemoAction();
							break;
						case 20:
							this.stats[14] = 0;
							this.resetMotion((byte) 4);
							break;
						default:
							this.advanceDemoAction();
							break;
						}
						break;
					case 16:
						this.advanceDemoAction();
						break;
					case 17:
						this.resetMotion((byte) 0);
						break;
					case 24:

						// The hit reaction ends in death when the stat is used up, otherwise back
						// to idle.
						if (this.properties[0].value <= 0) {

							this.resetMotion((byte) 14);
						} else {
							this.resetMotion((byte) 0);
						}

						break;
					case 26:
						this.advanceDemoAction();
						break;
					}
				}
				// Read after the wrap, so the frame index is inside the sequence.
				this.spriteId = this.frameSequence[this.frame];

				switch (this.actionId) {
				case 1:

					switch (this.stats[17]) {
					case 18:
						chargeTicks++;
						if (chargeTicks == 2) {
							for (int i = 0; i < 4; i++) {
								Projectile.spawnWave(30, 30, 28, i * 80 + 100, 80, 1, 1, GameObject.world.particles, 3,
										0);
							}
						}
						break;
					case 22:

						// Type 22 marks three X positions on frame 8 and drops waves there on
						// frame 12 with a screen shake.
						short[] positions = { 240, 336, 416 };

						if (this.frame == 8) {
							for (int i = 0; i < positions.length; i++) {
								EffectSprite.spawn(positions[i] - 11, 266, 7, 20, 2, 0, 23);
							}

						} else {
							if (this.frame == 12) {
								for (int i = 0; i < positions.length; i++) {
									Projectile.spawnWave(30, 18, 45, positions[i], GameObject.world.cameraY, 1, 14,
											GameObject.world.particles, 3, 0);
								}
								GameObject.world.startShake(1, 1, GameRenderer.shakeOffsetsX[1].length - 1,
										GameRenderer.shakeOffsetsY[1].length - 1);
							}
						}
						break;
					}

					break;
				case 6:

					switch (this.stats[17]) {
					case 17:

						switch (this.frame) {
						case 17:
							GameObject.world.startShake(1, -1, GameRenderer.shakeOffsetsX.length - 1, -1);
							break;
						}

						// During type 17's action 6, these sprites dash at speed -20 and the next
						// ones stop it; the -20 is not mirrored by facing.
						if (this.spriteId == 62 || this.spriteId == 66 || this.spriteId == 70) {
							this.speedX = -20;
							this.speedY = 0;
							break;
						}
						if (this.spriteId == 64 || this.spriteId == 68 || this.spriteId == 72) {
							this.speedX = 0;
						}

						break;
					}
					break;
				case 9:
					switch (this.stats[17]) {
					case 19:
						// Type 19's action 9 slides between frames 1 and 22: opposite its facing
						// on step 24, or with its facing in set 23; otherwise it stands.
						if (this.actionStep == 24 && this.frame > 0 && this.frame < 23) {
							if (this.facing == 1) {
								this.speedX = -7;
								break;
							}
							this.speedX = 7;
							break;
						}
						if (this.actionSet == 23 && this.frame > 0 && this.frame < 23) {
							this.speedX = applyFacing(8);
							break;
						}
						this.speedX = 0;
						break;
					}
					break;
				case 10:
				case 11:

					// Fires once, five frames before the end of actions 10 and 11.
					if (this.frame == this.frameSequence.length - 5) {
						for (int i = 0; i < effectX.length; i++) {
							EffectSprite.spawn(effectX[i] - 11, 266, 7, 20, 2, 0, 23);
						}
					}
					break;

				case 15:
					switch (this.stats[17]) {
					case 18:

						if (this.frame == 6) {
							Projectile.spawnLinear(0, applyFacing(10), 0, 28, this.posX + applyFacing(37), this.posY - 27, 1,
									1, GameObject.world.particles, 2);
						}

						break;
					case 20:
						// On each frame in bonusFramesA, the unit shifts by the next bounceOffsets
						// entry and fires a diagonal shot.
						for (int i = 0; i < bonusFramesA.length; i++) {
							if (this.frame == bonusFramesA[i]) {
								this.posY += bounceOffsets[this.stats[14]];
								Projectile.spawnLinear(0, applyFacing(10), applyFacing(6), 15,
										this.posX + applyFacing(45), this.posY - 28, 1, 10, GameObject.world.particles,
										0);

								this.stats[14]++;
							}
						}

						break;
					case 22:

						// Type 22 fires three shots of increasing speed on frames 5, 16 and 27,
						// each only while sprite 11 is showing.
						if (this.spriteId == 11 && this.frame == 5) {
							Projectile.spawnLinear(0, applyFacing(10), 0, 16, this.posX + applyFacing(37), this.posY - 14, 1,
									2, GameObject.world.particles, 2);
						}
						if (this.spriteId == 11 && this.frame == 16) {
							Projectile.spawnLinear(0, applyFacing(18), 0, 16, this.posX + applyFacing(37), this.posY - 28, 1,
									2, GameObject.world.particles, 2);
						}
						if (this.spriteId == 11 && this.frame == 27) {
							Projectile.spawnLinear(0, applyFacing(26), 0, 10, this.posX + applyFacing(37), this.posY - 42, 1,
									2, GameObject.world.particles, 2);
						}

						break;
					}

					break;
				case 16:
					switch (this.stats[17]) {
					case 17:

						if (this.spriteId == 40 && this.frame == 11) {
							// Definition 0 starts with speed base 30, others with 20; definitions
							// 4 and 6 use indexes 30 and 45. Five waves follow, with the base
							// increased by 2 each time.
							int base = this.stats[16] == 0 ? 30 : 20;
							int index = 0;

							if (this.stats[16] == 4) {
								index = 30;
							} else if (this.stats[16] == 6) {
								index = 45;
							}

							for (int i = 0; i < 5; i++) {
								Projectile.spawnWave(i * 2 + base, 10, index, this.posX + applyFacing(55), this.posY - 23 + 10, 1, 12, GameObject.world.particles, 3, 0);
							}
						}
						break;
					case 20:
						for (int i = 0; i < bonusFramesB.length; i++) {
							if (this.frame == bonusFramesB[i]) {
								Projectile.spawnLinear(0, -1, 12, 20, this.posX + applyFacing(45), this.posY - 28, 1, 15, GameObject.world.particles, 5);
							}
						}
						break;
					}

					break;
				case 25:

					// stageVariant picks one of two fixed schedules of effects and waves keyed by
					// frame.
					switch (this.stageVariant) {
					case 1:
						switch (this.frame) {
						case 10:
							EffectSprite.spawn(10, 476, 7, 20, 2, 0, 23);
							break;
						case 50:
							EffectSprite.spawn(0, 446, 1, 12, 9, 0, 33);
							break;
						case 70:
							EffectSprite.spawn(0, 416, 1, 12, 9, 0, 33);
							break;
						case 90:
							EffectSprite.spawn(0, 436, 1, 12, 9, 0, 33);
							break;
						}
						break;
					case 2:
						switch (this.frame) {
						case 30:
							EffectSprite.spawn(0, 240, 1, 12, 10, 0, 34);
							break;
						case 55:
							EffectSprite.spawn(110, 476, 3, 20, 2, 0, 23);
							EffectSprite.spawn(50, 476, 3, 20, 2, 0, 23);
							EffectSprite.spawn(170, 476, 3, 20, 2, 0, 23);
							break;
						case 70:
							Projectile.spawnWave(30, 18, 34, 110, GameObject.world.cameraY, 1, 14, GameObject.world.particles, 3, 0);
							Projectile.spawnWave(30, 18, 34, 50, GameObject.world.cameraY, 1, 14, GameObject.world.particles, 3, 0);
							Projectile.spawnWave(30, 18, 34, 170, GameObject.world.cameraY, 1, 14, GameObject.world.particles, 3, 0);
							break;
						}
						break;
					}
					break;
				case 26:
					switch (this.stats[17]) {
					case 17:

						// Type 17 rushes left while right of X 547 during the first six frames,
						// then parks at X 750; shakes start after frame 5.
						if (posX > 547 && this.frame <= 6) {
							this.speedX = -28;
							this.speedY = 5;
						} else {
							this.speedX = 0;
							this.speedY = 0;

							this.posX = 750;
						}
						if (this.frame > 5) {
							GameObject.world.startShake(-1, 3, -1, 5);
						}
						break;
					}
					break;
				}
				break;
			case 2:
				// Mode 2 end transitions: knock-up 34 becomes 35, attacks 31/32 mark the hit done
				// and advance the route, and other listed actions return to idle.
				if (this.frame > endFrame) {

					this.frame = 0;
					switch (this.actionId) {
					case 34:
						this.resetMotion((byte) 35);
						break;
					case 38:
						// Post-increment: with stats[18] = 2, completions see 0, 1, 2, so the
						// third completion stops the unit. Chase set 1 is started after every
						// completion either way.
						if (this.stats[19]++ >= this.stats[18]) {
							this.resetMotion((byte) 0);
							if (this.actionSet == 2) {
								hasHit = true;
							}
						}
						this.setNextAction(1);
						break;
					case 31:
					case 32:
						hasHit = true;
						this.resetMotion((byte) 0);
						this.advanceDemoAction();
						break;

					case 8:
					case 11:
					case 13:
					case 33:
						this.resetMotion((byte) 0);
						break;
					}
				}

				this.spriteId = this.frameSequence[this.frame];

				switch (this.actionId) {
				case 9:
					// The unit is disabled one frame before its last frame, with an effect placed
					// 20 below it.
					if (this.frame == endFrame - 1) {
						this.enabled = false;
						EffectSprite.spawn(this.posX, this.posY + 20, 1, 12, 8, 0, 26);
					}
					break;
				case 13:
					switch (this.stats[17]) {
					case 1:

						if (this.frame == 8) {
							Projectile.spawnLinear(0, applyFacing(10), 0, 28, this.posX + applyFacing(16), this.posY - 23, 1, 0, GameObject.world.particles, 0);
						}
						break;
					case 5:

						if (this.frame == 6) {
							Projectile.spawnLinear(0, applyFacing(10), 0, 28, this.posX + applyFacing(37), this.posY - 27, 1, 1, GameObject.world.particles, 2);
						}
						break;
					case 9:
						if (this.spriteId == 11) {
							Projectile.spawnLinear(0, applyFacing(10), 0, 28, this.posX + applyFacing(37), this.posY - 17, 1, 2, GameObject.world.particles, 0);
						}
						break;
					}

					break;
				case 8:
					switch (this.stats[17]) {
					case 20:
						if (this.frame == 6) {
							GameObject.world.startShake(-1, 5, -1, GameRenderer.shakeOffsetsY[5].length - 1);
						}
						break;
					}
					break;
				}

				break;
			}
			// Game states 3 and 5, or pending script arguments, freeze damage, movement and script
			// logic; scene 1 also forces the unit to idle.
			if (GameObject.world.gameState == 3 || GameObject.world.gameState == 5 || PlayerCharacter.scriptArgs != null) {
				if (GameCanvas.sceneId == 1 && this.actionId != 0) {
					this.resetMotion((byte) 0);
				}
			} else {
				this.dealDamage();

				// Next position from the current speed; the movement checks below may change it
				// before it is committed.
				this.nextX = this.posX + this.speedX;
				this.nextY = this.posY + this.speedY;
				this.prevX = this.posX;

				// bullet projectile hit
				Object o = GameCanvas.findHitObject(this.getBounds(true), GameObject.world.projectiles);

				boolean canBeHit = false;

				if (o != null) {
					Projectile projectile = (Projectile) o;

					switch (this.mode) {
					case 1:

						// Units in death or reaction actions are not hit. For mode 2 the list
						// depends on the projectile's sprite set: sets 1 and 3 also pass through
						// flinch and action 22.
						canBeHit = (this.actionId != 14 && this.actionId != 24);
						break;
					case 2:

						switch (projectile.spriteSet) {
						case 1:
						case 3:
							canBeHit = (this.actionId != 14 && this.actionId != 3 && this.actionId != 39 && this.actionId != 33
									&& this.actionId != 11 && this.actionId != 22);
							break;

						default:
							canBeHit = (this.actionId != 14 && this.actionId != 3 && this.actionId != 39 && this.actionId != 33);
							break;
						}
						break;
					}

					if (canBeHit) {

						// Starts the 20-tick hit cooldown and marks the player as active.
						this.cooldown = 20;
						GameObject.world.player.active = true;
						switch (projectile.params[5]) {
						case 0:

							// Projectiles with params[5] = 0 add a hit effect; those of sprite set
							// 1 are removed unless their actionId is 7.
							if ((projectile.spriteSet) == 1) {
								if (projectile.actionId != 7) {
									projectile.alive = false;
								}
							}
							EffectSprite.spawn(this.posX, this.posY, 1, 18, 0, 0, 26);

							break;

						}

						switch (this.mode) {
						case 1:
							switch (this.actionId) {
							case 4:

								break;
							default:
								// Mode 1 ignores hits during jump 4. The damage is the
								// projectile's lifeTicks, and its actionId is passed as the
								// source.
								this.takeHit((projectile.lifeTicks), (projectile.actionId));
								break;
							}
							break;
						case 2:
							this.takeHit(projectile.lifeTicks, -1);
							break;
						}
					}

				}

				// snapToFloor returning 0 means the unit stands on ground: a fall ends, and nextY
				// sticks to the floor unless the unit is jumping (4) or rising.
				if (this.snapToFloor() == 0) {

					if (this.actionId == 3 && this.speedY >= 0) {
						this.resetMotion((byte) 0);
					}

					if (this.actionId != 4 && this.speedY >= 0) {
						this.nextY = this.floorY;
					}
				} else {
					this.floorSegment = -1;
					this.onFloor = (false);
				}

				if (this.mode != 1) {
					// Clamps mode 2 units between the X limits from loadStats; -1 disables a side.
					if (this.stats[11] != -1 && this.nextX <= this.stats[11]) {
						this.posX = this.nextX = this.stats[11];
					}
					if (this.stats[12] != -1 && this.nextX >= this.stats[12]) {
						this.posX = this.nextX = this.stats[12];
					}
				}

				// Gravity and tile movement run only in app state 9; otherwise the position is not
				// changed.
				if (GameObject.world.appState == 9) {

					switch (this.mode) {
					case 1:
						switch (this.actionId) {
						case 4:
							// Jump 4 gains 2 per tick up to 24; from rest that reaches the cap
							// after 12 ticks. Action 7 uses the script gravity from stats[7], with
							// a cap of 16.
							this.speedY += 2;

							if (this.speedY >= 24) {
								this.speedY = (24);
							}
							break;
						case 7:
							this.speedY += this.stats[7];

							if (this.speedY >= 16) {
								this.speedY = (16);
							}
							break;
						case 12:
							this.speedY += 3;

							if (this.speedY >= 16) {
								this.speedY = (16);
							}
							break;
						}

						if (this.stats[17] != 17) {
							this.stopAtWallAhead();
						}
						break;
					case 2:
						switch (this.actionId) {
						case 3:
							this.speedY += 6;

							if (this.speedY >= 28) {
								this.speedY = (28);
							}
							break;
						case 4:
							this.speedY += 4;

							if (this.speedY >= 20) {
								this.speedY = (20);
							}
							break;
						case 34:
							this.speedY += 1;
							break;
						case 35:
							this.speedY += 3;
							break;
						}
						break;
					}

					switch (this.mode) {
					case 1:
						switch (this.stats[17]) {
						case 17:
							break;
						default:
							// Falling-type actions resolve vertical movement first, so a landing
							// is known before the wall check.
							switch (this.actionId) {
							case 4:
							case 12:
								this.moveVertical();
								this.moveHorizontal();
								break;
							default:
								this.moveHorizontal();
								this.moveVertical();
								break;
							}
							break;
						}
						break;
					case 2:
						switch (this.actionId) {
						case 3:
						case 4:

						case 35:
						case 39:
							this.moveVertical();
							this.moveHorizontal();
							break;
						default:
							this.moveHorizontal();
							this.moveVertical();
							break;
						}
						break;
					}

					// Commits the checked position.
					this.posX = this.nextX;
					this.posY = this.nextY;
				}

				// Marks how far the script logic got, for the printed exception message.
				int debugStep = 0;
				try {
					// Mode 2 skips script logic during knock-up, knock-back, 22, flinch, fall or
					// death, or while ignoreInput is set; mode 1 skips it during 17, death or a
					// hit reaction. Units in other modes always run it.
					if (this.mode == 2
							? this.actionId != 34 && this.actionId != 35 && this.actionId != 22 && this.actionId != 11
									&& this.actionId != 3 && this.actionId != 14 && !ignoreInput
							: this.mode != 1 || this.actionId != 17 && this.actionId != 14 && this.actionId != 24
									&& this.actionId != 14) {
						debugStep = 1;
						this.updateAnimation();

						debugStep = 2;

						switch (this.mode) {
						case 1:
							switch (this.currentAction[0]) {
							case 50:

								// Step 50 picks a wind-up at timer 2, then launches the paired
								// attack on the tick after triggerStep at speed 10 along the
								// facing.
								if (this.timer == 2) {
									randomChoice = (byte) GameRenderer.randomBelow(2);

									switch (randomChoice) {
									case 0:
										this.resetMotion((byte) 10);
										break;
									case 1:
										this.resetMotion((byte) 11);
										break;
									}
									break;
								}

								if (this.timer == triggerStep + 1) {
									this.speedX = (applyFacing(10));
									switch (randomChoice) {
									case 0:
										this.resetMotion((byte) 1);
										break;
									case 1:
										this.resetMotion((byte) 9);
										break;
									}
									break;
								}

								if (this.actionId == 9 || this.actionId == 1) {
									// Walks the (frame, offset) pairs and spawns a falling wave on
									// each matching frame. Attack 9 adds 28 to the offset when
									// facing 1, and attack 1 with facing 1 shifts 35 further left.
									for (int k = 0; k < spawnFrames.length >> 1; k++) {
										if (this.frame == spawnFrames[k << 1]) {
											if (this.frame == 25) {

												int offset;
												if (this.facing == 1) {
													offset = spawnFrames[(k << 1) + 1] + 28;
												} else {
													offset = spawnFrames[(k << 1) + 1];
												}

												if (this.actionId == 9) {
													Projectile.spawnWave(30, 18, 34, this.posX - offset,
															GameObject.world.cameraY, 1, 14, GameObject.world.particles,
															3, 0);
												} else {
													Projectile.spawnWave(30, 18, 34, this.posX - offset,
															GameObject.world.cameraY, 1, 14, GameObject.world.particles,
															3, 0);
												}
											} else {
												if (this.actionId == 9) {
													int offset;
													if (this.facing == 1) {

														offset = spawnFrames[(k << 1) + 1] + 28;
													} else {
														offset = spawnFrames[(k << 1) + 1];
													}

													if (this.facing == 0) {
														Projectile.spawnWave(30, 18, 34, this.posX - offset,
																GameObject.world.cameraY, 1, 14,
																GameObject.world.particles, 3, 0);
													} else {
														Projectile.spawnWave(30, 18, 34, this.posX - offset,
																GameObject.world.cameraY, 1, 14,
																GameObject.world.particles, 3, 0);
													}
												} else {
													if (this.facing == 0) {
														Projectile.spawnWave(30, 18, 34,
																this.posX - applyFacing(spawnFrames[(k << 1) + 1]),
																GameObject.world.cameraY, 1, 14,
																GameObject.world.particles, 3, 0);
													} else {
														Projectile.spawnWave(30, 18, 34,
																this.posX - applyFacing(spawnFrames[(k << 1) + 1]) - 35,
																GameObject.world.cameraY, 1, 14,
																GameObject.world.particles, 3, 0);
													}
												}
											}
										}
									}
								}

								// After the launch, the step ends when the unit hits X 45 going
								// left or X 299 going right, and it is clamped there.
								if (triggerStep != -1 && this.timer > triggerStep + 1) {
									if (this.posX < 45 && this.facing == 0) {
										this.posX = (45);
										this.advanceDemoAction();
									}
									if (this.posX >= 299 && this.facing == 1) {
										this.posX = (299);
										this.advanceDemoAction();
									}
								}
								break;
							case 51:

								this.faceTarget(GameObject.world.player.posX);

								this.advanceDemoAction();
								break;

							case 53:
								switch (this.timer) {
								// At timer 3, a unit right of X 125 fires action 15; otherwise the
								// step ends at once.
								case 3:
									if (this.posX > 125) {
										this.resetMotion((byte) 15);
									} else {
										this.advanceDemoAction();
									}
									break;
								default:
									if (this.timer > this.timerLimit) {
										this.advanceDemoAction();
									}
									break;
								}
								break;
							case 54:

								if (this.stats[17] == 19) {

									// Type 19 chooses at timer 3 between a close attack (6, within
									// 30) and action 13. At any tick within 40 it restarts action
									// 6 while tracking the player, until the wait runs out.
									switch (this.timer) {
									case 3:
										if (Math.abs(GameObject.world.playerCharacter.posX - this.posX) <= 30) {
											this.resetMotion((byte) 6);
										} else {
											this.resetMotion((byte) 13);
										}
										break;
									}

									if (Math.abs(GameObject.world.playerCharacter.posX - this.posX) <= 40) {
										this.resetMotion((byte) 6);
									}

									this.faceTarget(GameObject.world.playerCharacter.posX);

									if (this.timer > this.timerLimit) {
										this.advanceDemoAction();
									}

								} else {
									switch (this.timer) {
									case 3:
										this.resetMotion((byte) 16);

										break;
									default:

										if (this.timer > this.timerLimit) {
											this.advanceDemoAction();
										}
										break;
									}
								}

								break;
							}

							break;
						case 2:

							// Mode 2 chase sets. Set 1 tracks the player and falls back to set 3
							// or 5 when 100 or more away. Below its starting height the unit goes
							// to set 5, and after a finished attack it retreats when within 10.
							switch (this.actionSet) {
							case 1:
							case 3:

								if (this.actionSet == 1) {

									this.faceTarget(GameObject.world.player.posX);

									if (Math.abs(this.posX - GameObject.world.player.posX) >= 100) {
										if (this.stats[20] == 1) {
											this.setNextAction(3);
										} else {
											this.setNextAction(5);
										}
									}
								}

								if (this.posY > this.stats[1]) {
									this.setNextAction(5);
								}

								if (hasHit) {
									if (Math.abs(GameObject.world.player.posX - this.posX) <= 10) {
										if (this.stats[20] == 1) {
											this.setNextAction(6);
										} else {
											this.setNextAction(5);
										}
									}
								}
								if (this.getHitBox() != null) {
									debugStep = 4;
									// Touching the visible player saves the current set and step
									// in stats[2]/stats[3] and starts attack set 2; the route for
									// set 2 restores them when it ends.
									if (GameObject.intersects(this.getHitBox(), GameObject.world.player.getBounds(true))
											&& GameObject.world.player.visible) {

										this.faceTarget(GameObject.world.player.posX);

										hasHit = false;
										this.stats[2] = this.actionSet;
										this.stats[3] = this.actionStep;
										setNextAction(2);
									}
								}

								break;

							case 2:
								switch (this.stats[17]) {
								// Types 18 and 0 from the constructor switch to set 6 when within
								// 50 of the player.
								case 18:
								case 0:
									if (Math.abs(GameObject.world.player.posX - this.posX) <= 50) {
										if (this.stats[20] == 1) {
											this.setNextAction(6);
										}
									}
									break;
								}

								if (this.getHitBox() != null) {
									debugStep = 5;
									if (hasHit) {
										// After its attack, set 2 leaves once the hit box no
										// longer touches the player.
										if (!GameObject.intersects(this.getHitBox(), GameObject.world.player.getBounds(true))) {
											if (this.stats[20] == 1) {
												this.setNextAction(3);
											} else {
												this.setNextAction(5);
											}
										}
									}
								}

								break;
							case 5:
								if (Math.abs(this.posX - GameObject.world.player.posX) >= 30) {
									this.faceTarget(GameObject.world.player.posX);
								}

								debugStep = 6;

								if (this.getHitBox() != null
										&& GameObject.intersects(this.getHitBox(), GameObject.world.player.getBounds(true))
										&& GameObject.world.player.visible) {

									// Set 5 only attacks after stats[18] + 1 overlapping ticks
									// counted in stats[19]; on the other overlapping ticks it
									// stays idle.
									if (this.stats[19]++ >= this.stats[18]) {
										this.stats[19] = 0;

										this.faceTarget(GameObject.world.player.posX);

										hasHit = false;
										this.stats[2] = this.actionSet;
										this.stats[3] = this.actionStep;
										this.setNextAction(2);
									} else {
										this.resetMotion((byte) 0);
									}
								}
								break;
							default:

								break;
							}
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					System.out.println(" thinking ex = " + e + " debug = " + debugStep);
				}
			}

			// Ages the damage numbers and cooldown even when the logic above was frozen.
			this.nextFrame();

			// The box bottom for the current action is read at column actionId * 2 + 1; once it
			// passes the map's last row (mapRows * 16), the unit is disabled, and mode 1 also
			// clears the particles.
			byte bottomOffset = ResourceLoader.actorBoxSizes[this.spriteSet][(this.actionId << 1) + 1];

			if (this.posY - bottomOffset >= GameObject.world.mapRows * 16) {
				this.enabled = false;

				switch (this.mode) {
				case 1:
					GameObject.world.clearParticles();
					break;
				}
			}

			// The invulnerability countdown releases the shared ignoreInput flag when it reaches
			// zero.
			if (this.invulnTimer != 0) {
				this.invulnTimer--;
				if (this.invulnTimer <= 0) {
					this.invulnTimer = 0;
					ignoreInput = false;
				}
			}
		}
	}

	/**
	 * Applies damage from a source: 1 is the player's melee, 2 is excluded from damage numbers for
	 * mode 2, and projectiles pass their own action. A positive hit from source 1 raises the
	 * player's property 1 by 6 for player kind 0 unless the player is in action 13, and any
	 * positive hit makes mode 2 flinch.
	 */
	public final void takeHit(int damage, int source) {
		int slot;

		if (damage > 0) {
			if (source == 1) {
				if (GameObject.world.player.actionId != 13) {

					switch (GameObject.world.player.kind) {
					case 0:
						GameObject.world.player.adjustProperty(1, 6);
						break;
					}
				}
			}

			switch (this.mode) {
			case 2:
				this.resetMotion((byte) 11);
				break;
			}
		}

		// Damage numbers are recorded for mode 1 always, and for mode 2 unless source is 2.
		if (source != 2 || this.mode == 1) {

			slot = 0;
			// first free slot, -1 when every slot is taken
			while (true) {
				if (slot >= this.effectSlots.length) {
					slot = -1;
					break;
				}
				if (this.effectSlots[slot][0] == 0) {
					break;
				}
				slot++;
			}

			// Uses the first free slot found above; the writes that follow expect a free slot to
			// exist. The number starts 70 above the unit in screen coordinates with a countdown of
			// 5.
			this.effectIndex = slot;
			this.effectSlots[this.effectIndex][0] = 1;
			this.effectSlots[this.effectIndex][1] = this.posX - GameObject.world.cameraX;
			this.effectSlots[this.effectIndex][2] = this.posY - GameObject.world.cameraY - 70;
			this.effectSlots[this.effectIndex][3] = 5;

			this.stats[9] = (short) (damage);

			this.effectSlots[this.effectIndex][4] = this.stats[9];
		}

		// Death happens when the adjusted stat is zero or below, or on any hit in scene 31. All
		// damage numbers are wiped first so none stay on screen.
		if (this.adjustProperty(0, -damage) <= 0 || GameCanvas.sceneId == 31) {

			for (int i = 0; i < this.effectSlots.length; i++) {
				for (int k = 0; k < this.effectSlots[i].length; k++) {
					this.effectSlots[i][k] = 0;
				}
			}

			switch (this.mode) {
			case 1:
				this.resetMotion((byte) 14);
				break;
			case 2:
				this.resetMotion((byte) 14);
				break;
			}

		}

		// Counted on every call, including zero-damage hits and deaths.
		GameObject.world.rewardCount++;
	}

	@Override
	public final void advanceDemoAction() {
		switch (this.mode) {
		case 1:
			this.actionStep++;

			// When the mode 1 script runs out, the step goes back to -1 and, in the listed scenes,
			// the fallback script from stats[21] starts. In other scenes the unit stays on its
			// last step.
			if (this.actionStep >= ResourceLoader.personScripts[this.actionSet].length) {
				this.actionStep = -1;
				switch (GameCanvas.sceneId) {
				case 2:
				case 4:
				case 6:
				case 14:
				case 23:
				case 30:
				case 31:
				case 32:
					this.setNextAction(this.stats[21]);
					break;
				}
				break;
			}

			this.currentAction = ResourceLoader.personScripts[this.actionSet][this.actionStep];

			if (this.currentAction[0] >= 0) {

				// Timer, flag and camera steps only set their fields and leave the motion
				// unchanged. Codes 50 to 54 are then driven from update's script logic.
				switch (this.currentAction[0]) {
				case 50:
					this.timer = 1;
					this.timerLimit = 100;
					break;
				case 51:

					break;
				case 53:
				case 54:
					this.timer = 1;
					this.timerLimit = 60;
					break;
				case 100:
					this.timer = 1;
					this.timerLimit = (this.currentAction[1]);
					break;
				case 101:
					setStateFlags((byte) 0, (byte) this.currentAction[1]);
					break;
				case 106:
					// Camera pan step: shouldAdvance ends it when the camera reaches or crosses
					// the target X or Y.
					this.targetX = this.currentAction[1];
					this.targetY = this.currentAction[2];
					this.velocityX = this.currentAction[3];
					this.velocityY = this.currentAction[4];
					GameCanvas.cameraLocked = true;
					break;
				default:

					switch (this.currentAction[0]) {
					// Walk steps store target X, horizontal speed and vertical speed, then face
					// the target.
					case 1:
					case 8:
						this.stats[6] = this.currentAction[1];
						this.stats[4] = this.currentAction[2];
						this.stats[5] = this.currentAction[3];
						this.faceTarget(this.stats[6]);
						break;
					case 2:
						// stats[23] = -1 keeps the current facing, so the walk runs backward
						// toward the target.
						this.stats[6] = this.currentAction[1];
						this.stats[4] = this.currentAction[2];
						this.stats[5] = 0;
						this.stats[23] = this.currentAction[3];
						if (this.stats[23] != -1) {
							this.faceTarget(this.stats[6]);
						}

						break;
					case 7:
						this.stats[4] = this.currentAction[1];
						short arcHeight = this.currentAction[2];

						this.stats[7] = this.currentAction[3];

						this.gravityStep = this.stats[7];

						// Initial vertical speed comes from the arc height in currentAction[2] and
						// the gravity in currentAction[3]; stats[8] keeps the landing variant that
						// moveVertical checks.
						this.stats[5] = (short) this.computeLaunchSpeed(this.gravityStep, arcHeight);

						this.speedY = this.stats[5];

						this.stats[8] = this.currentAction[4];
						break;

					case 12:
						this.stats[4] = this.currentAction[1];
						// Same launch as step 7, but with a fixed gravity of 2 and no landing
						// variant.
						arcHeight = this.currentAction[2];
						this.gravityStep = 2;
						this.speedY = this.stats[5] = (short) this.computeLaunchSpeed(this.gravityStep, arcHeight);
						break;
					case 25:
						this.stageVariant = this.currentAction[1];
						break;
					}
					// Every remaining code starts the motion with the same number after its
					// arguments are stored.
					this.resetMotion((byte) this.currentAction[0]);
					break;
				}
				break;
			}

			int idx = Math.abs(this.currentAction[0]) - 1;

			GameObject.world.setGameState((byte) 5);

			GameObject.world.startDialog(idx);
			break;
		case 2:
			this.actionStep++;
			// p records the last stage reached and appears only in the printed exception message.
			int p = 100;
			try {
				routeEnd: {
					// Action set 3 walks the per-instance route table; every other set walks
					// ResourceLoader.monsterScripts selected by stats[22]. An out-of-range step falls
					// through to the end-of-route switch below.
					if (this.actionSet == 3 || this.actionStep < ResourceLoader.monsterScripts[this.stats[22]][this.actionSet].length) {
						// Route set 3 is bounded by its own table length; when the table is used
						// up, the code breaks out to the end-of-route handling.
						if (this.actionSet == 3) {
							p = this.currentTable.length;
							if (this.actionStep >= p) {
								break routeEnd;
							}
						}

						p = 10;

						try {
							this.currentAction = (this.actionSet == 3) ? this.currentTable[this.actionStep]
									: ResourceLoader.monsterScripts[this.stats[22]][this.actionSet][this.actionStep];

							switch (this.currentAction[0]) {
							// Step 39 starts a timed drop; shouldAdvance waits for the landing.
							case 39:
								this.timer = 1;
								this.timerLimit = this.currentAction[1];
								resetMotion((byte) this.currentAction[0]);
								break;
							case 100:
								this.timer = 1;
								this.timerLimit = this.currentAction[1];
								break;
							case 101:
								setStateFlags((byte) 0, (byte) this.currentAction[1]);
								break;
							default:

								p = 11;
								if (this.currentAction[0] >= 0) {
									this.resetMotion((byte) this.currentAction[0]);

								} else {
									int idx2 = Math.abs(this.currentAction[0]) - 1;
									GameObject.world.setGameState((byte) 5);
									GameObject.world.startDialog(idx2);

								}
								break;
							}
						} catch (Exception ex) {
							System.out.println("  FIND_WAY_DEMO ex " + ex + " ap = " + this.actionStep);
						}
						// Leaves the mode switch, so the end-of-route handling below runs only
						// when the route is used up.
						break;
					}
				}

				// the route of the current action set is used up
				p = 2;

				// End-of-route transitions: 0 and 6 go to set 3, 3 goes to 0, and 4 goes to 5.
				// Attack set 2 restores the saved set at saved step - 1, so the interrupted step
				// runs again. Any other set repeats from step 0.
				switch (this.actionSet) {
				case 0:
					this.setNextAction(3);
					break;
				case 2:

					hasHit = true;
					this.actionSet = this.stats[2];
					this.actionStep = (short) (this.stats[3] - 1);
					p = 3;
					this.advanceDemoAction();
					break;
				case 3:
					this.setNextAction(0);
					break;
				case 4:
					this.setNextAction(5);
					break;
				case 6:
					this.setNextAction(3);
					break;
				default:
					this.actionStep = -1;
					p = 4;
					this.advanceDemoAction();
					break;
				}
			} catch (Exception ex) {
				System.out.println(" ex1 = " + ex + " dp " + this.actionSet + " demoType = " + this.stats[22]
						+ "  bug = " + p + " ap = " + this.actionStep);
			}
			break;
		}
	}

}
