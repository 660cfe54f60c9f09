/*
 * Runs a three-reel slot minigame on a 320x240 screen. init cuts six symbol tiles from
 * slotImages[0] and derives the spin and ticket counters from player property 16 and the static
 * spinCount. Key 16 starts a spin, or stops the next reel in order, picking its symbol and
 * planning its stop. Each update call moves every reel through spin, fast, creep and deceleration
 * phases, then applies the reward once all reels rest. render draws the reels, counters and panels
 * from this shared state. Static fields such as spinCount, reelResults and rewardIndex outlive any
 * one instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotGame {
	private static final int[] symbols = {0, 1, 2, 3, 4, 5};
	/**
	 * Six symbols, used as the random range for reel 0 and as the wrap for render's index.
	 */
	private static final int symbolCount = symbols.length;
	/**
	 * Pixels per update call for each reel at full speed; each must be at least 1, or
	 * computeReelStop divides by zero.
	 */
	private static final int[] reelSpeeds = { 8, 9, 7 };
	private boolean[] reelLocked;
	public int spinStep;
	public int[] reelColors = { 15692725, 16766464 };
	private Image[] symbolImages;
	private int symbolWidth;
	private int symbolHeight;
	/**
	 * Scroll position in pixels, kept in [0, reelLength) by advanceReel; an offset of r *
	 * symbolHeight rests with symbol r centred.
	 */
	private int[] reelOffset;
	/**
	 * Phase counters set by computeReelStop and counted down by update, in the order fast, creep,
	 * deceleration.
	 */
	private int[] reelFastSteps;
	private int[] reelCreepSteps;
	private int[] reelDecelSteps;
	private static boolean[] reelStopped;
	private static int[] reelResults;
	private boolean showResult;
	private static int rewardIndex;
	private boolean allReelsStopped;
	private int reelLength;
	/**
	 * True from spin start until update finds every reel at rest.
	 */
	private volatile boolean spinning = false;
	public static boolean ticketPending;

	/**
	 * One row per matching symbol, holding {property index, amount added}; rewardNames shares
	 * these indices plus entry 6 for a mismatch.
	 */
	public static byte[][] rewardTable = { { 7, 1 }, { 0, 5 }, { 3, 2 },
			{ 4, 2 }, { 16, 5 }, { 18, 1 } };
	public static String[] rewardNames = { "等级+1", "生命+5", "攻击+2", "防御+2", "游戏卷+5", "绝招伤害+1", "金币+30" };

	public static int ticketTipDelay;
	public static short spinCount;
	public static short spinsLeft;
	public static short ticketsLeft;
	private boolean showBrokeMessage;

	private void advanceReel(int reelIndex, int steps) {
		// Wraps with the remainder; e.g. with reelLength 192, offset 188 plus 8 gives 4. Callers
		// pass only positive steps, so the result never goes negative.
		reelOffset[reelIndex] = (reelOffset[reelIndex] + steps) % reelLength;
	}

	private void computeReelStop(int reelIndex, int targetOffset) {
		// spinDownSteps is the distance of the deceleration phase. update moves ceil(d/4) pixels
		// while d counts down from 4*(speed-1), so each size from 1 to speed-1 repeats four times,
		// for 4*(speed-1)*speed/2. For speed 8 that is 28 counts and 112 pixels.
		int spinDownSteps = 0;
		int i = reelSpeeds[reelIndex] - 1;
		if (i > 0) {
			spinDownSteps = 4 * (i * (i + 1) / 2);
		}
		reelDecelSteps[reelIndex] = 4 * (reelSpeeds[reelIndex] - 1);

		// 目标位置不可达时推后一整圈
		while (true) {
			// The rest is split into fast frames of speed pixels and creep frames of speed-1, and
			// fast*speed + creep*(speed-1) equals distance. Example, reel 0, offset 100, target
			// 64, reelLength 192: distance -148, so the target becomes 256. That gives distance
			// 44, cycles 6, creep 4, fast 2, and 16+28 = 44. The 112 of deceleration then ends at
			// 256 mod 192 = 64.
			int distance = targetOffset - reelOffset[reelIndex] - spinDownSteps;
			if (distance >= 0) {
				int cycles = (reelSpeeds[reelIndex] + distance - 1) / reelSpeeds[reelIndex];
				reelCreepSteps[reelIndex] = cycles * reelSpeeds[reelIndex] - distance;
				reelFastSteps[reelIndex] = cycles - reelCreepSteps[reelIndex];
				// Fast goes negative when creep outgrows cycles; e.g. distance 3 at speed 8 gives
				// cycles 1, creep 5, fast -4, so another reel length is added.
				if (reelFastSteps[reelIndex] >= 0) {
					return;
				}
			}
			targetOffset += reelLength;
		}
	}

	public SlotGame() {
		this.symbolImages = new Image[7];
	}

	public GameCanvas game = GameCanvas.getInstance();
	public ResourceLoader loader = ResourceLoader.getInstance();

	public final void init() {
		try {
			game.playerCharacter.resetMotion((byte) 0);
			loader.loadUiImages(14, true);
			reelLocked = new boolean[3];
			reelOffset = new int[3];
			reelFastSteps = new int[3];
			reelCreepSteps = new int[3];
			reelDecelSteps = new int[3];
			reelStopped = new boolean[3];
			reelSpinning = new boolean[3];
			reelResults = new int[3];
			showResult = false;
			spinning = false;
			spinStep = 0;

			// Six 28x32 tiles taken side by side from the top row of slotImages[0].
			symbolImages[0] = Image.createImage(game.slotImages[0], 0, 0, 28, 32, 0);
			symbolImages[1] = Image.createImage(game.slotImages[0], 28, 0, 28, 32, 0);
			symbolImages[2] = Image.createImage(game.slotImages[0], 56, 0, 28, 32, 0);
			symbolImages[3] = Image.createImage(game.slotImages[0], 84, 0, 28, 32, 0);
			symbolImages[4] = Image.createImage(game.slotImages[0], 112, 0, 28, 32, 0);
			symbolImages[5] = Image.createImage(game.slotImages[0], 140, 0, 28, 32, 0);

			// All tiles are taken as the size of tile 0; 28x32 tiles give reelLength 6*32 = 192,
			// one full turn.
			symbolWidth = this.symbolImages[0].getWidth();
			symbolHeight = this.symbolImages[0].getHeight();
			reelLength = symbols.length * symbolHeight;

			showBrokeMessage = false;
			// Each point of property 16 gives two spins and one ticket, less what spinCount has
			// used. E.g. property 3 and spinCount 1 give spinsLeft 5 and ticketsLeft 3, as 1/2
			// truncates to 0. spinCount is static and not reset here.
			this.spinsLeft = (short) (game.player.properties[16].value * 2 - spinCount);
			this.ticketsLeft = (short) (game.player.properties[16].value - spinCount / 2);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("init samlle eroror ")
					.append(ex).toString());
		}
	}

	public final void onKeyPressed(int keyCode) {
		switch (keyCode) {
		case 16:
			// 开始转动，或依次停止转轮
			if (spinning) {
				// spinStep is the next reel to stop; repeats are ignored, and after the third stop
				// spinStep is 3, so presses do nothing until update ends the spin.
				if (spinStep <= 2 && !reelStopped[spinStep]) {
					reelStopped[spinStep] = true;
					switch (spinStep) {
					case 0:
						reelResults[0] = GameRenderer.randomBelow(symbolCount);
						// The target offset is where render centres the chosen symbol; it is
						// planned from the reel's current offset before reelSpinning is cleared.
						computeReelStop(0, reelResults[0] * symbolHeight);
						reelSpinning[spinStep] = false;
						break;
					case 1:
						reelResults[1] = GameRenderer.randomOffset(
								reelResults[0], 5);

						computeReelStop(1, reelResults[1] * symbolHeight);

						reelSpinning[spinStep] = false;
						break;
					case 2:
						reelResults[2] = GameRenderer.randomOffset(
								reelResults[1], 5);

						computeReelStop(2, reelResults[2] * symbolHeight);

						reelSpinning[spinStep] = false;
						break;
					}

					// Stopping the third reel always marks the result panel; a mismatch uses
					// rewardIndex 6 and takes no table reward.
					if (reelStopped[2]) {
						if (reelResults[0] == reelResults[1]
								&& reelResults[1] == reelResults[2]) {
							rewardIndex = reelResults[0];
							showResult = true;
						} else {
							rewardIndex = 6;
							showResult = true;
						}
					}
					spinStep++;
				}
			} else if (showResult) {
				// 面板消失
				showResult = false;
			} else {

				// Out of spins: property 16 is zeroed and spinCount restarted. If property 6 is
				// also under 200 the broke panel appears, and only init clears it, so no spin
				// starts until then.
				if (spinsLeft <= 0) {
					if (game.player.properties[16].value > 0)
						game.player.properties[16].value--;
					game.player.properties[16].value = 0;
					if (game.player.properties[6].value < 200
							&& game.player.properties[16].value == 0) {
						showBrokeMessage = true;
					}
					spinCount = 0;
				}
				if (!showBrokeMessage) {
					spinsLeft--;
					spinCount++;
					// Spins past the ticket count cost 200 of property 6. E.g. property 16 at 0,
					// property 6 at 500, spinsLeft 0: spinsLeft becomes -1, spinCount 1 and
					// ticketsLeft 0, so 200 is taken, leaving 300.
					if (ticketsLeft <= 0) {
						game.player.properties[6].value -= 200;
					}
					ticketsLeft = (short) (game.player.properties[16].value - spinCount / 2);
					spinStep = 0;
					spinning = true;
					// Clears the previous spin's stops and results so every reel runs at full
					// speed again.
					for (int i = 0; i < reelStopped.length; i++) {
						reelStopped[i] = false;
						reelSpinning[i] = true;
					}
					for (int i = 0; i < reelResults.length; i++) {
						reelResults[i] = 0;
					}
				}
			}
			break;
		case 8192:
			// 返回
			reelLocked[0] = false;
			reelLocked[1] = false;
			reelLocked[2] = false;
			// Passes false for group 14, pairing with init's call that passes true, before
			// switching the canvas to state 0.
			loader.loadUiImages(14, false);
			game.setGameState((byte) 0);
			break;
		default:
			break;

		}
	}

	/**
	 * True while a reel runs at full speed with no stop planned; the key handler clears it right
	 * after computeReelStop.
	 */
	private boolean[] reelSpinning;

	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);

		// With 28x32 tiles boxWidth is 116 and boxHeight 122, since three rows need 132. That
		// gives left 68, top 1, reels from x 102, reelsBaseY 64 and promptY 207.
		int boxWidth = symbolWidth * 3 + 32;
		int boxHeight = 156 - symbolHeight - 2;
		int reelsHeight = symbolHeight * 3 + 36;

		if (reelsHeight <= boxHeight) {
			boxHeight = reelsHeight;
		}

		int panelHeight = boxHeight + 36 + 32;

		int left = (320 - (boxWidth + 36 + 32)) / 2;

		int top = (240 - panelHeight - 16 - this.symbolHeight) / 2;

		int promptY = panelHeight + top + 16;

		int reelsLeftX = left + 16 + 18;

		int reelsTopY = top + 16 + 18;

		int reelsBaseY = reelsTopY - (symbolHeight - boxHeight / 2);

		graphics.setClip(reelsLeftX, reelsTopY, boxWidth, boxHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(reelsLeftX, reelsTopY, boxWidth, boxHeight);

		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(0xc4b372);
		graphics.drawRect(72, 20, 176, 192);
		graphics.setColor(0x0a1e1e);
		graphics.fillRect(73, 21, 175, 191);
		for (int i = 0; i < 3; i++) {
			// Half a tile is added so the symbol whose band holds the midpoint is drawn. E.g.
			// offset 64 gives centerOffset 80, symbol 2 at reelY 80. A growing offset moves tiles
			// down, so the next symbol sits above and the previous one below, 18 pixels apart.
			int centerOffset = reelOffset[i] + symbolHeight / 2;
			int reelX = reelsLeftX + i * (symbolWidth + 16);

			int symbolIndex = (centerOffset / symbolHeight) % symbolCount;

			int reelY = reelsBaseY + centerOffset % symbolHeight;

			graphics.drawImage(symbolImages[symbols[symbolIndex]], reelX, reelY, 20);

			int nextIndex = (symbolIndex + 1) % symbols.length;

			int aboveY = reelY - symbolHeight - 18;
			graphics.drawImage(symbolImages[symbols[nextIndex]], reelX, aboveY, 20);
			int previousIndex = (symbolIndex + symbols.length - 1) % symbols.length;
			int belowY = reelY + symbolHeight + 18;
			graphics.drawImage(symbolImages[symbols[previousIndex]], reelX, belowY, 20);
			
		}

		graphics.setColor(0xff0000);
		graphics.drawString("按5键开始", 160, promptY - 42, 17);

		// reelColors has two entries, so nextWaveFrame(0, 13) must return 0 or 1.
		graphics.setColor(reelColors[GameRenderer.nextWaveFrame(0, 13)]);
		for (int i = 0; i < 3; i++) {
			// Frames at x 96, 140 and 184, y 79, 36x38, surround the resting centre tiles drawn at
			// x 102+44i, y 80.
			graphics.drawRect(i * 44 + 58 + 38, 79, 36, 38);
		}

		// The cell width passed is one tenth of hudImages[2]'s width.
		GameRenderer.drawNumber(graphics, game.hudImages[2], 120, 170,
				game.hudImages[2].getWidth() / 10, game.hudImages[2].getHeight(), spinsLeft,
				1);

		graphics.drawImage(game.spriteImages[75], 115, 185, 20);
		graphics.drawImage(game.slotImages[1], 153, 192, 20);

		GameRenderer.drawNumber(graphics, game.hudImages[2], 171,
				191, game.hudImages[2].getWidth() / 10, game.hudImages[2].getHeight(),
				ticketsLeft, 2);

		if (showResult) {
			// The panel waits for update to find every reel at rest, not just for the third stop
			// key.
			if (allReelsStopped) {
				GameRenderer.resetClip(graphics);
				GameRenderer.resetClip(graphics);

				GameRenderer.resetClip(graphics);
				graphics.setColor(0x000000);
				graphics.fillRect(70, 110, 180, 60);
				graphics.setColor(0x00ff00);
				// Uses the rewardTable index of update(); rewardIndex 6 names the 30 coins of a mismatch.
				graphics.drawString(rewardNames[rewardIndex], game.screenWidth / 2, 125,
						17);

			}
		}

		// Stays on screen from a failed spin start until init resets the flag.
		if (showBrokeMessage) {
			GameRenderer.resetClip(graphics);
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0xcec145);
			graphics.drawLine(0, 122, 320, 122);
			graphics.setColor(0x000000);
			graphics.drawLine(0, 123, 320, 123);
			graphics.setColor(0xcec145);
			graphics.drawLine(0, 124, 320, 124);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 125, 320, 30);
			graphics.setColor(0xcec145);
			graphics.drawLine(0, 155, 320, 155);
			graphics.setColor(0x000000);
			graphics.drawLine(0, 156, 320, 156);
			graphics.setColor(0xcec145);
			graphics.drawLine(0, 157, 320, 157);

			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0xffffff);
			graphics.drawString("游戏票和金币数量都不够了！", 160, 128,
					17);
		}
	}

	public final void update() {
		if (!spinning)
			return;
		allReelsStopped = true;
		// Per call, each unlocked reel moves by its current phase: full speed while spinning, then
		// fast frames at speed and creep frames at speed-1. Deceleration follows at ceil(d/4),
		// giving 7,7,7,7,6 and so on for reel 0. A reel with no phase left stays still.
		for (int i = 0; i < 3; i++) {

			if (this.reelLocked[i])
				continue;
			if (this.reelSpinning[i]) {
				allReelsStopped = false;

				advanceReel(i, reelSpeeds[i]);
			} else if (this.reelFastSteps[i] > 0) {
				allReelsStopped = false;

				advanceReel(i, reelSpeeds[i]);
				reelFastSteps[i]--;
			} else if (this.reelCreepSteps[i] > 0) {
				allReelsStopped = false;

				advanceReel(i, reelSpeeds[i] - 1);
				reelCreepSteps[i]--;
			} else if (this.reelDecelSteps[i] > 0) {
				allReelsStopped = false;

				advanceReel(i, (reelDecelSteps[i] + 4 - 1) / 4);

				reelDecelSteps[i]--;
			}
		}

		// Clearing spinning makes later calls return early, so the reward below is applied once
		// per spin.
		if (allReelsStopped) {
			spinning = false;
			if (showResult) {
				switch (rewardIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
					game.player.properties[rewardTable[rewardIndex][0]].value += rewardTable[rewardIndex][1];
					break;
				// Symbol 4 adds 5 to property 16 and recomputes both counters; e.g. property 16
				// going from 2 to 7 with spinCount 3 gives ticketsLeft 6 and spinsLeft 11.
				case 4:
					game.player.properties[rewardTable[rewardIndex][0]].value += rewardTable[rewardIndex][1];
					ticketsLeft = (short) (game.player.properties[16].value - spinCount / 2);
					spinsLeft = (short) (game.player.properties[16].value * 2 - spinCount);
					break;
				default:
					break;
				}

				// A mismatch falls to default above and instead adds 30 to property 6, the
				// property charged 200 for spins without tickets.
				if (reelResults[0] != reelResults[1]
						|| reelResults[1] != reelResults[2]) {
					game.player.properties[6].value+=30;
				}

			}
		}
	}

}
