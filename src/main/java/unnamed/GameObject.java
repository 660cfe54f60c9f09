/*
 * Holds the state and shared routines of world objects: a position, a next position used for
 * look-ahead checks, a speed, and an animation cursor into ResourceLoader tables chosen by
 * spriteSet and actionId. Subclasses implement update and may override getBounds, getPalette and
 * prepareDraw. draw first calls refreshFrame to wrap the frame, then builds the sprite from parts,
 * calling prepareDraw before each part it draws. snapToFloor tests nextX/nextY against slope
 * segments and records floorY, floorSegment and onFloor. The static world and gameData are shared
 * by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameObject {

    /**
     * Selects the row in every ResourceLoader object table read here: animations, sprites, regions
     * and boxes.
     */
    public int spriteSet;
    public int actionTimer;
    /**
     * Current animation; it also picks the box pair in getBounds.
     */
    public short actionId;
    public short spriteId;
    /**
     * Index into the current animation; nextFrame lets it run past the end, and refreshFrame wraps
     * it.
     */
    public short frame;
    public short[] frameSequence;
    public int posX;
    public int posY;
    /**
     * Position for the coming tick; snapToFloor reads it and may rewrite nextY.
     */
    public int nextX;
    public int nextY;
    public int prevX;
    public int speedX;
    public int speedY;
    public int screenX = 0;
    public int screenY = 0;
    public short width;
    public short height;
    public boolean onFloor = false;
    public int floorY;
    public byte floorSegment;
    public short auxValue;
    public boolean visible = true;
    public boolean alive;
    /**
     * 0 draws normally, 1 flips parts horizontally about posX, 2 flips them vertically about posY;
     * any other value draws nothing.
     */
    public byte drawMode = 0;
    public static GameCanvas world;
    public static ResourceLoader gameData;

    /**
     * viewW and viewH are ignored; the view is always 320 x 240 from viewX, viewY.
     */
    public static final boolean overlapsView(int x, int y, int w, int h, int viewX, int viewY, int viewW, int viewH) {
        return intersects(new int[]{x, y, w, h}, new int[]{viewX, viewY, 320, 240});
    }

    /**
     * Strict comparisons mean boxes that only share an edge do not overlap; a null rect never
     * overlaps.
     */
    public static final boolean overlapsRect(int x, int y, int w, int h, int[] rect) {
        return rect != null && x < rect[0] + rect[2] && x + w > rect[0] && y < rect[1] + rect[3] && y + h > rect[1];
    }

    /**
     * Same test as overlapsRect on two {x, y, w, h} arrays, with null on either side giving false.
     * Example: {0,0,10,10} and {10,0,5,5} only touch at x 10, so the result is false.
     */
    public static final boolean intersects(int[] a, int[] b) {
        boolean overlap = true;
        if (a != null && b != null) {
            if (a[0] < b[0] + b[2] && a[0] + a[2] > b[0] && a[1] < b[1] + b[3] && a[1] + a[3] > b[1]) {
                overlap = true;
            } else {
                overlap = false;
            }
        } else {
            overlap = false;
        }

        return overlap;
    }

    /**
     * Turns two signs into a mirror code: 0 when both are non-negative, 1 when only the second is
     * negative, 2 when only the first is negative, 3 when both are negative.
     */
    public static final byte getQuadrant(int first, int second) {
        return first >= 0 && second >= 0 ? (byte) 0 : (first >= 0 && second < 0 ? (byte) 1 : (first < 0 && second >= 0 ? (byte) 2 : (byte) 3));
    }

    public void draw(Graphics graphics) {
        this.refreshFrame();
        // A sprite is a flat list of four-short parts: image index, one-based region index, x
        // offset and y offset. The signs of the first two give the mirror mode, and their absolute
        // values give the image and the region.
        short[] parts = ResourceLoader.objectSprites[this.spriteSet][this.spriteId];

        for (int counter = 0; counter < parts.length / 4; ++counter) {
            int ind = counter * 4;
            short[] region = ResourceLoader.objectRegions[this.spriteSet][Math.abs(parts[ind + 1]) - 1];
            byte mirrorMode = getQuadrant(parts[ind], parts[ind + 1]);
            int imageIndex = Math.abs(parts[ind]);
            // An image index of 114 ends the part list early; the region lookup above has already
            // run for that part.
            if (imageIndex == 114) {
                break;
            }
            Image spriteChunk = world.spriteImages[imageIndex];

            // Mode 1 places a part by subtracting its x offset and region[2] from posX, and mode 2
            // subtracts its y offset and region[3] from posY, flipping the sprite about its
            // anchor. Only mode 0 uses getPalette.
            switch (this.drawMode) {
                case 0:
                    this.screenX = this.posX + parts[ind + 2] - world.cameraX;
                    this.screenY = this.posY + parts[ind + 3] - world.cameraY;
                    this.prepareDraw();
                    if (this.getPalette() == null) {
                        GameRenderer.drawRegion(graphics, region, this.screenX, this.screenY, mirrorMode, spriteChunk);
                    } else {
                        GameRenderer.drawClippedRegion(graphics, region, this.screenX, this.screenY, mirrorMode, spriteChunk, this.getPalette());
                    }
                    break;

                case 1:
                    this.screenX = this.posX - parts[ind + 2] - region[2] - world.cameraX;
                    this.screenY = this.posY + parts[ind + 3] - world.cameraY;
                    this.prepareDraw();
                    GameRenderer.drawRegionRotated(graphics, region, this.screenX, this.screenY, mirrorMode, spriteChunk);
                    break;

                case 2:
                    this.screenX = this.posX + parts[ind + 2] - world.cameraX;
                    this.screenY = this.posY - parts[ind + 3] - region[3] - world.cameraY;
                    this.prepareDraw();
                    GameRenderer.drawRegionMirrored(graphics, region, this.screenX, this.screenY, mirrorMode, spriteChunk);
                    break;

            }
        }
    }

    /**
     * There is no bounds check here; refreshFrame or the caller must wrap frame before it indexes
     * an animation.
     */
    public void nextFrame() {
        ++this.frame;
    }

    /**
     * Restarts at the first frame and shows it at once, without waiting for the next refreshFrame.
     */
    public final void setAnimation(int animation) {
        this.frame = 0;
        this.spriteId = ResourceLoader.objectAnimations[this.spriteSet][animation][this.frame];
        this.actionId = (byte) animation;
    }

    public abstract void update();

    /**
     * Reads an offset pair and a size pair at index actionId * 2; both offsets are added to the
     * position, with no mirroring.
     */
    public int[] getBounds() {
        return new int[]{this.posX + ResourceLoader.objectBoxOffsets[this.spriteSet][this.actionId << 1], this.posY + ResourceLoader.objectBoxOffsets[this.spriteSet][(this.actionId << 1) + 1], ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1], ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1]};
    }

    /**
     * Wraps to frame 0 once frame passes the last index of the current animation, then loads that
     * frame's sprite.
     */
    public final void refreshFrame() {
        if (this.frame > ResourceLoader.objectAnimations[this.spriteSet][this.actionId].length - 1) {
            this.frame = 0;
        }
        this.spriteId = ResourceLoader.objectAnimations[this.spriteSet][this.actionId][this.frame];
    }

    /**
     * Null means no palette; a subclass that returns one makes draw mode 0 use drawClippedRegion.
     */
    public short[] getPalette() {
        return null;
    }

    public void prepareDraw() {
    }

    // Returns 0 when the next position lands on a floor segment, -1 otherwise.
    public final int snapToFloor() {
        int result = 0;
        if (ResourceLoader.slopeSegments == null) {
            result = -1;
        } else {
            // floorY stays 0 when no segment contains the next position.
            this.floorY = 0;

            int segment;
            // Finds the first segment row {left, top, width, height, direction, curve} whose box
            // holds (nextX, nextY), edges included. While the loop passes over the segment the
            // object stands on, with speedY at least 0, it pins nextY to that segment's top or
            // bottom once nextX has gone past its right or left end, choosing by direction. The
            // rest of the search then uses the pinned nextY.
            for (segment = 0; segment < ResourceLoader.slopeSegments.length &&
                    (this.nextX < ResourceLoader.slopeSegments[segment][0] || this.nextX > ResourceLoader.slopeSegments[segment][0] + ResourceLoader.slopeSegments[segment][2] || this.nextY < ResourceLoader.slopeSegments[segment][1] || this.nextY > ResourceLoader.slopeSegments[segment][1] + ResourceLoader.slopeSegments[segment][3]); ++segment) {

                if (this.speedY >= 0 && this.onFloor && this.floorSegment == segment) {
                    if (this.nextX > ResourceLoader.slopeSegments[segment][2] + ResourceLoader.slopeSegments[segment][0]) {
                        if (ResourceLoader.slopeSegments[segment][4] != 1) {
                            this.nextY = ResourceLoader.slopeSegments[segment][1];
                        } else {
                            this.nextY = ResourceLoader.slopeSegments[segment][1] + ResourceLoader.slopeSegments[segment][3];
                        }
                    } else if (this.nextX < ResourceLoader.slopeSegments[segment][0]) {
                        if (ResourceLoader.slopeSegments[segment][4] == 1) {
                            this.nextY = ResourceLoader.slopeSegments[segment][1];
                        } else {
                            this.nextY = ResourceLoader.slopeSegments[segment][1] + ResourceLoader.slopeSegments[segment][3];
                        }
                    }
                }
            }


            if (segment < ResourceLoader.slopeSegments.length) {
                short left = ResourceLoader.slopeSegments[segment][0];
                short top = ResourceLoader.slopeSegments[segment][1];
                short segWidth = ResourceLoader.slopeSegments[segment][2];
                short segHeight = ResourceLoader.slopeSegments[segment][3];
                short slopeDir = ResourceLoader.slopeSegments[segment][4];
                short curve = ResourceLoader.slopeSegments[segment][5];

                int offset;
                // A square segment is a straight slope, so the offset is the distance from left.
                // Other shapes read the offset from a curve table column, and positions left of
                // the segment use column 0.
                if (segWidth == segHeight) {
                    offset = this.nextX - left;
                } else {
                    int column = this.nextX - left <= 0 ? 0 : this.nextX - left;
                    offset = ResourceLoader.slopeCurves[curve][column];
                }

                // Direction 0 rises to the right, so floorY falls as x grows; other directions
                // rise to the left. Example: left 100, top 200, 32 x 32, direction 0 and nextX 110
                // give offset 10 and floorY 222.
                this.floorY = slopeDir == 0 ? top + segHeight - offset : offset + top;

					/* Snap the object to the floor segment if it is at most
					 * 5 px above the floor, or 13 px while moving horizontally
					 * without descending. */

                int snap;
                // Example: with floorY 222 and nextY 215, the object snaps only when speedY is 0
                // and speedX is not 0, since 215 >= 209 but 215 < 217.
                if (this.speedY > 0) {
                    snap = this.nextY >= this.floorY - 5 ? 1 : 0;
                } else if (this.speedX != 0) {
                    snap = this.nextY >= this.floorY - 13 ? 1 : 0;
                } else {
                    snap = this.nextY >= this.floorY - 5 ? 1 : 0;
                }

                // Only the flags change here: nextY is not moved to floorY, and this method never
                // sets onFloor back to false.
                if (snap != 0) {
                    this.floorSegment = (byte) segment;
                    this.onFloor = true;
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
        }

        return result;
    }
}
