"""Writes the animation resources /anim/<id> (reader: Frames via Registry.load, whose
reading code is the format). Run from the repository root: python3 tools/gen_anims.py
Figures use the sheets made by tools/gen_art.py (500 hero, 501 elder, 502 monster, 503 box,
504 effect 16x16, 505 merchant: four 24x32 frames across facing down, up, left, right; 503 box:
closed and open 24x24), and 116, the finisher's hint, its digit 3 from image 116; everything
else is a filled rectangle placeholder, one colour per animation and sequence."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Direction order of the code: 0 up, 1 down, 2 left, 3 right. Sheet column per direction.
SHEET_COL = {0: 1, 1: 0, 2: 2, 3: 3}
# Unit step per direction (for reach boxes and offsets).
STEP = {0: (0, -1), 1: (0, 1), 2: (-1, 0), 3: (1, 0)}


class Res:
    """One animation resource: images, parts, sequences of frames."""

    def __init__(self, group, images=()):
        self.group = group
        self.images = list(images)
        self.parts = []
        self.seqs = []

    def image_part(self, img, x, y, w, h):
        self.parts.append((img, x, y, w, h, None))
        return len(self.parts) - 1

    def rect_part(self, w, h, rgb):
        self.parts.append((-1, 0, 0, w, h, rgb))
        return len(self.parts) - 1

    def seq(self, frames):
        """frames: list of (duration, bounds, base, layer, [(part, dx, dy, transform)])."""
        self.seqs.append(frames)
        return len(self.seqs) - 1

    def bytes(self):
        out = struct.pack('>hB', self.group, len(self.images))
        out += b''.join(struct.pack('>h', i) for i in self.images)
        out += struct.pack('>B', len(self.parts))
        for img, x, y, w, h, rgb in self.parts:
            out += struct.pack('>bhhhh', img, x, y, w, h)
            if img == -1:
                out += struct.pack('>i', rgb)
        out += struct.pack('>B', len(self.seqs))
        for frames in self.seqs:
            assert 1 <= len(frames) <= 255
            out += struct.pack('>B', len(frames))
            for dur, bounds, base, layer, layers in frames:
                out += struct.pack('>B', dur)
                out += struct.pack('>12h', *(tuple(bounds) + tuple(base) + tuple(layer)))
                out += struct.pack('>B', len(layers))
                for part, dx, dy, tr in layers:
                    out += struct.pack('>BhhB', part, dx, dy, tr)
        return out


def frame(dur, layers, w=24, h=32, lift=0, reach=None):
    """A frame of a figure standing on its anchor (feet at 0,0); reach extends the hit box."""
    bounds = (-w // 2, -h - lift, w // 2, -lift)
    base = (-8, -4, 8, 0)
    hit = [-w // 2 + 2, -h + 2 - lift, w // 2 - 2, -lift]
    if reach:
        dx, dy, n = reach
        if dx < 0:
            hit[0] -= n
        if dx > 0:
            hit[2] += n
        if dy < 0:
            hit[1] -= n
        if dy > 0:
            hit[3] += n
    return (dur, bounds, base, tuple(hit), layers)


def rect_res(rid, rgb, nseq, w=16, h=16, frames=2, fall=0):
    """A placeholder: one rectangle per sequence, in shades of rgb, blinking (frames > 1) or
    moving fall px per frame (fall != 0, e.g. weather drops)."""
    r = Res(rid)
    for s in range(nseq):
        f = 1.0 - 0.6 * s / max(1, nseq - 1)
        c = (int((rgb >> 16 & 255) * f) << 16) | (int((rgb >> 8 & 255) * f) << 8) | int((rgb & 255) * f)
        p = r.rect_part(w, h, c)
        q = r.rect_part(max(2, w - 4), max(2, h - 4), c ^ 0x404040)
        seq = []
        for k in range(frames):
            dy = k * fall
            L = [(p, -w // 2, -h + dy, 0)]
            if k & 1 and not fall:
                L.append((q, -w // 2 + 2, -h + 2, 0))
            seq.append((3, (-w // 2, -h + dy, w // 2, dy), (-w // 2, -h + dy, w // 2, dy),
                        (-w // 2, -h + dy, w // 2, dy), L))
        r.seq(seq)
    return r


def figure_res(rid, image, states, extra=None):
    """A figure from a 4-frame sheet. states: list of (name, nframes, kind) giving four
    sequences each (one per direction, in direction order), numbered in list order."""
    r = Res(rid, [image])
    body = {d: r.image_part(0, SHEET_COL[d] * 24, 0, 24, 32) for d in range(4)}
    slash = r.rect_part(20, 6, 0xFFF060)
    flash = r.rect_part(24, 4, 0xFF3030)
    sword = r.rect_part(28, 4, 0x60E0FF)
    lying = r.rect_part(32, 12, 0x4060C0)
    big = r.rect_part(44, 10, 0xFFFFFF)
    ring = r.rect_part(48, 48, 0xFF9020)
    for name, n, kind in states:
        for d in range(4):
            sx, sy = STEP[d]
            frames = []
            for k in range(n):
                L = [(body[d], -12, -32, 0)]
                if kind == 'walk':
                    L = [(body[d], -12, -32 - (k & 1), 0)]
                    frames.append(frame(3, L))
                    continue
                if kind == 'attack':
                    if k > 0:
                        L.append((slash, -10 + sx * 18, -18 + sy * 18, 5 if sy else 0))
                    frames.append(frame(3, L, reach=(sx, sy, 20)))
                    continue
                if kind == 'hurt':
                    L.append((flash, -12, -34, 0))
                    frames.append(frame(3, L))
                    continue
                if kind == 'jump':
                    lift = (4, 10, 14, 10, 4, 0)[k % 6]
                    frames.append(frame(2, [(body[d], -12, -32 - lift, 0)], lift=lift))
                    continue
                if kind == 'dead':
                    frames.append(frame(8, [(lying, -16, -12, 0)], 32, 12))
                    continue
                if kind == 'fly':
                    # one tick a cycle: Hero.restartCycle tests at each cycle's end whether the
                    # flight reached its tile, so a longer cycle could fly past it
                    frames.append(frame(1, [(sword, -14, -4, 0), (body[d], -12, -38 - (k & 1), 0)], lift=6))
                    continue
                if kind == 'finisher':
                    L.append((big, -22 + sx * 24, -20 + sy * 24, 0))
                    frames.append(frame(3, L, reach=(sx, sy, 40)))
                    continue
                if kind == 'ultimate':
                    if k > 0:
                        L.insert(0, (ring, -24, -40, 0))
                    frames.append(frame(3, L, 48, 48, reach=(sx, sy, 48)))
                    continue
                frames.append(frame(6, L))
            r.seq(frames)
    if extra:
        extra(r, body, sword)
    return r


# Sequence numbers follow the list order: state i uses sequences 4*i + direction.
HERO_STATES = [('idle', 1, 'idle'), ('walk', 2, 'walk'), ('attack', 3, 'attack'),
               ('hurt', 2, 'hurt'), ('jump', 6, 'jump'), ('dead', 1, 'dead'),
               ('fly', 1, 'fly'), ('finisher', 4, 'finisher'), ('ultimate', 4, 'ultimate'),
               ('attack2', 3, 'attack'), ('attack3', 3, 'attack')]   # steps 2 and 3 of the attack chain
HERO_SEQ = dict((name, 4 * i) for i, (name, _n, _k) in enumerate(HERO_STATES))
HERO_SEQ_COUNT = 50          # BattleCanvas shows the hero's sequence 49 (the flying-sword rider)

MONSTER_STATES = [('idle', 1, 'idle'), ('walk', 2, 'walk'), ('attack', 3, 'attack'),
                  ('hurt', 2, 'hurt'), ('dead', 1, 'dead')]
MONSTER_SEQ = dict((name, 4 * i) for i, (name, _n, _k) in enumerate(MONSTER_STATES))

# Resource ids of the roles (beside the ids the code names).
ELDER, MERCHANT, YAO, BOX, EFFECT = 200, 201, 202, 203, 204


def hero():
    def extra(r, body, sword):
        while len(r.seqs) < HERO_SEQ_COUNT - 1:
            r.seq([frame(6, [(body[1], -12, -32, 0)])])
        r.seq([frame(3, [(sword, -14, -4, 0), (body[0], -12, -38, 0)], lift=6),
               frame(3, [(sword, -14, -4, 0), (body[0], -12, -39, 0)], lift=6)])
    return figure_res(1, 500, HERO_STATES, extra)


def box():
    r = Res(BOX, [503])
    closed = r.image_part(0, 0, 0, 24, 24)
    opened = r.image_part(0, 24, 0, 24, 24)
    r.seq([frame(8, [(closed, -12, -24, 0)], 24, 24)])
    r.seq([frame(8, [(opened, -12, -24, 0)], 24, 24)])
    return r


def effect():
    """Auras and projectiles: sequence 0 small glow, 1 large glow, 2 bolt."""
    r = Res(EFFECT, [504])
    small = r.image_part(0, 0, 0, 16, 16)
    large = r.rect_part(32, 32, 0xA0E0FF)
    bolt = r.rect_part(8, 8, 0xFFFF80)
    r.seq([frame(3, [(small, -8, -24, 0)], 16, 24), frame(3, [(small, -8, -26, 0)], 16, 26)])
    r.seq([frame(3, [(large, -16, -40, 0)], 32, 40), frame(3, [(large, -15, -39, 0)], 32, 40)])
    r.seq([frame(2, [(bolt, -4, -8, 0)], 8, 8)])
    return r


def shadow():
    """94: the mark drawn with every monster (a shadow under its feet)."""
    r = Res(94)
    p = r.rect_part(16, 4, 0x202020)
    r.seq([(4, (-8, -4, 8, 0), (-8, -4, 8, 0), (-8, -4, 8, 0), [(p, -8, -4, 0)])])
    return r


def key3_hint():
    """116: the finisher's hint, the digit 3 (cut from image 116, the count digits, 5 px cells)
    on a red box with its feet on the monster's head."""
    r = Res(116, [116])
    box = r.rect_part(10, 10, 0xC03030)
    three = r.image_part(0, 15, 0, 5, 7)
    b = (-5, -10, 5, 0)
    r.seq([(3, b, b, b, [(box, -5, -10, 0), (three, -2, -9, 0)])])
    return r


def resources():
    res = {
        1: hero(),
        ELDER: figure_res(ELDER, 501, MONSTER_STATES),
        MERCHANT: figure_res(MERCHANT, 505, MONSTER_STATES),
        YAO: figure_res(YAO, 502, MONSTER_STATES),
        # 105: the shooter's boss (sequences 0, 2, 3 used).
        105: figure_res(105, 502, [('idle', 1, 'idle')]),
        BOX: box(),
        EFFECT: effect(),
        94: shadow(),
    }
    # Placeholders by id: (colour, sequences, w, h). Sequence counts cover the highest sequence
    # the code sets (70 uses 7, 126 uses 0..3, 89 uses 0 and 1, 65 uses 0 and 1, 42 uses 1).
    rects = {
        35: (0xFFE040, 2, 8, 10), 36: (0x40C0FF, 2, 60, 16),
        37: (0x80FF80, 2, 40, 20), 38: (0xC080FF, 2, 80, 24), 39: (0xFF80C0, 4, 40, 40),
        42: (0x80FFFF, 2, 40, 40), 44: (0xFFFF80, 8, 10, 10), 52: (0xFFA0A0, 2, 16, 16),
        63: (0xFFFFFF, 2, 12, 12), 65: (0x80C0FF, 2, 28, 8), 70: (0xFFD060, 8, 80, 20),
        71: (0xFFFFFF, 2, 16, 16), 72: (0xE0E0E0, 2, 16, 16), 73: (0xC0C0C0, 2, 16, 16),
        74: (0xA0A0A0, 2, 16, 16), 75: (0x808080, 2, 16, 16), 77: (0xFFFF60, 2, 30, 30),
        87: (0xFFB040, 4, 12, 12), 88: (0xFFFFC0, 2, 12, 12), 89: (0x60A0FF, 2, 60, 8),
        93: (0x60FF60, 2, 20, 20), 96: (0xE0C060, 2, 12, 12), 97: (0xC060E0, 4, 30, 30),
        106: (0xB03030, 2, 120, 30), 108: (0xFFE080, 2, 30, 30), 109: (0x80FF80, 2, 16, 16),
        110: (0x808080, 2, 16, 16), 126: (0x4080FF, 4, 60, 60),
    }
    for rid, (rgb, n, w, h) in rects.items():
        res[rid] = rect_res(rid, rgb, n, w, h)
    # 16: the shooter's shot effects, sequences 1 (4 frames), 13 (2) and 17 (15, a burst)
    res[16] = rect_res(16, 0xFF8040, 18, 24, 24, 15)
    # GameScreen2's own ids: 111 upgrade arrow, 112 upgrade result (0 idle, 1 success, 2 failure,
    # played once), 113 skill-tab glow, 114 mark under the hero, 115 "more" arrow, 116 the
    # finisher's key-3 hint over a marked monster's head (Monster.drawIfVisible, see key3_hint()),
    # 117 hero burst, 118 map effect, 119 menu panel, 120 falling drop (32 frames), 121 rising
    # weather (sequences 0..2), 122 footstep mark (stages 0..4 as frames), 123 trail, 124 path mark.
    res[111] = rect_res(111, 0xFFD040, 2, 16, 12, 4)
    res[112] = rect_res(112, 0x40FF80, 3, 60, 20, 6)
    res[113] = rect_res(113, 0xFFFFA0, 2, 40, 20)
    res[114] = rect_res(114, 0x80FFFF, 2, 20, 6)
    res[115] = rect_res(115, 0xFFFFFF, 2, 10, 8)
    res[116] = key3_hint()
    res[117] = rect_res(117, 0xFFA040, 2, 40, 40, 4)
    res[118] = rect_res(118, 0xA0A0FF, 2, 16, 16)
    res[119] = rect_res(119, 0x406080, 2, 80, 40)
    res[120] = rect_res(120, 0xA0C0FF, 1, 2, 6, 32, 4)
    res[121] = rect_res(121, 0xE0E0FF, 3, 6, 6, 8, -3)
    res[122] = rect_res(122, 0x806040, 1, 8, 4, 5)
    res[123] = rect_res(123, 0xFFFFA0, 1, 10, 10, 4)
    res[124] = rect_res(124, 0x60FF60, 1, 16, 16)
    return res


def main():
    d = os.path.join(OUT, 'anim')
    os.makedirs(d, exist_ok=True)
    for rid, r in sorted(resources().items()):
        with open(os.path.join(d, str(rid)), 'wb') as f:
            f.write(r.bytes())


if __name__ == '__main__':
    main()
