/*
 * Draws onto a fixed 320 by 240 screen: sprite parts cut from sheet images according to tables,
 * digit strips, tiles, a full-screen black fade, a field of drifting particles and a mirrored wave
 * reflection. The drawing methods read images and state from gameModel, which the constructor
 * sets, so an instance must exist before they run. Animation progress is kept in the static index
 * arrays; nextWaveFrame and nextAnimFrame advance them, and drawAnimFrame and drawWaves read them.
 * initParticles must run before updateParticles, and setSourceImage must create the wave buffer
 * before drawOverlay reaches drawWaves.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer
{

    /**
     * Scratch image twice the width of sourceImage. drawWaves writes shifted rows into its left
     * half and mirrored copies into its right half, then draws it to the screen flipped.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Value taken from wave table 14 on each drawWaves call. It selects the row of
     * ResourceLoader.waveShifts.
     */
    private static int waveIndex;
    /**
     * When false, updateParticles returns at once without moving or drawing anything.
     */
    public static boolean effectsEnabled;
    /**
     * updateParticles consumes this flag: it turns every horizontal particle velocity toward the
     * player's facing, then clears the flag.
     */
    public static boolean directionChanged;
    private static Image sourceImage;
    /**
     * Opacity of the black overlay. fadeScreen keeps it between 0 and 255 and it persists between
     * calls.
     */
    public static int fadeAlpha;
    public static int waveOffset;
    public static Random random = new Random();
    /**
     * Assigned by the constructor. It supplies the image arrays, player, screen effects and app
     * state that the drawing methods read.
     */
    public static GameCanvas gameModel;
    public static GameRenderer instance;
    public final static String tabNames[] = {
        "\u7CFB\u7EDF", "\u4EFB\u52A1", "\u5BA0\u7269", "\u72B6\u6001", "\u6280\u80FD"
    };
    /**
     * Each row is a cycle of values. nextWaveFrame steps one slot of waveIndices through a row and
     * returns the value at that position.
     */
    public static byte waveTables[][] = {
        {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 
            5, 5
        }, {
            0, 0, 1, 1, 2, 2, 3, 3
        }, {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4
        }, {
            0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 
            3, 3, 4, 4, 4
        }, {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 
            5, 5, 6, 6
        }, {
            -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 
            1, 1, 0, 0, -1, -1
        }, {
            -2, -1, 0, 1, 2, 1, 0, -1, -2
        }, {
            0, 1, 2, 1
        }, {
            -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 
            1, 1, 0, 0, -1, -1
        }, {
            -2, -1, 0, 1, 2, 1, 0, -1, -2
        }, {
            -2, -1, 0, 1, 2, 1, 0, -1, -2
        }, {
            -1, -1, 0, 0, 1, 1, 0, 0
        }, {
            1, 1, 0, 0, -1, -1, 0, 0
        }, {
            0, 0, 1, 1
        }, {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 
            5, 5
        }
    };
    public static String symbolNames[] = {
        "7", "9", "0", "3", "5", "#", "4", "6", "*"
    };
    /**
     * Indexed by kind, then by animIndices[slot]. Each entry picks a frame, which is an index into
     * spriteParts[kind].
     */
    public static byte animFrames[][] = {
        {
            0
        }, {
        }, {
        }, {
        }, {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 
            5, 5, 6, 6
        }, {
            0, 0, 1, 1, 2, 2, 3, 3
        }, {
            0
        }, {
            0, 0, 1, 1, 2, 2, 3, 3
        }, {
            0, 0, 1, 1, 2, 2, 3, 3
        }, {
            0, 0, 1, 1, 2, 2, 3, 3
        }, {
            0, 0, 1, 1
        }
    };
    /**
     * Each part is four shorts: an image marker whose sign helps pick flipping, a one-based region
     * number whose sign also helps pick flipping, then x and y offsets from the draw point.
     * Example: {2, -4, 4, 0} uses region 3, is mirrored and is shifted 4 pixels right.
     */
    public static short spriteParts[][][] = {
        {
            {3, 1, -5, -16}
        }, {
        }, {
        }, {
        }, {
            {2, 1, 0, 0}, {2, 2, 1, 0}, {2, 3, 2, 0}, {2, 4, 4, 0}, {2, 5, 6, 0}, 
            {2, -4, 4, 0}, {2, -3, 2, 0}
        }, {
            {3, 1, 2, 2}, {3, 2, 0, 4}, {3, 3, 1, 0}, {3, 4, 1, 0}
        }, {
            {2, 1, 0, 0}
        }, {
            {23, 1, -20, -27}, {23, 2, -14, -28}, {23, 3, -11, -27}, {23, 4, -15, -26}
        }, {
            {23, 1, -13, -24}, {23, 2, -15, -33}, {23, 3, -15, -19}, {23, 4, -16, -20}
        }, {
            {23, 1, -11, -17}, {23, 2, -11, -16}, {23, 3, -11, -17}, {23, 4, -10, -18}
        }, {
            {23, 1, -16, -29}, {23, 2, -17, -28}
        }
    };
    /**
     * Flat lists of source rectangles, four shorts each as x, y, width and height. Region r of a
     * kind starts at index r * 4.
     */
    public static short partRegions[][] = {
        {
            0, 0, 10, 16
        }, {
        }, {
        }, {
        }, {
            0, 0, 16, 16, 16, 0, 14, 16, 30, 0, 
            12, 16, 42, 0, 8, 16, 50, 0, 4, 16
        }, {
            16, 23, 14, 26, 16, 0, 16, 23, 0, 27, 
            15, 26, 0, 0, 16, 27
        }, {
            0, 0, 19, 14
        }, {
            81, 0, 40, 26, 25, 0, 27, 26, 92, 64, 
            21, 26, 52, 0, 29, 26
        }, {
            24, 73, 28, 24, 0, 43, 23, 30, 42, 26, 
            28, 17, 92, 43, 28, 21
        }, {
            0, 26, 21, 17, 21, 26, 21, 17, 88, 26, 
            21, 17, 70, 26, 18, 17
        }, {
            0, 73, 24, 29, 67, 43, 25, 28, 45, 43, 
            22, 30, 0, 0, 25, 26, 67, 71, 24, 27, 
            23, 43, 22, 30
        }
    };
    /**
     * Three source rectangles in the same four-short layout, used for the particle sprites.
     */
    public static short bubbleRegions[] = {
        0, 0, 13, 8, 13, 0, 6, 4, 14, 5, 
        4, 2
    };
    /**
     * One single-part sprite per particle type, in the spriteParts layout. Each has image marker
     * 5, so all read gameModel.iconImages[5].
     */
    public static short bubbleSprites[][] = {
        {
            5, 1, 0, 0
        }, {
            5, 2, 0, 0
        }, {
            5, 3, 0, 0
        }
    };
    /**
     * Frame sequence per particle type, stepped by sequenceIndices. As given, each holds one
     * entry, so a type keeps showing the same sprite.
     */
    public static byte bubbleSequences[][] = {
        {
            0
        }, {
            1
        }, {
            2
        }
    };
    public final static int colors[] = {
        0, 0xff0000, 0xffffff
    };
    public final static byte shakeOffsetsX[][] = {
        {
            0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 
            0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 
            0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 
            0, 16, 0, 17, 0, 18
        }, {
            0, -2, 0, -4, 0, -6, 0, -8, 0, -10
        }, {
            0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 
            0, 6
        }
    };
    public final static byte shakeOffsetsY[][] = {
        {
            0, 2, 0, 4, 0, 6, 0, 8, 0, 2, 
            0, 4, 0, 6, 0, 8, 0, 2, 0, 4, 
            0, 6, 0, 8, 0, 2, 0, 4, 0, 6, 
            0, 8
        }, {
            0, 2, 0, 4, 0, 6
        }, {
            0, 1, 0, 4, 0, 7
        }, {
            0, 2, 0, 4, 0, 6, 0, 8, 0, 10, 
            0, 12
        }, {
            0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 
            0, 1
        }, {
            0, 2, 0, 4
        }
    };
    public static byte battleZoneStates[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1
    };
    public final static byte levelScripts[] = {
        0, 1, 2, 25, 3, 9, 5, 10, -1, -1, 
        -1, -1, -1, -1, 12, -1, -1, -1, -1, -1, 
        -1, -1, -1, 14, 16, -1, -1, -1, -1, -1, 
        17, 37, 11
    };
    public final static short positionTable[] = {
        23, 305, 200, 266, 67, 314, 144, 272, 32, 228, 
        206, 310, 70, 274, 141, 233, 39, 305, 224, 303, 
        175, 254, 121, 286, 42, 245, 195, 269, 67, 314, 
        145, 272, 31, 228, 207, 310, 70, 274, 140, 233, 
        37, 305, 223, 303, 176, 254
    };
    public final static byte playedScripts[] = new byte[38];
    /**
     * Added to every particle's y when it is drawn. initParticles sets it to 0.
     */
    private static int scrollOffset = 0;
    /**
     * Countdown that updateParticles reloads once it reaches 1. Reload values run from 121 to 279.
     */
    private static int timer = 0;
    private static int particleCount;
    /**
     * Per-particle state arrays. They stay null until initParticles allocates them with
     * particleCount entries.
     */
    private static int particleX[] = null;
    private static int particleY[] = null;
    private static byte particleVelY[] = null;
    private static byte particleVelX[] = null;
    private static int particleType[] = null;
    private static int baseSpeedX;
    private static int baseSpeedY;
    private static final Random rng = new Random();
    /**
     * One sequence position per particle type, shared by every particle of that type. It therefore
     * advances once per such particle on each update.
     */
    public static int sequenceIndices[] = new int[3];
    /**
     * Per-slot positions into waveTables. drawWaves uses slot 16.
     */
    public static int waveIndices[] = new int[20];
    /**
     * Per-slot positions into animFrames. nextAnimFrame advances them and drawAnimFrame reads
     * them.
     */
    public static int animIndices[] = new int[20];
    /**
     * drawWaves cycles this through 0 to 5. It sets the first row that call refreshes.
     */
    public static int frameCounter = 0;

    /**
     * Registers this object as instance and caches the GameCanvas singleton in gameModel, which
     * every drawing path here dereferences.
     */
    public GameRenderer()
    {
        gameModel = GameCanvas.getInstance();
        instance = this;
    }

    public static final int getImageWidth(Image image)
    {
        return image.getWidth();
    }

    /**
     * Allocates 200 particles with random positions and speeds. nextInt() % 100 lies in -99..99,
     * so x starts in -316..316 and y in -237..237. Speeds start at 15..21 vertically and 17..23
     * horizontally. Particles 0, 50, 100 and 150 are type 0; the rest get type 1 or 2 from
     * randomRange(1, 3).
     */
    public static final void initParticles()
    {
        scrollOffset = 0;
        timer = 0;
        particleCount = 200;
        particleX = new int[200];
        particleY = new int[particleCount];
        particleVelY = new byte[particleCount];
        particleVelX = new byte[particleCount];
        particleType = new int[particleCount];
        baseSpeedX = 20;
        baseSpeedY = 18;
        for(int i = 0; i < particleCount; i++)
        {
            particleX[i] = ((rng.nextInt() % 100) * 320) / 100;
            particleY[i] = ((rng.nextInt() % 100) * 240) / 100;
            particleVelY[i] = (byte)(baseSpeedY + ((rng.nextInt() % 100) * 4) / 100);
            particleVelX[i] = (byte)(baseSpeedX + ((rng.nextInt() % 100) * 4) / 100);
            if(i % 50 == 0)
                particleType[i] = 0;
            else
                particleType[i] = randomRange(1, 3);
        }

    }

    /**
     * Restores the clip to the whole 320 by 240 screen, because the clipped draws here leave a
     * small clip set.
     */
    public static final void resetClip(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws frame animIndices[slot] of animation kind at (x, y). The frame picks a part list from
     * spriteParts, and each part's rectangle is taken from partRegions[kind] and drawn through
     * drawClippedImage. Example: kind 4 with animIndices[slot] at 5 reads frame 2, part {2, 3, 2,
     * 0} and region 2 = (30, 0, 12, 16), drawn unflipped at (x + 2, y) from iconImages[2].
     */
    public static final void drawAnimFrame(Graphics g, int x, int y, int kind, int slot)
    {
        byte frame = animFrames[kind][animIndices[slot]];
        short parts[] = spriteParts[kind][frame];
        // Each part takes four shorts, so this runs once per group of four.
        for(int part = 0; part < parts.length >> 2; part++)
        {
            int base = part * 4;
            // Stored region numbers are one-based and signed; the absolute value minus one gives
            // the index.
            int region = Math.abs(parts[base + 1]) - 1;
            short dx = parts[base + 2];
            short dy = parts[base + 3];
            // The signs of the first two shorts choose the flip. The image itself is chosen by
            // kind below, not by the first short.
            byte transform = quadrantOf(parts[base], parts[base + 1]);
            Image image = null;
            switch(kind)
            {
            case 0: // '\0'
                image = gameModel.miscImages[1];
                break;

            case 1: // '\001'
                image = gameModel.iconImages[1];
                break;

            case 4: // '\004'
                image = gameModel.iconImages[2];
                break;

            case 5: // '\005'
                image = gameModel.iconImages[3];
                break;

            case 6: // '\006'
                image = gameModel.spriteImages[1];
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                image = gameModel.iconImages[23];
                break;
            }
            drawClippedImage(g, partRegions[kind][region * 4], partRegions[kind][region * 4 + 1], partRegions[kind][region * 4 + 2], partRegions[kind][region * 4 + 3], dx + x, dy + y, transform, image);
        }

    }

    /**
     * Cuts a width by height rectangle at (srcX, srcY) from image and draws it with its top-left
     * corner at (x, y). Transforms 1, 2 and 3 use Sprite TRANS_MIRROR, TRANS_MIRROR_ROT180 and
     * TRANS_ROT180: a horizontal flip, a vertical flip and a half turn. Any other value draws
     * nothing. The clip stays set afterwards.
     */
    public static final void drawClippedImage(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int transform, Image image)
    {
        g.setClip(x, y, width, height);
        switch(transform)
        {
        case 0: // '\0'
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Offsetting the whole sheet by the source
            // corner puts that corner at (x, y), and the clip hides the rest of the sheet.
            g.drawImage(image, x - srcX, y - srcY, 20);
            break;

        case 1: // '\001'
            g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
            break;

        case 2: // '\002'
            g.drawRegion(image, srcX, srcY, width, height, 1, x, y, 20);
            break;

        case 3: // '\003'
            g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 20);
            break;
        }
    }

    /**
     * Draws cell number tile from a sheet of 14 by 14 cells laid out row by row; the sheet width
     * gives the cells per row. Example: a 70-pixel-wide sheet has 5 columns, so tile 7 is column
     * 2, row 1, and the sheet is drawn at (x - 28, y - 14).
     */
    public static final void drawTile(Graphics g, int x, int y, int width, int height, int tile, Image image)
    {
        int columns = image.getWidth() / 14;
        g.setClip(x, y, 14, 14);
        g.drawImage(image, x - tile % columns * 14, y - tile / columns * 14, 20);
    }

    /**
     * Draws value from a strip image where digit d sits at x offset d * digitWidth, with one pixel
     * between drawn glyphs. With align 0, x is the left edge of the last digit. Align 2 moves x so
     * it marks the left edge of the first digit, and align 1 roughly centres the number on x.
     * Example: value 305, digitWidth 6, align 2: x grows by 14, then 5, 0 and 3 are drawn at x +
     * 14, x + 7 and x.
     */
    public static final void drawNumber(Graphics g, Image image, int x, int y, int digitWidth, int digitHeight, int value, int align)
    {
        String text = (new StringBuffer()).append(value).toString();
        if(align == 1)
            x = (x + text.length() * (digitWidth + 1) / 2 - 1) - digitWidth;
        else
        if(align == 2)
            x += (text.length() - 1) * (digitWidth + 1);
        // Draws digits right to left, one clipped glyph per digit
        do
        {
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(image, x - value % 10 * digitWidth, y, 20);
            // Integer division drops the digit just drawn. Because the loop is do-while, a value
            // of 0 still draws one digit.
            value /= 10;
            x -= digitWidth + 1;
        } while(value != 0);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Moves fadeAlpha by step toward 255 when fadeIn is true, otherwise toward 0, then covers the
     * screen with black at that alpha. Example with step 20 fading in: 220 becomes 240, and the
     * next call sees 240 above 230 and sets 255. Fading out stops at 0 rather than going negative.
     */
    public static final void fadeScreen(Graphics g, boolean fadeIn, int step)
    {
        if(fadeIn)
        {
            if(fadeAlpha <= 230)
                fadeAlpha += step;
            else
                fadeAlpha = 255;
        } else
        if(fadeAlpha >= step)
        {
            fadeAlpha -= step;
        } else
        {
            // Reaching zero on a fade out also clears screenEffects 0 and 3.
            fadeAlpha = 0;
            gameModel.screenEffects[0] = 0;
            gameModel.screenEffects[3] = 0;
        }
        resetClip(g);
        // Full-screen black overlay with the current alpha
        int pixels[] = new int[76800];
        int alpha = fadeAlpha;
        // A new array holds zeros, so every pixel is black and only the alpha byte is set;
        // drawRGB's processAlpha flag makes that alpha blend.
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = alpha << 24 | pixels[i] & 0xffffff;

        g.drawRGB(pixels, 0, 320, 0, 0, 320, 240, true);
    }

    /**
     * Shorthand for drawClippedImage with a four-short region {x, y, width, height}.
     */
    public static final void drawRegion(Graphics g, short region[], int x, int y, int transform, Image image)
    {
        drawClippedImage(g, region[0], region[1], region[2], region[3], x, y, transform, image);
    }

    /**
     * Like drawRegion, but drawing is limited to the overlap of the target rectangle and clip {x,
     * y, width, height}. Example: clip {0, 0, 100, 100} and a 20 by 8 region at (90, 10) give the
     * clip {90, 10, 10, 8}, so only the region's left 10 columns show. Mode 0 draws plain, mode 1
     * mirrored; any other mode draws nothing.
     */
    public static final void drawClippedRegion(Graphics g, short region[], int x, int y, int mode, Image image, short clip[])
    {
        short srcX = region[0];
        short srcY = region[1];
        short width = region[2];
        short height = region[3];
        short target[] = {
            (short)x, (short)y, width, height
        };
        int bounds[] = {
            Math.max(clip[0], target[0]), Math.max(clip[1], target[1]), Math.min(clip[0] + clip[2], target[0] + target[2]) - Math.max(clip[0], target[0]), Math.min(clip[1] + clip[3], target[1] + target[3]) - Math.max(clip[1], target[1])
        };
        short clipRect[] = {
            (short)bounds[0], (short)bounds[1], (short)bounds[2], (short)bounds[3]
        };
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        switch(mode)
        {
        case 0: // '\0'
            g.drawImage(image, x - srcX, y - srcY, 20);
            break;

        case 1: // '\001'
            g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
            break;
        }
    }

    /**
     * The unsigned shift clears the sign bit, so the result lies in 0..bound-1. A bound of 0
     * throws ArithmeticException.
     */
    public static final int randomBelow(int bound)
    {
        return (random.nextInt() >>> 1) % bound;
    }

    public static final int getImageHeight(Image image)
    {
        return image.getHeight();
    }

    /**
     * Moves and draws every particle once per call. If directionChanged is set, velocities are
     * first aligned with the player's facing. Each particle then moves by its velocity, wraps at
     * the screen edges, gets a random horizontal nudge, and is drawn with its type's sprite at its
     * position plus scrollOffset.
     */
    public static final void updateParticles(Graphics g)
    {
        if(!effectsEnabled) {
            return;
        }
        if(directionChanged)
        {
            // Facing 0 makes all horizontal velocities negative (leftward); any other facing makes
            // them positive.
            if(gameModel.player.facing == 0)
            {
                for(int i = 0; i < particleCount; i++)
                    if(particleVelX[i] > 0)
                        particleVelX[i] = (byte)-particleVelX[i];

            } else
            {
                for(int i = 0; i < particleCount; i++)
                    if(particleVelX[i] < 0)
                        particleVelX[i] = (byte)-particleVelX[i];

            }
            directionChanged = false;
        }
        resetClip(g);
        if(timer > 1)
            timer--;
        else
            timer = ((rng.nextInt() % 100) * 80) / 100 + 200;
        int seed = 0;
        for(int p = 0; p < particleCount; p++)
        {
            // One random int feeds nine particles, one decimal digit each. Once a small seed runs
            // out of digits, it yields 0 for the remaining particles.
            if(p % 9 == 0)
                seed = rng.nextInt();
            particleY[p] += particleVelY[p];
            // Wrapping: y past 240 restarts at 0, x past 320 restarts at 0, and x below 0 gains
            // 320, so an x of -3 becomes 317.
            if(particleY[p] > 240)
                particleY[p] = 0;
            particleX[p] = particleX[p] + particleVelX[p];
            if(particleX[p] > 320)
                particleX[p] = 0;
            if(particleX[p] < 0)
                particleX[p] = particleX[p] + 320;
            // Each decimal digit of the seed nudges one particle's horizontal drift
            int digit = Math.abs(seed % 10);
            seed /= 10;
            // Digit 9 nudges the velocity right and digits 0 or 1 nudge it left; other digits
            // leave it unchanged.
            if(digit > 8)
                particleVelX[p]++;
            if(digit < 2)
                particleVelX[p]--;
            // Velocities above 5 drop back to 3, which also brings the initial 17..23 speeds down
            // to 3 on the first update. Negative velocities are not capped here.
            if(particleVelX[p] > 5)
                particleVelX[p] = 3;
            // Steps the shared sequence position for this particle's type, wrapping after the last
            // entry.
            if(sequenceIndices[particleType[p]] >= bubbleSequences[particleType[p]].length - 1)
                sequenceIndices[particleType[p]] = 0;
            else
                sequenceIndices[particleType[p]]++;
            byte frame = bubbleSequences[particleType[p]][sequenceIndices[particleType[p]]];
            // Example: type 1 reads frame 1, sprite {5, 2, 0, 0} and region 1 = (13, 0, 6, 4) of
            // iconImages[5], a 6 by 4 piece drawn at the particle's position.
            short parts[] = bubbleSprites[frame];
            for(int part = 0; part < parts.length >> 2; part++)
            {
                int base = part * 4;
                // Unlike in drawAnimFrame, the image here comes from the part's first short.
                short imageIndex = parts[base];
                int region = Math.abs(parts[base + 1]) - 1;
                short dx = parts[base + 2];
                short dy = parts[base + 3];
                byte transform = quadrantOf(parts[base], parts[base + 1]);
                drawClippedImage(g, bubbleRegions[region * 4], bubbleRegions[region * 4 + 1], bubbleRegions[region * 4 + 2], bubbleRegions[region * 4 + 3], dx + particleX[p], dy + (particleY[p] + scrollOffset), transform, gameModel.iconImages[imageIndex]);
            }

        }

    }

    /**
     * Draws a small white triangle, four lines deep, with its point at x on row 225. Direction 0
     * points up, 1 down, 2 left and 3 right; any other direction only resets the clip and colour.
     */
    public static final void drawCornerMarker(Graphics g, int x, int y, int direction, int variant)
    {
        resetClip(g);
        g.setColor(0xffffff);
        switch(direction)
        {
        case 0: // '\0'
            for(int i = 0; i < 4; i++)
                g.drawLine(x - i, 225 + i, x + i, 225 + i);

            break;

        case 1: // '\001'
            for(int i = 0; i < 4; i++)
                g.drawLine(x - i, 225 - i, x + i, 225 - i);

            break;

        case 2: // '\002'
            g.setColor(0xffffff);
            for(int i = 0; i < 4; i++)
                g.drawLine(x + i, 225 - i, x + i, 225 + i);

            break;

        case 3: // '\003'
            g.setColor(0xffffff);
            for(int i = 0; i < 4; i++)
                g.drawLine(x - i, 225 - i, x - i, 225 + i);

            break;
        }
    }

    /**
     * Maps direction to a drawClippedImage transform: 0 mirrored horizontally, 1 unchanged, 2
     * turned half round, 3 flipped vertically. Directions outside 0..3 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final void drawRegionRotated(Graphics g, short region[], int x, int y, int direction, Image image)
    {
        byte transforms[] = new byte[4];
        transforms[0] = 1;
        transforms[2] = 3;
        transforms[3] = 2;
        drawClippedImage(g, region[0], region[1], region[2], region[3], x, y, transforms[direction], image);
    }

    /**
     * Quantises the direction of (dx, dy) to one of 40 steps, where 0 is +x, 10 is negative y, 20
     * is -x and 30 is positive y; the zero vector gives 0. Axis-aligned vectors and exact
     * diagonals are answered directly. All other vectors are resolved by searching
     * ResourceLoader.trigTable within their octant.
     */
    public static final int angleIndex(int dx, int dy)
    {
        if(dx == 0 && dy == 0)
            return 0;
        if(dx == 0)
        {
            if(dy < 0)
                return 10;
            else
                return 30;
        }
        if(dy == 0)
        {
            if(dx < 0)
                return 20;
            else
                return 0;
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        boolean firstLap = true;
        int start = 0;
        int result = 0;
        int end;
        // The branches choose a five-step octant. Example: dx = 3, dy = -1 has dx positive, dy
        // negative and |dx| greater than |dy|, so the search covers steps 0 to 5.
        if(absX != absY)
        {
            if(dx > 0)
            {
                if(dy > 0)
                {
                    if(absX > absY)
                    {
                        start = 35;
                        end = 40;
                    } else
                    {
                        start = 30;
                        end = 35;
                    }
                } else
                if(absX > absY)
                {
                    start = 0;
                    end = 5;
                } else
                {
                    start = 5;
                    end = 10;
                }
            } else
            if(dy > 0)
            {
                if(absX > absY)
                {
                    start = 20;
                    end = 25;
                } else
                {
                    start = 25;
                    end = 30;
                }
            } else
            if(absX > absY)
            {
                start = 15;
                end = 20;
            } else
            {
                start = 10;
                end = 15;
            }
            // Walks the 40-step table from the octant start until two squared entries bracket the squared ratio, then keeps the closer one
            int dxSquared = dx * dx;
            // ratio is dx squared over the squared length, scaled by 4096, and is compared with
            // squared table entries. The signs of dx and dy matter only through the octant chosen
            // above.
            long ratio = (dxSquared << 12) / (dxSquared + dy * dy);
            long previous = ResourceLoader.trigTable[start] * ResourceLoader.trigTable[start];
            int index = start + 1;
            long current;
            while(true)
            {
                // Steps past 39 wrap to 0, and clearing firstLap ends the search after the next
                // comparison.
                if(index >= 40)
                {
                    index -= 40;
                    firstLap = false;
                }
                current = ResourceLoader.trigTable[index] * ResourceLoader.trigTable[index];
                // A positive product means ratio lies strictly between previous and current.
                if(ratio == current || (current - ratio) * (ratio - previous) > 0L)
                    break;
                if(++index > end || !firstLap)
                {
                    previous = current;
                    break;
                }
                previous = current;
            }

            // Keeps whichever of the last two entries is closer to ratio. Stepping back from 0
            // gives -1, which becomes 39.
            if(Math.abs(current - ratio) > Math.abs(previous - ratio))
                index--;
            result = index;
            if(result < 0)
                result += 40;
            return result;
        }
        // |dx| equals |dy| here, so exact diagonals map to the midpoints 5, 15, 25 and 35.
        if(dx > 0)
        {
            if(dy > 0)
                return 35;
            else
                return 5;
        }
        if(dy > 0)
            return 25;
        else
            return 15;
    }

    /**
     * Both branches call drawWaves, and the first condition already implies isActiveState, so
     * waves are drawn exactly when isActiveState holds.
     */
    public static final void drawOverlay(Graphics g)
    {
        if(GameCanvas.sceneId == 0 && gameModel.appState != 3)
            drawWaves(g);
        else
        if(isActiveState())
            drawWaves(g);
    }

    public static final void drawRegionMirrored(Graphics g, short region[], int x, int y, int direction, Image image)
    {
        byte transforms[] = new byte[4];
        transforms[0] = 2;
        transforms[1] = 3;
        transforms[3] = 1;
        drawClippedImage(g, region[0], region[1], region[2], region[3], x, y, transforms[direction], image);
    }

    /**
     * Outside the active states nothing changes, including any earlier buffer. Otherwise it
     * allocates a buffer twice as wide as image and copies image into its left half, with anchor 0
     * meaning top left.
     */
    public static final void setSourceImage(Image image)
    {
        if(isActiveState())
        {
            sourceImage = image;
            imageWidth = image.getWidth();
            imageHeight = sourceImage.getHeight();
            bufferImage = Image.createImage(imageWidth * 2, imageHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.drawImage(sourceImage, 0, 0, 0);
        }
    }

    /**
     * Masking off the sign bit gives min..max-1, so randomRange(1, 3) yields 1 or 2; min equal to
     * max divides by zero.
     */
    public static final int randomRange(int min, int max)
    {
        return (random.nextInt() & 0x7fffffff) % (max - min) + min;
    }

    /**
     * Each call refreshes only every fifth row of the buffer, starting at frameCounter, so
     * successive calls rewrite the rows in turn while the others keep their earlier shifts. The
     * buffer is then drawn twice with TRANS_MIRROR_ROT180, a vertical flip, at x = 0 and x =
     * imageWidth.
     */
    private static void drawWaves(Graphics g)
    {
        resetClip(g);
        waveIndex = nextWaveFrame(16, 14);
        // Counts 1 to 5, then returns to 0, giving six starting rows in all.
        if(++frameCounter > 5)
            frameCounter = 0;
        // Copies every fifth row with a horizontal offset, plain and mirrored side by side
        for(int row = frameCounter; row < 279; row += 5)
        {
            // waveShifts[waveIndex] must have at least 279 entries. waveIndex comes from wave
            // table 14, whose values are 0 to 5.
            waveOffset = ResourceLoader.waveShifts[waveIndex][row];
            // Source row row lands waveOffset rows lower in the left half, and the following draw
            // puts a horizontally mirrored copy (transform 2) beside it in the right half.
            bufferGraphics.drawRegion(sourceImage, 0, row, imageWidth, 1, 0, 0, waveOffset + row, 0);
            bufferGraphics.drawRegion(sourceImage, 0, row, imageWidth, 1, 2, imageWidth, waveOffset + row, 0);
        }

        int lift;
        // lift raises the reflection, since y = imageHeight - 105 - lift. Scene 3 draws 50 pixels
        // higher, and scenes 0 and 2 or app state 3 draw 40 pixels lower.
        if(GameCanvas.sceneId == 3)
            lift = 50;
        else
        if(GameCanvas.sceneId == 0 || gameModel.appState == 3 || GameCanvas.sceneId == 2 || GameCanvas.sceneId == 3)
            lift = -40;
        else
            lift = 0;
        g.drawRegion(bufferImage, 0, 0, imageWidth * 2, imageHeight, 1, 0, imageHeight - 105 - lift, 0);
        g.drawRegion(bufferImage, 0, 0, imageWidth * 2, imageHeight, 1, imageWidth, imageHeight - 105 - lift, 0);
    }

    /**
     * Returns a value from min to 5 inclusive; for example, min 2 gives 2..5.
     */
    public static final int randomOffset(int min, int max)
    {
        return Math.abs(random.nextInt()) % (5 - min + 1) + min;
    }

    /**
     * Advances slot through waveTables[table], wrapping to 0 after the last entry, and returns the
     * table value there rather than the position. Example: waveTables[14] has 12 entries, so
     * position 11 wraps to 0 and the call returns 0.
     */
    public static final int nextWaveFrame(int slot, int table)
    {
        if(waveIndices[slot] >= waveTables[table].length - 1)
            waveIndices[slot] = 0;
        else
            waveIndices[slot]++;
        return waveTables[table][waveIndices[slot]];
    }

    /**
     * Rewinds every wave and animation slot. The particle sequenceIndices are left as they are.
     */
    public static final void resetIndices()
    {
        for(int i = 0; i < waveIndices.length; i++)
            waveIndices[i] = 0;

        for(int i = 0; i < animIndices.length; i++)
            animIndices[i] = 0;

    }

    /**
     * Steps the same way as nextWaveFrame, but over animFrames[kind]. It returns the new position
     * rather than a table value, and drawAnimFrame reads that position through animIndices.
     */
    public static final int nextAnimFrame(int slot, int kind)
    {
        if(animIndices[slot] >= animFrames[kind].length - 1)
            animIndices[slot] = 0;
        else
            animIndices[slot]++;
        return animIndices[slot];
    }

    /**
     * Turns the signs of a part's first two shorts into a drawClippedImage transform: both
     * non-negative gives 0, only the second negative gives 1, only the first negative gives 2,
     * both negative gives 3.
     */
    private static byte quadrantOf(int imageIndex, int partIndex)
    {
        if(imageIndex >= 0 && partIndex >= 0)
            return 0;
        if(imageIndex >= 0 && partIndex < 0)
            return 1;
        if(imageIndex < 0 && partIndex >= 0)
            return 2;
        else
            return 3;
    }

    /**
     * Scenes 0, 2, 3 and 31, or app state 3, count as active. setSourceImage and drawOverlay use
     * this to decide whether the wave buffer is built and drawn.
     */
    public static final boolean isActiveState()
    {
        return GameCanvas.sceneId == 2 || GameCanvas.sceneId == 3 || GameCanvas.sceneId == 0 || GameCanvas.sceneId == 31 || gameModel.appState == 3;
    }

}
