#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: blank placeholder art (one flat colour
per image set), the text tables, the stage maps, the unit and sprite tables and the scripts, in
the layouts the game's readers expect. Run from the project root: python3 tools/gen_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    p = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- primitive encodings
def varshort(v):
    """DataReader.readVarShort"""
    if 0 <= v <= 127:
        return bytes([v])
    m = abs(v)
    assert m < 16384
    return bytes([0x80 | (m & 0x7F), ((m >> 7) & 0x7F) | (0x80 if v < 0 else 0)])


def varint(v):
    """DataReader.readVarInt (short lengths only)"""
    assert v <= 127
    return bytes([v])


def le16(v):
    return struct.pack('<h', v)


def lestr(s):
    b = s.encode('utf-8')
    return struct.pack('<H', len(b)) + b


def text_table(strings):
    """menuword.dat / TextLoader / TextBox.loadTable"""
    return le16(len(strings)) + b''.join(lestr(s) for s in strings)


def short_table(rows):
    """ShortTable.load: a row of n values is stored as n+1, then the values; None is an empty row"""
    out = varshort(len(rows))
    for row in rows:
        row = row or []
        out += varshort(len(row) + 1) + b''.join(varshort(v) for v in row)
    return out


# ---------------------------------------------------------------- art
PALETTE = [(255, 0, 255), (230, 140, 40), (40, 40, 120), (30, 90, 40), (200, 200, 200),
           (60, 160, 220), (200, 50, 50), (240, 220, 60), (120, 80, 40), (150, 60, 200),
           (80, 200, 120), (255, 255, 255), (20, 20, 20), (250, 160, 200), (100, 100, 100),
           (180, 120, 60)]
COLOUR = {name: i for i, name in enumerate(
    ['clear', 'orange', 'navy', 'green', 'grey', 'blue', 'red', 'yellow', 'brown', 'purple',
     'mint', 'white', 'black', 'pink', 'dark', 'tan'])}


def image_set(sizes, colour, outlined=()):
    """ImageSet.load, SEPNG8: every frame one flat colour of palette 0; the frames in `outlined`
    are only a 2-pixel frame around a clear middle"""
    out = struct.pack('<I', 0x190) + varint(6) + b'SEPNG8' + le16(len(sizes))
    for i, (w, h) in enumerate(sizes):
        out += varshort(w) + varshort(h) + b'\x00'
        if i in outlined:
            out += bytes(COLOUR[colour] if x < 2 or y < 2 or x >= w - 2 or y >= h - 2 else 0
                         for y in range(h) for x in range(w))
        else:
            out += bytes([COLOUR[colour]]) * (w * h)
    return out


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\x00' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi(notes):
    """a one-track tune of (note, ticks) pairs"""
    trk = b'\x00\xc0\x00'
    for note, ticks in notes:
        trk += b'\x00\x90' + bytes([note, 80]) + bytes([0x80 | (ticks >> 7), ticks & 0x7F]) + b'\x80' + bytes([note, 0])
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def ui_sizes():
    sizes = [(16, 16)] * 95
    sizes[0] = (232, 30)            # part 0: HUD top
    sizes[1] = sizes[2] = (40, 23)  # parts 1 and 2: soft-key graphics
    sizes[3] = (24, 24)             # part 3: quick slot
    sizes[5] = (170, 200)           # part 5: panel
    sizes[10] = (50, 24)            # part 10: menu row
    sizes[13] = (20, 24)
    for f in (26, 27, 28, 46):
        sizes[f] = (16, 9)
    for f in list(range(57, 68)) + list(range(71, 81)):
        sizes[f] = (6, 8)
    sizes[47] = sizes[48] = (28, 16)
    sizes[56] = (12, 12)
    for f in (68, 69, 70):
        sizes[f] = (8, 6)
    return sizes


def write_menu_data():
    put('/da/pt.plte', bytes([1, len(PALETTE)]) + b''.join(bytes(c) for c in PALETTE))
    for i in range(22):
        put('/da/m%d.dat' % i, image_set([(16, 16)], 'white'))
    put('/da/menu.dat', image_set([(240, 320)], 'navy'))
    put('/da/datu.dat', image_set([(240, 320)], 'green'))
    put('/da/sphinx.dat', image_set([(16, 16)], 'grey'))
    put('/da/ui.dat', image_set(ui_sizes(), 'orange', outlined=(0,)))
    # ui.bin: parts 0-10 (a piece each where the HUD uses one), then panel style 0
    parts = {0: 0, 1: 1, 2: 2, 3: 3, 5: 5, 10: 10}
    out = bytes([11])
    for part in range(11):
        if part in parts:
            out += bytes([1, parts[part]]) + le16(0) + le16(0)
        else:
            out += bytes([0])
    out += bytes([1]) + bytes((40, 40, 120)) + bytes((230, 140, 40))
    put('/ui.bin', out)
    # dong.dat: the intro, one row of one white square
    put('/dong/dong.dat', le16(1) + bytes([1, 0]) + le16(0) + le16(0))
    put('/more.png', png(80, 20, (60, 160, 220)))
    put('/logo/back.png', png(200, 150, (40, 40, 120)))
    splash = {'logo': (120, 60, (230, 140, 40)), '0': (200, 150, (40, 40, 120)), '1': (10, 8, (100, 100, 100)),
              '2': (10, 8, (240, 220, 60)), '3': (40, 12, (200, 200, 200)), '4': (80, 20, (60, 160, 220)),
              '8': (160, 20, (200, 200, 200)), '9': (16, 4, (100, 100, 100)), '10': (30, 16, (80, 200, 120)),
              '11': (30, 16, (200, 50, 50))}
    for name, (w, h, rgb) in splash.items():
        put('/logo/%s.png' % name, png(w, h, rgb))
    put('/mn.mid', midi([(60, 96), (64, 96), (67, 96), (72, 192)]))
    put('/rx.mid', midi([(57, 96), (60, 96), (64, 192)]))
    put('/ry.mid', midi([(50, 96), (53, 96), (57, 192)]))
    words = ['-'] * 17
    words[0] = ('#r操作说明：#r左右键：行走#r中键：攻击，攻击中再按可连击#r上键或2：调查、开宝箱、'
                '跳下坐骑#r下键或8：投网#r右软键：击晕#r5：必杀技#r4、6：快捷道具#r左软键：菜单#r0：关闭成就提示'
                '#r#r捕获妖兽：先用右软键击晕，再投网将它罩住。捕获成功后它会跟随你战斗一段时间。'
                '#r#r攻击妖兽可以积累能量，到达一定次数后必杀技升级。'
                '#r#r打开宝箱和拾取掉落的道具会放进背包，在菜单的背包里使用，或放到快捷栏里。'
                '#r#r合成：在菜单的合成里，用背包里的材料制作道具。'
                '#r#r到达检查点和进入新的关卡时会自动存档。')
    words[13] = ('#r很久以前，妖兽从山中走出，扰乱了村庄的安宁。#r少年背起行囊，'
                 '带着一张捕兽网踏上了旅途。#r他要穿过山林，找回失去的宁静。')
    words[15] = '没有存档，是否开始新游戏？'
    words[16] = '已有存档，开始新游戏将覆盖存档，是否继续？'
    put('/menuword.dat', text_table(words))
    # dj.dat: two flags (the second 0: trial), nine strings, no image
    info = ['', '', '示例发行', '000-00000000', '', '0', '0', '0', 'support@studio.example']
    put('/dj.dat', bytes([0, 0]) + b''.join(lestr(s) for s in info) + le16(0))
    # dj.smc2: the billing points; dj.smt2: vendor, game, action and model ids, then the SMS items
    put('/dj.smc2', bytes([1]) + lestr('dj') + bytes([2, 0]))
    prices = [4, 4, 4, 4, 4, 6, 4, 6, 6]
    put('/dj.smt2', lestr('000') + lestr('000') + lestr('') + lestr('') + bytes([len(OFFERS)])
        + b''.join(lestr(n) + bytes([p]) for n, p in zip(OFFERS, prices)))


# ---------------------------------------------------------------- units and sprite banks
ACTIONS = 40
PARAMS = 15


class Act(object):
    """One action: `frames` frames of `ticks` paints, moving dx, dy a paint (or per-frame lists),
    with an attack box on the frames in `hits` (one paint long when `once`), followed by the action
    `then` when it ends. `images` picks the image of each frame (default: 0, or 1 on hit frames),
    `box` overrides the attack box and `body` the body box ((0, 0, 0, 0) is none)."""

    def __init__(self, frames=1, ticks=4, dx=0, dy=0, hits=(), once=False, then=0, images=None,
                 box=None, body=None, reach=20):
        self.frames, self.hits, self.once, self.then = frames, hits, once, then
        self.ticks = ticks if isinstance(ticks, list) else [ticks] * frames
        self.dx = dx if isinstance(dx, list) else [dx] * frames
        self.dy = dy if isinstance(dy, list) else [dy] * frames
        self.images, self.box, self.body, self.reach = images, box, body, reach


class Unit(object):
    """A unit type: its size and colour, its actions (any action not given holds still for one
    frame and is followed by action 0, or hides an effect) and its properties. The unit box and
    the body box have their origin at the bottom centre; `ubox` widens the unit box."""

    def __init__(self, w, h, colour, actions=None, params=(), count=None, ubox=None):
        self.w, self.h, self.colour = w, h, colour
        self.actions = actions or {}
        self.params = list(params)
        self.count = count or max([40] + [a + 1 for a in self.actions])
        self.body = (-(w // 2), -h, w, h)
        self.ubox = ubox or self.body

    def act(self, a):
        return self.actions.get(a, Act())


def bank(unit):
    """frameData (8-byte action headers from byte 2, then 12-byte frame records) and spriteData
    (3-byte frame table entries from byte 2, then an 8-byte box per image). Image 0 is the body,
    every other image the body with its reach."""
    w, h = unit.w, unit.h
    headers, records = b'', b''
    first = 2 + unit.count * 8
    images = 2
    for a in range(unit.count):
        act = unit.act(a)
        headers += struct.pack('<H', first + len(records)) + bytes([0, 0, 0, 0, 0, act.frames])
        for f in range(act.frames):
            hit = f in act.hits
            ticks = 1 if (hit and act.once) else act.ticks[f]
            attack = (act.box or (w // 2, -h, act.reach, h)) if hit else (0, 0, 0, 0)
            image = act.images[f] if act.images else (1 if hit else 0)
            images = max(images, image + 1)
            records += struct.pack('<bBbbbbBBbbBB', image, ticks, act.dx[f], act.dy[f],
                                   attack[0], attack[1], attack[2], attack[3], *(act.body or unit.body))
    frame_data = b'\0\0' + headers + records
    boxes = [(-(w // 2), -h, w, h)] + [(-(w // 2), -h, w + 20, h)] * (images - 1)
    table_at = 2 + 3 * len(boxes)
    sprite_data = b'\0\0' + b''.join(struct.pack('<HB', table_at + 8 * i, 0) for i in range(len(boxes)))
    sprite_data += b''.join(struct.pack('<hhhh', *b) for b in boxes)
    sizes = [(w, h)] + [(w + 20, h)] * (images - 1)
    return frame_data, sprite_data, sizes


def unit_row(unit, bank_index):
    """units.tbl row: bank, unit box, action count, per action (flip kind 0, bank action,
    following action, fallback 0), then the properties"""
    row = [bank_index] + list(unit.ubox) + [unit.count]
    for a in range(unit.count):
        row += [0, a, unit.act(a).then, 0]
    return row + unit.params


def write_units(units):
    count = max(units) + 1
    rows, banks = [], []
    for u in range(count):
        if u in units:
            rows.append(unit_row(units[u], len(banks)))
            banks.append(units[u])
        else:
            rows.append(None)
    put('/data/units.tbl', short_table(rows))
    out = bytes([len(banks)])
    for b, unit in enumerate(banks):
        fd, sd, sizes = bank(unit)
        out += struct.pack('<H', len(fd)) + fd + struct.pack('<H', len(sd)) + sd
        put('/da/b%d.dat' % b, image_set(sizes, unit.colour))
    put('/data/banks.bin', out)


def hero():
    acts = dict((a, Act(3, 2, dx=1, hits=(1,), then=0)) for a in range(13, 21))
    acts.update((23 + k, Act(1, 1, then=14 + k)) for k in range(7))
    acts.update({
        0: Act(2, 6, then=0),
        1: Act(4, 2, dx=4, then=1),
        2: Act(3, 3, hits=(1,), then=0),
        3: Act(2, 4, dx=[2, 0], then=0),
        6: Act(6, 1, dx=4, dy=[-12, -10, -8, -6, -4, -2], then=0),
        7: Act(2, 2, then=0),
        8: Act(3, 3, dx=-2, then=0),
        9: Act(3, 3, dx=[-3, -3, 0], then=0),
        12: Act(4, 3, hits=(2,), once=True, then=0, reach=8),
        22: Act(22, 3, then=0),
        30: Act(4, 3, hits=(1, 3), once=True, then=0),
    })
    return Unit(20, 40, 'blue', acts)


def enemy(w, h, colour, hp, damage, coins, block, hurt, down, caught, lift, air_hurt, air_fall, throw,
          lying, attack, key_spawn=False, pet=None, wind_up=4):
    """An enemy of the runSpriteAction family, by the action numbers its code uses."""
    acts = {
        0: Act(2, 6, then=0),
        1: Act(4, 3, dx=2, then=1),
        hurt: Act(3, 3, dx=-2, then=0),
        down: Act(4, 3, dx=[-2, -2, 0, 0], then=0),
        wind_up: Act(3, 3, then=0),
        block: Act(3, 3, dx=-1, then=0),
        caught: Act(25, 3, then=0),
        lift: Act(12, 1, dy=-4, then=air_fall),
        air_hurt: Act(2, 3, then=air_fall),
        air_fall: Act(8, 1, dy=6, then=lying),
        throw: Act(8, 1, dx=-6, dy=[-6, -4, -2, 0, 2, 4, 6, 8], then=lying),
        lying: Act(4, 4, then=0),
        attack: Act(4, 3, dx=[0, 1, 1, 0], hits=(2,), once=key_spawn, then=0),
    }
    if pet:
        acts.update(pet)
    return Unit(w, h, colour, acts, params=[hp, hp, damage, 0, coins] + [0] * 7)


def units():
    table = dict((u, Unit(16, 16, 'white')) for u in range(74))
    table[0] = hero()
    # layer 6: the level-1 special bolt
    table[4] = Unit(12, 8, 'yellow', {39: Act(12, 1, dx=8, hits=(3, 7, 11), once=True)})
    # layer 5: scenery drifting round the world
    for u in (8, 9, 17):
        table[u] = Unit(32, 16, 'white', {0: Act(4, 4, dx=-1, then=0)})
    # layer 0: a hazard that falls when the hero passes under it
    table[10] = Unit(16, 16, 'grey', {0: Act(1, 4, then=0), 1: Act(3, 3, then=2), 2: Act(4, 1, dy=6, then=2)},
                     params=[0] * 6)
    # layer 0: rafts, drifting right and back
    for u in (11, 28, 70):
        table[u] = Unit(48, 8, 'brown', {0: Act(20, 2, dx=2, then=1), 1: Act(20, 2, dx=-2, then=0)},
                        params=[0] * 6)
    table[12] = Unit(16, 16, 'green', {1: Act(4, 3, then=0)})
    # layer 1: the moving platform, set off once boarded
    table[21] = Unit(48, 8, 'tan', {3: Act(2, 4, then=3)}, params=[0] * 8)
    table[24] = Unit(16, 16, 'mint', {1: Act(4, 2, dx=3, dy=-3, then=1)})
    # enemies
    pet8 = {8: Act(4, 3, dx=1, hits=(2,), once=True, then=0), 9: Act(2, 1, dy=6, then=9)}
    table[29] = enemy(20, 36, 'red', 40, 10, 2, 6, 2, 3, 7, 10, 11, 12, 13, 14, 5, key_spawn=True, pet=pet8)
    table[65] = enemy(20, 36, 'pink', 40, 8, 2, 6, 2, 3, 7, 10, 11, 12, 13, 14, 5, pet=pet8)
    table[61] = enemy(20, 36, 'purple', 50, 10, 3, 5, 2, 3, 6, 9, 10, 11, 12, 13, 7, key_spawn=True,
                      pet={8: Act(2, 1, dy=6, then=8)})
    table[63] = enemy(20, 36, 'dark', 50, 10, 3, 5, 2, 3, 6, 9, 10, 11, 12, 13, 7, key_spawn=True,
                      pet={8: Act(2, 1, dy=6, then=8)})
    shooter = enemy(24, 36, 'tan', 70, 10, 4, 6, 2, 3, 7, 10, 11, 12, 13, 14, 4)
    shooter.actions[3] = Act(2, 2, then=0)
    shooter.actions[5] = Act(4, 3, hits=(2,), once=True, then=0)
    table[64] = shooter
    table[69] = enemy(20, 36, 'yellow', 50, 10, 3, 7, 2, 3, 8, 11, 12, 13, 14, 15, 5, key_spawn=True)
    table[69].actions[6] = Act(20, 2, dx=6, hits=tuple(range(20)))
    table[60] = Unit(12, 12, 'grey', {0: Act(2, 3, then=0), 1: Act(4, 3, dx=2, then=1), 2: Act(4, 3, dy=-2, then=2),
                                      3: Act(4, 3, dy=2, then=3), 4: Act(3, 3, dx=-2, then=0), 5: Act(3, 3, then=5)},
                     params=[12, 12, 5, 0, 1] + [0] * 7)
    table[68] = Unit(24, 30, 'brown', {0: Act(3, 4, then=0), 1: Act(4, 3, dx=2, then=1), 2: Act(4, 3, dy=-2, then=2),
                                       3: Act(4, 3, dy=2, then=3), 4: Act(3, 3, dx=-2, then=4), 5: Act(4, 3, then=5),
                                       6: Act(4, 3, hits=(2,), then=6), 7: Act(4, 3, hits=(2,), once=True, then=7),
                                       8: Act(25, 3, then=8), 9: Act(4, 3, dx=2, hits=(2,), then=9)},
                     params=[60, 60, 10, 0, 3] + [0] * 7)
    # bosses
    b46 = {0: Act(2, 6, then=0), 1: Act(4, 3, dx=2, then=1), 2: Act(3, 3, dx=-1, then=0), 3: Act(4, 3, then=0),
           4: Act(4, 3, dx=2, hits=(1, 2), once=True, then=0), 5: Act(5, 3, images=[0, 26, 27, 26, 0], then=0),
           6: Act(5, 3, images=[0, 36, 37, 36, 0], then=0), 7: Act(4, 3, hits=(2,), once=True, then=0),
           8: Act(14, 3, then=0), 9: Act(4, 3, hits=(2,), once=True, then=0), 10: Act(4, 6, then=10)}
    table[46] = Unit(32, 56, 'red', b46, params=[300, 300] + [0] * 12, count=17)
    # boss 47 stands in action 8 through its symbol event and falls (14) when 8 ends, so 8 outlasts
    # the event's rounds
    b47 = {0: Act(2, 6, then=0), 1: Act(4, 3, dx=3, then=1), 2: Act(3, 3, dx=-1, then=0),
           3: Act(4, [3, 3, 1, 3], images=[0, 0, 12, 0], then=3), 4: Act(2, 4, then=4),
           5: Act(4, [3, 3, 1, 3], images=[0, 0, 12, 0], then=5), 6: Act(2, 4, then=6),
           7: Act(4, 3, dx=4, hits=(1, 2), images=[0, 1, 12, 0], once=True, then=7), 8: Act(10, 16, then=14),
           10: Act(20, 2, dx=5), 11: Act(20, 2, dx=6, then=11), 12: Act(20, 2, dx=4), 14: Act(4, 6, then=14)}
    table[47] = Unit(32, 56, 'purple', b47, params=[900, 900] + [0] * 12, count=15, ubox=(-18, -56, 36, 56))
    b48 = {0: Act(2, 6, then=0), 1: Act(3, 3, then=0), 2: Act(4, 3, hits=(2,), once=True, then=0),
           3: Act(12, [2] * 10 + [1, 2], hits=(4, 5), images=[0] * 10 + [25, 0], then=0), 4: Act(4, 3, hits=(2,), once=True, then=0),
           5: Act(6, 2)}
    table[48] = Unit(40, 60, 'navy', b48, params=[800, 800] + [0] * 13, count=6)
    # effects (layer 4) and shots (layer 6)
    fx30 = dict((a, Act(3, 2)) for a in range(12))
    fx30[9] = Act(2, 3, then=9)
    fx30[11] = Act(6, 2, hits=(2, 4), once=True)
    table[30] = Unit(24, 24, 'white', fx30)
    table[31] = Unit(16, 16, 'mint', {0: Act(2, 2), 2: Act(2, 3, then=2), 3: Act(22, 3),
                                      4: Act(12, 1, dx=6, dy=2), 5: Act(2, 4, then=5),
                                      6: Act(3, 2, hits=(1,), once=True, box=(-8, -60, 16, 40)),
                                      7: Act(2, 2, then=7), 8: Act(3, 2, hits=(1,), once=True, box=(-8, -16, 16, 16)),
                                      9: Act(3, 2), 10: Act(2, 4, then=10)}, params=[0] * 8)
    table[32] = Unit(16, 32, 'grey')
    table[33] = Unit(16, 48, 'dark', {2: Act(1, 4, then=2, body=(0, 0, 0, 0))}, ubox=(-8, -200, 16, 200))
    table[34] = Unit(16, 8, 'tan', {0: Act(3, 2)})
    table[35] = Unit(12, 12, 'yellow', {0: Act(6, 2, dx=3)}, params=[0] * 6)
    table[36] = Unit(16, 8, 'white', {0: Act(3, 2), 1: Act(3, 2)})
    table[45] = Unit(12, 12, 'yellow', {0: Act(3, 2), 1: Act(3, 2)})
    table[49] = Unit(12, 12, 'white', {0: Act(3, 2)})
    for u in (50, 51, 52, 53):
        table[u] = Unit(16, 32, 'mint', {1: Act(1, 4, then=1)}, params=[0] * 6)
    table[54] = Unit(16, 32, 'white', params=[0] * 6)
    table[55] = Unit(24, 4, 'yellow', {1: Act(1, 4, then=1)}, params=[0] * 9)
    for u in (56, 57):
        table[u] = Unit(20, 16, 'brown', {2: Act(1, 4, then=2, body=(0, 0, 0, 0))}, params=[0] * 6)
    table[62] = Unit(24, 48, 'purple', params=[0] * 6)
    table[66] = Unit(10, 10, 'white', dict((a, Act(1, 4, then=a)) for a in range(10)), count=40)
    table[67] = Unit(8, 8, 'yellow', {0: Act(1, 4, then=0)}, params=[0] * 6)
    table[71] = Unit(16, 16, 'grey', {0: Act(3, 2)})
    table[72] = Unit(12, 12, 'pink', {0: Act(1, 4, then=0)}, params=[0] * 14)
    table[73] = Unit(8, 8, 'red', {0: Act(1, 4, then=0)})
    return table


# ---------------------------------------------------------------- stages
GROUND = 288   # top of the ground rows (rows 18 and 19)
FEET = GROUND - 1


class Stage(object):
    """A stage of `columns` x 20 tiles: ground on rows 18-19, air above."""

    def __init__(self, columns, hero_x):
        self.columns, self.rows = columns, 20
        self.codes = [[0] * columns for _ in range(self.rows)]
        for c in range(columns):
            self.codes[18][c] = self.codes[19][c] = 1
        self.hero = (hero_x, FEET)
        self.units = []

    def block(self, c0, c1, r0, r1, code=2):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.codes[r][c] = code

    def pit(self, c0, c1):
        """a gap in the ground whose bottom row is the pit"""
        self.block(c0, c1, 18, 18, 0)
        self.block(c0, c1, 19, 19, 5)

    def unit(self, layer, x, y, kind, action=0, direction=3, p=(0, 0, 0), ai=None):
        self.units.append((layer, x, y, kind, action, direction, p, ai))

    def data(self):
        out = le16(self.columns) + le16(self.rows) + bytes(c for row in self.codes for c in row)
        out += le16(self.hero[0]) + le16(self.hero[1]) + bytes([len(self.units)])
        for layer, x, y, kind, action, direction, p, ai in self.units:
            out += bytes([layer]) + le16(x) + le16(y) + bytes([kind, action, direction])
            out += struct.pack('<bbb', *p)
            if ai is not None:
                mode_right, mode_left, trigger, travel = ai
                out += struct.pack('<bbb', mode_right, mode_left, trigger) + le16(travel)
        return out


AI = (1, 0, 1, 96)   # an AI unit's reactions: ignore drops, turn at walls, wander, patrol width


def stages():
    """1 the tutorial, 3 the first event and boss, 4 the latching switch, 11 the last bosses,
    12 the town, 22 a stage past the town where drops, achievements and checkpoints count."""
    one = Stage(60, 72)
    one.block(1, 2, 16, 17)                         # a solid block behind the start
    one.pit(20, 25)                                 # a gap with the pit at its bottom
    one.unit(1, 20 * 16 + 24, GROUND + 7, 21, 0, 3, (3, 0, 0))
    one.unit(1, 15 * 16, FEET, 29, 0, 2, ai=AI)     # hits are blocked until a stun strike lands
    one.pit(36, 41)
    # The raft's slot must differ from the platform's: both test Hero.ridingIndex alone.
    one.unit(0, 56 * 16, FEET, 62, p=(3, 0, 0))     # exit to stage 3
    one.unit(0, 36 * 16 + 24, GROUND + 7, 11)       # a raft to jump off
    three = Stage(50, 40)
    three.unit(0, 10 * 16, FEET, 54)                # the sign whose first touch plays "scr4"
    three.unit(0, 46 * 16, FEET, 62, p=(4, 0, 0))
    three.unit(1, 30 * 16, FEET, 46, 0, 2)
    four = Stage(50, 40)
    # the switch reaches under its gate: walking in latches it, backing off and walking in again
    # opens the gate, and a hero who leaves it inside the closing gate is put out beyond it
    four.unit(0, 20 * 16 - 12, FEET, 55, 1, 3, (1, 0, 0))
    four.unit(0, 20 * 16, FEET, 33, 0, 3, (0, 0, 1))
    four.unit(0, 46 * 16, FEET, 62, p=(12, 0, 0))   # on to the town
    four.unit(1, 16 * 16, FEET, 65, 0, 2, ai=AI)
    four.unit(1, 30 * 16, FEET, 64, 0, 2)
    eleven = Stage(60, 40)
    eleven.unit(1, 22 * 16, FEET, 47, 0, 2)
    eleven.unit(1, 44 * 16, FEET, 48, 0, 2)
    eleven.unit(0, 56 * 16, FEET, 62, p=(12, 0, 0))
    town = Stage(40, 40)
    town.unit(0, 1 * 16, FEET, 32)                  # a signpost behind the start (signs are solid)
    town.unit(0, 9 * 16, FEET, 50, 1, 3, (1, 1, 0))  # checkpoint 1 ("the town")
    town.unit(0, 12 * 16, FEET, 56, 0, 3, (0, 0, 0))  # chest 0 holds item 0 and closes again
    town.unit(0, 15 * 16, FEET, 57, 0, 3, (1, 3, 0))  # chest 1 holds item 3 and stays open
    town.unit(0, 20 * 16, FEET, 51, 0, 3, (22, 2, 0))  # teleporter to stage 22 (the forest)
    town.unit(0, 24 * 16, FEET, 52, 0, 3, (1, 3, 0))   # teleporter to stage 1 (the old road)
    town.unit(0, 36 * 16, FEET, 62, p=(11, 0, 0))  # to the bosses' stage, which leads back here
    far = Stage(90, 40)
    far.unit(0, 6 * 16, FEET, 50, 1, 3, (1, 2, 0))  # checkpoint 2 ("the forest")
    far.unit(0, 9 * 16, FEET, 53, 0, 3)             # the way back to the town
    far.unit(0, 16 * 16, FEET - 80, 10)              # falls when the hero passes under it
    far.unit(0, 26 * 16, FEET, 24)                  # scatters when touched
    far.unit(0, 86 * 16, FEET, 62, p=(12, 0, 0))
    far.pit(87, 89)                                 # a drop past the exit, at the end of the stage
    for i, kind in enumerate((29, 61, 63, 65, 69)):
        far.unit(1, (14 + 6 * i) * 16, FEET, kind, 0, 2, ai=AI)
    far.unit(1, 50 * 16, FEET, 64, 0, 2)
    far.unit(1, 56 * 16, FEET, 68, 0, 2)
    return {1: one, 3: three, 4: four, 11: eleven, 12: town, 22: far}


def ai_rows():
    """ai.tbl rows for the enemies that chase the hero (see GameMap.loadTypes)"""
    rows = [None] * 74
    for kind, code, reach, pause, span in ((29, 5, 240, 40, 40), (61, 7, 240, 40, 40), (63, 7, 240, 40, 40),
                                           (65, 5, 240, 30, 40), (69, 5, 360, 60, 160)):
        rows[kind] = [1, 32, 16, -reach // 2, -60, reach, 120, 1, pause, 20, 60, 0, 1, 1, 1, 4,
                      100, 60 if kind != 69 else 90, code, 0, span]
    return rows


# ---------------------------------------------------------------- scripts
def command(number, value):
    """04: queue command `number` with one argument"""
    return bytes([4, number]) + struct.pack('>ii', 4, value)


def script(entries, texts):
    """.stn entry names, .sct entries (big-endian), .str texts, for StageData"""
    names, code, offsets = [], b'', []
    for name, body in entries:
        names.append(name)
        offsets.append(len(code))
        code += body(len(code))
    sct = struct.pack('>bi', 1, len(offsets)) + b''.join(struct.pack('>i', o) for o in offsets)
    sct += b''.join(struct.pack('>i', 0) for _ in offsets) + struct.pack('>ii', 0, len(code)) + code
    return text_table(names), sct, text_table(texts)


def stage_scripts():
    end = b'\xff'
    generic = ('bossend', lambda at: command(1, 0) + end)
    # stage 3: the sign's event holds the enemies and the hero while its message shows, then
    # keeps the hero out of the boss's side until the boss falls
    # Every interaction object of stage 3 plays "scr4" on its first touch; channel variable 0 lets
    # the event run only once, and not at all once the boss has fallen.
    done = bytes([5, 0x0b, 1, 0, 6]) + struct.pack('>i', 1)

    def scr4(at):
        event = done + command(2, 1) + command(1, 1) + command(4, 40 * 16) + command(2, 0)
        test = bytes([5, 5, 0x10, 1, 0, 6]) + struct.pack('>i', 0)
        return test + struct.pack('>i', at + len(test) + 4 + len(event)) + event + end
    bossend3 = ('bossend', lambda at: done + command(1, 0) + command(4, -1) + end)

    def bossend11(at):
        # local 0 = whether boss 48 may act; if it may not yet, this is the first boss: let the
        # second one in, else the stage is won and boss 48 stops
        ask = bytes([5, 0x12, 2, 0, 0, 2]) + struct.pack('>i', 0)
        first = command(1, 1) + command(3, 1) + end
        test_at = at + len(ask)
        test = bytes([5, 5, 0x10, 2, 0, 6]) + struct.pack('>i', 0)
        other = test_at + len(test) + 4 + len(first)
        return ask + test + struct.pack('>i', other) + first + command(1, 0) + command(3, 0) + end
    won = '战斗胜利！#r前方的道路打开了。'
    return {1: script([generic], [won]), 3: script([('scr4', scr4), bossend3], [won, '此处妖气冲天，魔头就在前方！#r击败它才能继续前进。']),
            4: script([generic], [won]), 11: script([('bossend', bossend11)], [won, '封印的大门打开了，#r最后的魔头出现了！']),
            12: script([generic], [won]), 22: script([generic], [won])}


# ---------------------------------------------------------------- HUD texts and items
def hud_texts():
    t = ['-'] * 90
    goals = ['青狼', '妖鼠', '山猫', '小妖', '刀兵', '弓手', '狼人', '石怪', '妖王', '魔将',
             '累计金币', '累计金币', '捕获', '捕获']
    for i, name in enumerate(goals):
        t[4 + i] = '成就：' + name
        t[19 + i] = name + '#r达成目标，能力提升！'
    t[35] = '现在使用没有效果。'
    t[38], t[39], t[40] = '合成', '背包', '商城'
    t[44] = '背包已满，无法拾取。'
    t[52] = '获得成就：'
    t[53] = '获得：'
    t[54] = '前方有妖兽出没，小心行事。'
    t[55] = '这里是村庄的入口。'
    t[57] = '这是你第一次来到这里。'
    t[58] = '个'
    t[65] = '你还有'
    t[66] = '次续命机会。'
    for n, place in enumerate(['村外', '村庄', '山林', '古道', '山顶', '祭坛', '河谷', '荒原', '古城', '仙境']):
        t[67 + n] = place
    t[77] = '#r要前往吗？确认键前往，其他键取消。'
    t[78] = '：已记录到此处。'
    t[80] = '需要：'
    t[81] = '打开菜单可以使用道具。'
    t[84] = '此处无法使用。'
    t[85] = '确定合成吗？'
    return t


ITEMS = ['小还丹', '中还丹', '大还丹', '仙丹', '回城符', '力量丹', '守护丹', '体力丹']
# the SMS offers of dj.smt2, shown in the catalog as items 57-65
OFFERS = ['金币礼包', '神速', '必中', '必捕', '护身', '万两黄金', '五次续命', '技能全开', '进化全开']


def item_rows():
    """item.tbl: applyItem type, name index, 0, price, icon frame"""
    rows, names = [], []
    for i in range(75):
        if i < len(ITEMS):
            names.append(ITEMS[i])
            kind = i
        elif 57 <= i < 57 + len(OFFERS):
            names.append(OFFERS[i - 57])
            kind = 8
        else:
            names.append('材料%d' % i)
            kind = 8
        rows.append([kind, i, 0, 30 + 10 * i, i % 40])
    return rows, names


def write_play_data():
    put('/data/text.dat', text_table(hud_texts()))
    rows, names = item_rows()
    put('/data/item.tbl', short_table(rows))
    put('/data/itemname.dat', text_table(names))
    put('/da/item.dat', image_set([(12, 12)] * 50, 'pink'))
    # recipes: product in column 1, the material count in column 5, (item, amount) pairs after it
    put('/data/recipe.tbl', short_table([[0, 2, 0, 0, 0, 2, 0, 2, 9, 1],
                                         [0, 7, 0, 0, 0, 2, 13, 2, 12, 1],
                                         [0, 3, 0, 0, 0, 1, 48, 3]]))
    # the catalog: the SMS offer in column 0, the item that shows it in column 1
    put('/data/catalog.tbl', short_table([[k, 57 + k, 0, 0, 0, 0] for k in (0, 1, 2, 3, 4, 5, 7, 8)]))
    # the warehouse lists the items a recipe makes
    store = [2, 7, 3]
    put('/data/store.dat', le16(len(store)) + b''.join(le16(i) for i in store))
    write_units(units())
    for n, st in stages().items():
        put('/stage/%d.map' % n, st.data())
    put('/data/ai.tbl', short_table(ai_rows()))
    for n, (stn, sct, texts) in stage_scripts().items():
        put('/script/s%d.stn' % n, stn)
        put('/script/s%d.sct' % n, sct)
        put('/script/s%d.str' % n, texts)


if __name__ == '__main__':
    write_menu_data()
    write_play_data()
