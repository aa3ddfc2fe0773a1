#!/usr/bin/env python3
"""Builds the script archive (/out.idx + /out.pkg), /m.mission and /sms.fs in src/main/resources.

Run from the repository root:  python3 tools/mkscripts.py

Scripts: every tools/scripts/<name>.s becomes the archive entry <name>. One event per line:
    <op> <args...>      args are numbers or "strings"; '#' starts a comment
    <label>:            names the next event (for jump / if)
    include <file>      inserts tools/scripts/<file> here (its labels get the file name as prefix)
    if A <op> B else L  op 12: A and B are numbers (constants) or names (variables); jumps to L when false
The binary layout is the one ScriptPlayer, Condition and ValueOperand read:
    s16 eventCount ; eventCount x { s16 size ; s8 opcode ; payload }
Missions and the store's product table are the tables at the end of this file.
"""
import os
import shlex
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
SRC = os.path.join(ROOT, "tools", "scripts")
OUT = os.path.join(ROOT, "src", "main", "resources")


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# name -> (opcode, argument kinds); a kind in [] repeats to the end and gets a count first
# U string, i s32, h s16, b s8, B u8, z bool
OPS = {
    "actor": (2, "U"),          # createActor heroName
    "npc": (3, "UUb"),          # createObject template, name, tier
    "face": (4, "UB"),          # direction 0 up 1 down 2 left 3 right
    "pos": (5, "Uhhz"),         # pixel x, y
    "show": (6, "Uz"),
    "map": (11, "U"),
    "set": (16, "Ui"),
    "add": (17, "Ui"),
    "trigger": (21, "U", "b", "hh"),  # script, then pixel x y pairs
    "npcscript": (22, "UbU"),   # slot 0 talk, 1 on death
    "quests": (23, ""),
    "quest": (25, "h"),
    "call": (27, "UU"),
    "choice": (28, "UU", "b", "U"),
    "end": (29, ""),
    "gain": (30, "zhbb"),       # gain?, item id, count, level
    "box": (32, "UUUUUU"),      # role file, x, y, script1, script2, name
    "scene": (33, "z"),
    "music": (37, "zU"),
    "msg": (45, "Uz"),
    "hostile": (49, "Uz"),
    "shop": (50, "", "h", "h"),
    "exp": (60, "h"),
    "buy": (61, "b"),
    "jump": (75, "L"),
    "text": (79, "iiU"),
    "remove": (80, "U"),
    "mapchange": (85, "h"),
    "chest": (86, "bb"),        # kind 0 pipe 1 wheel 2 shooter, arg
    "target": (88, "UhU"),      # binds a monster (Monster.targetIndex) for the treasure lesson
    "rewards": (100, "hh", "b", "h"),
    "openchest": (101, "z"),
}
CMP = {"==": 0, "!=": 1, "<": 2, "<=": 3, ">": 4, ">=": 5}


def pack(kinds, args, labels):
    out = b""
    for k, a in zip(kinds, args):
        if k == "U":
            out += utf(a)
        elif k == "i":
            out += struct.pack(">i", int(a))
        elif k == "h":
            out += struct.pack(">h", int(a))
        elif k == "b":
            out += struct.pack(">b", int(a))
        elif k == "B":
            out += struct.pack(">B", int(a))
        elif k == "z":
            out += b"\x01" if int(a) else b"\x00"
        elif k == "L":
            out += struct.pack(">h", labels[a])
    return out


def operand(t):
    try:
        return struct.pack(">hi", 0, int(t))
    except ValueError:
        return struct.pack(">h", 1) + utf(t)


def read_lines(name, prefix=""):
    lines = []
    for raw in open(os.path.join(SRC, name), encoding="utf-8"):
        toks = shlex.split(raw, comments=True)
        if not toks:
            continue
        if toks[0] == "include":
            lines += read_lines(toks[1], toks[1] + ".")
            continue
        if prefix:
            toks = [prefix + t if (t.endswith(":") and len(toks) == 1) else t for t in toks]
            if toks[0] in ("jump",):
                toks[1] = prefix + toks[1]
            if toks[0] == "if":
                toks[-1] = prefix + toks[-1]
        lines.append(toks)
    return lines


def assemble(name):
    lines = read_lines(name)
    labels, events = {}, []
    for toks in lines:
        if len(toks) == 1 and toks[0].endswith(":"):
            labels[toks[0][:-1]] = len(events)
        else:
            events.append(toks)
    data = b""
    for toks in events:
        op, args = toks[0], toks[1:]
        if op == "if":
            a, cmp, b, _, target = args
            body = bytes([12]) + operand(a) + struct.pack(">h", CMP[cmp]) + operand(b) + struct.pack(">h", labels[target])
        elif op == "credits":
            # op 55: lines, then coloured spans (start, end, colour): the first line (the text before the first span
            # would keep the background colour) and the last line (the last span must end on the last character),
            # then a dropped short
            text = "".join(args)
            start = len(text) - len(args[-1])
            body = bytes([55]) + struct.pack(">b", len(args)) + b"".join(utf(a) for a in args)
            body += struct.pack(">bhhihhih", 2, 0, len(args[0]) - 1, 0xFFFF00, start, len(text) - 1, 0xFFFF00, 0)
        else:
            spec = OPS[op]
            body = bytes([spec[0]]) + pack(spec[1], args, labels)
            if len(spec) > 2:
                rest = args[len(spec[1]):]
                per = len(spec[3])
                body += pack(spec[2], [len(rest) // per], labels)
                for j in range(0, len(rest), per):
                    body += pack(spec[3], rest[j:j + per], labels)
        data += struct.pack(">h", len(body)) + body
    return struct.pack(">h", len(events)) + data


def build_scripts():
    names = sorted(f[:-2] for f in os.listdir(SRC) if f.endswith(".s"))
    pkg, idx = b"", struct.pack(">h", len(names))
    for n in names:
        blob = assemble(n + ".s")
        idx += utf(n) + struct.pack(">Hi", len(blob), len(pkg))
        pkg += blob
    open(os.path.join(OUT, "out.idx"), "wb").write(idx)
    open(os.path.join(OUT, "out.pkg"), "wb").write(pkg)


# Missions: (type, kind, main, title, description, nextId, rewards, extra)
# rewards: ("gold", n) ("exp", n) ("item", id, count); extra per type:
# 1 kill [(name, count)], 2 talk (npc, var), 3 collect var, 4 group [child missions], 5 timer seconds
# (quest 1's gold pays for the system page's save-anywhere, 20000 in GameScreen2)
MISSIONS = [
    (2, 1, True, "拜见村长", "村长在村子里等你，去和他谈一谈。", 1,
     [("gold", 20000), ("exp", 50)], ("村长", "见过村长")),
    (1, 2, False, "除掉山妖", "山妖常来骚扰村民。除掉两只山妖，村东和东边的山洞里都有。", 1,
     [("gold", 300), ("exp", 100), ("item", 2, 1)], [("山妖", 2)]),
    (3, 3, False, "开启宝箱", "村北有三个宝箱，打开其中一个。", 1,
     [("exp", 80), ("item", 34, 2)], "开过宝箱"),
    (4, 4, False, "村中杂事", "去商人那里看看，再到东边的山洞走一趟。", 1,
     [("gold", 200), ("item", 17, 3)],
     [(2, 41, False, "", "", 1, [], ("商人", "见过商人")),
      (3, 42, False, "", "", 2, [], "到过山洞")]),
    (5, 5, False, "守护村庄", "在村中守候六十秒。", 1,
     [("exp", 100), ("item", 18, 2)], 60),
]


def mission(m):
    mtype, kind, main, title, desc, next_id, rewards, extra = m
    out = struct.pack(">hhhhh", -1, next_id, 0, 0, kind) + (b"\x01" if main else b"\x00")
    out += utf(title) + utf(desc) + utf("") + struct.pack(">i", kind) + struct.pack(">h", len(rewards))
    for r in rewards:
        if r[0] == "gold":
            out += struct.pack(">hi", 0, r[1])
        elif r[0] == "exp":
            out += struct.pack(">hi", 1, r[1])
        else:
            out += struct.pack(">hii", 2, r[1], r[2])
    if mtype == 1:
        out += struct.pack(">h", len(extra)) + b"".join(utf(n) + struct.pack(">h", c) for n, c in extra)
    elif mtype == 2:
        out += utf(extra[0]) + utf(extra[1])
    elif mtype == 3:
        out += utf(extra)
    elif mtype == 4:
        out += struct.pack(">h", len(extra)) + b"".join(struct.pack(">h", c[0]) + mission(c) for c in extra)
    elif mtype == 5:
        out += struct.pack(">h", extra)
    return out


def build_missions():
    data = struct.pack(">h", len(MISSIONS)) + b"".join(struct.pack(">h", m[0]) + mission(m) for m in MISSIONS)
    open(os.path.join(OUT, "m.mission"), "wb").write(data)


# The store's products by pay index (GameMenu.loadRecords): name, full name, hint, price (yuan per message),
# cost (messages). Indexes 1, 3 and 11 are not sold by the store's list but are kept so the indexes line up.
PRODUCTS = [
    ("全部剧情", "开启全部剧情", "开启全部剧情，并获得20000金钱、力量灵石、守护灵石、真元仙丹和强化神石。", 2, 3),
    ("三万金钱", "三万金钱", "获得30000金钱。", 2, 1),
    ("升级礼包", "升级礼包", "连升数级，并获得强化石和金钱。", 2, 2),
    ("礼包", "礼包", "礼包。", 2, 1),
    ("双倍经验", "双倍经验", "打怪获得的经验翻倍，永久有效。", 2, 2),
    ("双倍金钱", "双倍金钱", "打怪获得的金钱翻倍，永久有效。", 2, 2),
    ("神水", "十瓶神水", "获得10瓶神水。", 2, 1),
    ("强化神石", "五块强化神石", "获得5块强化神石。", 2, 1),
    ("究极补气石", "究极补气石", "灵气永不减少，并立即补满。", 2, 2),
    ("龙吟宝剑", "8级龙吟宝剑", "获得8级飞剑龙吟宝剑。", 2, 2),
    ("聚灵珠", "聚灵珠", "获得法宝聚灵珠。", 2, 2),
    ("解除等级限制", "解除等级限制", "解除等级限制，并获得10000金钱。", 2, 2),
    ("随时存盘", "随时存盘", "除了竹筏和boss场景外可以随时存盘。", 2, 1),
    ("原地复活", "原地复活", "原地复活，获得1瓶神水和10000金钱。", 2, 1),
    ("天衍之峰", "8级天衍之峰", "获得8级飞剑天衍之峰。", 2, 2),
    ("七星龙渊剑", "8级七星龙渊剑", "获得8级飞剑七星龙渊剑。", 2, 2),
    ("上古赤霄剑", "8级上古赤霄剑", "获得8级飞剑上古赤霄剑。", 2, 2),
    ("三万金钱", "三万金钱", "获得30000金钱。", 2, 1),
    ("十万金钱", "十万金钱", "获得100000金钱。", 2, 2),
]


def build_sms():
    data = struct.pack(">hh", len(PRODUCTS), 1)
    for name, full, hint, price, cost in PRODUCTS:
        data += utf(name) + utf(full) + utf(hint) + struct.pack(">hh", price, cost) + b"\x00"
    open(os.path.join(OUT, "sms.fs"), "wb").write(data)


if __name__ == "__main__":
    build_scripts()
    build_missions()
    build_sms()
