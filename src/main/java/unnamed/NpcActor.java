/*
 * Scripted non-player actor that plays a step list from ResourceLoader.actorScripts. shouldAdvance
 * decides when each step ends, and advanceDemoAction applies the next one: show or hide, delay,
 * face, play an action, or open a dialog for negative opcodes. update runs scripts only in game
 * state 4, starts kind-specific dialogs when the player is idle and key 16 is pressed, and commits
 * movement only in app state 9. In scene 0, draw adds a floating name label and a ground shadow
 * for some kinds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scripted non-player actor. Its position, action, script and kind are loaded from one row of
 * npcDefinitions.
 */
public final class NpcActor extends Actor {
    /**
     * Half-width of the shadow ellipse drawn while posY is below 0, clamped against 10 each frame.
     */
    public int swayOffset;
    public NpcActor(int id) {
        // Row layout: x, y, actionId, spriteSet, actionSet, facing, kind, actionTimer.
        short[] npc = ResourceLoader.npcDefinitions[id];
            posX = npc[0];
            posY = npc[1];
            actionId = (byte) npc[2];
            spriteSet = npc[3];
            actionSet = (byte) npc[4];
            facing = (byte) npc[5];
            kind = (byte) npc[6];
            actionTimer = (byte) npc[7];
            actionStep = -1;
        // Scene 13 NPCs start hidden; script opcode 6 can reveal them.
        if (GameCanvas.sceneId == 13) {
            visible = false;
        }
        alive = true;
        enabled = true;
        // Action 0 zeroes speed and sets the idle animation. advanceDemoAction then runs step 0,
        // because actionStep was set to -1.
        resetMotion((byte) 0);
        advanceDemoAction();
    }
    /**
     * While false, the label is drawn; while true, the label is hidden and kinds 7, 9 and 11
     * accept key 16 to start their dialog.
     */
    public boolean interactionReady = false;

    @Override
    public final void onFrame(int actionFlag) {
        // nothing to process
    }

    @Override
    public final void draw(Graphics g) {
        if (visible == true) {
                        super.draw(g);
            if (GameCanvas.sceneId == 0) { // level labels
                GameRenderer.resetClip(g);
                if (interactionReady == false) {
                    // Each label gets its own bob offset, added to its y so the three float out of
                    // step.
                    int gameMasterBob = GameRenderer.nextWaveFrame(6, 6);
                    int weaponMasterBob = GameRenderer.nextWaveFrame(8, 9);
                    int masterBob = GameRenderer.nextWaveFrame(9, 10);
                    g.setColor(16711680);
                    GameRenderer.resetClip(g);
                    switch (kind) {
                        case 7:
                            GameCanvas.drawOutlinedText(g, "游戏师", posX - world.cameraX - 23, posY - world.cameraY - 70 + gameMasterBob, 20, 6293241, 16777215);
                            break;
                        case 9:
                            GameCanvas.drawOutlinedText(g, "武器师", posX - world.cameraX - 22, posY - world.cameraY - 70 + weaponMasterBob, 20, 6293241, 16777215);
                            break;
                        case 11:
                            GameCanvas.drawOutlinedText(g, "师傅", posX - world.cameraX - 13, posY - world.cameraY - 70 + masterBob, 20, 6293241, 16777215);
                            break;
                    }
                }
            }        
        }
        // Outside the visible check, so kinds 7 and 11 keep their shadow even when hidden.
        if (GameCanvas.sceneId == 0 && (kind == 7 || kind == 11)) { // shadows
                        GameRenderer.resetClip(g);
            g.setColor(0);
            if (posY < 0) {
                if (speedY > 0) {
                    ++swayOffset;
                    if (swayOffset > 10) {
                        swayOffset = 10;
                    }
                } else {
                    --swayOffset;
                    if (swayOffset < 10) {
                        swayOffset = 10;
                    }
                }
                g.fillArc(posX - world.cameraX - swayOffset + 0, posY - 3 - world.cameraY + 0, swayOffset * 2, 4, 0, 360);
            } else {
                // On or below y 0 the shadow is a fixed 20 by 6 ellipse centred on posX.
                g.fillArc(posX - 10 - world.cameraX + 0, posY - 3 - world.cameraY + 0, 20, 6, 0, 360);
            }
        }
    }

    @Override
    public final void resetMotion(byte action) {
        // Actions 0 and 8 stop the NPC first and fall through; every other action keeps its speed.
        // The per-kind override table can swap the animation played.
        switch (action) {
            case 0:
            case 8:
                speedY = 0;
                speedX = 0;
            default:
                setAction(action, ResourceLoader.kindAnimationOverrides[kind]);
        }

    }

    @Override
    public final void update() {
        if (alive) {
            // Resetting here avoids indexing past the end of the sequence.
            if (frame >= frameSequence.length) {
                frame = 0;
            }
            spriteId = frameSequence[frame];
            // Scripts and timers advance only in game state 4.
            if (world.gameState == 4) {
                updateAnimation();
            }
            nextX = posX + speedX;
            nextY = posY + speedY;
            prevX = posX;
            // Dialogs can start only while the player is in action 0 or 8.
            if (world.player.actionId == 0 || world.player.actionId == 8) {
                switch (kind) {
                    case 7:
                        if (interactionReady && GameCanvas.pressedKey == 16) {
                            // Dialog ids are counted from the end of dialogScripts, so they shift
                            // if that array grows.
                            int dialogIndex = GameCanvas.dialogScripts.length - 1;
                            world.setGameState((byte) 3);
                            world.startDialog(dialogIndex);
                            world.player.resetMotion((byte) 0);
                        }
                        break;
                    case 9:
                        if (interactionReady && GameCanvas.pressedKey == 16) {
                            int dialogIndex = GameCanvas.dialogScripts.length - 4;
                            world.setGameState((byte) 3);
                            world.startDialog(dialogIndex);
                            world.player.resetMotion((byte) 0);
                        }
                        break;
                    case 11:
                        if (interactionReady && GameCanvas.pressedKey == 16) {
                            // Kind 11 uses a fixed dialog index rather than one counted from the
                            // end.
                            int dialogIndex = 163;
                            world.setGameState((byte) 3);
                            world.startDialog(dialogIndex);
                            world.player.resetMotion((byte) 0);
                        }
                }
            }
            // Outside app state 9 the next position is computed but never applied.
            if (world.appState == 9) {
                posX = nextX;
                posY = nextY;
            }
            // Any wrap past the last frame is handled at the top of the next update.
            ++frame;
        }
    }

    @Override
    public final boolean shouldAdvance() {
        // Opcode 100 ends when timer passes timerLimit. Negative opcodes end at once. Any other
        // opcode ends on the last animation frame; with a 5-frame sequence that is frame 4.
        switch (currentAction[0]) {
            case 100:
                if (timer > timerLimit) {
                    return true;
                }
                return false;
            default:
                if (currentAction[0] < 0) {
                    break;
                } else if (frame < frameSequence.length - 1) {
                    return false;
                }
        }
        return true;
    }

    @Override
    public final void advanceDemoAction() {
        try {
            ++actionStep;
            // At the end of the script the step returns to -1, so the list loops. In scenes 0, 10
            // and 26, sets 7, 14 and 17 instead set actionSet to -1, which stops updateAnimation.
            if (actionStep >= ResourceLoader.actorScripts[actionSet].length) {
                actionStep = -1;

                switch (GameCanvas.sceneId) {
                    case 0:
                    case 10:
                    case 26:
                        switch (actionSet) {
                            case 7:
                            case 14:
                            case 17:
                                actionSet = -1;
                                break;
                        }
                }
            } else {
                currentAction = ResourceLoader.actorScripts[actionSet][actionStep];
                switch (currentAction[0]) {
                    case 6: // set visibility
                    {
                        visible = currentAction[1] != 0;
                        break;
                    }
                    case 100: // action delay
                    {
                        timer = 1; // start timer
                        timerLimit = currentAction[1];
                        break;
                    }
                    case 101: // set facing
                    {
                        // mask is passed as 0.
                        setStateFlags((byte) 0, (byte) currentAction[1]);
                        break;
                    }
                    default: {
                        if (currentAction[0] >= 0) {
                            // npc reset motion
                            resetMotion((byte) currentAction[0]);
                        } else { // load next level
                            // A negative opcode -n opens dialog n-1 in game state 5. Example: -5
                            // opens dialog 4.
                            int dialogIndex = Math.abs(currentAction[0]) - 1;
                            world.setGameState((byte) 5);
                            world.startDialog(dialogIndex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is printed and the step already taken is kept.
            System.out.println("nextDemoAction error = " + ex);
        }

    }

    public final void setKind(int value) {
        // The byte cast keeps kinds in -128..127.
        kind = (byte)value;
        // The new kind is also written to world.dialogEndAction.
        world.dialogEndAction = kind;
    }
}
