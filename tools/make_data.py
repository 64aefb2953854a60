#!/usr/bin/env python3
# Writes src/main/assets/data/levels.bin and data.bin, which GameData.loadAll reads through
# BaseCanvas.readTable: big-endian, every array = int16 length + elements (int16 or int32 leaves).
import os, struct

K = 2880  # world units per design pixel

# ---- levels.bin: levelData[stage], def[0] = record count, then records (x, y in px):
# kind 0: 0,type,0   kind 2: 2,type,x,y,depth,mirror,init   kind 3: 3,type,x,y,depth,mirror,layer,init
LEVELS = [
    [2, 3, 4, 268, 89, 0, 0, 4, 0,          # 0 splash: b4 -> stage 1 after 1660 ms
        2, 3, 284, 400, 0, 0, 0],           # pos 1 label 3, hidden by buildMapZero
    [9, 0, 1, 0,                            # 1 title: b1 = banner 63 + day bar
        3, 47, 60, 60, 0, 0, 3, 0, 3, 48, 700, 40, 0, 0, 3, 0, 3, 49, 80, 380, 0, 0, 3, 0,
        3, 50, 690, 400, 0, 0, 3, 0, 3, 51, 150, 200, 0, 0, 3, 0,
        3, 4, 268, 89, 0, 0, 2, 0,          # pos 6: anim 3 + centred by buildMapOne; b4 -> stage 2
        3, 55, 600, 170, 0, 0, 3, 0, 3, 52, 30, 250, 0, 0, 3, 0],
    [7, 0, 5, 0,                            # 2 menu: controller 5 arms the buttons
        3, 6, 560, 230, 0, 0, 4, 0,         # Help -> stage 3
        3, 7, 20, 250, 0, 0, 4, 0,          # Play -> stage 4, globalVars[2] 2880
        3, 8, 290, 240, 0, 0, 4, 0,         # Hard -> stage 4, globalVars[2] 5760
        3, 9, 735, 0, 0, 0, 2, 0, 3, 10, 20, 20, 0, 0, 2, 0,
        2, 11, 10, 420, 0, 0, 0],           # pos 6 sound object
    [4, 0, 5, 0,                            # 3 information
        3, 13, 295, 350, 0, 0, 4, 0,        # Back -> stage 2
        2, 14, 101, 40, 0, 0, 0,            # panel
        2, 11, 10, 420, 0, 0, 0],
    [17, 0, 15, 0,                          # 4 game: controller 15 spawns entries
        2, 16, 343, 300, 0, 0, 0,           # container 16 (parts 35/37/36) at the lovers' height: they fill it; full -> end dialog
        3, 20, 350, 385, 0, 0, 4, 0,        # shooter anchor (hidden by b20)
        3, 12, 350, 380, 0, 0, 3, 0,        # class-31 pad
        3, 47, 40, 300, 0, 0, 2, 0, 3, 48, 700, 300, 0, 0, 2, 0, 3, 49, 20, 200, 0, 0, 2, 0,
        3, 50, 740, 200, 0, 0, 2, 0, 3, 51, 60, 120, 0, 0, 2, 0, 3, 52, 650, 110, 0, 0, 2, 0,
        3, 53, 200, 90, 0, 0, 2, 0, 3, 54, 520, 80, 0, 0, 2, 0,
        2, 27, 116, 8, 0, 0, 0, 2, 28, 600, 8, 0, 0, 0,   # score, best
        2, 29, 8, 8, 0, 0, 0, 2, 30, 494, 8, 0, 0, 0,     # captions
        3, 38, -20, -20, 0, 0, 4, 0],       # projectile point, off the world: RegionFlags removes it
]

# ---- data.bin section 1: shortLists = class lists (own type first), 31/35/43 = jingle notes
C = {0: [60, 57], 1: [61, 57], 2: [62], 3: [41], 4: [42, 32], 5: [43, 32], 6: [46], 7: [19],
     8: [18], 9: [17], 10: [34], 11: [22], 12: [24], 13: [21], 14: [25], 15: [23], 16: [26],
     17: [38], 18: [45], 19: [40], 20: [39], 21: [1], 22: [3], 23: [4], 24: [5], 25: [6, 32],
     26: [7, 32], 27: [8, 32], 28: [9], 29: [10], 30: [11], 31: [19, 24], 32: [12, 31],
     33: [13, 32], 34: [14], 35: [16, 19], 36: [15], 37: [16], 38: [20], 39: [27], 40: [28],
     41: [29], 42: [30], 43: [16, 12], 53: [63], 54: [35], 55: [37], 56: [36]}
C.update({44 + i: [47 + i] for i in range(9)})  # decorations 47..55
TILE_DATA = [C[k] for k in range(57)]

# ---- section 2: intLists
PLUM, WHITE = (90, 30, 60), (255, 255, 255)
tier = [0] * 38                  # touchFlags[type - 6]: 1 = touch-down code, 4 = release code
for t, v in {6: 5, 7: 5, 8: 5, 12: 1, 13: 5, 42: 5, 43: 5}.items():
    tier[t - 6] = v
TILE_INDICES = [
    [4, 4],                      # 0 record types: text boxes (3,6,7,8,13,41,42,43,46)
    [0],                         # 1 containers 11,16,39,40
    [0x1000C, 0x10010], [0x30018],                 # 2,3 heart jingle parts 1 and 3
    [2, 4, 4, 4],                # 4 info panel 14
    [0x1000C, 0x10010, 0x10013],                   # 5 victory jingle part 1
    [4],                         # 6 labels 27..30
    [0x10013], [0x2000C],        # 7,8 menu jingle parts 1 and 3
    list(PLUM),                  # 9 setColor colour
    [], [],                      # 10,11 unused
    [0, 1],                      # 12 stagesWithoutMenu: no pause menu in splash and title
    tier,                        # 13 TrackerManager.touchFlags
]

# ---- section 3: intTables = LevelLayer patches (field, value pairs; 1-4 box in world units,
# 6/5 colours (-1 = off), 9 align 1 = centre, 10 = 0 flag on, 11 font, 12 string id)
def col(f, c):
    return [f, -1] if c is None else [f, c[0], f, c[1], f, c[2]]

def box(x, y, w, h, c6=None, c5=None, font=None, text=None, corner=None):
    r = [1, x * K, 2, y * K, 3, w * K, 4, h * K] + col(6, c6) + col(5, c5)
    if corner is not None:
        r += [7, corner * K]
    if font is not None:
        r += [9, 1, 10, 0, 11, font, 12, text]
    return r

def button(w, h, colour, text):  # filled box, caption in the middle
    return [[0, 1], box(0, 0, w, h, colour, WHITE, 0, 4), box(0, h // 2 - 15, w, 30, None, None, 0, text)]

EMPTY = [[0], box(0, 0, 0, 0)]  # invisible container record
TILE_MAPS = [
    [[0, 1], box(0, 0, 461, 269, PLUM, WHITE, 1, 0), box(0, 110, 461, 60, None, None, 0, 1)],  # 0 dialog 41
    button(209, 113, (40, 90, 170), 2),                     # 1 dialog button 42 "Menu"
    button(186, 135, (40, 140, 60), 3),                     # 2 dialog button 43 "Retry"
    [[0, 1], box(2, 2, 192, 50, None, None, 1, 4), box(0, 0, 192, 50, None, None, 0, 4)],  # 3 "+N" 46
    EMPTY, EMPTY,                                           # 4,5 entries 40, 39
    [[0, 1], box(0, 0, 232, 33, None, None, 0, 4), box(0, 0, 232, 33, None, None, 1, 5)],  # 6 label 3
    button(211, 241, (40, 90, 170), 6),                     # 7 button 6 "Help"
    button(245, 178, (40, 140, 60), 7),                     # 8 button 7 "Play"
    button(227, 221, (170, 40, 40), 8),                     # 9 button 8 "Hard"
    EMPTY,                                                  # 10 sound object 11
    button(210, 121, (90, 90, 90), 9),                      # 11 button 13 "Back"
    [[0, 1, 2, 3], box(0, 0, 598, 290, WHITE, PLUM, corner=10),
     box(0, 40, 598, 60, None, None, 0, 10), box(0, 115, 598, 60, None, None, 0, 11),
     box(0, 190, 598, 60, None, None, 0, 12)],              # 12 info panel 14
    EMPTY,                                                  # 13 container 16
    [[0], box(0, 0, 192, 50, PLUM, None, 0, 13)],           # 14 score 27
    [[0], box(0, 0, 192, 50, PLUM, None, 0, 13)],           # 15 best 28
    [[0], box(0, 0, 106, 49, PLUM, None, 1, 14)],           # 16 caption 29 "Score"
    [[0], box(0, 0, 106, 49, PLUM, None, 1, 15)],           # 17 caption 30 "Best"
    [[0, 64, 0, 20 * K, 20 * K]],                           # 18 touchAreas: cursor set 64, anim 0, 20x20 px
]

def table(a, leaf):
    if a and isinstance(a[0], list):
        return struct.pack('>h', len(a)) + b''.join(table(x, leaf) for x in a)
    return struct.pack('>h%d%s' % (len(a), leaf), len(a), *a)

def section(rows, leaf):
    return struct.pack('>h', len(rows)) + b''.join(table(r, leaf) for r in rows)

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'data')
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, 'levels.bin'), 'wb') as f:
    f.write(section(LEVELS, 'h'))
with open(os.path.join(out, 'data.bin'), 'wb') as f:
    f.write(section(TILE_DATA, 'h') + section(TILE_INDICES, 'i') + section(TILE_MAPS, 'i')
            + struct.pack('>hhh', 0, 0, 0))  # intTableSets, shortTables, shortTableSets: none used
