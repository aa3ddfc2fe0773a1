# -*- coding: utf-8 -*-
"""Writes the role files under src/main/resources/role/ and the NPC template table:
/role/1 村长, /role/2 商人, /role/3 山妖 (Role.loadRole; named by template id), /role/role1.dat (Hero.loadRole),
/role/role36.dat (RoleData, boxes), /role/role15,16,17,41,42,43.dat (ItemData, auras),
/role/role50.dat (ItemData, the monster's shot),
/npc.dat (NPC templates, Role.getNpcTemplate). Action-script records follow their reader, Animation.read;
sequence numbers come from tools/gen_anims.py.
Run from the repository root: python3 tools/gen_roles.py"""
import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gen_anims import (HERO_SEQ, HERO_SEQ_COUNT, MONSTER_SEQ, ELDER, MERCHANT, YAO, BOX,  # noqa: E402
                       EFFECT)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
NONE = struct.pack('>b', -1)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def record(res, first_seq, speed=0, steps=1):
    """DataRecord (type 0): resource, stride, 4 x stride sequence ids (direction d uses
    first_seq + d, or first_seq + d + 4 * k for step k), 4 speeds."""
    out = struct.pack('>bhB', 0, res, steps)
    for d in range(4):
        for k in range(steps):
            out += struct.pack('>h', first_seq + d + 4 * k)
    return out + struct.pack('>4h', *([speed] * 4))


def chain_record(res, step_seqs, speed=0):
    """DataRecord whose steps chain (the hero's attack): step k of direction d plays
    step_seqs[k] + d."""
    out = struct.pack('>bhB', 0, res, len(step_seqs))
    for d in range(4):
        for first in step_seqs:
            out += struct.pack('>h', first + d)
    return out + struct.pack('>4h', *([speed] * 4))


def fixed_record(res, seqs, values=(0, 0, 0, 0)):
    """DataRecord with one step whose per-direction sequences are given outright."""
    return struct.pack('>bhB', 0, res, 1) + struct.pack('>4h', *seqs) + struct.pack('>4h', *values)


# ---- Role files (NPCs and monsters) ----

def actor_script(conditions, actions):
    """ActorScript: u8 n conditions (already encoded nodes), u8 n actions (encoded)."""
    return bytes([len(conditions)]) + b''.join(conditions) + bytes([len(actions)]) + b''.join(actions)


def cond_near(range_, min_range):
    return struct.pack('>Bhh', 0, range_, min_range)


def act(kind, payload=b''):
    return bytes([kind]) + payload


def role(name, res, level, exp, gold, move_row, walk_speed, drops=(), states=(), config=(),
         hostile_parts=True):
    seq = MONSTER_SEQ
    out = struct.pack('>h', 0) + utf(name)
    # head = state 1 walk, hand = 2 idle, torso = 4 hurt, leg = 5 hurt, weapon = 7 death
    out += record(res, seq['walk'], walk_speed)
    out += record(res, seq['idle'])
    out += record(res, seq['hurt'])
    out += record(res, seq['hurt'])
    out += record(res, seq['dead'])
    out += struct.pack('>4h', 0, 0, 0, 0)                     # wander area: none
    out += struct.pack('>hBhBhbb', level, 1, exp, 24, gold, move_row, 5)
    # flipped, solid (boss), blocked, enabled, dead (upper layer), hidden (lower layer)
    out += bytes([0, 0, 0, 1, 0, 0])
    out += record(res, seq['hurt'])                           # shield = state 3 (hit)
    out += struct.pack('>h', len(drops))
    for item, chance in drops:
        out += struct.pack('>3h', item, 0, chance)
    out += struct.pack('>h', len(states)) + b''.join(states)
    out += struct.pack('>h', len(config))
    for tag, value in config:
        out += struct.pack('>hh', tag, value)
    return out


# The monster's shot: ItemData role<YAO_SHOT>.dat, launched by ActorScript action 6.
YAO_SHOT = 50


def move_params(attack_id, invincible, bonus, millis):
    """MoveParams: s16 attackId, StatusEffect (type 0 = none), bool invincible, s16 bonus %,
    s32 duration ms."""
    return struct.pack('>hb?hi', attack_id, 0, invincible, bonus, millis)


def yao():
    # State 0: hero within 96 px -> step toward the hero, shoot at it (1 s), wait 0.8 s.
    # State 1: otherwise -> turn a random way and wait 1.5 s.
    chase = actor_script([cond_near(0, 96)],
                         [act(0), act(6, move_params(YAO_SHOT, False, 0, 1000)),
                          act(8, struct.pack('>i', 800))])
    idle = actor_script([], [act(19), act(8, struct.pack('>i', 1500))])
    # money 120 (exp field), drops: hp potion always, strengthening stone half the time;
    # stat row 6 of Monster.statTable (hp 400 + 100 per tier).
    return role(u'山妖', YAO, 1, 120, 1, 6, 2, drops=[(17, 100), (34, 50)], states=[chase, idle])


# ---- Hero ----

def game_event(label, text, value, res, first_seq):
    """GameEvent.readFull: skip, readBase (label, text, priority, kind, valueType 1 + s16,
    empty effect script, posX, posY), pre record, no post, repeatable, not hidden, category,
    StatusEffect type 0, weight, no optional byte."""
    out = struct.pack('>b', 0) + utf(label) + utf(text)
    # effect script: one op 0, attack + value percent while the skill runs (GameEvent.apply/undo)
    out += struct.pack('>BbBhbBhhh', 0, 0, 1, value, 1, 0, value, 0, 0)
    out += record(res, first_seq)
    out += struct.pack('>?', False)
    out += struct.pack('>??b', True, False, 0)
    out += struct.pack('>b', 0)                               # StatusEffect: none
    out += struct.pack('>BB', 0, 0)
    return out


def hero():
    s = HERO_SEQ
    assert HERO_SEQ_COUNT > max(s.values()) + 3
    out = struct.pack('>h', 0)
    stats = [(0, 600), (1, 15), (2, 80), (3, 200), (5, 5), (6, 10), (7, 5)]
    out += struct.pack('>h', len(stats)) + b''.join(struct.pack('>hh', a, b) for a, b in stats)
    # Records by hero state: 0 attack, 1 walk, 2 idle, 3..5 hit, 6 catch (jump), 7 dead,
    # 8 reserve, 9 fly.
    # the attack chains three steps while fire is pressed again (Hero.restartCycle)
    sets = [chain_record(1, (s['attack'], s['attack2'], s['attack3'])), record(1, s['walk'], 6), record(1, s['idle']),
            record(1, s['hurt']), record(1, s['hurt']), record(1, s['hurt']),
            record(1, s['jump'], 10), record(1, s['dead']), record(1, s['idle']),
            record(1, s['fly'], 8)]
    out += struct.pack('>BB', 0, len(sets)) + b''.join(sets)
    out += struct.pack('>?', False)                           # no extra skill
    out += struct.pack('>B', 1) + game_event(u'破空斩', u'对前方敌人造成重击', 200, 1, s['finisher'])
    out += struct.pack('>B', 0)
    out += struct.pack('>B', 1) + game_event(u'万剑归宗', u'怒气满时释放的绝招', 400, 1, s['ultimate'])
    out += struct.pack('>B', 0)                               # no strings
    return out


# ---- Boxes and auras ----

def box_role():
    # First record: the box resource; its table gives the closed sequence (0) for each direction.
    # Second record: the sequence shown once opened (1).
    return struct.pack('>h', 0) + fixed_record(BOX, (0, 0, 0, 0)) + fixed_record(BOX, (1, 1, 1, 1))


def aura(seq, damage, speed=0, multi=True, life=100, shot=True):
    """ItemData: visible, multiUse, fixed, hidden, special, damage % (type), rank, flags,
    StatusEffect, front record (speed x = value 0, speed y = value 2), back record.
    A shot is visible (culled off screen, hits); an aura is not, and stays on the hero (fixed)."""
    out = struct.pack('>h', 0) + bytes([1 if shot else 0, 1 if multi else 0, 0 if shot else 1, 0, 0])
    out += struct.pack('>hHh', damage, life, 0)                 # life in ms (rank = life / 100 frames)
    out += struct.pack('>b', 0)
    out += fixed_record(EFFECT, (seq,) * 4, (speed, 0, speed, 0))
    out += fixed_record(EFFECT, (seq,) * 4, (speed, 0, speed, 0))
    return out


# ---- NPC templates ----

# (id, template name, role file, fixed). A role file is named by its template id, so the
# templates by id (GameState.loadTemplate: "/role/<id>", Monster save/load, SpawnGroup) and by
# name read the same file.
NPCS = [(1, u'村长', '1', False), (2, u'商人', '2', False), (3, u'山妖', '3', False)]


def npc_dat():
    out = struct.pack('>h', len(NPCS))
    for _id, name, rf, fixed in NPCS:
        out += utf(name) + utf(rf) + struct.pack('>?', fixed)
    return out


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def main():
    write('role/1', role(u'村长', ELDER, 1, 0, 0, 6, 1))
    write('role/2', role(u'商人', MERCHANT, 1, 0, 0, 6, 1))
    write('role/3', yao())
    write('role/role1.dat', hero())
    write('role/role36.dat', box_role())
    for n, seq in ((15, 0), (16, 0), (17, 0), (41, 1), (42, 1), (43, 1)):
        # the aura of an artifact (15-17) or treasure (41-43) special attack, 1.5 s (15 frames)
        write('role/role%d.dat' % n, aura(seq, 50, 0, False, 1500, False))
    # Monster shot: bolt sequence, 50 % (damage = attack * 2 * 50 / 100), 4 px per frame, homing
    # (multiUse: WalkSprite.moveToward flies it to the hero, who is hit on its arrival).
    # It lives 5 s (50 frames) at most.
    write('role/role%d.dat' % YAO_SHOT, aura(2, 50, 4, True, 5000))
    write('npc.dat', npc_dat())


if __name__ == '__main__':
    main()
