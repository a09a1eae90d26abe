#!/usr/bin/env python3
"""Makes the game's placeholder resources in src/main/resources (run from anywhere; standard library only).

Output, all in the MIDlet jar's root:
  /logo.png /paramount.png /new.png   plain images at the sizes the code draws
  /1 /2 /3 /7                         sprite packs (font and HUD, title/menu picture, object sheets, tilesets)
  /4 /5                               level packs: per level an object list, a collision map and a tile map
  /6                                  text pack: UI strings, then one text per level
  /8                                  sound pack: fifteen Nokia ringing-tone (FORMAT_TONE) tunes
The art is plain solid-colour shapes and a 5x7 pixel font; the texts say what the code uses them for.
Pack, text, map and object formats follow GameState's readers (openPack, loadText, readMap,
loadObjects); the sprite blob follows TextBase.load.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- PNG
def png(w, h, pixels):
    """pixels: list of h rows of w (r, g, b, a) tuples -> PNG bytes (RGBA, 8 bit)."""
    raw = b''.join(b'\0' + b''.join(struct.pack('BBBB', *p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Canvas:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, rgb, alpha=255):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha)

    def frame(self, x, y, w, h, rgb):
        self.rect(x, y, w, 1, rgb)
        self.rect(x, y + h - 1, w, 1, rgb)
        self.rect(x, y, 1, h, rgb)
        self.rect(x + w - 1, y, 1, h, rgb)

    def png(self):
        return png(self.w, self.h, self.px)


# ---------------------------------------------------------------- pack container
def pack(entries):
    """GameState.openPack/seekEntry: u16 entry count, u16 chunk count (1), u16 chunk start (0),
    (N+1) u32 absolute offsets; each entry is one dropped tag byte and then its payload."""
    n = len(entries)
    offsets, pos = [], 6 + 4 * (n + 1)
    for e in entries:
        offsets.append(pos)
        pos += 1 + len(e)
    offsets.append(pos)
    out = struct.pack('<HHH', n, 1, 0) + b''.join(struct.pack('<I', o) for o in offsets)
    return out + b''.join(b'\0' + bytes(e) for e in entries)


# ---------------------------------------------------------------- texts
def text_entry(strings):
    """GameState.loadText: u32 count, count u32 cumulative end offsets, UTF-8 bytes."""
    data = [s.encode('utf-8') for s in strings]
    out, end = struct.pack('<I', len(data)), 0
    for d in data:
        end += len(d)
        out += struct.pack('<I', end)
    out += b''.join(data)
    assert len(out) < 32768, 'string starts must stay below 32768'
    return out


UNUSED = 'Not used'
UI = {
    0: 'Intro text. A new game starts here. This short story stands in for the real one. '
       'The hero sets out to cross five plain levels. On the way there is an enemy to meet, '
       'a pickup to take and a goal at the end of each level. This text is long enough to '
       'fill more than one page, so that paging can be seen. Press the select key to turn '
       'the page. When the last page is turned, the first level is loaded.',
    1: 'Ending text 1 of 5. The last level is done. This page stands in for the first part of the ending story.',
    2: 'Ending text 2 of 5. This page stands in for the second part of the ending story.',
    3: 'Ending text 3 of 5. This page stands in for the third part of the ending story.',
    4: 'Ending text 4 of 5. This page stands in for the fourth part of the ending story.',
    5: 'Ending text 5 of 5. The story is over. The about text comes next.',
    6: 'Splash text. This build uses plain placeholder pictures, texts and sounds.',
    8: 'Main menu', 9: 'New game', 10: 'Play', 11: 'Continue', 12: 'Select level', 13: 'Records',
    14: 'Help', 15: 'About', 16: 'Exit', 17: 'Press 5', 18: 'Level ', 19: 'Resume',
    20: 'Restart level', 21: 'Are you sure?', 22: 'Yes', 23: 'No', 24: 'Next', 25: 'Back',
    27: 'Turn the sound on?', 28: 'On', 29: 'Off', 30: 'Sound', 31: 'Total', 32: 'Loading',
    33: 'You lost. Try again?',
    34: 'About. Version X.X.X. This is a placeholder build of the game. The pictures are plain '
        'coloured shapes, the texts say what each screen is for, and the sounds are short plain '
        'tunes. This text is long enough to fill more than one page. Use the left and right keys '
        'to turn the pages, and the back key to leave.',
    35: 'Items', 36: 'Restarts', 37: 'Time',
    38: 'Help. Walk with 4 and 6 or the left and right keys. Jump with 2 or the up key. Crouch '
        'with 8 or the down key. Act or attack with 5 or the centre key. The left soft key pauses '
        'the game, and the pause menu can resume, restart the level, switch the sound, show this '
        'help, go back to the main menu or exit. Take pickups to refill your energy, and reach '
        'the goal at the end of each level to finish it. Use the left and right keys to turn '
        'these pages, and the back key to leave.',
    40: 'Level complete', 42: 'Speaker 2: ', 43: 'Speaker 1: ',
    44: 'Easy', 45: 'Normal', 46: 'Hard', 47: 'Select', 48: 'Choose difficulty',
    50: 'More games',
    53: 'Thanks for playing. The more games screen comes next.',
    54: 'Erase the saved progress?', 59: 'Speaker 3: ', 60: 'Extra link', 62: 'Options',
    63: 'Music', 64: 'Sound effects', 65: 'Reset progress', 66: 'Go!',
    # full-screen texts that game objects show (state 21, a page every 42 frames)
    51: 'Object text 51. An enemy has come close. This text is shown once, the first time it happens.',
    57: 'Object text 57. This is the first energy pickup taken. Pickups refill the energy bar.',
    67: 'Object text 67. A pickup that refills the item bar has been taken.',
    68: 'Object text 68. A pickup that refills the energy has been taken.',
    69: 'Object text 69. A special pickup has been taken.',
    70: 'Object text 70. An item pickup has been taken.',
    80: 'Object text 80. A switch has been used.',
}
UI_COUNT = 81
LEVEL_NAMES = ['First field', 'Second field', 'Third field', 'Fourth field', 'Fifth field']
MESSAGES = 64


def level_text(level):
    # String 0 is the level name; a message's first character picks the speaker ('1' = string 43).
    return [LEVEL_NAMES[level]] + ['1Message %d of level %d.' % (i, level + 1) for i in range(1, MESSAGES)]


# ---------------------------------------------------------------- maps and objects
MAP_W, MAP_H, GROUND = 40, 16, 12    # never 17 wide or high; rows GROUND.. are ground
SOLID = 20                           # collision code of solid ground (the value outside the map)
T_SKY, T_TOP, T_FILL = 0, 1, 2       # tileset frames


def maps():
    # ground below, and a wall in the first and last column: the game objects find a wall by
    # dividing its x by 10, which rounds -1..-9 to column 0, so the map edge alone lets them in
    def solid(x, y):
        return y >= GROUND or x == 0 or x == MAP_W - 1
    coll = bytes(SOLID if solid(x, y) else 0 for y in range(MAP_H) for x in range(MAP_W))
    tiles = bytes((T_TOP if y == GROUND else T_FILL) if solid(x, y) else T_SKY
                  for y in range(MAP_H) for x in range(MAP_W))
    return bytes([MAP_W, MAP_H]) + coll, bytes([MAP_W, MAP_H]) + tiles


def record(*shorts):
    """GameState.loadObjects: s8 count, then count little-endian shorts (Actor(short[]))."""
    return struct.pack('<b%dh' % len(shorts), len(shorts), *shorts)


# Positions are in world units, 10 per map cell (the Actor's tiles, drawn 10 px); the ground's top is y = 120.
FEET = GROUND * 10 - 1


def objects(level):
    # [0] kind, [1] id, [2] x, [3] y, [4], [5] initial action, [6] flags, then by kind.
    # player (kind 0), drops onto the ground; on level 1 it is also GameState's altPlayer, the
    # second character (the game objects' hudVisible guise), so no other object stands for it
    out = record(0, 1, 20, 40, 0, 0, 0)
    if level == 0:
        # on the way right: first the pickup, then the enemy (it strikes once the player is within 90)
        # enemy (kind 9) walking (action 3) in [7]/[8] around its start; [9] -1, [12] -1 keeps the colour
        out += record(9, 3, 220, FEET, 0, 3, 1, 40, 40, -1, 0, 0, -1)
        # pickup (kind 15) in state 0: touched from the ground it adds energy; [7] -1 = no link
        out += record(15, 4, 80, FEET, 0, 0, 0, -1)
    # goal: kind 5 trigger in state 4 with role [9] = -1 ends the level when the player overlaps
    # its box (x, y) + ([12], [13]); it is hidden (flag 0x80)
    out += record(5, 9, (MAP_W - 4) * 10, 0, 0, 4, 0, -1, -1, -1, 0, 0, 30, MAP_H * 10)
    return out


# ---------------------------------------------------------------- sounds
class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, n):
        self.bits += [(value >> (n - 1 - i)) & 1 for i in range(n)]

    def align(self):
        while len(self.bits) % 8:
            self.bits.append(0)

    def bytes(self):
        self.align()
        return bytes(int(''.join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))


def tone(notes, tempo=14):
    """Nokia Smart Messaging ringing tone (Sound FORMAT_TONE): notes are (note 0-12, duration 0-5)."""
    b = Bits()
    b.put(2, 8)                  # two commands
    b.put(0x25, 7); b.put(0, 1)  # ringing-tone programming
    b.put(0x1d, 7); b.put(0, 1)  # sound
    b.put(1, 3)                  # basic song
    b.put(0, 4)                  # no title
    b.put(1, 8)                  # one pattern
    b.put(0, 3); b.put(0, 2); b.put(0, 4)    # pattern header, pattern A, no loop
    b.put(len(notes) + 2, 8)     # instructions
    b.put(4, 3); b.put(tempo, 5)  # tempo
    b.put(2, 3); b.put(1, 2)     # scale 2
    for note, duration in notes:
        b.put(1, 3); b.put(note, 4); b.put(duration, 3); b.put(0, 2)
    b.align()
    b.put(0, 8)                  # command end
    return b.bytes()


C, D, E, F, G, A, B = 1, 3, 5, 6, 8, 10, 12
SOUNDS = [
    tone([(C, 2), (E, 2), (G, 2), (E, 2), (F, 2), (A, 2), (G, 1)]),        # 0 title and menu music
    tone([(G, 3), (E, 3), (C, 3), (E, 3), (G, 3), (A, 3), (G, 2)]),        # 1 level music
    tone([(D, 3), (F, 3), (A, 3), (F, 3), (D, 3), (E, 3), (C, 2)]),        # 2 level music / level start
    tone([(C, 3), (E, 3), (G, 3), (C, 1)]),                                 # 3 level complete
] + [tone([(n, 4), (n + 2 if n < 11 else n - 2, 4)]) for n in (C, D, E, F, G, A, B, D, E, F, G)]  # 4-14 effects


# ---------------------------------------------------------------- sprites
FONT_GLYPHS = """
! ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#.. .....
" .#.#. .#.#. ..... ..... ..... ..... ..... .....
# .#.#. ##### .#.#. .#.#. ##### .#.#. ..... .....
$ ..#.. .#### #.#.. .###. ..#.# ####. ..#.. .....
% ##..# ##.#. ..#.. .#... #..## ...## ..... .....
& .##.. #..#. .##.. #.#.# #..#. .##.# ..... .....
' ..#.. ..#.. ..... ..... ..... ..... ..... .....
( ...#. ..#.. .#... .#... .#... ..#.. ...#. .....
) .#... ..#.. ...#. ...#. ...#. ..#.. .#... .....
* ..... ..#.. #.#.# .###. #.#.# ..#.. ..... .....
+ ..... ..#.. ..#.. ##### ..#.. ..#.. ..... .....
, ..... ..... ..... ..... ..... ..#.. ..#.. .#...
- ..... ..... ..... ##### ..... ..... ..... .....
. ..... ..... ..... ..... ..... ..... ..#.. .....
/ ....# ...#. ...#. ..#.. .#... .#... #.... .....
0 .###. #...# #..## #.#.# ##..# #...# .###. .....
1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###. .....
2 .###. #...# ....# ...#. ..#.. .#... ##### .....
3 ####. ....# ....# .###. ....# ....# ####. .....
4 ...#. ..##. .#.#. #..#. ##### ...#. ...#. .....
5 ##### #.... ####. ....# ....# #...# .###. .....
6 .###. #.... #.... ####. #...# #...# .###. .....
7 ##### ....# ...#. ..#.. .#... .#... .#... .....
8 .###. #...# #...# .###. #...# #...# .###. .....
9 .###. #...# #...# .#### ....# ....# .###. .....
: ..... ..#.. ..#.. ..... ..#.. ..#.. ..... .....
; ..... ..#.. ..#.. ..... ..#.. ..#.. .#... .....
< ...#. ..#.. .#... #.... .#... ..#.. ...#. .....
= ..... ..... ##### ..... ##### ..... ..... .....
> .#... ..#.. ...#. ....# ...#. ..#.. .#... .....
? .###. #...# ....# ...#. ..#.. ..... ..#.. .....
@ .###. #...# #.### #.#.# #.### #.... .###. .....
A .###. #...# #...# ##### #...# #...# #...# .....
B ####. #...# #...# ####. #...# #...# ####. .....
C .###. #...# #.... #.... #.... #...# .###. .....
D ####. #...# #...# #...# #...# #...# ####. .....
E ##### #.... #.... ####. #.... #.... ##### .....
F ##### #.... #.... ####. #.... #.... #.... .....
G .###. #...# #.... #.### #...# #...# .#### .....
H #...# #...# #...# ##### #...# #...# #...# .....
I .###. ..#.. ..#.. ..#.. ..#.. ..#.. .###. .....
J ..### ...#. ...#. ...#. ...#. #..#. .##.. .....
K #...# #..#. #.#.. ##... #.#.. #..#. #...# .....
L #.... #.... #.... #.... #.... #.... ##### .....
M #...# ##.## #.#.# #.#.# #...# #...# #...# .....
N #...# ##..# #.#.# #..## #...# #...# #...# .....
O .###. #...# #...# #...# #...# #...# .###. .....
P ####. #...# #...# ####. #.... #.... #.... .....
Q .###. #...# #...# #...# #.#.# #..#. .##.# .....
R ####. #...# #...# ####. #.#.. #..#. #...# .....
S .#### #.... #.... .###. ....# ....# ####. .....
T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#.. .....
U #...# #...# #...# #...# #...# #...# .###. .....
V #...# #...# #...# #...# #...# .#.#. ..#.. .....
W #...# #...# #...# #.#.# #.#.# #.#.# .#.#. .....
X #...# #...# .#.#. ..#.. .#.#. #...# #...# .....
Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#.. .....
Z ##### ....# ...#. ..#.. .#... #.... ##### .....
[ .###. .#... .#... .#... .#... .#... .###. .....
\ #.... .#... .#... ..#.. ...#. ...#. ....# .....
] .###. ...#. ...#. ...#. ...#. ...#. .###. .....
^ ..#.. .#.#. #...# ..... ..... ..... ..... .....
_ ..... ..... ..... ..... ..... ..... ..... #####
` .#... ..#.. ..... ..... ..... ..... ..... .....
a ..... ..... .###. ....# .#### #...# .#### .....
b #.... #.... ####. #...# #...# #...# ####. .....
c ..... ..... .###. #.... #.... #.... .###. .....
d ....# ....# .#### #...# #...# #...# .#### .....
e ..... ..... .###. #...# ##### #.... .###. .....
f ..##. .#... ###.. .#... .#... .#... .#... .....
g ..... ..... .#### #...# #...# .#### ....# .###.
h #.... #.... ####. #...# #...# #...# #...# .....
i ..#.. ..... .##.. ..#.. ..#.. ..#.. .###. .....
j ...#. ..... ..##. ...#. ...#. ...#. #..#. .##..
k #.... #.... #..#. #.#.. ##... #.#.. #..#. .....
l .##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###. .....
m ..... ..... ##.#. #.#.# #.#.# #.#.# #.#.# .....
n ..... ..... ####. #...# #...# #...# #...# .....
o ..... ..... .###. #...# #...# #...# .###. .....
p ..... ..... ####. #...# #...# ####. #.... #....
q ..... ..... .#### #...# #...# .#### ....# ....#
r ..... ..... #.##. ##... #.... #.... #.... .....
s ..... ..... .#### #.... .###. ....# ####. .....
t .#... .#... ###.. .#... .#... .#..# ..##. .....
u ..... ..... #...# #...# #...# #..## .##.# .....
v ..... ..... #...# #...# #...# .#.#. ..#.. .....
w ..... ..... #...# #.#.# #.#.# #.#.# .#.#. .....
x ..... ..... #...# .#.#. ..#.. .#.#. #...# .....
y ..... ..... #...# #...# #...# .#### ....# .###.
z ..... ..... ##### ...#. ..#.. .#... ##### .....
| ..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#.. .....
~ ..... ..... .#... #.#.# ...#. ..... ..... .....
"""


def sprite_blob(sheet, pivot=(0, 0)):
    """TextBase.load: i8 pivotX, i8 pivotY; modules; frames (part counts, parts, box counts, boxes);
    animations (aframe counts, aframes); font header and glyph map; one PNG per palette."""
    out = struct.pack('<bbh', pivot[0], pivot[1], len(sheet.modules))
    for m in sheet.modules:
        out += struct.pack('<hhBB', *m)
    out += struct.pack('<h', len(sheet.frames)) + bytes(len(parts) for parts, boxes in sheet.frames)
    for parts, boxes in sheet.frames:
        for part in parts:
            out += struct.pack('<hhhB', *part)
    out += bytes(len(boxes) for parts, boxes in sheet.frames)
    for parts, boxes in sheet.frames:
        for box in boxes:
            out += struct.pack('<hhBB', *box)
    out += struct.pack('<h', len(sheet.anims)) + bytes(len(a) for a in sheet.anims)
    for anim in sheet.anims:
        for af in anim:
            out += struct.pack('<hBhhB', *af)
    line_height, line_spacing, char_spacing, highlight, glyph_map = sheet.font or (0, 0, 0, 0, [])
    out += struct.pack('<BBbBh', line_height, line_spacing, char_spacing, highlight, len(glyph_map))
    for ch, module in glyph_map:
        out += struct.pack('<hh', ord(ch), module)
    out += struct.pack('<B', len(sheet.palettes))
    for image in sheet.palettes:
        out += struct.pack('<i', len(image)) + image
    return out


class Sheet:
    """Modules are rectangles of one image; each palette is the same image drawn in other colours."""

    def __init__(self, w, h, colours):
        self.colours = colours          # one colour map per palette: name -> 0xRRGGBB
        self.canvases = [Canvas(w, h) for _ in colours]
        self.modules, self.frames, self.anims, self.font = [], [], [], None
        self.x = self.y = self.row = 0
        self.w = w

    def module(self, w, h, paint):
        """Reserves a w x h rectangle, paints it with paint(canvas, x, y, colours), returns its index."""
        if self.x + w > self.w:
            self.x, self.y, self.row = 0, self.y + self.row + 1, 0
        x, y = self.x, self.y
        self.x += w + 1
        self.row = max(self.row, h)
        for canvas, colours in zip(self.canvases, self.colours):
            paint(canvas, x, y, colours)
        self.modules.append((x, y, w, h))
        return len(self.modules) - 1

    def solid(self, w, h, colour, border=None):
        def paint(c, x, y, cols):
            c.rect(x, y, w, h, cols[colour])
            if border:
                c.frame(x, y, w, h, cols[border])
        return self.module(w, h, paint)

    @property
    def palettes(self):
        return [c.png() for c in self.canvases]


def glyph_table():
    table = {}
    for line in FONT_GLYPHS.strip('\n').split('\n'):
        table[line[0]] = line[2:].split()
    return table


def font_sheet():
    # palette 0 banner/highlight colour, 1 dark text for the cream selection bar, 2 normal white text
    colours = [{'ink': 0xFFD040}, {'ink': 0x202020}, {'ink': 0xFFFFFF}]
    sheet = Sheet(96, 64, colours)
    glyph_map = [(' ', sheet.module(3, 8, lambda c, x, y, cols: None))]
    for ch, rows in sorted(glyph_table().items()):
        cols_used = [i for i in range(5) if any(r[i] == '#' for r in rows)]
        left, right = min(cols_used), max(cols_used)

        def paint(c, x, y, cols, rows=rows, left=left, right=right):
            for j, r in enumerate(rows):
                for i in range(left, right + 1):
                    if r[i] == '#':
                        c.rect(x + i - left, y + j, 1, 1, cols['ink'])
        glyph_map.append((ch, sheet.module(right - left + 1, 8, paint)))
    sheet.font = (8, 2, 1, 0, glyph_map)    # line step 10; '{...}' drawn in palette 0
    return sheet


def arrow(direction, w=7, h=4, colour='arrow'):
    """A filled triangle module painter pointing up, down, left or right."""
    def paint(c, x, y, cols):
        if direction in ('up', 'down'):
            for j in range(h):
                k = j if direction == 'up' else h - 1 - j
                c.rect(x + (w // 2) - k, y + j, 2 * k + 1, 1, cols[colour])
        else:
            for i in range(w):
                k = i if direction == 'left' else w - 1 - i
                c.rect(x + i, y + (h // 2) - k, 1, 2 * k + 1, cols[colour])
    return paint


def hud_sheet():
    """sprites[1]: frames 2/3 player icons, 9/10 empty/half energy, 11/12 page arrows;
    anims 0/1 the HUD by difficulty, 2/3 the empty HUD, 5 hint icon, 7/8 menu arrows."""
    colours = [{'main': 0x3060E0, 'alt': 0x30B040, 'edge': 0xFFFFFF, 'full': 0xE03030,
                'empty': 0x404040, 'arrow': 0xFFFFFF, 'hint': 0xFFD040}]
    s = Sheet(128, 64, colours)
    main_icon = s.solid(20, 20, 'main', 'edge')
    alt_icon = s.solid(20, 20, 'alt', 'edge')
    full = s.solid(14, 8, 'full', 'edge')
    empty = s.solid(14, 8, 'empty', 'edge')
    half = s.module(14, 8, lambda c, x, y, cols: (c.rect(x, y, 14, 8, cols['empty']),
                                                  c.rect(x, y, 7, 8, cols['full']), c.frame(x, y, 14, 8, cols['edge'])))
    right = s.module(4, 7, arrow('right', 4, 7))
    left = s.module(4, 7, arrow('left', 4, 7))
    up = s.module(7, 4, arrow('up'))
    down = s.module(7, 4, arrow('down'))
    hint = s.solid(6, 6, 'hint', 'edge')
    body = lambda m, dx=0, dy=0: ([(m, dx, dy, 0)], [])
    frames = [body(main_icon)] * 13
    frames[2], frames[3] = body(main_icon), body(alt_icon)
    frames[9], frames[10] = body(empty), body(half)
    frames[11], frames[12] = body(right, 0, -3), body(left, 0, -3)

    def slots(module, n):
        return ([(module, 22 + 15 * i, 6, 0) for i in range(n)], [])
    frames += [slots(full, 4), slots(full, 3), slots(empty, 4), slots(empty, 3),          # 13-16
               body(hint, 0, -6), body(down, -3, -2), body(up, -3, -2)]                # 17-19
    s.frames = frames
    hold = lambda f: [(f, 0, 0, 0, 0)]
    s.anims = [hold(13), hold(14), hold(15), hold(16), hold(17), hold(17), hold(17), hold(18), hold(19)]
    return s


# Actor states whose frame has an attack box (box 1, altBounds), by sheet: the player's attacks
# (59, 62-64, 75, 220; 236 the second character's 62) on its sheet, the enemies' strikes (10/40, 14, 49, 51, 55, 60: kind 9 deals
# contact damage in 10/40 and 14) on theirs. A box in another sheet's attack state would hit at
# random, so every other state has only the body box.
PLAYER_ATTACKS = {59, 62, 63, 64, 75, 220, 236}
ENEMY_ATTACKS = {10, 14, 40, 49, 51, 55, 60}
ANIMS, FRAMES = 260, 350


def object_sheet(colour, attacks=frozenset()):
    """A plain actor sheet: frame k is a body standing on its origin (12 x 20, box 0 the same);
    frame 2 is also the HUD counter icon, drawn from its top-left corner. Every state code has an
    animation of two ticks-3 frames, so a wait for an animation's end takes 6 ticks."""
    colours = [{'body': colour, 'edge': 0xFFFFFF, 'icon': 0xFFD040, 'hit': 0xFF4040}]
    s = Sheet(64, 32, colours)
    body = s.solid(12, 20, 'body', 'edge')
    icon = s.solid(10, 10, 'icon', 'edge')
    strike = s.solid(10, 6, 'hit')
    stand = ([(body, -6, -20, 0)], [(-6, -20, 12, 20)])
    s.frames = [stand] * FRAMES
    s.frames[2] = ([(icon, 0, 0, 0)], [(0, 0, 10, 10)])
    s.frames.append(([(body, -6, -20, 0), (strike, 6, -16, 0)], [(-6, -20, 12, 20), (6, -16, 10, 6)]))
    s.anims = [[(FRAMES if a in attacks else 0, 3, 0, 0, 0)] * 2 for a in range(ANIMS)]
    return s


def portrait_sheet():
    """Frame 0: the 128 x 128 title picture; frame 1: the 110 x 128 menu background drawn at (9, 0)."""
    colours = [{'sky': 0x5090D0, 'ground': 0x308030, 'panel': 0x326E84, 'edge': 0xFAEABC, 'ink': 0xFFFFFF}]
    s = Sheet(240, 128, colours)
    glyphs = glyph_table()

    def title(c, x, y, cols):
        c.rect(x, y, 128, 96, cols['sky'])
        c.rect(x, y + 96, 128, 32, cols['ground'])
        c.rect(x + 14, y + 20, 100, 36, cols['panel'])
        c.frame(x + 14, y + 20, 100, 36, cols['edge'])
        word = 'TITLE'
        for k, ch in enumerate(word):                  # the word drawn twice as large
            for j, r in enumerate(glyphs[ch]):
                for i, bit in enumerate(r):
                    if bit == '#':
                        c.rect(x + 35 + k * 12 + 2 * i, y + 30 + 2 * j, 2, 2, cols['ink'])

    def menu(c, x, y, cols):
        c.rect(x, y, 110, 128, cols['panel'])
        c.frame(x, y, 110, 128, cols['edge'])
    s.frames = [([(s.module(128, 128, title), 0, 0, 0)], []), ([(s.module(110, 128, menu), 0, 0, 0)], [])]
    return s


TILE = 10    # GameState draws map cells of 10 x 10 px


def tile_sheet(sky, top, fill):
    """Tileset: frame 0 sky, 1 ground top, 2 ground; frames 3-127 repeat the ground."""
    colours = [{'sky': sky, 'top': top, 'fill': fill}]
    s = Sheet(3 * TILE + 3, TILE, colours)
    m_sky = s.solid(TILE, TILE, 'sky')
    m_top = s.module(TILE, TILE, lambda c, x, y, cols: (c.rect(x, y, TILE, TILE, cols['fill']),
                                                        c.rect(x, y, TILE, 3, cols['top'])))
    m_fill = s.solid(TILE, TILE, 'fill')
    s.frames = [([(m, 0, 0, 0)], []) for m in [m_sky, m_top] + [m_fill] * 126]
    return s


# ---------------------------------------------------------------- output
def images():
    logo = Canvas(96, 48)
    logo.rect(0, 0, 96, 48, 0x326E84)
    logo.frame(0, 0, 96, 48, 0xFAEABC)
    logo.rect(16, 16, 64, 16, 0xFAEABC)
    splash = Canvas(96, 48)
    splash.rect(0, 0, 96, 48, 0x202060)
    splash.frame(0, 0, 96, 48, 0xFFFFFF)
    splash.rect(40, 12, 16, 24, 0xFFFFFF)
    new = Canvas(21, 10)
    new.rect(0, 0, 21, 10, 0xE03030)
    new.frame(0, 0, 21, 10, 0xFFFFFF)
    return {'logo.png': logo.png(), 'paramount.png': splash.png(), 'new.png': new.png()}


def level_pack(levels):
    entries = []
    for level in levels:
        collision, tiles = maps()
        entries += [objects(level), collision, tiles]
    return pack(entries)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = images()
    files['1'] = pack([sprite_blob(font_sheet()), sprite_blob(hud_sheet()), sprite_blob(object_sheet(0xA060C0))])
    files['2'] = pack([sprite_blob(portrait_sheet())])
    colours = [0x3060E0, 0x30B040, 0xE08020, 0xC03030, 0x808080, 0x20A0A0, 0xA0A020, 0xE060A0]
    # GameState.getLayer: slot 3 (entry 0) the player, slot 6 (entry 3) the enemies
    attacks = {0: PLAYER_ATTACKS, 3: ENEMY_ATTACKS}
    files['3'] = pack([sprite_blob(object_sheet(c, attacks.get(i, frozenset()))) for i, c in enumerate(colours)])
    files['4'] = level_pack([0, 1, 2])
    files['5'] = level_pack([3, 4])
    files['6'] = pack([text_entry([UI.get(i, UNUSED) for i in range(UI_COUNT)])]
                      + [text_entry(level_text(level)) for level in range(5)])
    files['7'] = pack([sprite_blob(tile_sheet(0x80C0F0, 0x40C040, 0x806040), (TILE // 2, TILE // 2)),
                       sprite_blob(tile_sheet(0x6090C0, 0x30A060, 0x705030), (TILE // 2, TILE // 2)),
                       sprite_blob(tile_sheet(0x90B0E0, 0x50B050, 0x907050), (TILE // 2, TILE // 2))])
    files['8'] = pack(SOUNDS)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
