// Stands in for the cloud code of the app's Parse backend: the cloud functions the app calls, written
// from their callers (managers.pulse.*, managers.UI.AlertHelper, managers.background.AnalyticsHelper).
// Every answer is computed from the stored rows: the Usage rows each device pushes (PulseSync), the
// users and their sessions, and the rows these functions keep (MobilePlan, ProGate).
'use strict';

const crypto = require('crypto');

// ---------------------------------------------------------------------------------------------
// Reading rows
// ---------------------------------------------------------------------------------------------

const MASTER = { useMasterKey: true };

function rowsOf(user) {
  return new Parse.Query('Usage').equalTo('user', user).findAll(MASTER);
}

/** The Usage rows that take part in community figures: those not opted out. */
function communityRows() {
  return new Parse.Query('Usage').notEqualTo('communityOptOut', true).findAll(MASTER);
}

function num(v) {
  if (typeof v === 'number' && isFinite(v)) return v;
  if (typeof v === 'string') {
    const n = parseFloat(v);
    return isFinite(n) ? n : 0;
  }
  return 0;
}

function obj(v) {
  return v && typeof v === 'object' && !Array.isArray(v) ? v : {};
}

function list(v) {
  return Array.isArray(v) ? v : [];
}

function ownerId(row) {
  const user = row.get('user');
  return user ? user.id : `row:${row.id}`;
}

function signedIn(user) {
  return !!user && !obj(user.get('authData')).anonymous;
}

/** Sets a field, or leaves it out when there is no value (a null cannot be written to a field that
 *  no row has yet on PostgreSQL). */
function put(object, key, value) {
  if (value !== null && value !== undefined) {
    object.set(key, value);
  } else if (object.has(key)) {
    object.unset(key);
  }
}

function requireUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.SESSION_MISSING, 'no user');
  }
  return request.user;
}

// ---------------------------------------------------------------------------------------------
// Period keys. A device files a week under the UTC date of the local midnight that starts its
// Sunday week (PulseKeys.weekKey), so east of UTC that is the Saturday; a month under the UTC date of
// local midnight on the 1st, east of UTC the last day of the month before. Both are brought back to
// the Sunday and to the 1st so the rows of devices in different zones add up.
// ---------------------------------------------------------------------------------------------

function isoDay(date) {
  return date.toISOString().substring(0, 10);
}

function parseDay(key) {
  if (typeof key !== 'string' || !/^\d{4}-\d{2}-\d{2}/.test(key)) return null;
  const date = new Date(`${key.substring(0, 10)}T00:00:00Z`);
  return isNaN(date.getTime()) ? null : date;
}

function weekOf(key) {
  const date = parseDay(key);
  if (!date) return null;
  if (date.getUTCDay() === 6) date.setUTCDate(date.getUTCDate() + 1);
  return isoDay(date);
}

function monthOf(key) {
  const date = parseDay(key);
  if (!date) return null;
  if (date.getUTCDate() !== 1) date.setUTCDate(date.getUTCDate() + 1);
  return `${isoDay(date).substring(0, 7)}-01`;
}

function currentWeek(now) {
  const date = new Date(Date.UTC(now.getUTCFullYear(), now.getUTCMonth(), now.getUTCDate()));
  date.setUTCDate(date.getUTCDate() - date.getUTCDay());
  return isoDay(date);
}

function currentMonth(now) {
  return `${isoDay(now).substring(0, 7)}-01`;
}

/** A row's period buckets (weeklyStats or monthlyStats) under normalised keys, summed. */
function buckets(row, field, normalise) {
  const out = {};
  for (const [key, value] of Object.entries(obj(row.get(field)))) {
    const period = normalise(key);
    if (!period) continue;
    const b = out[period] || (out[period] = { seconds: 0, songs: 0, sessions: 0 });
    const v = obj(value);
    b.seconds += num(v.playTime) + num(v.radioTime);
    b.songs += num(v.songsPlayed);
    b.sessions += num(v.sessions);
  }
  return out;
}

/** "432" -> 432, "431_5" -> 431.5: a pitch bucket key back to its frequency. */
function freqOf(key) {
  const hz = parseFloat(String(key).replace(/_/g, '.'));
  return isFinite(hz) && hz > 0 ? hz : null;
}

function ranked(map, limit, toRow) {
  return Object.entries(map)
    .sort((a, b) => b[1].count - a[1].count)
    .slice(0, limit)
    .map(([key, value]) => toRow(key, value));
}

// ---------------------------------------------------------------------------------------------
// Labels: the same folding as objects.PulseCommunity.key (junkLabel), so the keys of the also-play
// answer match the ones the app looks up.
// ---------------------------------------------------------------------------------------------

const BIDI = /[\u200e\u200f\u202a-\u202e\u2066-\u2069]/g;
const QUOTES = /[<>[\]{}"'`\u00ab\u00bb\u201c\u201d\u2039\u203a()]/g;
const MARKS = /[_*|~]+/g;
const SPACES = /[ \t\n\x0B\f\r]+/g;

function labelKey(text) {
  if (text == null) return '';
  return String(text).normalize('NFKC')
    .replace(BIDI, '')
    .replace(QUOTES, ' ')
    .replace(MARKS, ' ')
    .replace(SPACES, ' ')
    .trim()
    .toLowerCase();
}

const REGIONS = (() => {
  const names = new Intl.DisplayNames(['en'], { type: 'region' });
  const out = {};
  for (let a = 65; a <= 90; a++) {
    for (let b = 65; b <= 90; b++) {
      const code = String.fromCharCode(a, b);
      let name;
      try {
        name = names.of(code);
      } catch (e) {
        continue;
      }
      if (name && name !== code) out[name.toLowerCase()] = code;
    }
  }
  return out;
})();

/** A station's country (a name, as the radio directory gives it, or a code) as an ISO code, or null. */
function countryCode(country) {
  if (typeof country !== 'string') return null;
  const text = country.trim();
  if (/^[A-Za-z]{2}$/.test(text)) return text.toUpperCase();
  const name = text.toLowerCase().replace(/^the /, '');
  return REGIONS[name] || null;
}

const STATION_UUID = /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i;

// ---------------------------------------------------------------------------------------------
// PulseSync finds a device's row with equalTo("deviceKeys", key), a key inside the row's array. On
// PostgreSQL parse-server cannot compare an array column with one value (parse-server issue #7307),
// so that condition is asked as "the array holds this key", which is what it means.
// ---------------------------------------------------------------------------------------------

Parse.Cloud.beforeFind('Usage', (request) => {
  const where = request.query.toJSON().where || {};
  if (typeof where.deviceKeys === 'string') {
    request.query.containsAll('deviceKeys', [where.deviceKeys]);
  }
});

// ---------------------------------------------------------------------------------------------
// getMyListeningSummary: the calling user's listening, from the Usage rows of all their devices.
// Read by managers.pulse.PulseInsightsRepository and objects.PulseInsights / PulseCommunity.
// ---------------------------------------------------------------------------------------------

Parse.Cloud.define('getMyListeningSummary', async (request) => {
  const user = requireUser(request);
  const rows = await rowsOf(user);

  const weeks = {};
  const months = {};
  const totals = { songSeconds: 0, radioSeconds: 0, songsPlayed: 0, radioStationsPlayed: 0, sessions: 0 };
  const hours = new Array(24).fill(0);
  const frequencies = {};
  const artists = {};
  const tracks = {};
  const songPitches = {};

  for (const row of rows) {
    for (const [week, b] of Object.entries(buckets(row, 'weeklyStats', weekOf))) {
      const w = weeks[week] || (weeks[week] = { seconds: 0, songs: 0 });
      w.seconds += b.seconds;
      w.songs += b.songs;
    }
    for (const [month, b] of Object.entries(buckets(row, 'monthlyStats', monthOf))) {
      const m = months[month] || (months[month] = { seconds: 0, songs: 0 });
      m.seconds += b.seconds;
      m.songs += b.songs;
    }
    totals.songSeconds += num(row.get('songSeconds') ?? row.get('totalListeningTime'));
    totals.radioSeconds += num(row.get('radioSeconds') ?? row.get('totalRadioTime'));
    totals.songsPlayed += num(row.get('totalSongsPlayed'));
    totals.radioStationsPlayed += num(row.get('totalRadioStationsPlayed'));
    totals.sessions += num(row.get('sessionCount'));
    for (const [hour, seconds] of Object.entries(obj(row.get('listeningHours')))) {
      const h = parseInt(hour, 10);
      if (h >= 0 && h < 24) hours[h] += num(seconds);
    }
    for (const [key, count] of Object.entries(obj(row.get('pitchShiftUsage')))) {
      const hz = freqOf(key);
      if (hz) frequencies[hz] = (frequencies[hz] || 0) + num(count);
    }
    for (const a of list(row.get('favoriteArtists'))) {
      const name = typeof a.artist === 'string' ? a.artist.trim() : '';
      if (!name) continue;
      const e = artists[name] || (artists[name] = { count: 0 });
      e.count += num(a.playCount);
    }
    for (const t of list(row.get('topTracks'))) {
      if (!t || t.id == null) continue;
      const e = tracks[t.id] || (tracks[t.id] = { count: 0, title: t.title, artist: t.artist, album: t.album });
      e.count += num(t.playCount);
    }
    for (const p of Object.values(obj(row.get('pitchHistory')))) {
      if (!p || p.contentType !== 'song' || !(num(p.targetPitch) > 0)) continue;
      const key = `${p.contentId}|${num(p.targetPitch)}`;
      const e = songPitches[key] || (songPitches[key] = {
        count: 0, title: p.contentTitle, artist: p.contentArtist, hz: num(p.targetPitch),
      });
      e.count += num(p.usageCount);
    }
  }

  return {
    ok: true,
    weeks: Object.keys(weeks).sort().map((week) => ({ week, ...weeks[week] })),
    months: Object.keys(months).sort().map((month) => ({ month, ...months[month] })),
    totals,
    hours,
    frequencies: Object.entries(frequencies)
      .sort((a, b) => b[1] - a[1])
      .map(([hz, count]) => ({ hz: Number(hz), count })),
    topArtists: ranked(artists, 20, (name, e) => ({ name, plays: e.count })),
    topTracks: ranked(tracks, 50, (id, e) => ({ title: e.title, artist: e.artist, album: e.album, plays: e.count })),
    songPitches: ranked(songPitches, 50, (key, e) => ({ title: e.title, artist: e.artist, hz: e.hz, count: e.count })),
  };
});

// ---------------------------------------------------------------------------------------------
// getCommunityStats {scope: week|month|all}: what the listeners who did not opt out listened to in
// the current week, the current month or ever. Read by objects.PulseInsights (periodKey,
// contributingUsers, totalHealingHours, topPitches) and objects.PulseCommunity (platforms,
// topArtists, topGenres, trackPitchMap, topEqPresets, topStations).
// ---------------------------------------------------------------------------------------------

Parse.Cloud.define('getCommunityStats', async (request) => {
  const scope = ['week', 'month', 'all'].includes(request.params.scope) ? request.params.scope : 'week';
  const now = new Date();
  const periodKey = scope === 'week' ? currentWeek(now) : scope === 'month' ? currentMonth(now) : null;
  const rows = await communityRows();

  // Listening seconds of each row in the period.
  const seconds = new Map();
  for (const row of rows) {
    let s;
    if (scope === 'week') {
      s = (buckets(row, 'weeklyStats', weekOf)[periodKey] || { seconds: 0 }).seconds;
    } else if (scope === 'month') {
      s = (buckets(row, 'monthlyStats', monthOf)[periodKey] || { seconds: 0 }).seconds;
    } else {
      s = num(row.get('songSeconds') ?? row.get('totalListeningTime'))
        + num(row.get('radioSeconds') ?? row.get('totalRadioTime'));
    }
    seconds.set(row, s);
  }
  const contributing = rows.filter((row) => seconds.get(row) > 0);

  const users = new Set();
  let totalSeconds = 0;
  const pitches = {};
  let pitchTotal = 0;
  const platforms = {};
  const artists = {};
  const genres = {};
  const presets = {};
  const stations = {};
  const trackPitches = {};

  const addUser = (map, key, user, extra) => {
    const e = map[key] || (map[key] = { users: new Set(), ...extra });
    e.users.add(user);
    return e;
  };

  for (const row of contributing) {
    const user = ownerId(row);
    users.add(user);
    totalSeconds += seconds.get(row);
    for (const [key, count] of Object.entries(obj(row.get('pitchShiftUsage')))) {
      const hz = freqOf(key);
      if (!hz || !(num(count) > 0)) continue;
      pitches[hz] = (pitches[hz] || 0) + num(count);
      pitchTotal += num(count);
    }
    addUser(platforms, row.get('platform') || 'other', user);
    for (const a of list(row.get('favoriteArtists'))) {
      const name = typeof a.artist === 'string' ? a.artist.trim() : '';
      if (name) addUser(artists, name, user);
    }
    for (const g of list(row.get('favoriteGenres'))) {
      const name = typeof g.genre === 'string' ? g.genre.trim() : '';
      if (name) addUser(genres, name, user);
    }
    for (const preset of Object.keys(obj(row.get('equalizerUsage')))) {
      addUser(presets, preset, user);
    }
    for (const s of list(row.get('topRadioStations'))) {
      if (!s || s.id == null) continue;
      addUser(stations, String(s.id), user, { name: s.name, country: s.country, tags: list(s.tags) });
    }
    for (const p of Object.values(obj(row.get('pitchHistory')))) {
      if (!p || p.contentType !== 'song' || !(num(p.targetPitch) > 0)) continue;
      const title = typeof p.contentTitle === 'string' ? p.contentTitle.trim() : '';
      if (!title) continue;
      const artist = typeof p.contentArtist === 'string' ? p.contentArtist.trim() : '';
      const key = `${labelKey(artist)}|${labelKey(title)}`;
      const t = trackPitches[key] || (trackPitches[key] = { title, artist, byUser: new Map() });
      // A listener counts once per track, with the pitch they set last.
      const at = num(p.lastModified);
      const had = t.byUser.get(user);
      if (!had || at >= had.at) t.byUser.set(user, { hz: num(p.targetPitch), at });
    }
  }

  const byUsers = (map, limit, toRow) => Object.entries(map)
    .sort((a, b) => b[1].users.size - a[1].users.size)
    .slice(0, limit)
    .map(([key, e]) => toRow(key, e));

  const trackPitchMap = Object.values(trackPitches).map((t) => {
    const votes = {};
    for (const { hz } of t.byUser.values()) votes[hz] = (votes[hz] || 0) + 1;
    const [hz, agree] = Object.entries(votes).sort((a, b) => b[1] - a[1] || Number(a[0]) - Number(b[0]))[0];
    return {
      displayTitle: t.title,
      displayArtist: t.artist,
      consensusPitch: Number(hz),
      agreementPct: agree / t.byUser.size,
      userCount: t.byUser.size,
    };
  }).sort((a, b) => b.userCount - a.userCount || b.agreementPct - a.agreementPct).slice(0, 50);

  const platformUsers = {};
  for (const [platform, e] of Object.entries(platforms)) platformUsers[platform] = { users: e.users.size };

  return {
    ok: true,
    data: {
      scope,
      periodKey,
      contributingUsers: users.size,
      totalHealingHours: Math.round(totalSeconds / 36) / 100,
      topPitches: Object.entries(pitches)
        .sort((a, b) => b[1] - a[1])
        .map(([freq, count]) => ({ freq: Number(freq), pct: count / pitchTotal })),
      platforms: platformUsers,
      topArtists: byUsers(artists, 50, (artist, e) => ({ artist, userCount: e.users.size })),
      topGenres: byUsers(genres, 50, (genre, e) => ({ genre, userCount: e.users.size })),
      trackPitchMap,
      topEqPresets: byUsers(presets, 50, (preset, e) => ({ preset, userCount: e.users.size })),
      topStations: byUsers(stations, 50, (id, e) => ({
        id, name: e.name, country: e.country, tags: e.tags, userCount: e.users.size,
      })),
    },
  };
});

// ---------------------------------------------------------------------------------------------
// getStationAlsoPlay: which directory stations the listeners of a station also play, and the
// stations each tag leads to, worldwide and per country. Read by objects.PulseAlsoPlay:
//   stations  : [[name, stationuuid, tagsCsv, countryCode], ...]
//   byStation : [[stationKey, [[stationIdx, users], ...]], ...]   (key: uuid, and the name's key)
//   byTag     : [[tagKey, [["all", [[stationIdx, users], ...]], ["<CC>", [...]], ...]], ...]
// ---------------------------------------------------------------------------------------------

Parse.Cloud.define('getStationAlsoPlay', async () => {
  const rows = await communityRows();

  const info = new Map(); // uuid -> {name, tags, cc}
  const listeners = new Map(); // user -> Set of uuids
  for (const row of rows) {
    const user = ownerId(row);
    for (const s of list(row.get('topRadioStations'))) {
      const uuid = s && typeof s.id === 'string' ? s.id.toLowerCase() : '';
      if (!STATION_UUID.test(uuid)) continue;
      if (!info.has(uuid)) {
        info.set(uuid, { name: s.name || '', tags: list(s.tags).map(String), cc: countryCode(s.country) });
      }
      if (!listeners.has(user)) listeners.set(user, new Set());
      listeners.get(user).add(uuid);
    }
  }

  const uuids = [...info.keys()];
  const index = new Map(uuids.map((uuid, i) => [uuid, i]));
  const stations = uuids.map((uuid) => {
    const s = info.get(uuid);
    return [s.name, uuid, s.tags.join(','), s.cc];
  });

  // Users per station, and per pair of stations played by the same user.
  const users = new Map();
  const together = new Map();
  for (const played of listeners.values()) {
    for (const a of played) {
      users.set(a, (users.get(a) || 0) + 1);
      if (!together.has(a)) together.set(a, new Map());
      for (const b of played) {
        if (a !== b) together.get(a).set(b, (together.get(a).get(b) || 0) + 1);
      }
    }
  }

  const byStation = [];
  const keys = new Set();
  for (const [uuid, others] of together) {
    if (others.size === 0) continue;
    const neighbours = [...others.entries()]
      .sort((x, y) => y[1] - x[1])
      .map(([other, count]) => [index.get(other), count]);
    for (const key of [uuid, labelKey(info.get(uuid).name)]) {
      if (key && !keys.has(key)) {
        keys.add(key);
        byStation.push([key, neighbours]);
      }
    }
  }

  const tags = new Map(); // tagKey -> Map(region -> [[idx, users]])
  for (const uuid of uuids) {
    const s = info.get(uuid);
    const seen = new Set();
    for (const tag of s.tags) {
      const key = labelKey(tag);
      if (!key || seen.has(key)) continue;
      seen.add(key);
      if (!tags.has(key)) tags.set(key, new Map());
      const regions = tags.get(key);
      for (const region of s.cc ? ['all', s.cc] : ['all']) {
        if (!regions.has(region)) regions.set(region, []);
        regions.get(region).push([index.get(uuid), users.get(uuid) || 0]);
      }
    }
  }
  const byTag = [...tags.entries()].map(([key, regions]) => [key, [...regions.entries()].map(
    ([region, rows]) => [region, rows.sort((x, y) => y[1] - x[1])])]);

  return { ok: true, data: { stations, byStation, byTag } };
});

// ---------------------------------------------------------------------------------------------
// linkInstallToAccount {installSessionToken}: moves the Usage rows of the anonymous install that
// held that session onto the signed-in account (managers.pulse.AccountSignIn.linkPendingInstall).
// ok is true when rows were moved.
// ---------------------------------------------------------------------------------------------

Parse.Cloud.define('linkInstallToAccount', async (request) => {
  const account = requireUser(request);
  if (!signedIn(account)) {
    return { ok: false, reason: 'not_signed_in' };
  }
  const token = request.params.installSessionToken;
  if (typeof token !== 'string' || !token) {
    return { ok: false, reason: 'no_token' };
  }
  const session = await new Parse.Query('_Session').equalTo('sessionToken', token).include('user').first(MASTER);
  const install = session && session.get('user');
  if (!install) {
    return { ok: false, reason: 'no_session' };
  }
  if (install.id === account.id) {
    return { ok: false, reason: 'same_user' };
  }
  if (!obj(install.get('authData')).anonymous) {
    return { ok: false, reason: 'not_anonymous' };
  }
  await account.fetch(MASTER);
  const rows = await rowsOf(install);
  const now = new Date();
  for (const row of rows) {
    row.set('user', account);
    row.setACL(new Parse.ACL(account));
    row.set('anonymous', false);
    row.set('linkedAt', now);
    const email = account.get('email') || account.get('username');
    if (email && email.includes('@')) row.set('linkedEmail', email.toLowerCase());
  }
  await Parse.Object.saveAll(rows, MASTER);
  return rows.length > 0 ? { ok: true, moved: rows.length } : { ok: false, reason: 'nothing_to_move' };
});

// ---------------------------------------------------------------------------------------------
// syncMobilePlan {email, deviceKey, platform, appVersion, surface, language?, plan?}: keeps this
// device's plan record (class MobilePlan, one row per deviceKey). The plan is stored as the device
// reported it; nothing here grants anything. state says what happened to the record.
// ---------------------------------------------------------------------------------------------

function planFingerprint(plan) {
  if (!plan) return 'none';
  return [plan.sku, plan.kind, plan.state, plan.autoRenewing, plan.orderId, plan.purchasedAt,
    list(plan.skus).join(',')].join('|');
}

Parse.Cloud.define('syncMobilePlan', async (request) => {
  const user = requireUser(request);
  const p = request.params;
  if (typeof p.deviceKey !== 'string' || !p.deviceKey) {
    return { ok: false, reason: 'no_device' };
  }
  const plan = p.plan && typeof p.plan === 'object' ? p.plan : null;
  let row = await new Parse.Query('MobilePlan').equalTo('deviceKey', p.deviceKey).first(MASTER);
  let state;
  if (!row) {
    row = new Parse.Object('MobilePlan');
    row.setACL(new Parse.ACL());
    row.set('deviceKey', p.deviceKey);
    state = 'recorded';
  } else {
    state = planFingerprint(row.get('plan')) === planFingerprint(plan) ? 'unchanged' : 'updated';
  }
  row.set('user', user);
  put(row, 'email', typeof p.email === 'string' && p.email ? p.email.trim().toLowerCase() : null);
  put(row, 'platform', p.platform || null);
  put(row, 'appVersion', p.appVersion || null);
  put(row, 'surface', p.surface || null);
  put(row, 'language', p.language || null);
  put(row, 'plan', plan);
  row.set('syncedAt', new Date());
  await row.save(null, MASTER);
  return { ok: true, state, plan: plan ? plan.state : 'none' };
});

// ---------------------------------------------------------------------------------------------
// setUserLanguage {language}: the signed-in user's language (PulseSync.rememberLanguage).
// ---------------------------------------------------------------------------------------------

Parse.Cloud.define('setUserLanguage', async (request) => {
  const user = requireUser(request);
  const language = request.params.language;
  if (typeof language !== 'string' || !/^[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*$/.test(language)) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'invalid_language');
  }
  user.set('language', language.toLowerCase());
  await user.save(null, MASTER);
  return { ok: true, language: language.toLowerCase() };
});

// ---------------------------------------------------------------------------------------------
// subscribeNewsletterWeb {email, source, language?}: subscribes an email to the newsletter and gives
// it an account. An email without an account gets one, with a password that is mailed to it
// (the app then asks for that emailed password); existing is true when the account was there.
// A disposable address is refused with "disposable_email", which the app shows as such.
// ---------------------------------------------------------------------------------------------

const DISPOSABLE = new Set([
  'mailinator.com', 'guerrillamail.com', 'guerrillamail.net', 'sharklasers.com', '10minutemail.com',
  'temp-mail.org', 'tempmail.com', 'yopmail.com', 'trashmail.com', 'getnada.com', 'dispostable.com',
  'maildrop.cc', 'throwawaymail.com', 'fakeinbox.com', 'mailnesia.com', 'mintemail.com',
]);

const EMAIL = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;

function newPassword() {
  const letters = 'abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  const bytes = crypto.randomBytes(12);
  let out = '';
  for (const b of bytes) out += letters[b % letters.length];
  return out;
}

Parse.Cloud.define('subscribeNewsletterWeb', async (request) => {
  const p = request.params;
  const email = typeof p.email === 'string' ? p.email.trim().toLowerCase() : '';
  if (!EMAIL.test(email)) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'invalid_email');
  }
  if (DISPOSABLE.has(email.substring(email.indexOf('@') + 1))) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'disposable_email');
  }
  const source = typeof p.source === 'string' ? p.source : null;
  const language = typeof p.language === 'string' ? p.language : null;

  const byEmail = new Parse.Query(Parse.User).equalTo('email', email);
  const byName = new Parse.Query(Parse.User).equalTo('username', email);
  let user = await Parse.Query.or(byEmail, byName).first(MASTER);
  const existing = !!user;
  let password = null;
  if (!user) {
    password = newPassword();
    user = new Parse.User();
    user.set('username', email);
    user.set('email', email);
    user.set('password', password);
    put(user, 'signup_source', source);
  }
  user.set('newsletter', true);
  put(user, 'newsletterSource', source);
  user.set('newsletterAt', new Date());
  if (language) user.set('language', language);
  await user.save(null, MASTER);

  if (password) {
    await Parse.Cloud.sendEmail({
      to: email,
      subject: 'Your Music Pitcher account',
      text: `Hi,\n\nAn account was made for ${email}.\n\nYour password: ${password}\n\n`
        + 'Enter it in the app to sign in.\n',
    });
  }
  return { ok: true, existing };
});

// ---------------------------------------------------------------------------------------------
// recordProGate {surface, platform, email?}: notes that a Pro gate was shown (AnalyticsHelper) as a
// ProGate row, and answers how often this listener (or email) met that gate.
// ---------------------------------------------------------------------------------------------

Parse.Cloud.define('recordProGate', async (request) => {
  const p = request.params;
  if (typeof p.surface !== 'string' || !p.surface) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'no_surface');
  }
  const email = typeof p.email === 'string' && p.email ? p.email.trim().toLowerCase() : null;
  const row = new Parse.Object('ProGate');
  row.setACL(new Parse.ACL());
  row.set('surface', p.surface);
  put(row, 'platform', p.platform || null);
  put(row, 'email', email);
  put(row, 'user', request.user || null);
  await row.save(null, MASTER);

  const query = new Parse.Query('ProGate').equalTo('surface', p.surface);
  if (request.user) {
    query.equalTo('user', request.user);
  } else if (email) {
    query.equalTo('email', email);
  } else {
    query.equalTo('objectId', row.id);
  }
  return { ok: true, surface: p.surface, count: await query.count(MASTER) };
});
