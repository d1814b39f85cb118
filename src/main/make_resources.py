#!/usr/bin/env python3
"""Writes the game's jar resources i, l, p, g0, s, b0, b1 into src/main/resources/.

The art and sounds are blank placeholders. Run from the project root:
    python3 src/main/make_resources.py
"""
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def ints(values):
    return struct.pack(">%di" % len(values), *values)


def utf(text):
    """One string as DataOutputStream.writeUTF writes it (u16 length + modified UTF-8)."""
    out = bytearray()
    for (unit,) in struct.iter_unpack(">H", text.encode("utf-16-be")):
        if 0 < unit < 0x80:
            out.append(unit)
        elif unit < 0x800:
            out += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            out += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return struct.pack(">H", len(out)) + bytes(out)


# ---- Sprites: palette, sizes, colours, variants ---------------------------------------------------

COLOURS = [  # palette entries 1..20 (entry 0 is transparent)
    (16, 24, 64), (24, 32, 80),        # 1, 2: menu background, two dark blues
    (224, 40, 40), (40, 200, 40), (48, 96, 248), (240, 216, 32),  # 3-6: cell colours 1-4
    (248, 152, 152), (160, 248, 160), (152, 184, 248), (248, 240, 160),  # 7-10: same, lighter
    (255, 255, 255), (128, 128, 128),  # 11 white, 12 grey (stone)
    (176, 64, 208), (248, 136, 0),     # 13 purple, 14 orange (creature)
    (16, 16, 16), (128, 80, 32),       # 15 near black, 16 brown (board border)
    (56, 72, 56), (72, 96, 72),        # 17, 18: board floor 0 / 1
    (0, 200, 216), (200, 184, 152),    # 19 cyan, 20 beige
]
WHITE, BLACK = 11, 15
VARIANTS = {32: [1, 2, 3], 61: [4], 62: [4], 63: [4], 65: [4], 93: [4], 94: [4], 95: [1, 2, 3]}


def sprite(sid):
    """(width, height, colour) of sprite id sid; colour 0 marks the one RGBA sprite (26)."""
    fixed = {0: (77, 77, 1), 1: (77, 77, 2), 2: (77, 77, 1), 3: (180, 20, 19), 4: (200, 36, 20),
             5: (160, 24, 19), 6: (200, 10, BLACK), 7: (120, 60, 20), 8: (120, 60, 19),
             21: (8, 8, 20), 26: (15, 15, 0), 31: (15, 15, 12), 32: (15, 15, 13), 33: (15, 15, 14),
             34: (15, 15, BLACK), 35: (17, 3, BLACK), 48: (9, 9, WHITE), 49: (9, 9, 10),
             50: (9, 9, 6), 51: (5, 5, WHITE), 52: (8, 8, 19), 53: (8, 8, 19), 54: (8, 8, 20),
             55: (40, 16, 16), 56: (60, 12, 16), 57: (16, 12, 19), 58: (16, 12, 19),
             59: (30, 20, 16), 92: (8, 2, 20), 93: (26, 17, 20), 94: (7, 7, 20), 95: (8, 6, 20),
             96: (130, 10, BLACK), 107: (3, 12, WHITE)}
    if sid in fixed:
        return fixed[sid]
    if sid in (9, 13, 17, 22):
        return 15, 15, 16                    # board border
    if sid in (10, 11, 14, 15, 18, 19, 23, 24):
        return 15, 15, 17 + (sid in (11, 15, 19, 24))  # floor for layout byte 0 / 1
    if sid in (12, 16, 20, 25):
        return 16, 16, 2                     # band screen background
    if 27 <= sid <= 47:
        return 15, 15, 3 + (sid - (27 if sid <= 30 else 36)) % 4 + 4 * (sid >= 40)  # matched: lighter
    if 61 <= sid <= 67:
        return (20, 20, 19) if sid <= 63 else (12, 12, 20)   # buttons, overlays
    if sid in (68, 69, 70, 74, 75, 76, 80, 81, 82, 86, 87, 88):
        return 15, 15, 19                    # selector arrows
    if 97 <= sid <= 106:
        return 7, 12, WHITE                  # digits
    if 108 <= sid <= 111:
        return 6, 6, 20                      # board box strip and caps
    return 1, 1, WHITE                       # unused ids


def pixels(sid):
    w, h, colour = sprite(sid)
    if colour == 0:                          # row/column highlight: translucent white, B,G,R,A
        return 255, bytes([255, 255, 255, 80]) * (w * h)
    px = bytearray([colour]) * (w * h)
    if 36 <= sid <= 39 or 44 <= sid <= 47:   # marked: white 5x5 centre square
        for y in range(5, 10):
            px[y * w + 5:y * w + 10] = bytes([WHITE]) * 5
    return 0, bytes(px)


def slots():
    """Image slot of each sprite id: ids in order, variants in the slots right after their base."""
    table, slot = [], 0
    for sid in range(112):
        table.append(slot)
        slot += 1 + len(VARIANTS.get(sid, []))
    assert slot == 124
    return table


def make_p():
    rgb565 = [(r >> 3) << 11 | (g >> 2) << 5 | b >> 3 for r, g, b in COLOURS]
    return bytes([1, len(COLOURS) + 1]) + struct.pack(">%dH" % len(rgb565), *rgb565)


def make_g0():
    out = bytearray()
    for sid in range(112):
        w, h, _ = sprite(sid)
        fmt, px = pixels(sid)
        assert len(px) < 16000
        var = VARIANTS.get(sid, [])
        out += struct.pack(">HHB", w, h, fmt) + px + bytes([len(var)]) + bytes(v & 0xFF for v in var)
    return bytes(out)


# ---- Sounds: ids 1..10 Nokia tones, then id 0 a MIDI file ------------------------------------------

def nokia_tone(notes):
    """A Smart Messaging ringing tone (Nokia Sound FORMAT_TONE): one pattern of 1/8 notes."""
    bits = "00000010" + "0100101" + "0"             # 2 commands; ringing-tone-programming, filler
    bits += "0011101" + "001" + "0000"              # sound, basic song, empty title
    bits += "00000001" + "000" + "00" + "0000" + format(1 + len(notes), "08b")  # 1 pattern
    bits += "100" + "01110"                         # tempo instruction
    for note in notes:                              # note (1 = C .. 12 = B), 1/8, no specifier
        bits += "001" + format(note, "04b") + "011" + "00"
    bits += "0" * (-len(bits) % 8) + "00000000"     # filler, command end
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))


def vlq(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, 0x80 | n & 0x7F)
    return bytes(out)


def midi(notes):
    """A format-0 Standard MIDI File, one track of quarter notes (96 ticks each)."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xc0\x00"  # tempo 120 bpm, program 0
    for note in notes:
        track += b"\x00" + bytes([0x90, note, 0x60]) + vlq(96) + bytes([0x80, note, 0x40])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


SOUNDS = {i: nokia_tone([i, i + 2]) for i in range(1, 11)}
SOUNDS[0] = midi([60, 64, 67, 72, 67, 64])
SOUND_ORDER = list(range(1, 11)) + [0]  # group 0 = ids 1..10, group 1 = id 0


def make_s():
    return b"".join(SOUNDS[i] for i in SOUND_ORDER)


# ---- Menus -------------------------------------------------------------------------------------

ACTIONS = [  # (type, param, visibility, label) of entries 0..22
    (3, 0, 2, 11), (3, 0, 0, 12), (1, 1, 0, 14), (1, 3, 0, 16), (0, 0, 2, 0), (2, 1, 0, 7),
    (1, 5, 0, 15), (2, 1, 0, 22), (0, 0, 2, 0), (2, 1, 2, 24), (2, 0, 0, 8), (3, 0, 0, 0),
    (2, 0, 0, 5), (2, 0, 2, 1), (2, 0, 2, 2), (5, 0, 0, 19), (4, 3, 0, 20), (1, 14, 0, 21),
    (1, 17, 0, 13), (0, 0, 2, 0), (3, 0, 0, 13), (0, 0, 2, 0), (0, 0, 2, 0)]
MENUS = {  # menu id: descriptor shorts (type, title, ...)
    0: [0, 0, 7, 0, 1, 20, 6, 2, 3, 5], 1: [0, 14, 2, 15, 16], 2: [0, 17, 5, 10, 2, 3, 11, 5],
    3: [1, 16, 1, 26], 5: [0, 15, 3, 17, 18, 7], 11: [2, 30, 0], 12: [2, 55, 0], 13: [2, 15, 0],
    14: [2, 15, 0], 16: [2, 15, 0], 17: [2, 15, 0]}


def menu_tables():
    descriptors, refs = [], [0] * 18
    for menu, shorts_ in sorted(MENUS.items()):
        refs[menu] = len(descriptors)
        descriptors += shorts_
    return descriptors + [0] * (77 - len(descriptors)), refs


# ---- Resource i ----------------------------------------------------------------------------------

KEYS = [49, 100, 48, 106, 47, 102, 46, 104, 45, 103,  # S[0..9]: up, down, left, right, fire
        49, 100, 48, 106, 45, 103, 44, 45,             # S[10..17]: menu up, down, select
        0, 0, 0, 0, 0,                                 # S[18..22]: never read
        46, 104, 47, 102, 43, 42, 99, 92, 101, 85,     # S[23..32]: next, prev, delete, turns
        45, 103, 44, 45]                               # S[33..36]: confirm/continue
BLOBS = [(0, 0, 51), (0, 51, 11), (0, 62, 40), (0, 102, 40), (0, 142, 40), (1, 0, 100), (1, 100, 100)] \
    + [(1, 200 + 420 * n, 420) for n in range(40)] + [(1, 17000, 420), (1, 17420, 496)]


def make_i():
    types = [1, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2]
    descriptors, refs = menu_tables()
    s = KEYS + [0] * 5 + [0] + [124] * 7 + slots()
    s += [10, 1, 1, 0] + [0, 0, 1, 2, 3, 0, 4, 5, 6, 7, 8]
    s += descriptors + refs + [v for entry in ACTIONS for v in entry]
    assert len(s) == 364
    offsets, pos = [0] * 11, 0
    for i in SOUND_ORDER:
        offsets[i], pos = pos, pos + len(SOUNDS[i])
    durations = [1000] + [300] * 10
    lengths = [len(SOUNDS[i]) for i in range(11)]
    l_ = [0, 0, 0, 0] + offsets + durations + lengths + [v for t in BLOBS for v in t]
    assert len(l_) == 184
    return bytes(types) + shorts(s) + ints(l_)


# ---- Labels l ------------------------------------------------------------------------------------

LABELS = {
    0: "Main menu", 1: "Yes", 2: "No", 3: "%1?", 4: "Select", 5: "Back", 6: "Change", 7: "Exit",
    8: "Resume", 9: "On", 10: "Off", 11: "Continue", 12: "New game", 13: "Time attack",
    14: "Options", 15: "High scores", 16: "Help", 17: "Paused", 18: "Loading", 19: "Sound",
    20: "Tips", 21: "Puzzle", 22: "Reset scores", 23: "OK", 24: "Enable sound", 25: "Delete",
    26: "Push coloured cells into the board so that three or more of one colour touch. Such a "
        "group is marked, and the beam that sweeps the board clears marked groups and scores them."
        "\n\nThe arrow keys or 2, 4, 6 and 8 move the line. 1, 3, * and # or the left soft key "
        "turn it between a row and a column. 5 or Select pushes the two waiting cells in from both "
        "ends of the line. The right soft key pauses the game."
        "\n\nA group of three scores 30 points, four 50, five 75, and bigger groups more. Every "
        "third group in one sweep marks a cell: a marked cell is worth 1000 extra points when it "
        "is cleared."
        "\n\nStones never move and stop a push. From level 20 creatures wander about: push a cell "
        "against one to catch it for 200 points."
        "\n\nA level is cleared when no coloured cell is left, and every second left on the time "
        "bar gives 120 points. When the time runs out, the game is over."
        "\n\nIn time attack, clear every coloured cell before the time bar runs out: each cleared "
        "board winds the clock back and brings a bigger wave. The game ends when the time runs "
        "out or the board is full."
        "\n\nCleared levels can be chosen again from New game. Progress is saved between levels: "
        "Continue goes on from there.",
    30: "Game over", 32: "New high score: %1\nEnter your name", 33: "Your score: %1", 34: "Player",
    38: "%1. %2  %3\n", 39: "%1. %2  %3  %4:%5\n", 40: "OK", 42: "Skip", 45: "Version 1.0",
    46: "Play", 55: "Select level", 56: "%1\nLevel %2\n%3", 57: "Time attack",
    58: "Time is up!\nLevel %1", 59: "Game over\nLevel %1", 60: "Well done!\nAll levels cleared",
    61: "Level %1 cleared!\n\nTime bonus\n\u00190:",  # \u00190: places the counted bonus
    62: "Time is up!\nTime %1:%2", 63: "Board full!\nTime %1:%2",
    65: "Part 1", 66: "Part 2", 67: "Part 3", 68: "Part 4",
    69: "Welcome", 70: "New ground", 71: "New ground", 72: "New ground", 73: "Final level!",
    74: "Marked cells are worth 1000 extra points.",
    75: "Move the line with the arrow keys, then press 5 to push new cells in.",
    76: "Turn the line between a row and a column with 1, 3, * or #.",
    77: "Three or more cells of one colour that touch are cleared by the beam.",
    78: "Creatures wander about. Push a cell at one to catch it.", 79: "Stones never move."}


def make_l():
    return b"".join(utf(LABELS.get(n, "")) for n in range(80))


# ---- Blobs b0, b1 --------------------------------------------------------------------------------

def make_b0():
    keys = [" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]
    chars = "".join(keys).encode("ascii").ljust(51, b"\0")
    starts = [sum(len(k) for k in keys[:n]) for n in range(11)]
    scores = list(range(10000, 0, -1000))
    times = list(range(350, 50, -30))          # 5:50 .. 1:20, seconds printed unpadded
    return chars + bytes(starts) + ints(scores + scores + times)


def level(n):
    """The 105 ints of puzzle level n (1..40): 5 header ints, then 100 cells (index y*10+x).

    Sparse pairs of adjacent same-colour cells (one more cell completes a group of three),
    colours 1..k; marked cells from level 6, stones from level 10, creatures from level 20,
    timed spawns from level 30.
    """
    rnd = random.Random(n)
    k = 2 if n <= 5 else 3 if n <= 15 else 4
    grid = {}                                # (x, y) -> cell value
    free = lambda x, y: 0 <= x < 10 and 0 <= y < 10 and not any(
        grid.get((x + dx, y + dy)) for dx, dy in ((0, 0), (1, 0), (-1, 0), (0, 1), (0, -1)))

    def place(value, shape, step=1):
        """Puts value on the cells of shape at a random spot (x, y multiples of step) that
        touches no other cell, and returns that spot."""
        spots = [(x, y) for y in range(0, 10, step) for x in range(0, 10, step)]
        rnd.shuffle(spots)
        for x, y in spots:
            if all(free(x + dx, y + dy) for dx, dy in shape):
                for dx, dy in shape:
                    grid[x + dx, y + dy] = value
                return x, y
        raise ValueError("level %d is too full" % n)

    for _ in range((n - 2) // 8 if n >= 10 else 0):
        place(5, [(0, 0)], 2)                # stones, on even x and y
    pairs = [place(colour, rnd.choice(([(0, 0), (1, 0)], [(0, 0), (0, 1)])))
             for colour in range(1, k + 1) for _ in range(1 + (n >= 20))]
    for _ in range((n - 10) // 10 if n >= 20 else 0):
        place(6, [(0, 0)])                   # creatures
    for spot in rnd.sample(pairs, (n + 4) // 10 if n >= 6 else 0):
        grid[spot] += 10                     # marked cell (colour + 0xf00 bit in the game)
    cells = [grid.get((x, y), 0) for y in range(10) for x in range(10)]
    spawns = [20, 1000, 1] if n >= 30 else [0, 0, 0]   # from level 30 a new cell every 20 s, sooner each time
    return spawns + [(n - 1) % 2, 120 + (n * 3) % 31] + cells


def make_b1():
    layouts = bytes(100) + bytes((x + y) % 2 for y in range(10) for x in range(10))
    timed = [10, 200, 2, 0, 60] + [0] * 100
    for (x, y), colour in {(4, 4): 1, (5, 4): 2, (4, 5): 3, (5, 5): 4}.items():
        timed[5 + y * 10 + x] = colour
    # 3 waves of 3, 4 and 6 cells (7 random colour, 17 random marked, 5 stone); later waves repeat
    # the last with one more random cell each time.
    waves = [3, 3, 4, 6] + [7, 7, 7] + [7, 7, 7, 17] + [7, 7, 7, 7, 5, 7]
    waves += [0] * (124 - len(waves))
    return layouts + b"".join(ints(level(n)) for n in range(1, 41)) + ints(timed) + ints(waves)


FILES = {"i": make_i, "l": make_l, "p": make_p, "g0": make_g0, "s": make_s, "b0": make_b0, "b1": make_b1}
SIZES = {"i": 1475, "b0": 182, "b1": 17916}

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, make in FILES.items():
        data = make()
        assert SIZES.get(name, len(data)) == len(data), name
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-3s %6d bytes  %s" % (name, len(data), data[:16].hex(" ")))
