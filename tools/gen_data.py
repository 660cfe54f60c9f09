#!/usr/bin/env python3
"""Writes the game's data files and placeholder images under src/main/assets/res/.

The game opens "/res/NAME", which is the asset "res/NAME". Every file here is laid out exactly as
unnamed.ResourceLoader reads it (big-endian). It ships what the title menu, help and about pages,
the loading screen, the world map and level 0 need: a small map with ground, the player's spawn,
two monsters, the game master and the weapon master (NPCs with a line of talk each), a potion and
a slot game ticket, one trap, a save point and the exit to the world map. The scenes that the world
map reaches (1, 2, 3 and 5) are ground, the spawn, an exit and what their own code reads.
Run: python3 tools/gen_data.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "res")


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---- Plain values ----

def u8(n):
    return struct.pack(">B", n)


def s8(n):
    return struct.pack(">b", n)


def s16(n):
    return struct.pack(">h", n)


def i32(n):
    return struct.pack(">i", n)


# ---- ResourceLoader's table readers, one encoder each ----

def byte_list(values):
    """readByteArray: u8 count, then the bytes."""
    return u8(len(values)) + b"".join(s8(v) for v in values)


def byte_rows(rows):
    """readByteArray2: u8 row count; each row a u8 length and its bytes."""
    return u8(len(rows)) + b"".join(byte_list(row) for row in rows)


def byte_rows_long(rows):
    """readByteArray2ShortLengths: u8 row count; each row an s16 length and its bytes."""
    return u8(len(rows)) + b"".join(s16(len(row)) + b"".join(s8(v) for v in row) for row in rows)


def byte_table(table):
    """readByteArray3: u8 count of u8-counted rows of byte lists."""
    return u8(len(table)) + b"".join(byte_rows(rows) for rows in table)


def short_list(values):
    return u8(len(values)) + b"".join(s16(v) for v in values)


def short_rows(rows):
    """readShortArray2: u8 row count; each row a u8 length and its shorts."""
    return u8(len(rows)) + b"".join(short_list(row) for row in rows)


def short_rows_long(rows):
    """readShortArray2ShortLengths: u8 row count; each row an s16 length and its shorts."""
    return u8(len(rows)) + b"".join(s16(len(row)) + b"".join(s16(v) for v in row) for row in rows)


def short_table(table):
    """readShortArray3Indexed: u8 count, u8 count, u8 length, shorts."""
    return u8(len(table)) + b"".join(short_rows(rows) for rows in table)


def short_table_long(table):
    """readShortArray3ShortLengths: u8 count, u8 count, s16 length, shorts."""
    return u8(len(table)) + b"".join(short_rows_long(rows) for rows in table)


def short_table_wide(table):
    """readShortArray3: u8 count, s16 count, s16 length, shorts."""
    return u8(len(table)) + b"".join(
        s16(len(rows)) + b"".join(s16(len(row)) + b"".join(s16(v) for v in row) for row in rows) for rows in table)


def int_list(values):
    """readIntArray: u8 count, then int32s."""
    return u8(len(values)) + b"".join(i32(v) for v in values)


SCENES = 6                                   # scenes 0 to 5 have a flag in each gated section


def by_scene(tables):
    """A section gated by scene id (readOptionalSection): u8 n, n flags, n int32 offsets counted
    from the end of the offsets, then the tables. A scene not in tables gets flag 0, which leaves
    the field null."""
    flags, offsets, body = b"", b"", b""
    for scene in range(SCENES):
        table = tables.get(scene)
        flags += s8(0 if table is None else 1)
        offsets += i32(len(body))
        body += table or b""
    return u8(SCENES) + flags + offsets + body


def sections(parts):
    """A table file: one int32 absolute offset per section, then the sections in order. A
    section that no code reads is left empty."""
    header = 4 * len(parts)
    offsets, pos = [], header
    for part in parts:
        offsets.append(pos)
        pos += len(part)
    return b"".join(i32(o) for o in offsets) + b"".join(parts)


def utf(text):
    """DataInputStream.readUTF: u16 length, then the (ASCII) bytes."""
    data = text.encode("ascii")
    return struct.pack(">H", len(data)) + data


def string_table(texts):
    """readStringArray: s16 count, then readUTF strings."""
    return s16(len(texts)) + b"".join(utf(t) for t in texts)


# ---- Texts ----

ABOUT = ["About text"]
LOADING_TIPS = ["Loading tip&", "Loading tip 2&"]   # a tip ends with '&'; text after the last '&' is dropped
UI = [""] * 48                                        # entries no code reads stay empty
UI[9] = "Choose"
UI[11] = "Back"
UI[17] = "Play music?"
UI[18] = "Music on"
UI[19] = "Music off"
UI[25] = "Skip"
UI[30] = "No saved game"
UI[45] = "Left key: music on"
UI[46] = "Right key: music off"
UI[47] = "Help"
CREDITS = ["Credits line 1", "Credits line 2"]
HELP = ["Help page %d, line %d" % (page, line) for page in range(1, 5) for line in range(1, 8)]


def string_data():
    """StringData: five string tables that sit at fixed byte offsets, zeros between them."""
    data = b""
    for offset, texts in ((0, ABOUT), (211, LOADING_TIPS), (840, UI), (1504, CREDITS), (2188, HELP)):
        assert len(data) <= offset, "a string table runs into the next one"
        data += b"\0" * (offset - len(data)) + string_table(texts)
    return data


# Dialog scripts (/res/string): speaker letter ('k' is a speaker without a name), colour letter
# ('z' is the default colour), then the text. Entry 0 is level 0's opening prompt, 1 scene 3's and
# 3 scene 5's; the weapon master (NPC kind 9) says the fourth entry from the end, the game master
# (kind 7) the last one.
DIALOGS = ["kzTutorial prompt: press 5", "kzArea 1 prompt: press 5", "kzWeapon master line",
           "kzArea 2 prompt: press 5", "kzDialog 4, not used", "kzNPC line"]

# ---- Level 0 ----
# The player's feet stand on row 9 (y 144). Actors are placed by their feet.
GROUND_Y = 144
PLAYER = (352, GROUND_Y, 1)              # spawn x, y, facing right
MONSTERS = [(440, GROUND_Y), (520, GROUND_Y)]
NPC_X = 230
PICKUPS = [(296, GROUND_Y, 0),           # x, y, type 0 (health potion)
           (560, GROUND_Y, 15)]          # type 15: a slot game ticket
WEAPON_MASTER_X = 620
TRAP_X = 150
EXIT = (680, 80, 32, 64, 1, 0)           # x, y, w, h, target scene, spawn point (scene 0: the world map)
SAVE_POINT = (760, GROUND_Y - 40)        # top left corner; 32 high, it sets the player 8 px below: on the ground
NPC_SCRIPT = 8                           # the NPCs' script: stand

# ---- The areas the world map reaches: scenes 1, 2, 3 and 5 ----
# Each opens with its own script (GameRenderer.levelScripts: scene 1 runs script 1, 2 runs 2,
# 3 runs 25, 5 runs 9). Scenes 1 and 2 are scripted: the player walks right, through the exit to the town.
# Scene 5 opens with its NPC's prompt (npcs[0], hidden once it is done), then the player walks to
# the exit to the town. Scene 3 opens with a prompt, then scrolls by itself while the player
# (kind 18) flies to its exit at the end, which leads to the world map.
AREA_COLUMNS = 40
AREA_SPAWN = (48, GROUND_Y, 1)
AREA_EXIT = (560, 80, 32, 64, 0, 0)      # to the town (scene 0), at its spawn point 0
WALK_TO = 608                            # the scripts of scenes 1 and 2 walk the player past the exit
AREA_NPC_X = 120
SCENE_3_EXIT = (592, 0, 48, 400, 0, 0)   # the last 48 px of the map, all its height
# Each stage's tileset image: water hides scene 3's ground, and stage 4 has no data.
TILESETS = {0: 0, 1: 1, 2: 2, 3: 0, 4: 0, 5: 5}


def level_map(cols):
    """newbig<N>.bin: map size, cells, composite tiles, tile attribute pairs, tile frames."""
    rows = 15
    # Cell 1 uses attribute pair 0 (nothing drawn, collision 1: empty); cell 2 uses pair 1
    # (tile 1, collision -2: solid ground).
    cells = [1 if row < 9 else 2 for row in range(rows) for col in range(cols)]
    attributes = [0, 1, 1, -2]
    frames = [0, 1]                       # tile 1 is frame 1 of the tileset
    return (s16(rows) + s16(cols) + i32(len(cells)) + b"".join(s8(c) for c in cells)
            + i32(0) + i32(len(attributes)) + b"".join(s8(a) for a in attributes)
            + i32(len(frames)) + b"".join(s8(f) for f in frames))


# Actor sets (spriteSet): 0 player, 1 game master, 2 monster (monster type 0 draws set 2),
# 3 weapon master, 19 pet. Each set draws from its own act image: player act0, pet act1,
# monster act4, game master act27, weapon master act46.
ACTOR_SETS = 20
PLAYER_ACTIONS = 60
ACTIONS = 40
ATTACKS = (8, 9, 10, 16, 21, 52, 53)     # the player's attack actions
KIND_ROWS = 19                           # kinds 0..18 (player 0 and 18, NPC 7, pet 12)


def part(image, region, dx, dy):
    """A sprite part: image id, 1-based region, offset from the actor's feet."""
    return [image, region, dx, dy]


def player_frames(action):
    if action in ATTACKS:
        return [1, 1, 1]                  # three frames with the blade, a hit on the middle one
    if action == 22:
        return [0] * 10                   # lying down before the game goes on or ends
    return [0]


def other_data():
    regions_b = [[] for _ in range(ACTOR_SETS)]           # actorRegions: {x, y, w, h} per region
    regions_b[1] = [0, 0, 20, 40]
    regions_b[2] = [0, 0, 24, 32]
    regions_b[3] = [0, 0, 20, 40]
    regions_b[19] = [0, 0, 16, 16]
    frames = [[] for _ in range(ACTOR_SETS)]              # actorAnimations: [set][action] = sprite ids
    frames[0] = [player_frames(a) for a in range(PLAYER_ACTIONS)]
    frames[1] = [[0] for a in range(ACTIONS)]
    frames[2] = [[0] * 6 if a == 14 else [0] for a in range(ACTIONS)]   # action 14: dying
    frames[3] = [[0] for a in range(ACTIONS)]
    frames[19] = [[0] for a in range(ACTIONS)]
    angles = [round(64 * math.cos(math.radians(9 * i))) for i in range(40)]  # 40 steps, 64 = 1
    parts = [b""] * 22
    parts[0] = byte_rows([])                              # otherIndexes
    # stages: tileset "<N>", layer back1, layout 1
    parts[1] = byte_rows([[TILESETS[stage], 1, 1] for stage in range(SCENES)])
    parts[4] = byte_list(angles)                          # trigTable
    parts[5] = byte_rows([])                              # iconStageLists
    parts[6] = short_rows_long(regions_b)
    parts[7] = short_table(frames)
    parts[8] = short_rows_long([])                        # slope curves
    parts[10] = byte_rows([[-1] * PLAYER_ACTIONS] * KIND_ROWS)   # kindAnimationOverrides: no substitutes
    parts[11] = byte_rows([[-1] * ACTIONS])               # monsterAnimationOverrides (monster type 0)
    parts[12] = byte_rows([[9]] + [[]] * (SCENES - 1))    # stageSpriteIds: stage 0 also loads t9 (save point)
    # monsterDrops: what each monster row drops when it dies: (dx, dy, pickup type) triples, here
    # five gems (type 2: an upgrade point and experience each) per monster.
    parts[13] = byte_rows([[v for dx in (-16, -8, 0, 8, 16) for v in (dx, 0, 2)]] * len(MONSTERS))
    parts[16] = short_rows([])                            # battleZones: no battle zones
    parts[17] = byte_rows_long([[0] * 279] * 6)           # waveShifts: still water
    parts[21] = short_rows_long([[0, 0, 24, 40, 0, 0, 24, 6]])   # playerRegions: player body, blade
    return sections(parts)


def draw_actor_data():
    sprites_c = [[] for _ in range(ACTOR_SETS)]           # actorSprites: NPC and pet sprites
    sprites_c[1] = [part(27, 1, -10, -40)]
    sprites_c[3] = [part(46, 1, -10, -40)]
    sprites_c[19] = [part(1, 1, -8, -16)]
    sprites_e = [[], [], [part(4, 1, -12, -32)]]          # monsterSprites: monster set 2
    sprites_d = [[part(0, 1, -12, -40), part(0, 1, -12, -40) + part(0, 2, 12, -28)]]  # player
    parts = [b""] * 8
    parts[0] = short_table(sprites_c)
    parts[1] = short_table(sprites_e)
    parts[3] = short_table_long(sprites_d)
    return sections(parts)


# Object sets (spriteSet of objects): 9 save points (t9), 11 pickups (t2), 14 traps (t3), 15 and
# 18 effects (t35).
OBJECT_SETS = 19


def draw_other_data():
    regions = [[] for _ in range(OBJECT_SETS)]            # objectRegions: {x, y, w, h} in the t image
    sprites = [[] for _ in range(OBJECT_SETS)]            # objectSprites: parts
    actions = [[] for _ in range(OBJECT_SETS)]            # objectAnimations: [action] = sprite ids
    sizes = [[] for _ in range(OBJECT_SETS)]              # objectBoxSizes: w, h per action
    offsets = [[] for _ in range(OBJECT_SETS)]            # objectBoxOffsets: dx, dy per action
    # Pickups: the action is the pickup type; types 0, 1, 2 and 15 have a picture each.
    regions[11] = [[12 * k, 0, 12, 12] for k in range(4)]
    sprites[11] = [part(2, k + 1, -6, -12) for k in range(4)]
    actions[11] = [[0], [1], [2]] + [[0]] * 12 + [[3]]
    sizes[11], offsets[11] = [12, 12] * 16, [-6, -12] * 16
    # Save point: action 0 not yet used, action 1 used; drawn and touched below its top left corner.
    regions[9], sprites[9], actions[9] = [[0, 0, 24, 32]], [part(9, 1, 0, 0)], [[0], [0]]
    sizes[9], offsets[9] = [24, 32] * 2, [0, 0] * 2
    regions[14], sprites[14], actions[14] = [[0, 0, 32, 16]], [part(3, 1, 0, -16)], [[0]]
    sizes[14], offsets[14] = [32, 16], [0, -16]
    for effect in (15, 18):                               # death puff (action 4), hit spark (action 0)
        regions[effect], sprites[effect] = [[0, 0, 16, 16]], [part(35, 1, -8, -16)]
        actions[effect] = [[0, 0, 0]] * 5
        sizes[effect], offsets[effect] = [16, 16] * 5, [-8, -16] * 5
    box_sizes = [[] for _ in range(ACTOR_SETS)]           # actorBoxSizes: w, h per action
    box_x = [[] for _ in range(ACTOR_SETS)]               # actorBoxOffsets: x offset per action
    box_sizes[0], box_x[0] = [20, 40] * PLAYER_ACTIONS, [-10, 0] * PLAYER_ACTIONS
    box_sizes[1], box_x[1] = [20, 40] * ACTIONS, [-10, 0] * ACTIONS
    box_sizes[2], box_x[2] = [24, 32] * ACTIONS, [-12, 0] * ACTIONS
    box_sizes[3], box_x[3] = [20, 40] * ACTIONS, [-10, 0] * ACTIONS
    box_sizes[19], box_x[19] = [16, 16] * ACTIONS, [-8, 0] * ACTIONS
    # Attack boxes by kind: the player (kind 0) hits {0, -40, 40, 40} ahead of its feet on the
    # middle frame of every attack; monsters (kind 3) have no attack.
    attack_set = [[0 if a in ATTACKS else -1 for a in range(PLAYER_ACTIONS)], [], [], [-1] * ACTIONS]
    parts = [short_table_wide(regions), short_table(sprites), short_table(actions), short_rows(sizes),
             byte_rows(offsets), byte_rows(box_sizes), byte_rows(box_x),
             byte_table([[[-1, 0, -1]]]), short_table([[[0, -40, 40, 40]]]), byte_rows(attack_set)]
    return sections(parts)


def person_data():
    scripts = [[] for _ in range(26)]
    scripts[0] = [[100, 10], [-1]]        # level 0's opening: wait 10 ticks, show dialog 0
    scripts[1] = scripts[2] = [[1, WALK_TO]]   # scenes 1 and 2: walk right to x WALK_TO
    scripts[NPC_SCRIPT] = [[0]]           # stand
    scripts[9] = [[100, 10], [-4]]        # scene 5's opening: dialog 3
    scripts[25] = [[0], [100, 10], [-2]]  # scene 3's opening: the player (kind 18) to action 0, dialog 1
    monster_scripts = [[[0]]]             # stand
    # Monster rows: x, y, health (+100 outside scene 1), script, type 0 (draws actor set 2, attack
    # kind 3), scene, next script, other script
    monsters = [[x, y, 0, 0, 0, 0, 0, 0] for x, y in MONSTERS]
    routes = u8(0)                        # monsterScripts: routes of boss-kind monsters, none here
    parts = [short_table(scripts), short_table(monster_scripts), routes, short_rows(monsters), b""]
    return sections(parts)


def spawns(x, y, facing):
    return int_list([x << 21 | y << 10 | facing])


def sp_data():
    areas = (1, 2, 5)
    parts = [b""] * 20
    for section in (2, 6, 9, 13, 14, 15, 17):            # triggers, damage zones, decorations, switches,
        parts[section] = by_scene({})                     # gates, gate positions, slopes: none
    parts[0] = by_scene({0: short_rows([list(EXIT)]), 3: short_rows([list(SCENE_3_EXIT)]),
                         **{scene: short_rows([list(AREA_EXIT)]) for scene in areas}})
    parts[1] = by_scene({0: spawns(*PLAYER), **{scene: spawns(*AREA_SPAWN) for scene in areas + (3,)}})
    parts[7] = by_scene({0: short_rows([list(p) for p in PICKUPS])})
    # Trap: x, y, action, type 12 (hazard), w, h, power, speed, move type 0 (still)
    parts[11] = by_scene({0: short_rows([[TRAP_X, GROUND_Y, 0, 12, 32, 16, 124, 0, 0]])})
    # NPCs: x, y, action, actor set, script, facing, kind, attack kind. Kind 7 is the game master
    # (slot game), kind 9 the weapon master (blade screen); scene 5's NPC (kind 1) only stands.
    parts[18] = by_scene({0: short_rows([[NPC_X, GROUND_Y, 0, 1, NPC_SCRIPT, 1, 7, 0],
                                         [WEAPON_MASTER_X, GROUND_Y, 0, 3, NPC_SCRIPT, 0, 9, 0]]),
                          5: short_rows([[AREA_NPC_X, GROUND_Y, 0, 1, NPC_SCRIPT, 0, 1, 0]])})
    parts[19] = by_scene({0: short_rows([list(SAVE_POINT)])})
    return sections(parts)


def track_data():
    """trackInfor: no bosses, boss routes or monster waves in any scene."""
    return sections([by_scene({})] * 3)


def music():
    """A silent standard MIDI file: format 0, one track holding a tempo and its end."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---- Images ----

def png(width, height, color, shape="rect", cells=None):
    """A PNG of one solid shape: a filled rectangle or ellipse (RGBA). cells lists the widths of
    the cells of a strip, drawn in alternating shades."""
    r, g, b = color >> 16, color >> 8 & 255, color & 255
    shades = [bytes((r, g, b, 255)), bytes((r * 3 // 4, g * 3 // 4, b * 3 // 4, 255))]
    edges = []
    for i, w in enumerate(cells or [width]):
        edges += [shades[i % 2]] * w
    raw = b""
    for y in range(height):
        row = b""
        for x in range(width):
            dx, dy = (x + 0.5) / width - 0.5, (y + 0.5) / height - 0.5
            inside = shape == "rect" or dx * dx + dy * dy <= 0.25
            row += edges[x] if inside else bytes(4)
        raw += b"\0" + row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wrapped(p):
    """The form ResourceLoader.loadPngFile reads: the PNG's length, then the PNG without its
    8-byte signature, with the 4 bytes at a quarter of the length XORed with the length."""
    length = len(p)
    body = bytearray(p)
    for i, k in enumerate(struct.pack(">I", length)):
        body[(length >> 2) + i] ^= k
    return struct.pack(">I", length) + bytes(body[8:])


IMAGES = {
    # title and menus
    "menu0": (90, 40, 0xE0C040, "rect"),            # title logo
    "menu1": (50, 60, 0xC08020, "rect"),            # title logo, second part (behind the first)
    "menu2": (10, 10, 0xFFFFFF, "ellipse"),         # menu cursor
    "menu3": (89, 111, 0x406080, "rect"),           # a quarter of the title menu frame
    "tip0": (160, 35, 0x604830, "rect"),            # half of a text panel
    "tip1": (160, 35, 0x705838, "rect"),            # loaded, not drawn
    # level 0's stage
    "0": (16, 16, 0x808080, "rect"),                # tileset: one 16x16 tile
    "1": (16, 16, 0xB08850, "rect"),                # scene 1's tileset
    "2": (16, 16, 0x508CB0, "rect"),                # scene 2's tileset
    "5": (16, 16, 0x50B08C, "rect"),                # scene 5's tileset
    "back1": (64, 100, 0x6A8A3A, "rect"),           # ground layer, tiled from y 140
    "water": (108, 279, 0x3060A0, "rect"),          # water: rows 0-278 copied, 3 widths cover 320
    # HUD
    "sta0": (85, 99, 0x8A6A4A, "rect"),             # health and magic frame
    "sta1": (20, 20, 0x303030, "rect"),             # skill cooldown cover
    "sta2": (70, 8, 0xF0F0F0, "rect", [7] * 10),    # digits 0-9, 7x8
    "sta3": (26, 26, 0x5A5A7A, "rect"),             # skill slot frame
    "sta4": (120, 40, 0x40A0A0, "rect", [20] * 6),  # skill icons, 20x20 cells
    "sta6": (40, 24, 0x7A5A7A, "rect"),             # bottom right corner
    "sta7": (32, 16, 0xD0D040, "rect"),             # reward label
    "sta8": (160, 16, 0xFFD0A0, "rect", [16] * 10), # large digits 0-9, 16x16
    "gm0": (75, 59, 0x9070B0, "rect"),              # pause menu buttons
    "gm1": (154, 54, 0x7050A0, "rect"),             # skill page parts
    "gm2": (158, 120, 0x503070, "rect"),            # skill page background
    "small0": (168, 32, 0xB0B0F0, "rect", [28] * 6),  # slot game symbols, 28x32
    "small1": (24, 16, 0x9090D0, "rect"),           # slot game label
    # world map
    "world0": (282, 180, 0x70A050, "rect"),         # the map, drawn at (19, 41)
    "world1": (10, 16, 0xFF4000, "rect"),           # marker on the chosen area
    "world2": (28, 14, 0x2040C0, "rect", [14] * 2),  # area marks, two 14x14 frames
    # actors
    "act0": (24, 40, 0x2050E0, "rect"),             # player
    "act1": (16, 16, 0xF0E020, "ellipse"),          # pet
    "act2": (54, 16, 0xF0C000, "rect", [16, 14, 12, 8, 4]),  # HUD coin, 5 frames
    "act3": (32, 53, 0x20C0F0, "rect"),             # HUD magic icon
    "act4": (24, 32, 0xE02020, "rect"),             # monster
    "act23": (121, 97, 0xC080C0, "rect"),           # pet panel
    "act27": (20, 40, 0x20B040, "rect"),            # NPC
    "act28": (16, 16, 0x909060, "rect"),            # loaded for level 0, not drawn
    "act46": (20, 40, 0x609090, "rect"),            # weapon master
    # objects
    "t2": (48, 12, 0xF060C0, "rect", [12] * 4),     # pickups: potion, coin, gem, ticket
    "t9": (24, 32, 0x40F080, "rect"),               # save point
    "t3": (32, 16, 0x600000, "rect"),               # trap
    "t35": (16, 16, 0xFFFFA0, "ellipse"),           # hit spark and death puff
    "t75": (20, 20, 0xB07030, "rect"),              # slot game ticket
    # loaded with the scenes other than 0, not drawn by them
    "act19": (8, 8, 0x305030, "rect"),
    "t1": (8, 8, 0x303050, "rect"),
    "t5": (8, 8, 0x503030, "rect"),
    "t10": (8, 8, 0x505030, "rect"),
    "t11": (8, 8, 0x305050, "rect"),
    "t14": (8, 8, 0x503050, "rect"),
    "t19": (8, 8, 0x404040, "rect"),
    "t59": (8, 8, 0x603828, "rect"),
    "t62": (8, 8, 0x286038, "rect"),
    "t70": (8, 8, 0x382860, "rect"),
    "t74": (8, 8, 0x606028, "rect"),
    "t115": (8, 8, 0x286060, "rect"),
}


def main():
    write("StringData", string_data())
    write("string", string_table(DIALOGS))
    write("OtherData", other_data())
    write("DrawActorData", draw_actor_data())
    write("DrawOtherData", draw_other_data())
    write("PersonData", person_data())
    write("SpData", sp_data())
    write("trackInfor", track_data())
    write("data/newbig0.bin", level_map(60))
    for scene in (1, 2, 3, 5):
        write("data/newbig%d.bin" % scene, level_map(AREA_COLUMNS))
    write("music.mid", music())
    for name, spec in IMAGES.items():
        write(name + ".png", wrapped(png(*spec)))


if __name__ == "__main__":
    main()
