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
                '跳下坐骑#r下键或8：投网#r5：必杀技#r4、6：快捷道具#r左软键：菜单#r0：关闭成就提示')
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
    """One action: `frames` frames of `ticks` paints, moving dx, dy a paint (or per frame lists),
    with an attack box on the frames in `hits` (one paint long when `once`), followed by the
    action `then` when it ends."""

    def __init__(self, frames=1, ticks=4, dx=0, dy=0, hits=(), once=False, then=0, reach=20):
        self.frames, self.ticks, self.hits, self.once, self.then, self.reach = frames, ticks, hits, once, then, reach
        self.dx = dx if isinstance(dx, list) else [dx] * frames
        self.dy = dy if isinstance(dy, list) else [dy] * frames


class Unit(object):
    """A unit type: its size (the unit box and the body box, origin at the bottom centre), its
    colour, its actions (any action not given holds still for one frame and is followed by
    action 0) and its properties."""

    def __init__(self, w, h, colour, actions=None, params=None, body=None):
        self.w, self.h, self.colour = w, h, colour
        self.actions = actions or {}
        self.params = params or {}
        self.body = body or (-(w // 2), -h, w, h)


def bank(unit):
    """frameData (8-byte action headers from byte 2, then 12-byte frame records) and spriteData
    (3-byte frame table entries from byte 2, then an 8-byte box per image frame) for a unit whose
    image frame 0 is its body and frame 1 the body with its reach."""
    w, h = unit.w, unit.h
    headers, records = b'', b''
    first = 2 + ACTIONS * 8
    bx, by, bw, bh = unit.body
    for a in range(ACTIONS):
        act = unit.actions.get(a, Act())
        headers += struct.pack('<H', first + len(records)) + bytes([0, 0, 0, 0, 0, act.frames])
        for f in range(act.frames):
            hit = f in act.hits
            ticks = 1 if (hit and act.once) else act.ticks
            attack = (w // 2, -h, act.reach, h) if hit else (0, 0, 0, 0)
            records += struct.pack('<bBbbbbBBbbBB', 1 if hit else 0, ticks, act.dx[f], act.dy[f],
                                   attack[0], attack[1], attack[2], attack[3], bx, by, bw, bh)
    frame_data = b'\0\0' + headers + records
    boxes = [(-(w // 2), -h, w, h), (-(w // 2), -h, w + 20, h)]
    table_at = 2 + 3 * len(boxes)
    sprite_data = b'\0\0' + b''.join(struct.pack('<HB', table_at + 8 * i, 0) for i in range(len(boxes)))
    sprite_data += b''.join(struct.pack('<hhhh', *b) for b in boxes)
    return frame_data, sprite_data


def unit_row(unit, bank_index):
    """units.tbl row: bank, unit box, action count, per action (flip kind 0, bank action,
    following action, fallback 0), then the properties"""
    row = [bank_index, -(unit.w // 2), -unit.h, unit.w, unit.h, ACTIONS]
    for a in range(ACTIONS):
        act = unit.actions.get(a, Act())
        row += [0, a, act.then, 0]
    row += [unit.params.get(p, 0) for p in range(PARAMS)]
    return row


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
        fd, sd = bank(unit)
        out += struct.pack('<H', len(fd)) + fd + struct.pack('<H', len(sd)) + sd
        put('/da/b%d.dat' % b, image_set([(unit.w, unit.h), (unit.w + 20, unit.h)], unit.colour))
    put('/data/banks.bin', out)


def hero():
    combo = dict((a, Act(3, 2, dx=1, hits=(1,), then=0)) for a in range(13, 21))
    combo.update((23 + k, Act(1, 1, then=14 + k)) for k in range(7))
    combo.update({
        0: Act(2, 6, then=0),
        1: Act(4, 2, dx=4, then=1),
        2: Act(3, 3, hits=(1,), then=0),
        3: Act(2, 4, then=0),
        6: Act(6, 1, dx=4, dy=[-12, -10, -8, -6, -4, -2], then=0),
        7: Act(2, 2, then=0),
        8: Act(3, 3, then=0),
        9: Act(3, 3, then=0),
        12: Act(4, 3, hits=(2,), once=True, then=0),
        22: Act(20, 3, then=0),
        30: Act(4, 3, then=0),
    })
    return Unit(20, 40, 'blue', combo)


def units():
    table = dict((u, Unit(16, 16, 'white')) for u in range(74))
    table[0] = hero()
    # moving platform: set off by its first parameter once boarded
    table[21] = Unit(48, 8, 'tan', {3: Act(2, 4, then=3)})
    # raft: drifts right and back
    table[11] = Unit(48, 8, 'brown', {0: Act(20, 2, dx=2, then=1), 1: Act(20, 2, dx=-2, then=0)})
    # exit
    table[62] = Unit(24, 48, 'purple')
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


def stages():
    one = Stage(60, 72)
    one.block(1, 2, 16, 17)                         # a solid block behind the start
    one.pit(20, 25)                                 # a gap with the pit at its bottom
    one.unit(1, 20 * 16 + 24, GROUND + 7, 21, 0, 3, (3, 0, 0))
    one.pit(36, 41)
    # The raft's slot must differ from the platform's: both test Hero.ridingIndex alone.
    one.unit(0, 56 * 16, FEET, 62, p=(12, 0, 0))    # exit to the town
    one.unit(0, 36 * 16 + 24, GROUND + 7, 11)       # a raft to jump off
    town = Stage(40, 40)
    town.unit(0, 36 * 16, FEET, 62, p=(22, 0, 0))
    far = Stage(60, 40)
    far.pit(20, 23)
    far.unit(0, 56 * 16, FEET, 62, p=(12, 0, 0))
    return {1: one, 12: town, 22: far}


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
    for n, place in enumerate(['村庄', '山林', '洞窟', '古道', '山顶', '祭坛', '河谷', '荒原', '古城', '仙境']):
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
    put('/data/ai.tbl', short_table([None] * 74))


if __name__ == '__main__':
    write_menu_data()
    write_play_data()
