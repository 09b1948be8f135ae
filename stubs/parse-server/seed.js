// Seeds the rows of the stand-in Parse backend that a job of the app reads but never writes: one
// active web-player coupon for Android (class Coupon, read by the menu's promo rows). Run by
// run.sh start after the server answers; adds nothing when such a coupon is already there.
'use strict';

const port = Number(process.env.PARSE_PORT || 1337);
const base = `http://127.0.0.1:${port}/parse`;
const headers = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'music-pitcher',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'music-pitcher-master',
  'Content-Type': 'application/json',
};

async function main() {
  const where = encodeURIComponent(JSON.stringify({ active: true, title: { $regex: 'Android' } }));
  const found = await fetch(`${base}/classes/Coupon?where=${where}&limit=1`, { headers });
  if (!found.ok) throw new Error(`Coupon query: HTTP ${found.status} ${await found.text()}`);
  if ((await found.json()).results.length > 0) return;
  const made = await fetch(`${base}/classes/Coupon`, {
    method: 'POST',
    headers,
    body: JSON.stringify({
      title: 'Android web player',
      code: 'PITCH432',
      discount: 0.3,
      active: true,
      show_on_website: false,
      start_date: { __type: 'Date', iso: new Date().toISOString() },
    }),
  });
  if (!made.ok) throw new Error(`Coupon save: HTTP ${made.status} ${await made.text()}`);
  console.log('seeded Coupon', (await made.json()).objectId);
}

main().catch((e) => {
  console.error('seed failed:', e.message);
  process.exit(1);
});
