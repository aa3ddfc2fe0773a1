"""Tiny PNG writer and drawing helpers for the placeholder art (no PIL needed)."""
import struct
import zlib

# 3x5 pixel font: each glyph is 5 rows of 3 bits (MSB = left column).
FONT = {
    'A': (2, 5, 7, 5, 5), 'B': (6, 5, 6, 5, 6), 'C': (3, 4, 4, 4, 3), 'D': (6, 5, 5, 5, 6),
    'E': (7, 4, 6, 4, 7), 'F': (7, 4, 6, 4, 4), 'G': (3, 4, 5, 5, 3), 'H': (5, 5, 7, 5, 5),
    'I': (7, 2, 2, 2, 7), 'J': (1, 1, 1, 5, 2), 'K': (5, 5, 6, 5, 5), 'L': (4, 4, 4, 4, 7),
    'M': (5, 7, 7, 5, 5), 'N': (6, 5, 5, 5, 5), 'O': (2, 5, 5, 5, 2), 'P': (6, 5, 6, 4, 4),
    'Q': (2, 5, 5, 6, 3), 'R': (6, 5, 6, 5, 5), 'S': (3, 4, 2, 1, 6), 'T': (7, 2, 2, 2, 2),
    'U': (5, 5, 5, 5, 7), 'V': (5, 5, 5, 5, 2), 'W': (5, 5, 7, 7, 5), 'X': (5, 5, 2, 5, 5),
    'Y': (5, 5, 2, 2, 2), 'Z': (7, 1, 2, 4, 7),
    '0': (7, 5, 5, 5, 7), '1': (2, 6, 2, 2, 7), '2': (6, 1, 2, 4, 7), '3': (6, 1, 2, 1, 6),
    '4': (5, 5, 7, 1, 1), '5': (7, 4, 6, 1, 6), '6': (3, 4, 7, 5, 7), '7': (7, 1, 2, 2, 2),
    '8': (7, 5, 7, 5, 7), '9': (7, 5, 7, 1, 6), '+': (0, 2, 7, 2, 0), '-': (0, 0, 7, 0, 0),
    '/': (1, 1, 2, 4, 4), ':': (0, 2, 0, 2, 0), '%': (5, 1, 2, 4, 5), '!': (2, 2, 2, 0, 2),
    '?': (6, 1, 2, 0, 2), '.': (0, 0, 0, 0, 2), ' ': (0, 0, 0, 0, 0), '<': (1, 2, 4, 2, 1),
    '>': (4, 2, 1, 2, 4), 'x': (0, 5, 2, 5, 0), '$': (3, 6, 2, 3, 6),
}


class Canvas:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [list(fill) for _ in range(w * h)]

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = list(c if len(c) == 4 else tuple(c) + (255,))

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.put(i, j, c)

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c)
        self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c)
        self.rect(x + w - t, y, t, h, c)

    def ellipse(self, x, y, w, h, c):
        cx, cy = x + w / 2.0, y + h / 2.0
        for j in range(y, y + h):
            for i in range(x, x + w):
                dx = (i + 0.5 - cx) / (w / 2.0)
                dy = (j + 0.5 - cy) / (h / 2.0)
                if dx * dx + dy * dy <= 1.0:
                    self.put(i, j, c)

    def triangle_up(self, x, y, w, h, c):
        for j in range(h):
            half = (j + 1) * w / (2.0 * h)
            for i in range(w):
                if abs(i + 0.5 - w / 2.0) <= half:
                    self.put(x + i, y + j, c)

    def text_size(self, s, scale=1):
        return (len(s) * 4 - 1) * scale, 5 * scale

    def text(self, x, y, s, c, scale=1):
        for k, ch in enumerate(s.upper()):
            rows = FONT.get(ch, FONT['?'])
            for r, bits in enumerate(rows):
                for b in range(3):
                    if bits & (4 >> b):
                        self.rect(x + (k * 4 + b) * scale, y + r * scale, scale, scale, c)

    def text_center(self, x, y, w, h, s, c, scale=None):
        if scale is None:
            scale = 2
            while scale > 1 and (self.text_size(s, scale)[0] > w - 2 or 5 * scale > h - 2):
                scale -= 1
        tw, th = self.text_size(s, scale)
        self.text(x + (w - tw) // 2, y + (h - th) // 2, s, c, scale)

    def png(self):
        raw = bytearray()
        for j in range(self.h):
            raw.append(0)
            for i in range(self.w):
                raw.extend(bytes(self.px[j * self.w + i]))

        def chunk(t, d):
            c = struct.pack('>I', len(d)) + t + d
            return c + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
                + chunk(b'IEND', b''))
