/*
 * Loads the game's packed data tables, images and music, and keeps three save records for scene,
 * save point and player progress. Each table file is read whole into readBuffer. A header of
 * big-endian int offsets is then read from position 0, and each read helper seeks to one offset
 * through readOptionalSection and advances readPos as it parses counts and values into the public
 * static arrays. startLoad runs run on a new thread; for mode 0 it clears images, reads the shared
 * tables once while GameCanvas.gameStarted is set, then loads the map, images, object and track
 * data for GameCanvas.sceneId. readBuffer and readPos are shared by every reader, so reads on two
 * threads at once would disturb each other.
 */
package unnamed;

import com.dorromex.RecordStore;
import com.dorromex.SaveStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Implements Runnable so that startLoad can run the chosen load on its own thread, using the
 * single object kept in instance.
 */
public final class ResourceLoader implements Runnable
{

    /**
     * Sprite slots that run mode 0 keeps and that loadObjectImages fills for every stage except 0.
     * Each id is both the spriteImages index and the number after "t" in the file name, except id
     * 22, which is read from "t19".
     */
    private static final byte mainImageIds[] = {
        1, 2, 3, 5, 
        10, 11, 14, 19, 
        22, 35, 59, 62, 
        70, 74, 75, 115
    };
    /**
     * Icon slots that run mode 0 keeps and that loadGameImage loads for scenes other than 0 and 3;
     * the values are set in the static block.
     */
    private static final byte baseImageIds[];
    /**
     * Sprite slots that loadObjectImages fills for stage 0 in place of mainImageIds.
     */
    private static final byte extraImageIds[] = {
        2, 3, 35, 75
    };
    /**
     * Filled per map by loadTrackData; it is null when the map's flag in that section is zero.
     */
    public static short trackRoutes[][][];
    public static short actorAnimations[][][];
    public static short objectRegions[][][];
    public static short trapDefinitions[][];
    public static short actorRegions[][];
    public static short playerRegions[][];
    public static short trackMonsters[][];
    public static short objectBoxSizes[][];
    public static short personScripts[][][];
    public static short actorScripts[][][];
    public static short actorSprites[][][];
    public static short playerSprites[][][];
    public static short monsterSprites[][][];
    public static short objectSprites[][][];
    public static short objectAnimations[][][];
    public static short attackBoxes[][][];
    /**
     * Four levels deep, read from PersonData section 2 by readShortArray4, with every count stored
     * as one unsigned byte.
     */
    public static short monsterScripts[][][][] = null;
    public static short trackWaves[][][] = null;
    public static short personDefinitions[][];
    /**
     * One row per stage: element 0 is the tileset image id, and any further elements list
     * background images followed by a layout index, as loadStageConfig reads them. Only
     * loadOtherData(true) fills this field.
     */
    public static byte stageTable[][];
    /**
     * Per-stage lists of sprite slots that loadObjectImages loads after the fixed ids; read by
     * loadOtherData(false).
     */
    public static byte stageSpriteIds[][];
    public static byte waveShifts[][];
    public static byte monsterAnimationOverrides[][];
    public static byte kindAnimationOverrides[][];
    /**
     * Rows of image id followed by stage numbers, walked by loadFlagImages.
     */
    public static byte iconStageLists[][];
    public static byte actorBoxSizes[][];
    public static byte objectBoxOffsets[][];
    public static byte actorBoxOffsets[][];
    public static byte attackSequenceIds[][];
    public static byte attackBoxSequences[][][];
    public static byte monsterDrops[][];
    public static byte otherIndexes[][];
    /**
     * Read with readIntArray, so unlike most fields here it holds full 32-bit values per scene.
     */
    public static int spawnPoints[];
    public static String loadingTips[];
    public static String stringsA[];
    public static String uiLabels[];
    public static String helpLines[];
    public static String creditLines[];
    /**
     * Set by the constructor; every static loader writes its images and map data into this object.
     */
    public static GameCanvas gameState;
    /**
     * Created and prefetched by loadSceneImages(2); playMusic and stopMusic use it afterwards.
     */
    public static Player musicPlayer;
    public static short slopeCurves[][];
    public static short battleZones[][];
    public static byte trigTable[];
    public static short sceneExits[][];
    public static short gateTilePositions[][];
    public static short damageZoneDefinitions[][];
    public static short switchDefinitions[][];
    public static short npcDefinitions[][];
    public static short decorationDefinitions[][];
    public static short gateDefinitions[][];
    public static short pickupDefinitions[][];
    public static short savePointDefinitions[][];
    public static short slopeSegments[][];
    /**
     * Rows from SpData section 2 for the current scene, read by loadObjectData.
     */
    public static short triggerData[][];
    /**
     * The object whose run method startLoad starts; clearCache also drops its buffer through this
     * field.
     */
    public static ResourceLoader instance;
    /**
     * Byte offsets into StringData that readStringArray skips before each string block;
     * loadStringData uses entries 1 to 5.
     */
    private static final short stringSectionOffsets[];
    /**
     * Entry 0 is the folder prefix added by resourcePath; the other entries are either file name
     * prefixes joined to an index or full paths of table files.
     */
    private static final String resourcePaths[];
    /**
     * Picks the work done by run. It stays -1 until startLoad sets it, and run acts only on 0 and
     * 18.
     */
    public static int loadMode;
    /**
     * Whole contents of the table file being parsed; each loader sets it to null once its sections
     * are read.
     */
    public byte readBuffer[];
    /**
     * Next byte to read in readBuffer; readOptionalSection sets it to a section offset, and each
     * read helper advances it.
     */
    public int readPos;

    /**
     * Binds gameState and publishes this object as instance, which startLoad and clearCache depend
     * on, so it must run before them.
     */
    public ResourceLoader()
    {
        gameState = GameCanvas.getInstance();
        instance = this;
    }

    /**
     * Layout: an unsigned byte table count; for each entry an unsigned byte row count; for each
     * row an unsigned byte length and that many signed bytes. For example, the bytes 01 02 01 05
     * 02 07 08 give {{{5},{7,8}}}. It passes -1, so the section is read straight from offset with
     * no flag check.
     */
    private byte[][][] readByteArray3(int index, int offset)
    {
        byte rows[][] = null;
        byte table[][][] = null;
        if(readOptionalSection(-1, offset))
        {
            table = new byte[readUByte()][][];
            for(int i = 0; i < table.length; i++)
            {
                rows = new byte[readUByte()][];
                for(int j = 0; j < rows.length; j++)
                {
                    rows[j] = new byte[readUByte()];
                    for(int k = 0; k < rows[j].length; k++)
                    {
                        rows[j][k] = readByte();
                    }

                }

                table[i] = rows;
            }

        }
        return table;
    }

    // Seeks to the section start; with an index, the section is skipped unless its flag is set
    private boolean readOptionalSection(int index, int offset)
    {
        boolean flag = false;
        readPos = offset;
        if(index != -1)
        {
            // Flagged layout: an unsigned byte n, then n flag bytes, then n ints. Each int is the
            // distance from the end of the int list to that entry's data.
            byte flags[] = new byte[readUByte()];
            for(int k = 0; k < flags.length; k++)
            {
                flags[k] = readByte();
            }

            // index must be below n, or the array access throws. A zero flag returns false with
            // readPos just past the flags, and the caller then keeps a null table.
            if(flags[index] != 0)
            {
                int offsets[] = new int[flags.length];
                for(int l = 0; l < offsets.length; l++)
                {
                    offsets[l] = readInt();
                }

                // Worked example: offset 100, n = 3, offsets {0, 0, 40}, index 2. After the flags
                // readPos is 104, after the ints it is 116, and the entry starts at 156.
                readPos += offsets[index];
                flag = true;
            }
        } else
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Adds the folder prefix from resourcePaths[0], so "water" becomes "/res/water"; createImage
     * later appends ".png".
     */
    private static String resourcePath(String resPath)
    {
        return new StringBuffer(String.valueOf(resourcePaths[0])).append(resPath).toString();
    }

    /**
     * loadMode is set before the thread starts because run reads it as its first choice. Each call
     * starts a new thread on the same instance.
     */
    public static void startLoad(int mode)
    {
        loadMode = mode;
        new Thread(instance).start();
    }

    /**
     * The record is two shorts and a byte, written by savePoint. Both the next and the current
     * position are set to the saved point. Returns false when the store is empty or on any error.
     */
    public static boolean loadSavePoint(Actor actor)
    {
        boolean loaded = false;
        try
        {
            // Opening with create set to true makes the store if it is absent, so a first run
            // takes the empty branch and returns false.
            RecordStore recordstore = RecordStore.openRecordStore("savePoint", true);
            if(recordstore.getNumRecords() != 0)
            {
                // Record 1 is the only record; savePoint adds it first and overwrites it
                // afterwards.
                byte data[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                actor.nextX = actor.posX = datainputstream.readShort();
                actor.nextY = actor.posY = datainputstream.readShort();
                actor.facing = datainputstream.readByte();
                loaded = true;
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("getSavePointInfor error = ").append(exception).toString());
        }
        return loaded;
    }

    /**
     * Writes a 5-byte record: posX and posY as shorts, then facing as one byte, in the order that
     * loadSavePoint reads them back.
     */
    public static void savePoint(Actor actor)
    {
        try
        {
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeShort(actor.posX);
                dataoutputstream.writeShort(actor.posY);
                dataoutputstream.writeByte(actor.facing);
                byte data[] = bytearrayoutputstream.toByteArray();
                RecordStore recordstore = RecordStore.openRecordStore("savePoint", true);
                // The first save adds record 1 and every later save overwrites it, so the store
                // never holds more than one record.
                if(recordstore.getNumRecords() == 0)
                {
                    recordstore.addRecord(data, 0, data.length);
                } else
                {
                    recordstore.setRecord(1, data, 0, data.length);
                }
                recordstore.closeRecordStore();
                bytearrayoutputstream.close();
                dataoutputstream.close();
            }
            catch(SaveStoreException e) { }
        }
        catch(IOException ioexception)
        {
            System.out.println(new StringBuffer("savePointInfor error = ").append(ioexception).toString());
        }
    }

    /**
     * Opens path, skips skip bytes, then reads a short count followed by that many strings in
     * DataInput's UTF form, each with a 2-byte length. Any error, including a missing resource,
     * prints the path and returns null.
     */
    private static String[] readStringArray(String path, int skip)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(path));
            datainputstream.skip(skip);
            String strings[] = new String[datainputstream.readShort()];
            for(int j = 0; j < strings.length; j++)
            {
                strings[j] = datainputstream.readUTF();
            }

            datainputstream.close();
            return strings;
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Read Dialog Error: ").append(exception).append(" path = ").append(path).toString());
        }
        return null;
    }

    public static final ResourceLoader getInstance()
    {
        return instance;
    }

    /**
     * Big-endian. Each byte is masked with 0xff so that sign extension cannot set the high bits;
     * for example, 00 00 01 2C gives 300.
     */
    private int readInt()
    {
        return (readBuffer[readPos++] & 0xff) << 24 | (readBuffer[readPos++] & 0xff) << 16 | (readBuffer[readPos++] & 0xff) << 8 | readBuffer[readPos++] & 0xff;
    }

    private short readShort()
    {
        // The two bytes are joined big-endian and cast back to short, so FF FE gives -2.
        return (short)((readBuffer[readPos++] & 0xff) << 8 | readBuffer[readPos++] & 0xff);
    }

    private byte readByte()
    {
        // Signed, so stored values 0x80 to 0xFF come back as -128 to -1.
        return readBuffer[readPos++];
    }

    private int readUByte()
    {
        // Masked to 0 to 255, which is why every count is read this way; a count byte of 0xC8
        // gives 200, not -56.
        return readBuffer[readPos++] & 0xff;
    }

    /**
     * Fills only null slots, so images that are already loaded stay. The file name is
     * resourcePaths[17] plus the slot number, so slot 3 loads "/res/tip3.png".
     */
    private static void loadDialogImages()
    {
        for(int i = 0; i < gameState.dialogImages.length; i++)
        {
            if(gameState.dialogImages[i] == null)
            {
                gameState.dialogImages[i] = createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[17])).append(i).toString()));
            }
        }

    }

    /**
     * Like loadDialogImages with the "sta" prefix, but slot 5 is never loaded here.
     */
    private static void loadHudImages()
    {
        for(int i = 0; i < gameState.hudImages.length; i++)
        {
            if(gameState.hudImages[i] == null && i != 5)
            {
                gameState.hudImages[i] = createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[26])).append(i).toString()));
            }
        }

    }

    /**
     * Stores GameCanvas.sceneId as one byte. A faithful round trip through loadScene needs a value
     * from -128 to 127; for example, 200 would read back as -56.
     */
    public static void saveScene()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(GameCanvas.sceneId);
            byte data[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore("saveScene", true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(data, 0, data.length);
            } else
            {
                recordstore.setRecord(1, data, 0, data.length);
            }
            recordstore.closeRecordStore();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("saveSceneInfor error = ").append(exception).toString());
        }
    }

    /**
     * Sets both gameState.savedSceneId and GameCanvas.sceneId from the record. It returns false
     * and leaves both unchanged when the store is empty or an error occurs.
     */
    public static boolean loadScene()
    {
        boolean loaded = false;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("saveScene", true);
            if(recordstore.getNumRecords() != 0)
            {
                byte data[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                gameState.savedSceneId = datainputstream.readByte();
                GameCanvas.sceneId = gameState.savedSceneId;
                loaded = true;
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("getSceneId error ").append(exception).toString());
        }
        return loaded;
    }

    /**
     * Reads five header offsets from PersonData and parses sections 0 to 3, all without flags. The
     * fifth offset is read but no section uses it.
     */
    private void loadPersonData()
    {

        readPos = 0;
        int offsets[] = new int[5];

        try {
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePaths[15]));
            // The whole file goes into readBuffer first, because the readers seek to absolute
            // offsets within it.
            readBuffer = new byte[datainputstream.available()];
            datainputstream.readFully(readBuffer);
            for(int j = 0; j < offsets.length; j++)
            {
                offsets[j] = readInt();
            }

            actorScripts = readShortArray3Indexed(-1, offsets[0]);
            personScripts = readShortArray3Indexed(-1, offsets[1]);

            monsterScripts = readShortArray4(-1, offsets[2]);
            personDefinitions = readShortArray2(-1, offsets[3]);


            // Releases the buffer as soon as the four tables are built.
            readBuffer = null;
            datainputstream.close();

        }
        catch(Exception e)
        {
            System.out.println("loadPersonData error ex = "+e);
        }

    }

    /**
     * With load false, the slots that are assigned are set to null. For cases 7 and 14,
     * though, only slots that were already null are touched, so loaded images stay. Scene ids
     * other than 20, 7, 14, 18 and 0 do nothing.
     */
    public static void loadUiImages(int sceneId, boolean load)
    {
        switch(sceneId)
        {
        case 20: // '\024'
            // Only slot 0 is touched here, loaded from "gm0" or cleared.
            gameState.buttonImages[0] = load ? createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[4])).append(0).toString())) : null;
            break;

        case 7: // '\007'
            for(int j = 0; j < gameState.buttonImages.length; j++)
            {
                if(gameState.buttonImages[j] == null)
                {
                    gameState.buttonImages[j] = load ? createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[4])).append(j).toString())) : null;
                }
            }

            for(int k = 0; k < gameState.skillImages.length; k++)
            {
                if(gameState.skillImages[k] == null)
                {
                    // Skill image k uses file number k + 1, so skillImages[0] and buttonImages[1]
                    // both come from "gm1".
                    gameState.skillImages[k] = load ? createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[4])).append(k + 1).toString())) : null;
                }
            }

            // This is loaded either way.
            gameState.titleImages[2] = createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[5])).append(2).toString()));
            break;

        case 14: // '\016'
            for(int i = 0; i < gameState.slotImages.length; i++)
            {
                if(gameState.slotImages[i] == null)
                {
                    gameState.slotImages[i] = load ? createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[16])).append(i).toString())) : null;
                }
            }
            break;

        case 18: // '\022'
            for(int i = 0; i < gameState.miscImages.length; i++)
            {
                gameState.miscImages[i] = load ? createImage(resourcePath(new StringBuffer(String.valueOf(resourcePaths[25])).append(i).toString())) : null;
            }

            break;

        case 0: // '\0'
            // The load flag plays no part here: the tileset and four image arrays are always
            // cleared.
            gameState.tileset = null;
            for(int i = 0; i < gameState.iconImages.length; i++)
            {
                gameState.iconImages[i] = null;
            }

            for(int i = 0; i < gameState.spriteImages.length; i++)
            {
                gameState.spriteImages[i] = null;
            }

            for(int i = 0; i < gameState.hudImages.length; i++)
            {
                gameState.hudImages[i] = null;
            }

            for(int i = 0; i < gameState.dialogImages.length; i++)
            {
                gameState.dialogImages[i] = null;
            }

            break;
        }
    }

    /**
     * Returns the rebuilt bytes ready for Image.createImage, or null when the resource cannot be
     * read.
     */
    private static byte[] loadPngFile(String filename)
    {
        byte head[] = {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        byte data[] = null;
        try
        {
            // The first int of the file is the total length of the rebuilt PNG, including the 8
            // signature bytes that the file does not hold. The read fills only from index 8 on.
            DataInputStream dataInStream = new DataInputStream(MIDPHelper.getResourceAsStream((new StringBuffer(String.valueOf(filename))).append(".png").toString()));
            data = new byte[dataInStream.readInt()];
            dataInStream.readFully(data, 8, data.length - 8);

            dataInStream.close();
            // Runs right after the stream is closed, before the rest of the bytes are processed.
            System.gc();

            // undo the length-keyed XOR on four bytes, then restore the PNG signature
            int len = data.length;
            // Compound assignment narrows each result to a byte. Worked example: len 1000 (0x3E8)
            // XORs bytes 250 to 253 with 0, 0, 3 and 0xE8 in turn.
            data[len >> 2] ^= len >>> 24;

            data[(len >> 2) + 1] ^= len >>> 16;

            data[(len >> 2) + 2] ^= len >>> 8;

            data[(len >> 2) + 3] ^= len ;

            System.arraycopy(head, 0, data, 0, head.length);


        }
        catch(IOException ioexception)
        {
            System.out.println((new StringBuffer("create image error ex = ")).append(ioexception).append("  filename = ").append(filename).toString());
            data = null;
        }

        return data;
    }

    /**
     * Writes player state into the "savePer" record in a fixed order, with no lengths or version.
     * loadPerson reads the same fields in the same order and types, so any change in one must be
     * made in the other. The array lengths must also match between save and load. It returns the
     * record bytes, or null if anything throws.
     */
    public static byte[] savePerson(Actor actor)
    {
        byte result[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            // The header is 9 bytes: position 4, facing 1, overlay kind 1, health bar width 2 and
            // quest mark index 1.
            dataoutputstream.writeShort(actor.posX);
            dataoutputstream.writeShort(actor.posY);
            dataoutputstream.writeByte(actor.facing);
            dataoutputstream.writeByte(gameState.playerCharacter.overlay.kind);
            dataoutputstream.writeShort(PlayerCharacter.healthBarWidth);

            dataoutputstream.writeByte(GameCanvas.questMarkIndex);
            for(int i = 0; i < Actor.entryTable.length; i++)
            {
                // The count comes from Actor.entryTable, so actor.properties needs at least that
                // many entries or the save fails and returns null.
                dataoutputstream.writeShort(actor.properties[i].value);
            }

            for(int i = 0; i < WeaponScreen.bladeProgress.length; i++)
            {
                dataoutputstream.writeInt(WeaponScreen.bladeProgress[i]);
            }

            for(int i = 0; i < WeaponScreen.petProgress.length; i++)
            {
                dataoutputstream.writeInt(WeaponScreen.petProgress[i]);
            }

            for(int i = 0; i < WeaponScreen.bladeMaxed.length; i++)
            {
                dataoutputstream.writeBoolean(WeaponScreen.bladeMaxed[i]);
            }

            for(int i = 0; i < WeaponScreen.petMaxed.length; i++)
            {
                dataoutputstream.writeBoolean(WeaponScreen.petMaxed[i]);
            }

            for(int i = 0; i < PlayerCharacter.bladeAttackBonus.length; i++)
            {
                dataoutputstream.writeByte(PlayerCharacter.bladeAttackBonus[i]);
            }

            for(int i = 0; i < WeaponScreen.petUnlocked.length; i++)
            {
                dataoutputstream.writeByte(WeaponScreen.petUnlocked[i]);
            }

            for(int i = 0; i < GameRenderer.playedScripts.length; i++)
            {
                dataoutputstream.writeByte(GameRenderer.playedScripts[i]);
            }

            for(int i = 0; i < GameCanvas.questMarks.length; i++)
            {
                dataoutputstream.writeByte(GameCanvas.questMarks[i]);
            }

            for(int i = 0; i < GameCanvas.tutorialSteps.length; i++)
            {
                dataoutputstream.writeByte(GameCanvas.tutorialSteps[i]);
            }

            for(int i = 0; i < PlayerCharacter.bladeLevels.length; i++)
            {
                dataoutputstream.writeByte(PlayerCharacter.bladeLevels[i]);
            }

            for(int i = 0; i < PlayerCharacter.petLevels.length; i++)
            {
                dataoutputstream.writeByte(PlayerCharacter.petLevels[i]);
            }

            for(int i = 0; i < PlayerCharacter.skillChargeTicks.length; i++)
            {
                dataoutputstream.writeShort(PlayerCharacter.skillChargeTicks[i]);
            }

            for(int i = 0; i < PlayerCharacter.readyFlags.length; i++)
            {
                dataoutputstream.writeByte(PlayerCharacter.readyFlags[i]);
            }

            for(int i = 0; i < PlayerCharacter.readyCounts.length; i++)
            {
                dataoutputstream.writeByte(PlayerCharacter.readyCounts[i]);
            }

            for(int i = 0; i < WeaponScreen.slotStates.length; i++)
            {
                dataoutputstream.writeByte(WeaponScreen.slotStates[i]);
            }

            // After the arrays come single values in this exact order; loadPerson reads them back
            // with the matching type for each.
            dataoutputstream.writeByte(actor.kind);
            dataoutputstream.writeShort(SlotGame.spinsLeft);
            dataoutputstream.writeShort(SlotGame.spinCount);
            dataoutputstream.writeBoolean(actor.paused);
            dataoutputstream.writeBoolean(gameState.playerCharacter.overlay.engaged);
            dataoutputstream.writeShort(GameCanvas.hudBarGrowth);
            dataoutputstream.writeByte(WeaponScreen.hpBarLength);
            dataoutputstream.writeInt(actor.petFood);
            dataoutputstream.writeByte(ChaserUnit.petAttackBonus);
            dataoutputstream.writeByte(PlayerCharacter.skillPoints);
            // skillLevels is written row by row, one byte per entry, with no row lengths. The rows
            // must have the same shape at load time.
            for(int i = 0; i < PlayerCharacter.skillLevels.length; i++)
            {
                for(int j = 0; j < PlayerCharacter.skillLevels[i].length; j++)
                {
                    dataoutputstream.writeByte(PlayerCharacter.skillLevels[i][j]);
                }
            }

            byte data[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore("savePer", true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(data, 0, data.length);
            } else
            {
                recordstore.setRecord(1, data, 0, data.length);
            }
            recordstore.closeRecordStore();
            bytearrayoutputstream.close();
            dataoutputstream.close();
            result = data;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("savePersonInfo error ")).append(exception).append(" debug = 0").toString());
        }
        return result;
    }

    /**
     * Loads the stage's tileset and, when its stageTable row asks for them, the background layers
     * and their layout.
     */
    private static void loadStageConfig(int stage)
    {
        // The tileset file is the stage's element 0 as a number, so id 5 loads "/res/5.png".
        gameState.tileset = createImage(resourcePath(String.valueOf(stageTable[stage][0])));
        // The column count is the stage image width over 16, truncated. An image narrower than
        // 16 pixels gives 0.
        gameState.tilesetColumns = (byte)(gameState.tileset.getWidth() / 16);
        // A one-element row, or a row whose element 1 is -1, loads only the tileset and leaves the
        // layer arrays from the previous stage unchanged.
        if(stageTable[stage].length > 1)
        {
            switch(stageTable[stage][1])
            {

                case -1: // '\377'
                    break;

                default:
                {
                    // Worked example: row {5, 2, 3, 1} gives 2 layers from "back2" and "back3",
                    // and layout index row[3] = 1.
                    int layerCount = stageTable[stage].length - 2;
                    gameState.layerImages = new Image[layerCount];
                    gameState.layerX = new short[layerCount];
                    gameState.layerY = new short[layerCount];
                    gameState.layerWidths = new short[layerCount];
                    gameState.layerScroll = new short[layerCount];
                    gameState.layerMode = new short[layerCount];
                    gameState.layerSpeeds = new byte[layerCount];
                    gameState.layerAutoScroll = new byte[layerCount];
                    gameState.backgroundLayoutIndex = stageTable[stage][layerCount + 1];
                    for(int j = 1; j < stageTable[stage].length - 1; j++)
                    {
                        gameState.layerImages[j - 1] = createImage(resourcePath((new StringBuffer("back")).append(stageTable[stage][j]).toString()));
                    }

                    // Called after the arrays are sized and the images loaded, with the index read
                    // from the row's last element.
                    gameState.applyLayerLayout(gameState.backgroundLayoutIndex);
                    break;
                }
            }
        }
    }

    /**
     * Reads the "savePer" record written by savePerson, field by field. It returns true only when
     * the whole record is read. An exception part way through leaves the fields read so far
     * overwritten and returns false.
     */
    public static boolean loadPerson(Actor actor)
    {
        boolean loaded = false;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("savePer", true);
            if(recordstore.getNumRecords() != 0)
            {
                byte data[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                // nextX and nextY are not set here, unlike in loadSavePoint.
                actor.posX = datainputstream.readShort();
                actor.posY = datainputstream.readShort();
                actor.facing = datainputstream.readByte();

                gameState.playerCharacter.overlay.kind = datainputstream.readByte();
                PlayerCharacter.healthBarWidth = datainputstream.readShort();

                GameCanvas.questMarkIndex = datainputstream.readByte();

                for(int j = 0; j < Actor.entryTable.length; j++)
                {
                    actor.properties[j].value = datainputstream.readShort();
                }

                for(int j = 0; j < WeaponScreen.bladeProgress.length; j++)
                {
                    WeaponScreen.bladeProgress[j] = datainputstream.readInt();
                }

                for(int j = 0; j < WeaponScreen.petProgress.length; j++)
                {
                    WeaponScreen.petProgress[j] = datainputstream.readInt();
                }

                for(int j = 0; j < WeaponScreen.bladeMaxed.length; j++)
                {
                    WeaponScreen.bladeMaxed[j] = datainputstream.readBoolean();
                }

                for(int j = 0; j < WeaponScreen.petMaxed.length; j++)
                {
                    WeaponScreen.petMaxed[j] = datainputstream.readBoolean();
                }

                for(int j = 0; j < PlayerCharacter.bladeAttackBonus.length; j++)
                {
                    PlayerCharacter.bladeAttackBonus[j] = datainputstream.readByte();
                }

                for(int j = 0; j < WeaponScreen.petUnlocked.length; j++)
                {
                    WeaponScreen.petUnlocked[j] = datainputstream.readByte();
                }

                for(int j = 0; j < GameRenderer.playedScripts.length; j++)
                {
                    GameRenderer.playedScripts[j] = datainputstream.readByte();
                }

                for(int j = 0; j < GameCanvas.questMarks.length; j++)
                {
                    GameCanvas.questMarks[j] = datainputstream.readByte();
                }

                for(int j = 0; j < GameCanvas.tutorialSteps.length; j++)
                {
                    GameCanvas.tutorialSteps[j] = datainputstream.readByte();
                }

                for(int j = 0; j < PlayerCharacter.bladeLevels.length; j++)
                {
                    PlayerCharacter.bladeLevels[j] = datainputstream.readByte();
                }

                for(int j = 0; j < PlayerCharacter.petLevels.length; j++)
                {
                    PlayerCharacter.petLevels[j] = datainputstream.readByte();
                }

                for(int j = 0; j < PlayerCharacter.skillChargeTicks.length; j++)
                {
                    PlayerCharacter.skillChargeTicks[j] = datainputstream.readShort();
                }

                for(int j = 0; j < PlayerCharacter.readyFlags.length; j++)
                {
                    PlayerCharacter.readyFlags[j] = datainputstream.readByte();
                }

                for(int j = 0; j < PlayerCharacter.readyCounts.length; j++)
                {
                    PlayerCharacter.readyCounts[j] = datainputstream.readByte();
                }

                for(int j = 0; j < WeaponScreen.slotStates.length; j++)
                {
                    WeaponScreen.slotStates[j] = datainputstream.readByte();
                }

                actor.kind = datainputstream.readByte();
                SlotGame.spinsLeft = datainputstream.readShort();
                SlotGame.spinCount = datainputstream.readShort();
                actor.paused = datainputstream.readBoolean();
                gameState.playerCharacter.overlay.engaged = datainputstream.readBoolean();
                GameCanvas.hudBarGrowth = datainputstream.readShort();
                WeaponScreen.hpBarLength = datainputstream.readByte();
                actor.petFood = datainputstream.readInt();
                ChaserUnit.petAttackBonus = datainputstream.readByte();
                PlayerCharacter.skillPoints = datainputstream.readByte();
                for(int j = 0; j < PlayerCharacter.skillLevels.length; j++)
                {
                    for(int k = 0; k < PlayerCharacter.skillLevels[j].length; k++)
                    {
                        PlayerCharacter.skillLevels[j][k] = datainputstream.readByte();
                    }

                }

                loaded = true;
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("getPersonInfo error = ")).append(exception).append(" debug = 0").toString());
        }
        return loaded;
    }

    public static void playMusic()
    {
        try
        {
            // A loop count of -1 asks the player to repeat without end. musicOn becomes true only
            // if start succeeds; a MediaException is logged and leaves it unchanged.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            gameState.musicOn = true;
            System.out.println("player   "+gameState.musicOn);

        }
        catch(MediaException mediaexception)
        {
            System.out.println((new StringBuffer("playeMusic = ")).append(mediaexception).toString());
        }
    }

    /**
     * With updateFlag false, playback stops but musicOn keeps its value, so the player's music
     * setting is kept across a pause.
     */
    public static void stopMusic(boolean updateFlag)
    {
        try
        {
            musicPlayer.stop();
            if(updateFlag)
            {
                gameState.musicOn = false;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("stopMusic = ")).append(exception).toString());
        }
    }

    //从压缩包读世界图数据
    private void readMapData(int mapNo)
    {
        System.out.println(new StringBuffer(" <readMapData>  ").append(mapNo).toString());
        try
        {
            // The path is built as "/res/" plus "data/newbig", the map number and ".bin"; map 4
            // reads "/res/data/newbig4.bin".
            DataInputStream dataInStream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePath((new StringBuffer(String.valueOf(resourcePaths[3]))).append("newbig").append(mapNo).append(".bin").toString())));
            // Layout: a short for rows, a short for columns, an int tile count and that many
            // signed tile bytes, then three int-length blocks for composite pairs, attributes and
            // frames.
            gameState.mapRows = dataInStream.readShort();
            gameState.mapColumns = dataInStream.readShort();
            int tileCount = dataInStream.readInt();

            gameState.tileMap = new short[tileCount];
            for(int l = 0; l < gameState.tileMap.length; l++)
            {
                // Each tile is stored as one signed byte and widened to short, so tile values
                // range from -128 to 127.
                gameState.tileMap[l] = dataInStream.readByte();
            }

            int rowDataLength = dataInStream.readInt();
            // The length is a byte count split into 2-byte pairs, so 10 gives 5 pairs. An even
            // length is required, because only length / 2 pairs are consumed before the next
            // readInt.
            gameState.compositeTiles = new byte[rowDataLength / 2][2];
            for(int m = 0; m < rowDataLength / 2; m++)
            {
                dataInStream.readFully(gameState.compositeTiles[m]);
            }

            int maskLength = dataInStream.readInt();
            gameState.tileAttributes = new byte[maskLength];
            dataInStream.readFully(gameState.tileAttributes);
            int tableLength = dataInStream.readInt();
            gameState.tileFrames = new byte[tableLength];
            dataInStream.readFully(gameState.tileFrames);
            dataInStream.close();
        }
        catch(IOException ioexception)
        {
            System.out.println("readMapData error ex = "+ioexception);
        }
    }

    /**
     * Returns null when the file is missing or its bytes do not form an image, and callers store
     * that null in their slot as it is.
     */
    private static Image createImage(String name)
    {
        byte data[] = loadPngFile(name);
        Image image = null;
        try
        {
            // A null from loadPngFile makes data.length throw here; the catch logs it and null is
            // returned.
            image = Image.createImage(data, 0, data.length);
            return image;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("create image error ex = ")).append(exception).append("  filename = ").append(name).toString());
        }
        return image;

    }

    /**
     * Each block is read by opening StringData again and skipping to its offset. stringsA starts
     * at 0, loadingTips at 211, uiLabels at 840, creditLines at 1504 and helpLines at 2188.
     */
    public static void loadStringData()
    {
    	try{
    		int j = 1;
   	        String s = resourcePaths[14];
   	        ResourceLoader.stringsA = readStringArray(s, stringSectionOffsets[j++]);
   	        ResourceLoader.loadingTips = readStringArray(s, stringSectionOffsets[j++]);
   	        ResourceLoader.uiLabels = readStringArray(s, stringSectionOffsets[j++]);
   	        ResourceLoader.creditLines = readStringArray(s, stringSectionOffsets[j++]);
   	        ResourceLoader.helpLines = readStringArray(s, stringSectionOffsets[j++]);
    	}
    	catch(Exception e){System.out.println("loadStringData error ex = "+e);}
    }

    /**
     * Reads the scene's object tables from SpData, which has 20 flagged sections each indexed by
     * scene. A scene whose flag is zero in a section gets null for that field.
     */
    private void loadObjectData(int index)
    {

        readPos = 0;
        int fileIndex = 0;

        try {
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePaths[10]));
            readBuffer = new byte[datainputstream.available()];
            datainputstream.readFully(readBuffer);
            int offsets[] = new int[20];

            for(int k = 0; k < offsets.length; k++)
            {
                offsets[k] = readInt();
            }
            // fileIndex walks the header in order, and each bare increment steps past a section
            // that is not kept. Sections 2 to 5, 8, 10, 12 and 16 are passed over this way; 0, 1,
            // 6, 7, 9, 11, 13 to 15 and 17 to 19 land in fields.
            sceneExits = readShortArray2(index, offsets[fileIndex++]);
            spawnPoints = readIntArray(index, offsets[fileIndex++]);
            fileIndex++;
            fileIndex++;
            fileIndex++;
            fileIndex++;
            damageZoneDefinitions = readShortArray2(index, offsets[fileIndex++]);
            pickupDefinitions = readShortArray2(index, offsets[fileIndex++]);
            fileIndex++;
            decorationDefinitions = readShortArray2(index, offsets[fileIndex++]);
            fileIndex++;
            trapDefinitions = readShortArray2(index, offsets[fileIndex++]);
            fileIndex++;
            switchDefinitions = readShortArray2(index, offsets[fileIndex++]);
            gateDefinitions = readShortArray2(index, offsets[fileIndex++]);
            gateTilePositions = readShortArray2(index, offsets[fileIndex++]);
            fileIndex++;
            slopeSegments = readShortArray2(index, offsets[fileIndex++]);

            npcDefinitions = readShortArray2(index, offsets[fileIndex++]);
            savePointDefinitions = readShortArray2(index, offsets[fileIndex++]);
            // Trigger rows (column 0 holds the 1-based trigger id) come from section 2, one of the
            // sections the sequence above skips; reading it by its own offset shifts nothing.
            triggerData = readShortArray2(index, offsets[2]);

            readBuffer = null;
            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println("loadObjectData error ex = "+exception);
        }

    }

    /**
     * Unlike readShortArray3Indexed, the row count and row lengths here are signed shorts; only
     * the table count is one unsigned byte. A negative stored length makes the array allocation
     * throw.
     */
    private short[][][] readShortArray3(int index, int offset)
    {
        short rows[][] = null;
        short table[][][] = null;
        if(readOptionalSection(-1, offset))
        {
            table = new short[readUByte()][][];
            for(int i = 0; i < table.length; i++)
            {
                rows = new short[readShort()][];
                for(int j = 0; j < rows.length; j++)
                {
                    rows[j] = new short[readShort()];
                    for(int k = 0; k < rows[j].length; k++)
                    {
                        rows[j][k] = readShort();
                    }

                }

                table[i] = rows;
            }

        }
        return table;
    }

    /**
     * Loads "water" only while GameRenderer.isActiveState() is true and no image is held yet, then
     * passes the same image to GameRenderer.setSourceImage.
     */
    public static final void loadWaterImage()
    {
        if(GameRenderer.isActiveState())
        {
            if(gameState.waterImage == null)
            {
                gameState.waterImage = createImage(resourcePath("water"));
                GameRenderer.setSourceImage(gameState.waterImage);
            }
        }
    }

    /**
     * Flag-checked by index. The layout is an unsigned byte count followed by that many 4-byte
     * ints; for example, 02 then two ints give a 2-element array.
     */
    private int[] readIntArray(int index, int offset)
    {
        int values[] = null;
        if(readOptionalSection(index, offset))
        {
            values = new int[readUByte()];
            for(int j = 0; j < values.length; j++)
            {
                values[j] = readInt();
            }

        }
        return values;
    }

    /**
     * Read from offset without a flag check: an unsigned byte count, then that many signed bytes.
     */
    private byte[] readByteArray(int index, int offset)
    {
        byte values[] = null;
        if(readOptionalSection(-1, offset))
        {
            values = new byte[readUByte()];
            for(int k = 0; k < values.length; k++)
            {
                values[k] = readByte();
            }

        }
        return values;
    }

    /**
     * Every count at all four levels is one unsigned byte, and the values are shorts; the section
     * is read from offset without a flag check.
     */
    private short[][][][] readShortArray4(int index, int offset)
    {
        short rows[][] = null;
        short layers[][][] = null;
        short table[][][][] = null;
        if(readOptionalSection(-1, offset))
        {
            table = new short[readUByte()][][][];
            for(int i = 0; i < table.length; i++)
            {
                layers = new short[readUByte()][][];
                for(int j = 0; j < layers.length; j++)
                {
                    rows = new short[readUByte()][];
                    for(int k = 0; k < rows.length; k++)
                    {
                        rows[k] = new short[readUByte()];
                        for(int l = 0; l < rows[k].length; l++)
                        {
                            rows[k][l] = readShort();
                        }

                    }

                    layers[j] = rows;
                }

                table[i] = layers;
            }

        }
        return table;
    }

    /**
     * Flag-checked by index, which lets one file hold a table for each scene. Layout: an unsigned
     * byte row count, then for each row an unsigned byte length and that many shorts.
     */
    private short[][] readShortArray2(int index, int offset)
    {
        short table[][] = null;
        if(readOptionalSection(index, offset))
        {
            table = new short[readUByte()][];
            for(int i = 0; i < table.length; i++)
            {
                table[i] = new short[readUByte()];
                for(int j = 0; j < table[i].length; j++)
                {
                    table[i][j] = readShort();
                }

            }

        }
        return table;
    }

    /**
     * Same layout as readShortArray2, but with signed byte values and no flag check.
     */
    private byte[][] readByteArray2(int index, int offset)
    {
        byte table[][] = null;
        if(readOptionalSection(-1, offset))
        {
            table = new byte[readUByte()][];
            for(int k = 0; k < table.length; k++)
            {
                table[k] = new byte[readUByte()];
                for(int l = 0; l < table[k].length; l++)
                {
                    table[k][l] = readByte();
                }

            }

        }
        return table;
    }

    /**
     * Reads three flagged sections from trackInfor for mapNo; a map whose flag is zero in a
     * section leaves that field null.
     */
    private void loadTrackData(int mapNo)
    {

        readPos = 0;
        int fileIndex = 0;
        try {
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePaths[18]));
            readBuffer = new byte[datainputstream.available()];
            datainputstream.readFully(readBuffer);
            int offsets[] = new int[3];
            for(int l = 0; l < offsets.length; l++)
            {
                offsets[l] = readInt();
            }

            trackMonsters = readShortArray2(mapNo, offsets[fileIndex++]);
            trackRoutes = readShortArray3Indexed(mapNo, offsets[fileIndex++]);
            trackWaves = readShortArray3Indexed(mapNo, offsets[fileIndex++]);
            readBuffer = null;
            datainputstream.close();


        }
        catch(Exception e)
        {
            System.out.println("loadTrackData error ex = "+e+" debug = 0");
        }

    }

    /**
     * The row count is one unsigned byte, but each row length is a signed short, which allows rows
     * longer than 255 entries.
     */
    private byte[][] readByteArray2ShortLengths(int index, int offset)
    {
        byte table[][] = null;
        if(readOptionalSection(-1, offset))
        {
            table = new byte[readUByte()][];
            for(int i = 0; i < table.length; i++)
            {
                table[i] = new byte[readShort()];
                for(int j = 0; j < table[i].length; j++)
                {
                    table[i][j] = readByte();
                }

            }

        }
        return table;
    }

    /**
     * The stage config must load first, because it creates tileset, which other setup may rely
     * on. Scenes 0 and 3 load fixed id lists, and the resID element 0 left at zero also loads
     * image 0. Every other scene loads baseImageIds.
     */
    private void loadGameImage(int stageIndex)
    {
        System.out.println(" <loadGameImage> ");

        byte resID[];
        loadStageConfig(stageIndex);
        loadWaterImage();
        switch(GameCanvas.sceneId)
        {
        default:
            for(int i = 0; i < baseImageIds.length; i++)
            {
                // Each id becomes both the iconImages slot and the "act" file number, so id 19
                // loads "/res/act19.png" into slot 19.
                gameState.iconImages[baseImageIds[i]] = createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(baseImageIds[i]).toString()));
            }

            break;

        case 3: // '\003'
            resID = new byte[5];
            resID[1] = 1;
            resID[2] = 2;
            resID[3] = 23;
            resID[4] = 27;
            for(int i = 0; i < resID.length; i++)
            {
                gameState.iconImages[resID[i]] = createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(resID[i]).toString()));
            }

            break;

        case 0: // '\0'
            resID = new byte[8];
            resID[1] = 1;
            resID[2] = 2;
            resID[3] = 3;
            resID[4] = 4;
            resID[5] = 23;
            resID[6] = 28;
            resID[7] = 46;
            for(int i = 0; i < resID.length; i++)
            {
                gameState.iconImages[resID[i]] = createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(resID[i]).toString()));
            }

            break;
        }
        // Dialog and HUD images fill only empty slots, so images kept from an earlier scene are
        // not read again.
        loadDialogImages();
        loadHudImages();
        // Stage 0 also loads button image 0 and the slot images through loadUiImages.
        if(stageIndex == 0)
        {
            loadUiImages(20, true);
            loadUiImages(14, true);
        }
        loadObjectImages(stageIndex);
        loadFlagImages(stageIndex);
    }

    /**
     * Same as readByteArray2ShortLengths, but with short values.
     */
    private short[][] readShortArray2ShortLengths(int index, int offset)
    {
        short[][] table = (short[][])null;
        if (readOptionalSection(-1, offset))
        {
            table = new short[readUByte()][];
            for (int i = 0; i < table.length; i++)
            {
                table[i] = new short[readShort()];
                for (int j = 0; j < table[i].length; j++)
                    table[i][j] = readShort();
            }
        }
        return table;
    }

    /**
     * In each iconStageLists row, position 0 is the image id and the rest are the stages that use
     * it. Duplicate stage entries load the image again.
     */
    private static void loadFlagImages(int stage)
    {
        // Worked example: row {12, 3, 7} loads "act12" into icon slot 12 when stage is 3 or 7.
        // Rows are bytes, so a stage above 127 never matches.
        for (int i = 0; i < iconStageLists.length; i++)
            for (int j = 1; j < iconStageLists[i].length; j++)
                if (iconStageLists[i][j] == stage)
                    gameState.iconImages[iconStageLists[i][0]] = createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(iconStageLists[i][0]).toString()));
    }

    /**
     * All three counts are unsigned bytes, so each level holds at most 255 entries; flag-checked
     * by index.
     */
    private short[][][] readShortArray3Indexed(int index, int offset)
    {
        short rows[][] = (short[][])null;
        short table[][][] = (short[][][])null;
        if (readOptionalSection(index, offset))
        {
            table = new short[readUByte()][][];
            for (int i = 0; i < table.length; i++)
            {
                rows = new short[readUByte()][];
                for (int j = 0; j < rows.length; j++)
                {
                    rows[j] = new short[readUByte()];
                    for (int k = 0; k < rows[j].length; k++)
                        rows[j][k] = readShort();
                }
                table[i] = rows;
            }
        }
        return table;
    }

    private static void loadObjectImages(int stage)
    {
        int debug = 0;
        // Stage 3 always loads "t14" first, even if the slot is already set.
        if (stage == 3) {
            gameState.spriteImages[14] = createImage(resourcePath((new StringBuffer("t")).append(14).toString()));
        }
        try
        {
            switch(stage)
            {

                case 0: // '\0'
                    for(int i = 0; i < extraImageIds.length; i++)
                    {
                        if(gameState.spriteImages[extraImageIds[i]] == null)
                        {
                            if(extraImageIds[i] == 22)
                            {
                                gameState.spriteImages[extraImageIds[i]] = createImage(resourcePath((new StringBuffer("t")).append(19).toString()));
                            } else
                            {
                                gameState.spriteImages[extraImageIds[i]] = createImage(resourcePath((new StringBuffer("t")).append(extraImageIds[i]).toString()));
                            }
                        }
                    }

                    break;

                default:
                    for(int i = 0; i < mainImageIds.length; i++)
                    {
                        // Only empty slots are loaded, so sprites that run mode 0 kept from the
                        // previous scene are reused.
                        if(gameState.spriteImages[mainImageIds[i]] == null)
                        {
                            if(mainImageIds[i] == 22)
                            {
                                gameState.spriteImages[mainImageIds[i]] = createImage(resourcePath((new StringBuffer("t")).append(19).toString()));
                            } else
                            {
                                gameState.spriteImages[mainImageIds[i]] = createImage(resourcePath((new StringBuffer("t")).append(mainImageIds[i]).toString()));
                            }
                        }
                    }

                    break;
            }
            debug = 1;
            // stageSpriteIds must already be loaded, by loadOtherData(false), and stage must be a
            // valid row. Otherwise the exception is logged with debug set to 1.
            for(int i = 0; i < stageSpriteIds[stage].length; i++)
            {
                // some stages stop loading at a fixed slot
                if((stage == 30 && i == 3) || (stage == 1 && i == 0) || (stage == 3 && i == 2)
                        || (stage == 3 && i == 3) || (stage == 14 && i == 4) || (stage == 23 && i == 3))
                {
                    break;
                }
                // Each value is both the sprite slot and the "t" file number; row {5, 8} loads
                // "t5" and "t8". Unlike the fixed ids, these slots are loaded even if they are
                // already filled.
                gameState.spriteImages[stageSpriteIds[stage][i]] = createImage(resourcePath(new StringBuffer("t").append(stageSpriteIds[stage][i]).toString()));
            }
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer(" loadObjectImg er = ")).append(e).append(" debug ").append(debug).append(" sp = ").append(stage).toString());
        }
    }

    /**
     * arg picks one resource group: 2 creates the music player, 0 loads the logos, 15 loads three
     * title icons, and 3 sets up the title screen. load matters only for the images that are
     * guarded by it.
     */
    public final void loadSceneImages(int arg, boolean load)
    {
        switch(arg)
        {
        case 2: // '\002'
            InputStream inputstream = MIDPHelper.getResourceAsStream(resourcePath("music.mid"));
            try
            {
                // realize and prefetch are done here so that playMusic only has to call start.
                musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                inputstream.close();
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer("loadMusic = ")).append(exception).toString());
            }
            break;

        case 0: // '\0'
            gameState.iconImages[0] = load ? createImage(resourcePath("logo")) : null;
            gameState.iconImages[1] = load ? createImage(resourcePath("logo1")) : null;
            System.out.println("load LOGO");
            break;

        case 15: // '\017'
            if(gameState.iconImages[0] == null)
            {
                gameState.iconImages[0] = load ? createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(0).toString())) : null;
            }
            if(gameState.iconImages[1] == null)
            {
                gameState.iconImages[1] = load ? createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(1).toString())) : null;
            }
            if(gameState.iconImages[27] == null)
            {
                gameState.iconImages[27] = load ? createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[1]))).append(27).toString())) : null;
            }
            break;

        case 3: // '\003'
            if(gameState.spriteImages[35] == null)
            {
                // The sprite and dialog image here are loaded whatever the value of load.
                gameState.spriteImages[35] = createImage(resourcePath((new StringBuffer("t")).append(35).toString()));
            }
            if(gameState.dialogImages[0] == null)
            {
                gameState.dialogImages[0] = createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[17]))).append(0).toString()));
            }
            for(int l = 0; l < gameState.titleImages.length; l++)
            {
                if(gameState.titleImages[l] == null)
                {
                    gameState.titleImages[l] = load ? createImage(resourcePath((new StringBuffer(String.valueOf(resourcePaths[5]))).append(l).toString())) : null;
                }
            }

            // Stage 0's tileset and backgrounds serve as the title backdrop, so stageTable must
            // already be loaded.
            loadStageConfig(0);
            // The title draws stage 0's water too.
            loadWaterImage();
            GameCanvas.clearResourceCache();
            break;
        }


    }


    //从压缩包读drawData
    public final void loadDrawData(boolean flag)
    {
        readPos = 0;

        try {
            // DrawActorData has an 8-offset header; this method reads sections 0, 1 and 3 only.
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePaths[11]));
            readBuffer = new byte[datainputstream.available()];
            datainputstream.readFully(readBuffer);
            int offsets[] = new int[8];
            for(int l = 0; l < offsets.length; l++)
            {
                offsets[l] = readInt();
            }
            // With flag false, sections 0 and 1 become actor and monster sprites. With flag true,
            // only section 3 is read, with short row lengths.
            if(!flag){

                actorSprites = readShortArray3Indexed(-1, offsets[0]);
                monsterSprites = readShortArray3Indexed(-1, offsets[1]);

            }else{
                playerSprites = readShortArray3ShortLengths(-1, offsets[3]);
            }

            readBuffer = null;
            datainputstream.close();

        }
        catch(Exception e)
        {
            System.out.println("loadDrawData error ex = "+e);
        }

    }

    /**
     * Table and row counts are unsigned bytes; only the innermost length is a signed short.
     */
    private short[][][] readShortArray3ShortLengths(int index, int offset)
    {
        short rows[][] = null;
        short table[][][] = null;
        if(readOptionalSection(-1, offset))
        {
            table = new short[readUByte()][][];
            for(int i = 0; i < table.length; i++)
            {
                rows = new short[readUByte()][];
                for(int j = 0; j < rows.length; j++)
                {
                    rows[j] = new short[readShort()];
                    for(int k = 0; k < rows[j].length; k++)
                    {
                        rows[j][k] = readShort();
                    }

                }

                table[i] = rows;
            }

        }
        return table;
    }

    /**
     * OtherData has 22 offsets, and the flag picks which half is read. false gives the tables that
     * run mode 0 needs; true gives stageTable and the actor and player tables. The true pass must
     * have run before anything calls loadStageConfig.
     */
    public final void loadOtherData(boolean flag)
    {

        readPos = 0;
        try {
            DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePaths[13]));
            readBuffer = new byte[datainputstream.available()];
            datainputstream.readFully(readBuffer);
            int offsets[] = new int[22];
            for(int l = 0; l < offsets.length; l++)
            {
                offsets[l] = readInt();
            }
            if(!flag)
            {
                // Sections 2, 3, 9, 14, 15, 18, 19 and 20 are never read by either pass.
                otherIndexes = readByteArray2(-1, offsets[0]);
                trigTable = readByteArray(-1, offsets[4]);
                iconStageLists = readByteArray2(-1, offsets[5]);
            }

            if(flag)
            {
                stageTable = readByteArray2(-1, offsets[1]);
                actorRegions = readShortArray2ShortLengths(-1, offsets[6]);
                actorAnimations = readShortArray3Indexed(-1, offsets[7]);
                kindAnimationOverrides = readByteArray2(-1, offsets[10]);
                waveShifts = readByteArray2ShortLengths(-1, offsets[17]);
                playerRegions = readShortArray2ShortLengths(-1, offsets[21]);
            }
            if(!flag)
            {
                slopeCurves = readShortArray2ShortLengths(-1, offsets[8]);
                monsterAnimationOverrides = readByteArray2(-1, offsets[11]);
                stageSpriteIds = readByteArray2(-1, offsets[12]);
                monsterDrops = readByteArray2(-1, offsets[13]);
                battleZones = readShortArray2(-1, offsets[16]);
            }

            readBuffer = null;
            datainputstream.close();

        }
        catch(Exception e)
        {
            System.out.println("loadOtherData error ex = "+e);
        }

    }


    /**
     * loadUiImages case 18 clears the misc images and case 0 clears the tileset and image arrays.
     * Case 7 only touches null slots but always reloads titleImages[2]. Ids 5, 1 and 2 match no
     * case and change nothing.
     */
    public final void loadAllData()
    {
        loadUiImages(18, false);
        loadUiImages(0, false);
        loadUiImages(5, false);
        loadUiImages(7, false);
        loadUiImages(1, false);
        loadUiImages(2, false);
        System.gc();
    }

    /**
     * Drops the file buffer kept from the last table read and asks for a collection, once a level
     * or the title has been set up from the loaded data.
     */
    public static void clearCache()
    {
        if(instance != null)
        {
            instance.readBuffer = null;
        }
        System.gc();
    }


    public final void run()
    {
        // Set before each phase and printed on failure, so the log shows the last phase reached.
        int step = 0;
        try
        {
            // Cleared first so that code polling it sees loading in progress. It is set true only
            // when the switch finishes; any exception leaves it false.
            GameCanvas.loadFinished = false;

            switch(loadMode)
            {
            case 18: // '\022'
                loadUiImages(18, true);
                break;

            case 0: // '\0'
                step = 13;
                // Keeps an icon slot only if its index is in baseImageIds and nulls the rest; slot
                // 19 is kept and slot 5 is cleared.
                for(int i = 0; i < gameState.iconImages.length; i++)
                {
                    boolean kept = false;
                    int j = 0;
                    do
                    {
                        if(j >= baseImageIds.length)
                        {
                            break;
                        }
                        if(baseImageIds[j] == i)
                        {
                            kept = true;
                            break;
                        }
                        j++;
                    } while(true);
                    if(!kept)
                    {
                        gameState.iconImages[i] = null;
                    }
                }

                // The same check against mainImageIds for sprites, so the kept slots are reused by
                // loadObjectImages.
                for(int i = 0; i < gameState.spriteImages.length; i++)
                {
                    boolean kept = false;
                    int j = 0;
                    do
                    {
                        if(j >= mainImageIds.length)
                        {
                            break;
                        }
                        if(mainImageIds[j] == i)
                        {
                            kept = true;
                            break;
                        }
                        j++;
                    } while(true);
                    if(!kept)
                    {
                        gameState.spriteImages[i] = null;
                    }
                }


                // These are the same release calls as loadAllData, without ids 0 and 5, so the
                // tileset and the per-scene icons kept above stay.
                loadUiImages(18, false);
                loadUiImages(7, false);
                loadUiImages(1, false);
                loadUiImages(2, false);

                step = 11;
                // The shared tables are read only when a game is starting; the flag is then
                // cleared so that later scene changes skip this block.
                if(GameCanvas.gameStarted)
                {
                    GameCanvas.resetBattleZones();
                    loadDrawData(false);
                    int debug = 0;
                    try {
                        readPos = 0;
                        // DrawOtherData is read inline, and debug records how far it got before a
                        // failure.
                        DataInputStream datainputstream = new DataInputStream(MIDPHelper.getResourceAsStream(resourcePaths[12]));
                        debug = 1;
                        readBuffer = new byte[datainputstream.available()];
                        debug = 2;
                        datainputstream.readFully(readBuffer);
                        debug = 3;
                        int offsets[] = new int[10];
                        debug = 4;
                        for(int l = 0; l < offsets.length; l++)
                        {
                            offsets[l] = readInt();
                        }
                        debug = 5;
                        objectRegions = readShortArray3(-1, offsets[0]);
                        objectSprites = readShortArray3Indexed(-1, offsets[1]);
                        objectAnimations = readShortArray3Indexed(-1, offsets[2]);
                        objectBoxSizes = readShortArray2(-1, offsets[3]);
                        objectBoxOffsets = readByteArray2(-1, offsets[4]);
                        actorBoxSizes = readByteArray2(-1, offsets[5]);
                        actorBoxOffsets = readByteArray2(-1, offsets[6]);
                        debug = 6;
                        attackBoxSequences = readByteArray3(-1, offsets[7]);
                        attackBoxes = readShortArray3Indexed(-1, offsets[8]);
                        attackSequenceIds = readByteArray2(-1, offsets[9]);
                        readBuffer = null;
                        datainputstream.close();
                    } catch(Exception e) {

                        System.out.println((new StringBuffer("loadDrawData error ex = ")).append(e).append("          debug = ").append(debug).toString());
                    }
                    loadOtherData(false);
                    loadPersonData();
                    // Dialog scripts come from "/res/string" starting at byte 0 and use the same
                    // count-then-UTF layout as the other string blocks.
                    GameCanvas.dialogScripts = readStringArray(resourcePath("string"), 0);
                    GameCanvas.gameStarted = false;
                }
                step = 10;
                // The map is read before the images and object data, all keyed by the current
                // scene id.
                readMapData(GameCanvas.sceneId);
                step = 1;
                // loadGameImage needs stageTable, stageSpriteIds and iconStageLists to be present
                // already, and those come from loadOtherData.
                loadGameImage(GameCanvas.sceneId);
                step = 2;
                // Object tables and track tables are indexed by the scene id through each
                // section's flag list.
                loadObjectData(GameCanvas.sceneId);
                step = 3;
                loadTrackData(GameCanvas.sceneId);
                break;

            default:
                break;
            }

            GameCanvas.loadFinished = true;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("run  asaaaa  ")).append(exception).append(" debug  ").append(step).toString());
        }
    }

    static
    {
        baseImageIds = (new byte[] {
                0, 1, 2, 3, 
                4, 19, 23, 27, 
                28, 46
        });
        // Entries that are never set stay 0, so indexes 0, 1 and 6 are 0, and the first block in
        // StringData starts at byte 0.
        short offsets[] = new short[7];
        offsets[2] = 211;
        offsets[3] = 840;
        offsets[4] = 1504;
        offsets[5] = 2188;
        stringSectionOffsets = offsets;
        resourcePaths = (new String[] {
                "/res/", "act", "back/", "data/", "gm", "menu", "project/", "role/", "select/", "tell/", 
                "/res/SpData", "/res/DrawActorData", "/res/DrawOtherData", "/res/OtherData", "/res/StringData", "/res/PersonData", "small", "tip", "/res/trackInfor", "house/",
                "/res/CgInfor", "gameloading/", "treasure/", "armament/", "map/", "world", "sta", "head/", "music/", "armLevel/",
                "pet/", "demo/", "/res/effectData"
        });
        // -1 reaches run's default case, so a thread started before any startLoad call only sets
        // loadFinished.
        loadMode = -1;
    }

}
