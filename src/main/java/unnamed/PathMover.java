/*
 * Drives level objects built from two kinds of level data. Type 0 reads a switchDefinitions row
 * and, by moveType, plays a fixed animation (1), orbits an ellipse (2), walks a looping waypoint
 * list (3) or drops out of view once its phase advances (11). Type 100 reads a gateDefinitions
 * row, draws a strip of tiles and pushes a linked actor sideways. On moving kinds, update shifts
 * linkedActor by the object's own displacement so it rides along, and nothing changes while frozen
 * is true. getBounds gives the collision box, or null for a hidden type 0 object.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PathMover extends GameObject {

    /**
     * Shared by every PathMover: when true, each ellipse mover steps its angle backward.
     */
    public static boolean reverseDirection = false;
    /**
     * startPoint and endPoint hold the current waypoint segment for moveType 3, and the position
     * is measured from startPoint.
     */
    private int[] startPoint;
    private int[] endPoint;
    /**
     * 0 for switch-table objects, 100 for gate strips; any other value gives an object that
     * neither draws, moves nor has bounds.
     */
    private short objectType;
    /**
     * Index 0 to 39 into trigTable: the orbit position for moveType 2 and the travel direction for
     * moveType 3.
     */
    private short angle;
    /**
     * Actor carried or pushed by this object on each update; null when there is none.
     */
    public Actor linkedActor;
    private byte dataIndex;
    private short pushSpeed;
    /**
     * Row in switchDefinitions, and also the index of the world.switches entry that moveType 11
     * moves.
     */
    public short switchIndex;
    private short[] tilePattern;
    public int pauseTicks;
    private int centerY;
    private int centerX;
    public short moveType;
    private short radiusY;
    private short radiusX;
    /**
     * For moveType 11 it starts at 1; update moves it from 2 to 3 but never sets 2 itself.
     */
    public int phase;
    private int dropSpeed;
    public int state;
    private short ticks;
    /**
     * Waypoints as x, y pairs copied from switch data index 8 on; point i sits at 2i and 2i+1.
     */
    public short[] pathPoints;
    private short fromIndex;
    private short toIndex;
    public byte direction;
    /**
     * Read from switch data index 6; while it is true, update does nothing, not even advance the
     * animation.
     */
    public boolean frozen;

    /**
     * Type 0 rows are read as: [0] animation, [1] moveType, [3] and [4] position (also the ellipse
     * center), [5] speed, with -1 meaning hidden, [6] frozen flag, then from [8] on either path
     * points or, for moveType 2, the radii at [8] and [9]. Type 100 rows are read as: x, y, width,
     * height minus one, direction, push speed, then the tile pattern.
     */
    public PathMover(int entityIndex, int objectType) {
        this.startPoint = new int[2];
        this.endPoint = new int[2];
        this.angle = 0;
        this.pauseTicks = 0;
        this.objectType = (short) objectType;
        switch (objectType) {
            case 0:
                this.switchIndex = (short) entityIndex;
                short[] spawnData = ResourceLoader.switchDefinitions[entityIndex];
                this.moveType = spawnData[1];
                switch (this.moveType) {
                    case 1:
                        this.speedY = this.speedX = 0;
                        break;

                    case 2:
                        this.speedX = spawnData[5];
                        this.centerX = spawnData[3];
                        this.centerY = spawnData[4];
                        this.radiusX = spawnData[8];
                        this.radiusY = spawnData[9];
                        break;

                    case 3:
                        // Starts on the segment from point 0 to point 1. speedX holds the distance
                        // added per tick and speedY the distance covered so far along the segment.
                        this.pathPoints = new short[spawnData.length - 8];
                        System.arraycopy(spawnData, 8, this.pathPoints, 0, this.pathPoints.length);
                        this.fromIndex = 0;
                        this.toIndex = (short) (this.fromIndex + 1);
                        this.angle = (short) GameRenderer.angleIndex(this.pathPoints[this.toIndex << 1] - this.pathPoints[this.fromIndex << 1], this.pathPoints[(this.toIndex << 1) + 1] - this.pathPoints[(this.fromIndex << 1) + 1]);
                        this.startPoint[0] = this.pathPoints[this.fromIndex << 1];
                        this.startPoint[1] = this.pathPoints[(this.fromIndex << 1) + 1];
                        this.endPoint[0] = this.pathPoints[this.toIndex << 1];
                        this.endPoint[1] = this.pathPoints[(this.toIndex << 1) + 1];
                        this.speedX = spawnData[5];
                        this.speedY = 0;
                        break;

                    case 4:
                        this.pathPoints = new short[spawnData.length - 8];
                        System.arraycopy(spawnData, 8, this.pathPoints, 0, this.pathPoints.length);
                        break;

                    // Once update takes it to phase 3, the object falls 12 px per tick.
                    case 11:
                        this.phase = 1;
                        this.dropSpeed = 12;
                        this.state = 0;
                        this.ticks = 0;

                }

                this.posX = spawnData[3];
                this.posY = spawnData[4];
                this.frozen = spawnData[6] != 0;
                this.spriteSet = 0;
                this.actionId = (byte) spawnData[0];

                this.linkedActor = null;
                this.alive = true;
                // A speed entry of -1 marks a hidden object; hidden type 0 objects are not drawn
                // and have null bounds.
                this.visible = spawnData[5] != -1;

                break;

            case 100:
                short[] tileData = ResourceLoader.gateDefinitions[entityIndex];
                this.posX = tileData[0];
                this.posY = tileData[1];
                this.width = tileData[2];
                // The extra pixel matches the box in getBounds, which starts one pixel above posY.
                this.height = (short) (tileData[3] + 1);
                this.direction = (byte) tileData[4];
                this.pushSpeed = tileData[5];
                this.tilePattern = new short[tileData.length - 6];
                System.arraycopy(tileData, 6, this.tilePattern, 0, this.tilePattern.length);
                this.dataIndex = (byte) entityIndex;
                this.spriteSet = 8;
        }

    }

    @Override
    public final void draw(Graphics graphics) {
        switch (this.objectType) {
            case 0:
                if (this.visible) {
                    super.draw(graphics);
                }
                break;

            case 100:
                // Each pattern entry is one tile, drawn at its own x,y pair from gateTilePositions
                // at indices 2i and 2i+1.
                for (int i = 0; i < this.tilePattern.length; ++i) {

                    //animation
                    this.frame = this.frame >= 2 ? 0 : this.frame;
                    short pat = this.tilePattern[i];
                    short frame = this.frame;
                    // The tile's pattern value is matched against these four entries. The match
                    // position plus direction times 4 picks the animation row, and an unmatched
                    // value falls back to sprite 0. Example: a match on the third entry with
                    // direction 1 uses row 6.
                    byte[] patterns = {12 + 8, 2 + 3, 1 + 0, 6 + 4};
                    short spriteId;
                    int index = 0;

                    while (true) {
                        if (index < patterns.length) {
                            if (pat != patterns[index]) {
                                ++index;
                                continue;
                            }

                            spriteId = ResourceLoader.objectAnimations[this.spriteSet][index + this.direction * 4][frame];
                            break;
                        }

                        spriteId = 0;
                        break;
                    }

                    this.spriteId = spriteId;

                    int x = ResourceLoader.gateTilePositions[this.dataIndex][i << 1];
                    int y = ResourceLoader.gateTilePositions[this.dataIndex][(i << 1) + 1];

                    // Tiles wholly outside the 320 x 240 view are skipped; for culling, a pattern
                    // value of 5 counts as 80 px wide and any other as 16 px, all 16 px tall.
                    if (GameObject.overlapsView(x,y, this.tilePattern[i] == 5 ? 5 * 16 : 16, 16, GameObject.world.cameraX, GameObject.world.cameraY, 320, 240)) {
                        short[] image = ResourceLoader.objectSprites[this.spriteSet][this.spriteId];

                        // Parts are drawn as in GameObject.draw but without drawMode, palette or
                        // the early stop, and parts whose image is not loaded are skipped.
                        for (int j = 0; j < image.length / 4; ++j) {
                            short[] layers = ResourceLoader.objectRegions[this.spriteSet][Math.abs(image[(j << 2) + 1]) - 1];
                            int screenX = image[(j << 2) + 2] + x - GameObject.world.cameraX;
                            int screenY = image[(j << 2) + 3] + y - GameObject.world.cameraY;
                            byte mirrorMode = GameObject.getQuadrant(image[j << 2], image[(j << 2) + 1]);
                            Image spriteImage = GameObject.world.spriteImages[Math.abs(image[j << 2])];
                            if (spriteImage != null) {
                                GameRenderer.drawRegion(graphics, layers, screenX, screenY, mirrorMode, spriteImage);
                            }
                        }
                    }
                }
        }

    }

    @Override
    public final void update() {
        // oldX and oldY let the linked actor move by exactly this tick's displacement.
        if (!this.frozen) {
            this.nextFrame();
            int oldX = this.posX;
            int oldY = this.posY;

            switch (this.objectType) {
                case 0:
                    switch (this.moveType) {

                        case 1: {
                            // One-shot animations: once its last frame has passed, 13 falls back
                            // to 12, and 47 or 49 to the animation just before it. Other actions
                            // keep counting frames, and refreshFrame wraps them when they are
                            // drawn.
                            if (this.actionId == 13) {
                                if (this.frame > ResourceLoader.objectAnimations[this.spriteSet][this.actionId].length - 1) {
                                    this.setAnimation(12);
                                }
                            }

                            if (this.actionId == 47 || this.actionId == 49) {
                                if (this.frame > ResourceLoader.objectAnimations[this.spriteSet][this.actionId].length - 1) {
                                    this.setAnimation(this.actionId - 1);
                                }
                            }

                            break;
                        }

                        case 2:
                            // trigTable is a 40-step sine table scaled by 64; adding 10 steps
                            // gives the cosine. With radiusX 64 and a table value of 64 the offset
                            // is 32 px, as the radius is halved first.
                            this.posX = this.centerX + (this.radiusX / 2 * ResourceLoader.trigTable[this.angle] >> 6);
                            this.posY = this.centerY + (this.radiusY / 2 * ResourceLoader.trigTable[(this.angle + 10) % 40] >> 6);
                            // The position uses the angle from before the step, so the new angle
                            // shows next tick. The angle moves one step per tick either way,
                            // wrapping from 39 to 0 or from 0 to 39.
                            if (PathMover.reverseDirection) {
                                if (this.angle <= 0) {
                                    this.angle = 39;
                                } else {
                                    --this.angle;
                                }
                            } else {
                                ++this.angle;
                                if (this.angle > ResourceLoader.trigTable.length - 1) {
                                    this.angle = 0;
                                }
                            }

                            if (this.linkedActor != null) {
                                this.linkedActor.moveBy(this.posX - oldX, this.posY - oldY);
                            }
                            break;

                        case 3:
                            // The distance along the segment grows by speedX each tick and is
                            // projected with the segment's angle. Example: speedX 4 gives 12 after
                            // three ticks, which with a table value of 64 is 12 px from
                            // startPoint.
                            this.speedY += this.speedX;
                            this.posX = this.startPoint[0] + (this.speedY * ResourceLoader.trigTable[this.angle] >> 6);
                            this.posY = this.startPoint[1] + (this.speedY * ResourceLoader.trigTable[(this.angle + 10) % 40] >> 6);
                            boolean reached = false;
                            short angleVal = this.angle;
                            // Each quarter of the 40 angle steps checks its own pair of sides of
                            // the end point; crossing either side counts as arrival.
                            if (angleVal >= 0 && angleVal < 10) {
                                if (this.posX > this.endPoint[0] || this.posY < this.endPoint[1]) {
                                    reached = true;
                                }
                            } else if (angleVal >= 10 && angleVal < 20) {
                                if (this.posX < this.endPoint[0] || this.posY < this.endPoint[1]) {
                                    reached = true;
                                }
                            } else if (angleVal >= 20 && angleVal < 30) {
                                if (this.posX < this.endPoint[0] || this.posY > this.endPoint[1]) {
                                    reached = true;

                                }
                            } else if (angleVal >= 30 && angleVal < 40 && (this.posX > this.endPoint[0] || this.posY > this.endPoint[1])) {
                                reached = true;

                            }

                            if (reached) {
                                // On arrival the mover is held at the end point: pauseTicks counts
                                // 1 to 9 while holding, and on the tenth tick it moves on. Action
                                // 37 skips the hold, because && stops before pauseTicks is
                                // incremented.
                                if (this.actionId != 37 && ++this.pauseTicks < 10) {
                                    this.posX = this.endPoint[0];
                                    this.posY = this.endPoint[1];
                                    break;
                                } else {
                                    this.pauseTicks = 0;
                                    this.posX = this.endPoint[0];
                                    this.posY = this.endPoint[1];
                                    this.fromIndex = this.toIndex;
                                    // The target wraps to point 0 after the last one, so the path
                                    // loops; with six shorts (three points), toIndex runs 1, 2, 0,
                                    // 1.
                                    this.toIndex = (short) (this.toIndex >= this.pathPoints.length / 2 - 1 ? 0 : this.toIndex + 1);
                                    this.angle = (short) GameRenderer.angleIndex(this.pathPoints[this.toIndex << 1] - this.pathPoints[this.fromIndex << 1], this.pathPoints[(this.toIndex << 1) + 1] - this.pathPoints[(this.fromIndex << 1) + 1]);
                                    this.startPoint[0] = this.endPoint[0];
                                    this.startPoint[1] = this.endPoint[1];
                                    this.endPoint[0] = this.pathPoints[this.toIndex << 1];
                                    this.endPoint[1] = this.pathPoints[(this.toIndex << 1) + 1];
                                    // Resetting the covered distance restarts the projection from
                                    // the new startPoint.
                                    this.speedY = 0;
                                }
                            }

                            if (this.linkedActor != null) {
                                this.linkedActor.moveBy(this.posX - oldX, this.posY - oldY);
                            }
                            break;

                        case 11:
                            // A door in phase 2 waits ten of its own ticks, then drops by
                            // dropSpeed each tick until it is out of view and is removed.
                            if (this.phase == 2 && GameObject.world.switches[this.switchIndex].ticks++ >= 10) {
                                this.phase = 3;
                            }

                            if (this.phase == 3) {
                                // The drop moves the world.switches entry at switchIndex, and that
                                // entry is marked not alive once its bounds leave the view
                                // rectangle.
                                GameObject.world.switches[this.switchIndex].posY += this.dropSpeed;
                                if (!GameCanvas.intersects(GameObject.world.switches[this.switchIndex].getBounds(), GameObject.world.getViewRect())) {
                                    GameObject.world.switches[this.switchIndex].alive = false;
                                }
                            }

                            // The linked actor is no longer carried once the door starts dropping.
                            if (this.phase != 3 && this.linkedActor != null) {
                                this.linkedActor.moveBy(this.posX - oldX, this.posY - oldY);
                            }
                            break;
                        default:
                                break;
                    }

                    break;

                case 100:
                    if (this.linkedActor != null) {
                        // Direction 0 pushes the actor left by pushSpeed each tick and 1 pushes
                        // it right; other values do not move it.
                        switch (this.direction) {
                            case 0:
                                this.linkedActor.moveBy(-this.pushSpeed, 0);
                                break;

                            case 1:
                                this.linkedActor.moveBy(this.pushSpeed, 0);
                        }
                    }
            }

        }
    }

    @Override
    public final int[] getBounds() {
        // Stays null for hidden type 0 objects and for any other type; intersects and overlapsRect
        // both treat null as no overlap.
        int[] bounds = null;

        switch (this.objectType) {
            case 0:
                if (this.visible) {
                    bounds = super.getBounds();
                }
                break;

            case 100:
                bounds = new int[]{this.posX, this.posY - 1, this.width, this.height};
        }

        return bounds;
    }
}
