"""Writes the world files into src/main/resources: /map/<n> (TileMap reader) and /minimap
(GameScreen2 world-map page). Run from the repository root: python3 tools/gen_world.py
Tile sheet image 300 (tools/gen_art.py): cell column 0 grass, 1 wall, 2 water, 3 path,
4 jump mark, 5 exit mark, 6 flight mark, 7 floor, 8 event mark; all in row 0."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

SHEET = 300
# char -> (sheet column, tile type). Types: 3 wall, 4 water, 5+dir jump trigger, 11+dir flight
# (dir 0 up, 1 down, 2 left, 3 right).
LEGEND = {
    '.': (0, 0), '#': (1, 3), '~': (2, 4), 'R': (2, 3), '=': (3, 0), 'J': (4, 5 + 1), '>': (5, 0),
    'E': (6, 11 + 3), 'W': (6, 11 + 2), 'f': (7, 0), '?': (8, 0),
}

# Each map's builder below says what the map holds; scripts place NPCs, monsters,
# boxes and triggers. 'R' is river / pond: wall (type 3) drawn as water, because TileMap blocks
# only type 3 (type 4 'water' is only listed, it does not block).


def grid(w, h, fill):
    rows = [[fill] * w for _ in range(h)]
    for x in range(w):
        rows[0][x] = rows[h - 1][x] = '#'
    for y in range(h):
        rows[y][0] = rows[y][w - 1] = '#'
    return rows


def map1():
    """Map 1 "青云村" (40 x 26, larger than the 480x320 screen so that it scrolls): pond x 11..13 y 14..16; river at x 24 (y 1..6) and y 6 (x 25..28)
    around an island, flight tiles (23,3) facing right and (25,3) facing left; stele trigger mark
    (10,10); exit mark (28,10); a fence x 18..22 at y 17 with the jump tile (20,16) facing down."""
    m = grid(40, 26, '.')
    for x in range(11, 14):
        for y in range(14, 17):
            m[y][x] = 'R'
    for y in range(1, 7):
        m[y][24] = 'R'
    for x in range(25, 29):
        m[6][x] = 'R'
    m[3][23] = 'E'
    m[3][25] = 'W'
    m[10][10] = '?'
    m[10][28] = '>'
    for x in range(18, 23):
        m[17][x] = '#'
    m[16][20] = 'J'
    return [''.join(r) for r in m]


def map2():
    """Map 2 "山洞" (20 x 15): floor; return mark (1,7); purchase-gate trigger mark (12,7)."""
    m = grid(20, 15, 'f')
    m[7][1] = '>'
    m[7][12] = '?'
    return [''.join(r) for r in m]


MAPS = {1: (u'\u9752\u4e91\u6751', map1()), 2: (u'\u5c71\u6d1e', map2())}

# World-map page: nodes (map id, x, y, name) and links (from index, to index, style).
MINIMAP_CELL = (60, 40)
MINIMAP_NODES = [(1, 60, 40, u'\u9752\u4e91\u6751'), (2, 180, 40, u'\u5c71\u6d1e')]
MINIMAP_LINKS = [(0, 1, 0)]


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def map_bytes(name, rows, objects=()):
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows), name
    assert w <= 255 and h <= 255
    out = utf(name) + b'\x00' + bytes([w, h]) + struct.pack('>h', SHEET)
    # Base layer, column-major: x outer, y inner; 3 bytes each (sheet column, sheet row, mode).
    for x in range(w):
        for y in range(h):
            out += bytes([LEGEND[rows[y][x]][0], 0, 0])
    out += struct.pack('>h', SHEET)
    for x in range(w):
        for y in range(h):
            out += b'\xff\xff\x00'
    out += struct.pack('>h', len(objects))
    for anim, seq, tx, ty, layer in objects:
        out += struct.pack('>hhBBb', anim, seq, tx, ty, layer)
    typed = [(x, y, LEGEND[rows[y][x]][1]) for x in range(w) for y in range(h)
             if LEGEND[rows[y][x]][1]]
    assert sum(1 for t in typed if t[2] == 4) <= 20, 'TileMap keeps at most 20 water tiles'
    out += struct.pack('>h', len(typed))
    for x, y, t in typed:
        out += bytes([x, y, t])
    out += b'\x00' + b'\x00'  # skipped byte, animated = false
    return out


def minimap_bytes():
    out = struct.pack('>bb', *MINIMAP_CELL) + struct.pack('>h', len(MINIMAP_NODES))
    for mid, x, y, name in MINIMAP_NODES:
        out += struct.pack('>hhh', mid, x, y) + utf(name)
    out += struct.pack('>h', len(MINIMAP_LINKS))
    for a, b, style in MINIMAP_LINKS:
        out += struct.pack('>hhb', a, b, style)
    return out


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def main():
    for mid, (name, rows) in MAPS.items():
        write('map/%d' % mid, map_bytes(name, rows))
    write('minimap', minimap_bytes())


if __name__ == '__main__':
    main()
