"""Writes the placeholder art and the small fixed-format start files into src/main/resources:
/img/<id>.png, /logo.fs + /logo.png, /font.dat, /main.mid, /boss.mid.
Run from the repository root: python3 tools/gen_art.py"""
import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pngtiny import Canvas, FONT  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

WHITE = (255, 255, 255)
BLACK = (0, 0, 0)
RED = (200, 40, 40)
GREEN = (40, 150, 60)
BLUE = (40, 80, 200)
YELLOW = (230, 200, 40)
ORANGE = (230, 130, 30)
PURPLE = (130, 60, 170)
CYAN = (40, 170, 190)
GREY = (110, 110, 110)
BROWN = (130, 80, 40)
DARK = (30, 40, 70)
GOLD = (200, 160, 60)
PINK = (220, 100, 160)


def ink(c):
    """Black text on light colours, white on dark ones."""
    return BLACK if c[0] * 3 + c[1] * 6 + c[2] > 1300 else WHITE


def shade(c, f):
    return tuple(max(0, min(255, int(v * f))) for v in c)


def box(w, h, c, label=None, border=None):
    cv = Canvas(w, h)
    cv.rect(0, 0, w, h, c)
    cv.frame(0, 0, w, h, border or shade(c, 0.5), 1 if min(w, h) < 12 else 2)
    if label:
        cv.text_center(0, 0, w, h, label, ink(c))
    return cv


def disc(w, h, c, label=None):
    cv = Canvas(w, h)
    cv.ellipse(0, 0, w, h, shade(c, 0.5))
    cv.ellipse(2, 2, w - 4, h - 4, c)
    if label:
        cv.text_center(0, 0, w, h, label, ink(c))
    return cv


def cells(cols, rows, cw, ch, c, labels, vary=True):
    """A sheet of cols x rows equal cells, each a solid box with its own shade and label."""
    cv = Canvas(cols * cw, rows * ch)
    n = 0
    for r in range(rows):
        for k in range(cols):
            cc = shade(c, 1.0 - 0.5 * n / max(1, cols * rows - 1)) if vary else c
            cv.rect(k * cw, r * ch, cw, ch, cc)
            cv.frame(k * cw, r * ch, cw, ch, shade(cc, 0.5), 1)
            lab = labels[n] if n < len(labels) else None
            if lab:
                cv.text_center(k * cw, r * ch, cw, ch, lab, ink(cc))
            n += 1
    return cv


def digits(cw, ch, c):
    """Ten digit cells across, 0..9, digits drawn on a transparent ground."""
    cv = Canvas(cw * 10, ch)
    scale = max(1, min((cw - 1) // 3, ch // 5))
    for d in range(10):
        cv.text_center(d * cw, 0, cw, ch, str(d), c, scale)
    return cv


def arrow(w, h, c, pressed=False):
    cv = Canvas(w, h)
    cv.triangle_up(0, 0, w, h, shade(c, 0.5))
    cv.triangle_up(3, 3, w - 6, h - 5, shade(c, 1.4) if pressed else c)
    return cv


def bars(w, c_rows):
    """Horizontal bars: rows of (y, height, colour)."""
    h = max(y + hh for y, hh, _ in c_rows)
    cv = Canvas(w, h)
    for y, hh, cc in c_rows:
        cv.rect(0, y, w, hh, cc)
    return cv


# Every image id the code names, with a shape that fits how its caller cuts and places it.
IMAGES = {
    # Animated-map background (tiled and scrolled).
    4: lambda: cells(2, 2, 32, 32, (40, 90, 170), [], False),
    # Plain button / footer / caption plate; callers draw a word row of 268 (at +25/+26) over it.
    51: lambda: box(90, 40, GOLD),
    52: lambda: box(24, 24, CYAN, 'I'),
    # TouchPad / pipe-scene button and wheel background.
    56: lambda: box(64, 26, GREEN, 'GO'),
    # Title-menu save-slot icon.
    59: lambda: disc(24, 24, ORANGE, 'S'),
    # Pipe cell / wheel pointer.
    64: lambda: box(24, 24, BROWN),
    # Panel edge piece (drawn at the top and mirrored at the bottom).
    71: lambda: box(200, 10, DARK, border=GOLD),
    # Wheel slot ground and selector.
    73: lambda: box(28, 28, (90, 60, 120)),
    77: lambda: frame_img(30, 30, YELLOW),
    # HUD pieces loaded by GameScreen2.initSprites (86, 113..116).
    86: lambda: cells(2, 1, 40, 28, PURPLE, ['MENU', 'SHOP']),
    110: lambda: box(32, 32, GREY, 'WAIT'),
    # Ten digit cells across.
    112: lambda: digits(8, 11, YELLOW),
    113: lambda: arrow(36, 30, BLUE),
    114: lambda: arrow(36, 30, BLUE, True),
    115: lambda: disc(44, 44, RED, 'HIT'),
    # 116: the bag's count digits, ten 5 px cells across (GameScreen2 drawNumberIcon, arrowImage).
    116: lambda: digits(5, 7, WHITE),
    # Pipe puzzle: frame, background, empty cell.
    145: lambda: pipe_ends(),
    147: lambda: pipes(),
    149: lambda: box(24, 24, (50, 50, 50)),
    # Status-page banner.
    157: lambda: box(200, 30, PURPLE, 'STATUS'),
    # Tabs (left, middle, right).
    186: lambda: box(16, 24, BLUE, '<'),
    187: lambda: box(40, 24, BLUE),
    188: lambda: box(16, 24, BLUE, '>'),
    # Status frame, corner, edge.
    189: lambda: box(200, 140, DARK, border=GOLD),
    190: lambda: box(12, 12, GOLD),
    191: lambda: box(12, 12, shade(GOLD, 0.8)),
    # Flying-sword shooter: row, wall, strip, bullet.
    194: lambda: box(480, 16, (70, 70, 90)),
    195: lambda: box(48, 32, GREY),
    196: lambda: box(480, 16, (90, 90, 110)),
    197: lambda: disc(8, 12, CYAN),
    # Window corner ornament, the bottom-left corner as drawn (the frames turn it for the others).
    199: lambda: corner(12, GOLD),
    # Monster marks: four frames across (blocking, solid, shadowed, flipped).
    201: lambda: cells(4, 1, 12, 12, RED, ['!', 'B', '?', 'F']),
    207: lambda: disc(12, 12, PINK),
    # Title-menu side arrow box (mirrored for the right side).
    210: lambda: box(20, 28, GOLD, '<'),
    211: lambda: box(32, 32, GREY),
    212: lambda: box(32, 32, GREY),
    # Title-menu backdrop, drawn bottom-centred first: it covers the whole screen (up to 640x360).
    213: lambda: box(640, 360, (110, 30, 40), 'SWORD'),
    214: lambda: box(32, 32, GREY),
    215: lambda: box(20, 20, CYAN, 'P'),
    216: lambda: box(32, 32, GREY),
    217: lambda: box(32, 32, GREY),
    # Title-menu states, seven rows of 24 px, one per state (with or without a save).
    218: lambda: cells(1, 7, 120, 24, (60, 40, 120),
                      ['NEW', 'CONTINUE', 'MUSIC ON', 'MUSIC OFF', 'HELP', 'ABOUT', 'EXIT']),
    223: lambda: box(16, 16, WHITE),
    # Read only as raw bytes (particle data, unused by the code).
    227: lambda: box(8, 8, GREY),
    226: lambda: box(16, 16, GREY, 'L'),
    234: lambda: box(12, 12, GOLD),
    # World-map legend: 236 marked node, 238 current map / heart.
    236: lambda: disc(14, 14, YELLOW),
    238: lambda: disc(16, 16, RED),
    252: lambda: disc(24, 8, (120, 200, 255)),
    # Title menu: title plate, bottom and top backgrounds.
    263: lambda: box(120, 40, (60, 40, 120)),
    # Title-menu scenery, drawn over the logo at (-90,-70) and (-20,-40): transparent in the
    # middle, hills in the lower corners (264) and a sky band along the top (265).
    264: lambda: hills(),
    265: lambda: sky(),
    # Button words, seven rows: 0 OK (also wheel start), 1 back / give up, 5 send, 6 stop.
    268: lambda: cells(1, 7, 44, 16, (90, 40, 20), ['OK', 'BACK', 'YES', 'NO', 'BUY', 'SEND', 'STOP'],
                       False),
    271: lambda: box(8, 60, GREY),
    272: lambda: box(180, 50, (60, 80, 120)),
    # Store list: nine rows of item words.
    273: lambda: cells(1, 9, 180, 20, (90, 40, 40),
                      ['GOLD SHOP', 'GOLD', 'LEVEL UP', 'DOUBLE EXP', 'DOUBLE GOLD', 'HOLY WATER',
                       'STONES', 'SPIRIT', 'WHEEL'], False),
    274: lambda: box(40, 40, DARK, border=GOLD),
    # Status HUD plate.
    275: lambda: box(60, 64, DARK, border=GOLD),
    276: lambda: digits(7, 9, WHITE),
    # Bars: hp at y 0, mp at y 15, exp at y 25 (each 5 high).
    277: lambda: bars(190, [(0, 5, RED), (15, 5, BLUE), (25, 5, YELLOW)]),
    278: lambda: digits(7, 9, YELLOW),
    279: lambda: cells(2, 1, 60, 20, GREEN, ['HP', 'MP']),
    286: lambda: disc(24, 24, GOLD, 'K'),
    290: lambda: box(180, 84, (90, 40, 40)),
    # Aura talisman icons: three equal columns.
    297: lambda: cells(3, 1, 32, 32, PURPLE, ['A', 'B', 'C']),
    298: lambda: box(16, 12, YELLOW),
    # GameScreen2 (loadButtonImages and the map effects).
    # Status-page sliders: right and left caps, the track; the mission reward cell.
    136: lambda: box(10, 10, GOLD),
    137: lambda: box(10, 10, GOLD),
    138: lambda: box(200, 6, (60, 60, 60)),
    139: lambda: frame_img(30, 30, GOLD),
    140: lambda: glints(),
    141: lambda: disc(40, 20, (235, 235, 245)),
    142: lambda: box(200, 140, DARK, border=GOLD),
    # Corner icon: two halves side by side (first sends the right soft key, second the left).
    144: lambda: cells(2, 1, 44, 28, PURPLE, ['STORE', 'MENU']),
    146: lambda: ring(24, YELLOW),
    # Cancel icon: four quarter frames (normal, pressed, two spare).
    148: lambda: cells(4, 1, 20, 20, RED, ['X', 'X', '', ''], True),
    150: lambda: digits(25, 30, YELLOW),
    151: lambda: box(60, 20, (150, 30, 30), 'DMG'),
    152: lambda: arrow(40, 34, BLUE, True),
    153: lambda: arrow(40, 34, BLUE),
    154: lambda: disc(50, 50, RED, 'HIT'),
    155: lambda: cells(2, 1, 60, 60, ORANGE, ['', 'HIT']),
    # Four square skill buttons.
    156: lambda: cells(4, 1, 40, 40, PURPLE, ['SK1', 'SK2', 'SK3', 'SK4']),
    158: lambda: box(60, 80, DARK, border=GOLD),
    159: lambda: digits(17, 17, WHITE),
    160: lambda: box(60, 26, GOLD),
    161: lambda: box(20, 20, RED, 'X'),
    162: lambda: box(440, 290, (25, 30, 55), border=GOLD),
    163: lambda: box(60, 24, (60, 60, 90)),
    164: lambda: box(440, 30, (60, 40, 30), border=GOLD),
    165: lambda: box(60, 24, (200, 150, 60)),
    166: lambda: box(16, 24, BLUE, '>'),
    # Menu page titles, nine rows: status, bag, upgrade, skills, missions, map, system, buy, sell.
    167: lambda: cells(1, 9, 60, 20, (200, 150, 60), TAB_TITLES, False),
    168: lambda: cells(1, 9, 60, 20, (60, 60, 90), TAB_TITLES, False),
    169: lambda: arrow(16, 16, YELLOW),
    170: lambda: frame_img(30, 30, YELLOW),
    171: lambda: frame_img(30, 30, GOLD),
    172: lambda: box(30, 30, (50, 50, 70)),
    173: lambda: box(40, 40, (50, 50, 70), border=GOLD),
    174: lambda: box(24, 24, (40, 40, 40)),
    175: lambda: box(10, 10, GREEN, 'E'),
    176: lambda: box(80, 100, (40, 50, 80), border=GOLD),
    177: lambda: box(10, 10, GOLD),
    178: lambda: box(120, 24, (150, 30, 30)),
    179: lambda: box(200, 100, DARK, border=GOLD),
    180: lambda: box(110, 8, RED),
    181: lambda: box(120, 8, BLUE),
    # Skill icons: one 20 px square per skill (17 skills, Hero.SKILL_NAMES order).
    182: lambda: cells(17, 1, 20, 20, PURPLE, [str(i) for i in range(17)]),
    # Two 7x7 marks stacked: 0 pointing right, 1 pointing left.
    183: lambda: cells(1, 2, 7, 7, YELLOW, [], True),
    184: lambda: box(60, 24, (60, 60, 90)),
    185: lambda: box(20, 20, CYAN, 'S'),
    # Map tiles (row 0: grass, wall, water, path, jump, exit, flight, floor, event) and item icons.
    300: lambda: tiles(),
}


TAB_TITLES = ['STATUS', 'BAG', 'UPGRADE', 'SKILLS', 'QUESTS', 'MAP', 'SYSTEM', 'BUY', 'SELL']


def hills():
    cv = Canvas(660, 420)
    for x0 in (0, 470):
        cv.triangle_up(x0, 250, 190, 140, (60, 120, 70))
        cv.rect(x0, 389, 190, 31, (50, 100, 60))
    return cv


def corner(n, c):
    cv = Canvas(n, n)
    cv.rect(0, 0, 3, n, c)
    cv.rect(0, n - 3, n, 3, c)
    cv.rect(5, n - 8, 3, 3, c)
    return cv


def sky():
    cv = Canvas(520, 400)
    cv.rect(0, 0, 520, 80, (40, 60, 120))
    cv.rect(0, 80, 520, 6, (90, 120, 190))
    return cv


def glints():
    """140: glint sheet 18x22: an 11x11 star at (0,0), a 7x7 at (0,11), a 3x3 at (7,11)."""
    cv = Canvas(18, 22)
    for x, y, n in ((0, 0, 11), (0, 11, 7), (7, 11, 3)):
        cv.rect(x + n // 2, y, 1, n, WHITE)
        cv.rect(x, y + n // 2, n, 1, WHITE)
        cv.rect(x + n // 2 - n // 6, y + n // 2 - n // 6, n // 3 + 1, n // 3 + 1, YELLOW)
    return cv


def ring(n, c):
    cv = Canvas(n, n)
    cv.ellipse(0, 0, n, n, c)
    cv.ellipse(4, 4, n - 8, n - 8, (0, 0, 0, 0))
    return cv


# Pipe sides per type (MapCell): canUp = top, canDown = bottom, canRight = the col-1 side (left on
# screen), canLeft = the col+1 side (right on screen).
PIPE_SIDES = {1: 'DL', 2: 'UD', 3: 'RD', 4: 'UR', 5: 'UL', 6: 'LR'}


def pipe_piece(cv, x, y, sides, water):
    """A 28x28 cell: plate, and a pipe from the centre to each open side; water fills a marked one."""
    cv.rect(x, y, 28, 28, (110, 85, 55))
    cv.frame(x, y, 28, 28, (70, 50, 30), 1)
    arms = {'U': (9, 0, 10, 19), 'D': (9, 9, 10, 19), 'L': (0, 9, 19, 10), 'R': (9, 9, 19, 10)}
    for side in sides:
        ax, ay, aw, ah = arms[side]
        cv.rect(x + ax, y + ay, aw, ah, (170, 170, 180))
    channels = {'U': (12, 0, 4, 16), 'D': (12, 12, 4, 16), 'L': (0, 12, 16, 4), 'R': (12, 12, 16, 4)}
    for side in sides:
        cx, cy, cw, ch = channels[side]
        cv.rect(x + cx, y + cy, cw, ch, (40, 120, 230) if water else (40, 40, 50))
    return cv


def pipes():
    """147: pipe types 1..6 in 28-px columns; row 0 (y 0) with water (on the chain), row 1 empty."""
    cv = Canvas(6 * 28, 56)
    for t in range(1, 7):
        pipe_piece(cv, (t - 1) * 28, 0, PIPE_SIDES[t], True)
        pipe_piece(cv, (t - 1) * 28, 28, PIPE_SIDES[t], False)
    return cv


def pipe_ends():
    """145: 26x52; (0,26) the start pipe (a tap left, water out to the right), (0,0) the end pipe
    (drain right, empty; shown with water as the start mirrored)."""
    cv = Canvas(26, 52)
    for y, water, tap_x, pipe_x in ((0, False, 17, 0), (26, True, 0, 9)):
        cv.rect(pipe_x, y + 8, 17, 10, (170, 170, 180))
        cv.rect(pipe_x, y + 11, 17, 4, (40, 120, 230) if water else (40, 40, 50))
        cv.rect(tap_x, y + 2, 9, 22, (200, 60, 50))
        cv.frame(tap_x, y + 2, 9, 22, (110, 30, 25), 1)
    return cv


def frame_img(w, h, c):
    cv = Canvas(w, h)
    cv.frame(0, 0, w, h, c, 2)
    return cv


TILES = [((60, 140, 60), ''), ((110, 100, 90), ''), ((40, 90, 200), ''), ((180, 160, 110), ''),
         ((220, 60, 60), '!'), ((240, 220, 60), '>'), ((120, 220, 255), 'F'), ((150, 120, 80), ''),
         ((200, 120, 220), '?')]


# Icon colours by item type (gen_items.py): potion, sword, armour, treasure, artifact, quest,
# material, other.
TYPE_COLOURS = {0: RED, 1: CYAN, 2: GREY, 3: GOLD, 4: PURPLE, 7: GREEN, 8: BROWN, 9: PINK}
ICON_LABELS = {0: 'SW', 9: 'SW', 2: 'AR', 16: 'AR', 17: 'HP', 18: 'MP', 19: 'HP', 20: 'HM', 127: 'SP',
               21: 'H+', 30: 'M+', 32: 'A+', 33: 'D+', 34: 'S1', 35: 'S2', 36: 'S3', 37: 'S4',
               38: 'S5', 81: 'S!', 80: 'Q', 115: '%', 125: 'Q+', 126: 'T5', 118: 'T1', 119: 'T2',
               120: 'T3', 121: 'T4', 122: 'A1', 123: 'A2', 124: 'A3'}


def tiles():
    """Sheet 300: 16x16 cells, 10 across and 8 down. Row 0 holds the map tiles; rows 1..7 the
    item icons at the cells gen_items.py gives each template; (96, 80) is the money icon."""
    import gen_items
    cv = Canvas(160, 128)
    for iid, _n, _d, typ, _l, _r, (cx, cy), _p, _e in gen_items.ITEMS:
        c = TYPE_COLOURS.get(typ, GREY)
        if iid == 18:
            c = BLUE
        cv.rect(cx * 16 + 1, cy * 16 + 1, 14, 14, c)
        cv.frame(cx * 16 + 1, cy * 16 + 1, 14, 14, shade(c, 0.5), 1)
        label = ICON_LABELS.get(iid, {1: 'SW', 2: 'AR', 3: 'T'}.get(typ, '?'))
        cv.text_center(cx * 16, cy * 16, 16, 16, label, ink(c), 1)
    mx, my = gen_items.MONEY_CELL
    cv.ellipse(mx * 16 + 1, my * 16 + 1, 14, 14, YELLOW)
    cv.text_center(mx * 16, my * 16, 16, 16, '$', BLACK, 1)
    for k, (c, lab) in enumerate(TILES):
        cv.rect(k * 16, 0, 16, 16, c)
        if k == 1:
            cv.frame(k * 16, 0, 16, 16, shade(c, 0.6), 2)
            cv.rect(k * 16, 7, 16, 2, shade(c, 0.6))
        elif k == 2:
            cv.rect(k * 16 + 2, 5, 12, 1, shade(c, 1.5))
            cv.rect(k * 16 + 4, 10, 10, 1, shade(c, 1.5))
        elif k == 0:
            cv.put(k * 16 + 4, 4, shade(c, 1.4))
            cv.put(k * 16 + 11, 9, shade(c, 1.4))
        if lab:
            cv.text_center(k * 16, 0, 16, 16, lab, BLACK, 2)
    return cv


def logo():
    cv = box(160, 80, (150, 30, 30), border=GOLD)
    cv.text_center(0, 10, 160, 30, 'SWORD', WHITE, 4)
    cv.text_center(0, 46, 160, 24, 'ARPG', YELLOW, 3)
    return cv


def font_dat():
    """Digits and a few signs as 5x7 narrow glyphs; every other char uses the device font."""
    glyphs = sorted(ch for ch in FONT if ch.isdigit() or ch in '+-/:%')
    nw, nh = 5, 7
    nbytes = (nw * nh + 7) // 8
    ww, wh = 12, 12
    wbytes = (ww * wh + 7) // 8
    out = struct.pack('>hBBhBBhi', len(glyphs), ww, wh - 5, wbytes, nw, nh, nbytes, 0)
    for ch in glyphs:
        # The 3x5 design stretched to 4x7 (middle column and rows 1, 3 doubled), one blank column.
        rows = FONT[ch]
        bits = []
        for r in (0, 1, 1, 2, 3, 3, 4):
            for col in (0, 1, 1, 2):
                bits.append(1 if rows[r] & (4 >> col) else 0)
            bits.append(0)
        data = bytearray(nbytes)
        for i, b in enumerate(bits):
            if b:
                data[i >> 3] |= 0x80 >> (i & 7)
        out += struct.pack('>h', ord(ch)) + bytes(data)
    return out


def vlq(n):
    b = [n & 0x7F]
    n >>= 7
    while n:
        b.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(b)


def midi(notes, program, tempo_us):
    """A format-0 MIDI file: one track, a program change, then the notes (pitch, ticks)."""
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', tempo_us)[1:]
    ev += b'\x00\xc0' + bytes([program])
    for pitch, ticks in notes:
        ev += b'\x00\x90' + bytes([pitch, 96]) + vlq(ticks) + b'\x80' + bytes([pitch, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def main():
    for iid, make in sorted(IMAGES.items()):
        write('img/%d.png' % iid, make().png())
    for iid, (w, h, c, label) in SPRITES.items():
        write('img/%d.png' % iid, sprite_sheet(w, h, c, label).png())
    write('img/503.png', box_sheet().png())
    write('logo.png', logo().png())
    write('logo.fs', b'logo.png')
    write('font.dat', font_dat())
    main_tune = [(60, 96), (64, 96), (67, 96), (72, 192), (67, 96), (64, 96), (60, 192)] * 2
    boss_tune = [(45, 48), (45, 48), (48, 48), (45, 48), (51, 96), (50, 96)] * 3
    write('main.mid', midi(main_tune, 48, 500000))
    write('boss.mid', midi(boss_tune, 30, 400000))


def sprite_sheet(w, h, c, label):
    """A figure sheet: four frames across (facing down, up, left, right), one row."""
    cv = Canvas(w * 4, h)
    for k, lab in enumerate(['D', 'U', 'L', 'R']):
        x = k * w
        cv.ellipse(x + w // 4, 0, w // 2, h // 3, shade(c, 1.3))
        cv.rect(x + w // 5, h // 3, w - 2 * (w // 5), h - h // 3, c)
        cv.frame(x + w // 5, h // 3, w - 2 * (w // 5), h - h // 3, shade(c, 0.5), 1)
        cv.text_center(x, h // 3, w, h - h // 3, label + lab, ink(c), 1)
    return cv


# Figure sheets used by the animation files (tools/gen_anims.py): hero, elder, monster, effect,
# merchant; 503 is the box.
SPRITES = {
    500: (24, 32, BLUE, 'H'), 501: (24, 32, GREEN, 'N'), 502: (24, 32, RED, 'M'),
    504: (16, 16, YELLOW, 'E'), 505: (24, 32, ORANGE, 'S'),
}


def box_sheet():
    """503: treasure box, closed and open, 24x24 each side by side."""
    cv = Canvas(48, 24)
    for k in range(2):
        x = k * 24
        cv.rect(x + 2, 8, 20, 14, BROWN)
        cv.frame(x + 2, 8, 20, 14, GOLD, 2)
        if k == 0:
            cv.rect(x + 2, 4, 20, 6, shade(BROWN, 1.2))
            cv.frame(x + 2, 4, 20, 6, GOLD, 1)
            cv.rect(x + 10, 9, 4, 4, YELLOW)
        else:
            cv.rect(x + 2, 0, 20, 4, shade(BROWN, 1.2))
            cv.rect(x + 5, 10, 14, 4, YELLOW)
    return cv


if __name__ == '__main__':
    main()
