# -*- coding: utf-8 -*-
"""Writes the item template table /item.dat (reader: Frame.loadAll, whose reading code is the format).
Run from the repository root: python3 tools/gen_items.py
Icons are 16x16 cells of /img/300.png (tools/gen_art.py draws them from ICON_CELLS below)."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def effects(*recs):
    """Item effect blob: s16 count ; count x { s16 size (2 + payload) ; s16 type ; payload }.
    A record is (type,) for no payload, (type, s32 value) or (type, bytes payload)."""
    out = struct.pack('>h', len(recs))
    for r in recs:
        if len(r) == 2 and isinstance(r[1], bytes):
            payload = r[1]
        else:
            payload = b''.join(struct.pack('>i', v) for v in r[1:])
        out += struct.pack('>hh', 2 + len(payload), r[0]) + payload
    return out


def leveled(stat, base, levels=10):
    """Type 15, the strengthening levels of a sword (stat 6 attack) or armour (7 defense):
    s8 levels ; per level { s16 len ; s8 ; s16 ; s8 ; s8 n ; n x { s16 size ; s16 type ; s32 } }
    (Item.forEachEffect). Level k gives base + base * (k - 1) / 5; the upgrade page works while
    the item's level is below levels (Item.hasTimeLimit)."""
    body = struct.pack('>b', levels)
    for k in range(levels):
        blk = struct.pack('>bhbb', 0, 0, 0, 1) + struct.pack('>hhi', 6, stat, base + base * k // 5)
        body += struct.pack('>h', len(blk)) + blk
    return (15, body)


# Effect types (Item.java): use 0 +hp, 1 full hp, 2 +mp, 3 full mp, 4 max hp +, 5 max mp +,
# 6 attack +, 7 defense +, 20 full hp and mp, 26 spirit +; equip 6 attack, 7 defense.
# Types: 0 potion, 1 flying sword, 2 armour, 3 treasure, 4 artifact (talisman), 7 quest item,
# (swords 0,1,3..8 + set reward 9; armour 2,10..14 + set reward 16; treasures 118..121 + 126;
# stones 34..38 + 81: the rows GameScreen2's equipment and upgrade pages list)
# 8 material (no bag menu: strengthening stones), 9 other consumable.
# (id, name, description, type, requiredLevel, rarity, icon cell (col,row), price, effects)
ITEMS = [
    (0, u'青锋剑', u'随身的飞剑，攻击力+20', 1, 0, 0, (0, 1), 500, effects(leveled(6, 20))),
    (9, u'沐天神剑', u'集齐飞剑所得的神剑，攻击力+60', 1, 1, 3, (1, 1), 9000, effects(leveled(6, 60))),
    (1, u'赤霄剑', u'飞剑，攻击力+24', 1, 0, 1, (2, 1), 800, effects(leveled(6, 24))),
    (3, u'龙泉剑', u'飞剑，攻击力+28', 1, 0, 1, (3, 1), 1000, effects(leveled(6, 28))),
    (4, u'七星剑', u'飞剑，攻击力+32', 1, 0, 1, (4, 1), 1200, effects(leveled(6, 32))),
    (5, u'巅峰剑', u'飞剑，攻击力+36', 1, 0, 2, (5, 1), 1500, effects(leveled(6, 36))),
    (6, u'紫电剑', u'飞剑，攻击力+40', 1, 0, 2, (6, 1), 1800, effects(leveled(6, 40))),
    (7, u'青冥剑', u'飞剑，攻击力+44', 1, 0, 2, (7, 1), 2100, effects(leveled(6, 44))),
    (8, u'湛卢剑', u'飞剑，攻击力+48', 1, 0, 2, (8, 1), 2500, effects(leveled(6, 48))),
    (2, u'青竹甲', u'青竹编成的仙甲，防御力+10', 2, 0, 0, (0, 2), 800, effects(leveled(7, 10))),
    (16, u'太古玄冥甲', u'集齐六件仙甲所得的神甲，防御力+40', 2, 1, 3, (1, 2), 9000, effects(leveled(7, 40))),
    (10, u'金丝甲', u'仙甲，防御力+12', 2, 0, 1, (2, 2), 1000, effects(leveled(7, 12))),
    (11, u'银鳞甲', u'仙甲，防御力+14', 2, 0, 1, (3, 2), 1200, effects(leveled(7, 14))),
    (12, u'玄铁甲', u'仙甲，防御力+16', 2, 0, 1, (4, 2), 1500, effects(leveled(7, 16))),
    (13, u'紫霞甲', u'仙甲，防御力+18', 2, 0, 2, (5, 2), 1800, effects(leveled(7, 18))),
    (14, u'天蚕甲', u'仙甲，防御力+20', 2, 0, 2, (6, 2), 2100, effects(leveled(7, 20))),
    (17, u'金创药', u'补充生命50', 0, 0, 0, (0, 3), 50, effects((0, 50))),
    (18, u'回气丹', u'补充内力30', 0, 0, 0, (1, 3), 50, effects((2, 30))),
    (19, u'大还丹', u'补充生命200', 0, 0, 1, (2, 3), 200, effects((0, 200))),
    (20, u'九转还魂丹', u'补满生命和内力', 0, 0, 2, (3, 3), 500, effects((20,))),
    (127, u'神水', u'补充灵力', 0, 0, 2, (4, 3), 300, effects((26, 100))),
    (21, u'天机石', u'生命上限+100', 9, 0, 2, (0, 4), 2000, effects((4, 100))),
    (30, u'幻化石', u'内力上限+100', 9, 0, 2, (1, 4), 2000, effects((5, 100))),
    (32, u'力量灵石', u'攻击力+10', 9, 0, 2, (2, 4), 1500, effects((6, 10))),
    (33, u'守护灵石', u'防御力+5', 9, 0, 2, (3, 4), 1500, effects((7, 5))),
    (34, u'强化石', u'强化装备用', 8, 0, 0, (4, 4), 300, effects((6, 5), (7, 3))),
    (35, u'中级强化石', u'强化装备用', 8, 0, 1, (5, 4), 600, effects((6, 10), (7, 5))),
    (36, u'高级强化石', u'强化装备用', 8, 0, 1, (6, 4), 1000, effects((6, 15), (7, 8))),
    (37, u'上品强化石', u'强化装备用', 8, 0, 2, (7, 4), 1500, effects((6, 18), (7, 9))),
    (38, u'顶级强化石', u'强化装备用', 8, 0, 2, (8, 4), 2000, effects((6, 20), (7, 10))),
    (81, u'强化神石', u'强化装备用，必定成功', 8, 0, 3, (9, 4), 5000, effects((6, 30), (7, 15))),
    (80, u'灵珠', u'收集的灵珠', 7, 0, 1, (0, 5), 0, effects()),
    (115, u'半价卡', u'商店半价', 9, 0, 1, (1, 5), 1000, effects()),
    (125, u'补气石', u'补充法宝灵力', 9, 0, 1, (2, 5), 800, effects()),

    (118, u'紫金葫芦', u'法宝，防御力+5', 3, 0, 2, (0, 6), 5000, effects((7, 5))),
    (119, u'照妖镜', u'法宝，攻击力+5', 3, 0, 2, (1, 6), 5000, effects((6, 5))),
    (120, u'聚灵珠', u'法宝，持续消耗内力', 3, 0, 2, (2, 6), 5000, effects((7, 5))),
    (121, u'乾坤袋', u'法宝，攻击力+8', 3, 0, 2, (3, 6), 5000, effects((6, 8))),
    (126, u'灵力宝珠', u'法宝，灵力无限', 3, 0, 3, (4, 6), 9000, effects((7, 10))),
    (122, u'轩辕符', u'神器，攻击力+10', 4, 0, 3, (0, 7), 8000, effects((6, 10))),
    (123, u'伏羲符', u'神器，防御力+10', 4, 0, 3, (1, 7), 8000, effects((7, 10))),
    (124, u'神农符', u'神器，攻击力+5 防御力+5', 4, 0, 3, (2, 7), 8000, effects((6, 5), (7, 5))),
]

# Money drops (ids 1000+) use cell (96, 80) = column 6, row 5.
MONEY_CELL = (6, 5)


def item_dat():
    out = struct.pack('>h', len(ITEMS))
    for iid, name, desc, typ, lvl, rarity, (cx, cy), price, eff in ITEMS:
        out += struct.pack('>h', iid) + utf(name) + utf(desc)
        out += struct.pack('>bhbhhi', typ, lvl, rarity, cx * 16, cy * 16, price)
        out += struct.pack('>h', len(eff)) + eff
    return out


def main():
    with open(os.path.join(OUT, 'item.dat'), 'wb') as f:
        f.write(item_dat())


if __name__ == '__main__':
    main()
