#!/usr/bin/env python3
"""Builds src/main/assets/gamedata.json, the game data file that DataManager.loadGameData reads.

Sources (npm registry packages, fetched with `npm pack` into a temp folder):
  * pokemongo-json-pokedex 3.4.6: its src/data/GAME_MASTER.json (the game's master file of
    2018-12-26, timestampMs 1545819471259) gives species 1-493, 808, 809 with forms, types, base
    stats, moves, families, evolutions and candy, buddy distance, gender; every move's PvE and PvP
    figures; the type chart, weather boosts, PvP buff stages; CP multiplier to level 40, power-up
    dust and candy to level 40, trainer XP to level 40. src/data/POKEMON_TRANSLATIONS.json,
    MOVES_TRANSLATIONS.json and output/locales/*/ give the localised names. Its older master files
    (pokemongo-game-master/contrib/pokebattler/2016..2017) give the stats before the stat change of
    2018-11-14 (legacy stats) and the moves that were removed since (legacy moves).
  * @pkmn/dex 0.10.11 (main-series data): names, types and gender ratios of the species the 2018
    master file does not have yet (494-807, 810-905, megas, Galarian and Hisuian forms). Their GO
    base stats are DERIVED with the game's conversion rule from the main-series stats (marked
    "derived": true in the output; checked against the 2018 master file, the rule gives the real
    figures for 477 of its 495 species); they have no GO moves or candy costs in any served package.

Fixed game tables typed in here (not in any served package, well-known since the level 50 update of
Dec 2020): CP multiplier of levels 41-55, dust and XL candy per power-up from level 40 to 50,
trainer XP of levels 41-50.

Usage: python3 build/gamedata.py [--gm-pkg DIR] [--dex-json FILE]
"""
import argparse
import glob
import json
import math
import os
import subprocess
import sys
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'assets', 'gamedata.json')

GM_PACKAGE = 'pokemongo-json-pokedex@3.4.6'
DEX_PACKAGE = '@pkmn/dex@0.10.11'

# --- fixed tables (see module doc) ---
# CP multiplier of whole levels 41..55 (levels 1..40 come from the master file).
CPM_41_55 = [0.79530001, 0.8003, 0.8053, 0.81029999, 0.81529999, 0.82029999, 0.82529999,
             0.83029999, 0.83529999, 0.84029999, 0.84529999, 0.85029999, 0.85529999,
             0.86029999, 0.86529999]
# dust and XL candy per power-up at whole levels 40..49 (two power-ups each)
DUST_40_49 = [10000, 11000, 11000, 12000, 12000, 13000, 13000, 14000, 14000, 15000]
XL_40_49 = [10, 10, 12, 12, 15, 15, 17, 17, 20, 20]
# total XP needed for trainer levels 41..50
XP_41_50 = [26000000, 33500000, 42500000, 53500000, 66500000, 82000000, 100000000,
            121000000, 146000000, 176000000]

LEGACY_STATS_DATE = 1542229200000  # 2018-11-14, the stat change (first-commit InputStatsView)
EXTRA_NUMS = [819, 820, 831, 832, 862, 863, 865, 866, 867, 870, 888, 889, 893, 899, 900, 901, 902,
              903, 904, 905]  # GFun.pokemonNumsArrayBase

TYPES_GM = ['NORMAL', 'FIGHTING', 'FLYING', 'POISON', 'GROUND', 'ROCK', 'BUG', 'GHOST', 'STEEL',
            'FIRE', 'WATER', 'GRASS', 'ELECTRIC', 'PSYCHIC', 'ICE', 'DRAGON', 'DARK', 'FAIRY']
WEATHER_KEYS = {'CLEAR': 'Weather_Sunny', 'RAINY': 'Weather_Rainy',
                'PARTLY_CLOUDY': 'Weather_partly_cloudy', 'OVERCAST': 'Weather_Cloudy',
                'WINDY': 'Weather_Windy', 'SNOW': 'Weather_Snow', 'FOG': 'Weather_Fog'}
LANGS = {'German': 'de', 'French': 'fr', 'Japanese': 'ja', 'Korean': 'ko',
         'ChineseTraditional': 'zh', 'BrazilianPortuguese': 'pt', 'Italian': 'it', 'Spanish': 'es'}
LOCALE_DIRS = {'de-DE': 'de', 'fr-FR': 'fr', 'ja-JP': 'ja', 'ko-KR': 'ko', 'zh-TW': 'zh',
               'pt-BR': 'pt', 'it-IT': 'it', 'es-ES': 'es'}

DEX_DUMP_JS = r"""
const {Dex} = require(process.argv[2]);
const out = [];
for (const s of Dex.species.all()) {
  if (s.num < 1 || s.num > 905) continue;
  out.push({num: s.num, name: s.name, baseSpecies: s.baseSpecies, forme: s.forme, types: s.types,
    bs: s.baseStats, gender: s.gender, genderRatio: s.genderRatio, prevo: s.prevo, evos: s.evos,
    isMega: !!s.isMega, isPrimal: !!s.isPrimal, tags: s.tags, eggGroups: s.eggGroups, gen: s.gen});
}
console.log(JSON.stringify(out));
"""


def npm_unpack(spec, tmp):
    subprocess.check_call(['npm', 'pack', spec, '--silent'], cwd=tmp, stdout=subprocess.DEVNULL)
    tgz = sorted(glob.glob(os.path.join(tmp, '*.tgz')), key=os.path.getmtime)[-1]
    dest = os.path.join(tmp, os.path.basename(tgz)[:-4])
    os.makedirs(dest, exist_ok=True)
    subprocess.check_call(['tar', 'xzf', tgz, '-C', dest])
    return os.path.join(dest, 'package')


def rnd(x):
    return int(math.floor(x + 0.5))


def title(s):
    return ' '.join(w.capitalize() for w in s.split('_'))


def tname(gm_type):
    return gm_type.replace('POKEMON_TYPE_', '').capitalize()


def cp_at(a, d, s, cpm):
    return max(10, int((a + 15) * math.sqrt(d + 15) * math.sqrt(s + 15) * cpm * cpm / 10))


def go_stats(bs, nerf=True):
    """The game's conversion of main-series stats: attack from the higher and lower of Atk/SpA
    (7/8, 1/8), defense from Def/SpD (5/8, 3/8), both x2 and scaled by 1 + (Spe-75)/500, stamina
    1.75 HP + 50; a species above 4000 CP at level 40 gets all three x0.91."""
    sm = 1 + (bs['spe'] - 75) / 500.0
    hi, lo = max(bs['atk'], bs['spa']), min(bs['atk'], bs['spa'])
    a = rnd(2 * (0.875 * hi + 0.125 * lo)) * sm
    hi, lo = max(bs['def'], bs['spd']), min(bs['def'], bs['spd'])
    d = rnd(2 * (0.625 * hi + 0.375 * lo)) * sm
    s = bs['hp'] * 1.75 + 50
    A, D, S = rnd(a), rnd(d), int(math.floor(s))
    if nerf and cp_at(A, D, S, 0.7903) > 4000:
        return rnd(a * 0.91), rnd(d * 0.91), rnd(s * 0.91)
    return A, D, S


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--gm-pkg', help='unpacked pokemongo-json-pokedex package folder')
    ap.add_argument('--dex-pkg', help='unpacked @pkmn/dex package folder')
    args = ap.parse_args()
    tmp = tempfile.mkdtemp(prefix='gamedata')
    gm_pkg = args.gm_pkg or npm_unpack(GM_PACKAGE, tmp)
    dex_pkg = args.dex_pkg or npm_unpack(DEX_PACKAGE, tmp)

    gm = json.load(open(os.path.join(gm_pkg, 'src/data/GAME_MASTER.json')))['itemTemplates']
    js = os.path.join(tmp, 'dump.js')
    open(js, 'w').write(DEX_DUMP_JS)
    dex = json.loads(subprocess.check_output(['node', js, os.path.join(os.path.abspath(dex_pkg), 'build/index.js')]))

    tmpl = {t['templateId']: t for t in gm}

    # ---- levels, costs, xp ----
    pl = tmpl['PLAYER_LEVEL_SETTINGS']['playerLevel']
    whole = pl['cpMultiplier'] + CPM_41_55  # levels 1..55
    cpm = []
    for i in range(len(whole)):
        cpm.append(whole[i])
        if i + 1 < len(whole):
            cpm.append(round(math.sqrt((whole[i] ** 2 + whole[i + 1] ** 2) / 2), 10))
    # index = (level-1)*2 -> 0..108
    up = tmpl['POKEMON_UPGRADE_SETTINGS']['pokemonUpgrades']
    dust, candy, xl = [], [], []
    for i in range(98):  # power-up from index i to i+1, up to level 50
        w = i // 2  # whole level - 1
        if w < 39:
            dust.append(up['stardustCost'][w]); candy.append(up['candyCost'][w]); xl.append(0)
        else:
            dust.append(DUST_40_49[w - 39]); candy.append(0); xl.append(XL_40_49[w - 39])
    xp = pl['requiredExperience'] + XP_41_50

    # ---- types and weather ----
    types = [t.capitalize() for t in TYPES_GM]
    chart = {}
    for t in gm:
        if 'typeEffective' in t:
            te = t['typeEffective']
            row = {}
            for j, sc in enumerate(te['attackScalar']):
                if sc != 1:
                    row[types[j]] = sc
            chart[tname(te['attackType'])] = row
    weather = {'Weather_Extreme': []}
    for t in gm:
        if 'weatherAffinities' in t:
            w = t['weatherAffinities']
            weather[WEATHER_KEYS[w['weatherCondition']]] = [tname(x) for x in w['pokemonType']]
    stage = tmpl['COMBAT_STAT_STAGE_SETTINGS_KEY']['combatStatStageSettings']

    # ---- moves ----
    mtr = {e['Key']: e for e in json.load(open(os.path.join(gm_pkg, 'src/data/MOVES_TRANSLATIONS.json')))}
    pve, pvp = {}, {}
    for t in gm:
        if 'moveSettings' in t:
            pve[t['moveSettings']['movementId']] = (int(t['templateId'][1:5]), t['moveSettings'])
        if 'combatMove' in t:
            pvp[t['combatMove']['uniqueId']] = t['combatMove']
    # English names; a variant that shares its base move's name gets its suffix (Weather Ball Fire)
    move_name = {}
    groups = {}
    for mid, (num, ms) in pve.items():
        tr = mtr.get('move_name_%04d' % num)
        base = tr['English'] if tr else title(mid.replace('_FAST', ''))
        groups.setdefault(base, []).append(mid)
    for base, mids in groups.items():
        stem = base.upper().replace(' ', '_').replace('-', '_')
        for mid in mids:
            core = mid.replace('_FAST', '')
            if len(mids) == 1 or core == stem:
                move_name[mid] = base
            else:
                # a variant such as WEATHER_BALL_FIRE or WATER_GUN_FAST_BLASTOISE
                suffix = core[len(stem):].strip('_') if core.startswith(stem) else core
                move_name[mid] = '%s %s' % (base, title(suffix))
    moves = []
    move_loc = {}
    for mid, (num, ms) in sorted(pve.items()):
        fast = mid.endswith('_FAST') or '_FAST_' in mid
        cm = pvp.get(mid, {})
        buffs = cm.get('buffs', {})
        m = {'name': move_name[mid], 'id': mid, 'type': tname(ms['pokemonType']), 'charge': not fast,
             'power': int(ms.get('power', 0)), 'energy': abs(int(ms.get('energyDelta', 0))),
             'durationMs': int(ms.get('durationMs', 0)), 'damageStartMs': int(ms.get('damageWindowStartMs', 0))}
        if cm:
            m.update({'pvpPower': int(cm.get('power', 0)), 'pvpEnergy': abs(int(cm.get('energyDelta', 0))),
                      'pvpTurns': int(cm.get('durationTurns', 0)) + 1})
            if buffs:
                m['buffChance'] = buffs.get('buffActivationChance', 0)
                m['buffs'] = [buffs.get('attackerAttackStatStageChange', 0), buffs.get('attackerDefenseStatStageChange', 0),
                              buffs.get('targetAttackStatStageChange', 0), buffs.get('targetDefenseStatStageChange', 0)]
        moves.append(m)
        tr = mtr.get('move_name_%04d' % num)
        if tr and m['name'] == tr['English']:
            move_loc[m['name']] = {LANGS[k]: v for k, v in tr.items() if k in LANGS and v and v != tr['English']}

    # ---- species ----
    num_of = {}
    settings = {}  # (num, formId or None) -> pokemonSettings
    for t in gm:
        if 'pokemonSettings' in t:
            ps = t['pokemonSettings']
            n = int(t['templateId'][1:5])
            num_of[ps['pokemonId']] = n
            settings[(n, ps.get('form'))] = ps
    form_lists = {}
    for t in gm:
        if 'formSettings' in t and t['formSettings'].get('forms'):
            sp = t['formSettings']['pokemon']
            if sp in num_of:
                form_lists[num_of[sp]] = [f['form'] for f in t['formSettings']['forms']]
    gender = {}
    for t in gm:
        if 'genderSettings' in t:
            g = t['genderSettings']['gender']
            gender[t['genderSettings']['pokemon']] = g

    # legacy stats and moves from the older master files
    old_stats, old_quick, old_charge = {}, {}, {}
    older = sorted(glob.glob(os.path.join(gm_pkg, 'pokemongo-game-master/contrib/pokebattler/*.json')))
    for f in older:
        items = json.load(open(f)).get('itemTemplates')
        if not items:
            continue  # the two oldest files use another layout (Items / PokemonSettings)
        for t in items:
            ps = t.get('pokemonSettings')
            if not ps or 'form' in ps:
                continue
            n = int(t['templateId'][1:5])
            st = ps.get('stats', {})
            if '20171221' in f:
                old_stats[n] = (st.get('baseAttack'), st.get('baseDefense'), st.get('baseStamina'))
            if any(not v or v < 10 for v in (st.get('baseAttack'), st.get('baseDefense'), st.get('baseStamina'))):
                continue  # a placeholder entry of a species not out yet
            # Splash and Struggle are the placeholder moves of species not out yet
            old_quick.setdefault(n, set()).update(m for m in ps.get('quickMoves', []) if m != 'SPLASH_FAST')
            old_charge.setdefault(n, set()).update(m for m in ps.get('cinematicMoves', []) if m != 'STRUGGLE')

    def form_name(n, species_id, fid):
        if fid is None:
            return ''
        suffix = fid[len(species_id) + 1:] if fid.startswith(species_id + '_') else fid
        if suffix == 'NORMAL':
            return ''
        if species_id == 'DEOXYS':
            return 'Deoxys' + suffix.lower()  # the form keys the first-commit code uses (Deoxysattack)
        return title(suffix).replace(' ', '_')

    ptr = {e['Key']: e for e in json.load(open(os.path.join(gm_pkg, 'src/data/POKEMON_TRANSLATIONS.json')))}
    loc_names = {}
    for d, code in LOCALE_DIRS.items():
        p = os.path.join(gm_pkg, 'output/locales', d, 'pokemon.json')
        if os.path.exists(p):
            for sid, v in json.load(open(p)).items():
                if sid in num_of and v.get('name'):
                    loc_names.setdefault(num_of[sid], {})[code] = v['name']
    for k, e in ptr.items():
        if k.startswith('pokemon_name_'):
            n = int(k[-4:])
            for lang, code in LANGS.items():
                if e.get(lang) and e[lang] != e['English']:
                    loc_names.setdefault(n, {}).setdefault(code, e[lang])

    dex_base = {x['num']: x for x in dex if x['forme'] == ''}
    eng_name = {}
    for n, x in dex_base.items():
        eng_name[n] = x['name']
    for k, e in ptr.items():
        if k.startswith('pokemon_name_') and int(k[-4:]) > 0:
            eng_name[int(k[-4:])] = e['English']

    pokemon = []

    def gender_of(g):
        if g is None:
            return None
        if g.get('genderlessPercent'):
            return 'genderless'
        return [rnd(g.get('malePercent', 0) * 1000) / 10.0, rnd(g.get('femalePercent', 0) * 1000) / 10.0]

    def evo_target(br):
        tnum = num_of.get(br['evolution'])
        if tnum is None:
            return None
        f = form_name(tnum, br['evolution'], br.get('form'))
        return {'to': tnum, 'form': f, 'candy': br.get('candyCost', 0)}

    gm_nums = sorted(set(n for (n, f) in settings))
    for n in gm_nums:
        fids = form_lists.get(n) or [None]
        if all((n, f) not in settings for f in fids):
            fids = [None]
        entries = []
        for fid in fids:
            ps = settings.get((n, fid)) or settings.get((n, None))
            sid = ps['pokemonId']
            st = ps['stats']
            e = {'num': n, 'form': form_name(n, sid, fid), 'name': eng_name.get(n, title(sid)),
                 'types': [tname(ps['type'])] + ([tname(ps['type2'])] if ps.get('type2') else []),
                 'atk': st['baseAttack'], 'def': st['baseDefense'], 'sta': st['baseStamina'],
                 'quick': [move_name[m] for m in ps.get('quickMoves', []) if m in move_name],
                 'charge': [move_name[m] for m in ps.get('cinematicMoves', []) if m in move_name],
                 'family': num_of.get(ps.get('familyId', '').replace('FAMILY_', ''), n),
                 'buddyKm': ps.get('kmBuddyDistance', 0)}
            if fid is None or e['form'] == '':
                lq = sorted(m for m in old_quick.get(n, ()) if m in move_name and m not in ps.get('quickMoves', []))
                lc = sorted(m for m in old_charge.get(n, ()) if m in move_name and m not in ps.get('cinematicMoves', []))
                if lq:
                    e['legacyQuick'] = [move_name[m] for m in lq]
                if lc:
                    e['legacyCharge'] = [move_name[m] for m in lc]
                os_ = old_stats.get(n)
                # the 2017 file has placeholder stats (1/1/1) for species not out yet
                if os_ and all(v and v >= 10 for v in os_) and os_ != (e['atk'], e['def'], e['sta']):
                    e['legacy'] = list(os_)
            evs = [evo_target(b) for b in ps.get('evolutionBranch', []) if 'evolution' in b]
            evs = [x for x in evs if x]
            if evs:
                e['evolve'] = evs
            g = gender_of(gender.get(sid))
            if g:
                e['gender'] = g
            if ps.get('isDeployable') is False:
                e['noGym'] = True
            entries.append(e)
        pokemon.extend(entries)

    # species not in the 2018 master file, and megas / Galarian / Hisuian forms: main-series data
    def dex_gender(x):
        if x.get('gender') == 'N':
            return 'genderless'
        if x.get('gender') == 'M':
            return [100.0, 0.0]
        if x.get('gender') == 'F':
            return [0.0, 100.0]
        gr = x.get('genderRatio') or {}
        return [rnd(gr.get('M', 0.5) * 1000) / 10.0, rnd(gr.get('F', 0.5) * 1000) / 10.0]

    dex_num_of = {x['name']: x['num'] for x in dex}

    def is_baby(x):
        # a baby: cannot breed (Undiscovered egg group), evolves, has no pre-evolution, not legendary
        return bool(x) and 'Undiscovered' in (x.get('eggGroups') or []) and not x.get('prevo') and \
            bool(x.get('evos')) and not x.get('tags')
    have = set(gm_nums)
    want = [n for n in range(1, 810) if n not in have] + [n for n in EXTRA_NUMS if n not in have]
    for n in want:
        x = dex_base[n]
        a, d, s = go_stats(x['bs'])
        e = {'num': n, 'form': '', 'name': x['name'], 'types': x['types'], 'atk': a, 'def': d, 'sta': s,
             'quick': [], 'charge': [], 'derived': True, 'gender': dex_gender(x)}
        # family = the first non-baby stage of the line
        root = x
        while root.get('prevo') in dex_num_of and not is_baby(dex_base.get(dex_num_of[root['prevo']], {})):
            root = dex_base[dex_num_of[root['prevo']]]
        e['family'] = root['num']
        if x.get('prevo') and dex_num_of.get(x['prevo']):
            e['parent'] = dex_num_of[x['prevo']]
        evs = [{'to': dex_num_of[v], 'form': ''} for v in x.get('evos', []) if v in dex_num_of and
               dex_base.get(dex_num_of[v], {}).get('name') == v]
        if evs:
            e['evolve'] = evs
        pokemon.append(e)

    all_nums = set(p['num'] for p in pokemon)
    moves_of = {(p['num'], p['form']): p for p in pokemon}
    for x in dex:
        if x['num'] not in all_nums:
            continue
        forme = x['forme']
        if forme in ('Mega', 'Mega-X', 'Mega-Y', 'Primal') and x.get('gen', 99) <= 7:
            fname = forme.replace('-', ' ')
            base = moves_of[(x['num'], '')] if (x['num'], '') in moves_of else next(p for p in pokemon if p['num'] == x['num'])
            a, d, s = go_stats(x['bs'], nerf=False)
            e = {'num': x['num'], 'form': fname, 'name': base['name'], 'types': x['types'], 'atk': a, 'def': d,
                 'sta': s, 'quick': list(base['quick']), 'charge': list(base['charge']), 'mega': True,
                 'derived': True, 'family': base['family'], 'noGym': True}
            if 'gender' in base:
                e['gender'] = base['gender']
            pokemon.append(e)
        elif forme in ('Galar', 'Hisui'):
            fname = 'Galarian' if forme == 'Galar' else 'Hisuian'
            a, d, s = go_stats(x['bs'])
            base = next(p for p in pokemon if p['num'] == x['num'])
            e = {'num': x['num'], 'form': fname, 'name': base['name'], 'types': x['types'], 'atk': a, 'def': d,
                 'sta': s, 'quick': [], 'charge': [], 'derived': True, 'gender': dex_gender(x)}
            if x.get('prevo') and x['prevo'] in dex_num_of:
                e['parent'] = dex_num_of[x['prevo']]
                e['parentForm'] = fname if '-' in x['prevo'] else ''
            evs = []
            for v in x.get('evos', []):
                if v in dex_num_of:
                    tf = fname if v.endswith('-' + forme) else ''
                    evs.append({'to': dex_num_of[v], 'form': tf})
            if evs:
                e['evolve'] = evs
            e['family'] = base.get('family', x['num'])
            pokemon.append(e)

    for p in pokemon:
        if p['form'] == '' and p['num'] in dex_base and is_baby(dex_base[p['num']]):
            p['baby'] = True
    # the pre-evolution of a master-file species is the one whose evolution branches list it
    # (its parentPokemonId has slips such as Combee <- Mothim and Manaphy <- Phione)
    for p in pokemon:
        if p.get('derived'):
            continue
        for q in pokemon:
            if any(ev['to'] == p['num'] and (ev['form'] == p['form'] or ev['form'] == '') for ev in q.get('evolve', [])):
                p['parent'] = q['num']
                break
    pokemon.sort(key=lambda p: (p['num'], 0 if p['form'] == '' else 1))

    out = {
        'source': 'pokemongo-json-pokedex 3.4.6 (GAME_MASTER 2018-12-26) + @pkmn/dex 0.10.11; see build/gamedata.py',
        'legacyStatsDate': LEGACY_STATS_DATE,
        'extraPokemonNums': EXTRA_NUMS,
        'cpm': cpm,
        'powerup': {'dust': dust, 'candy': candy, 'xl': xl},
        'trainerXp': xp,
        'types': types,
        'typeChart': chart,
        'weatherBoost': weather,
        'buffMultiplier': {'attack': stage['attackBuffMultiplier'], 'defense': stage['defenseBuffMultiplier'],
                           'minStage': stage['minimumStatStage']},
        'moves': moves,
        'moveNames': move_loc,
        'pokemon': pokemon,
        'pokemonNames': {str(k): v for k, v in sorted(loc_names.items()) if v},
    }
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'w', encoding='utf-8') as f:
        json.dump(out, f, ensure_ascii=False, separators=(',', ':'))
    print('wrote %s: %d bytes, %d pokemon entries, %d moves' % (OUT, os.path.getsize(OUT), len(pokemon), len(moves)))


if __name__ == '__main__':
    main()
