// Stands in for the app's Parse backend (the server behind the app's `parse_endpoint` and
// `parse_app_id` strings): parse-server from the npm registry on the local PostgreSQL database,
// mounted at /parse on 127.0.0.1:1337, with the app's cloud functions (cloud/main.js) and a mail
// adapter that drops every mail into a folder (mail-drop.js). Started and stopped by run.sh.
'use strict';

const path = require('path');

// parse-server's logger opens its files when the module loads, in ./logs unless told otherwise.
const logsFolder = process.env.PARSE_SERVER_LOGS_FOLDER || path.join(__dirname, '.run', 'logs');
process.env.PARSE_SERVER_LOGS_FOLDER = logsFolder;

const { ParseServer } = require('parse-server');
const MailDrop = require('./mail-drop');

// parse-server takes a key path "<field>.<digits>" for an index into an array field and refuses it
// on an object field ("schema mismatch ...; expected Object but got Array"). The app increments
// object keys made of digits (the listening hour "21" of listeningHours, the pitch "432" of
// pitchShiftUsage): such a path is an array index only when the field is an array.
const { SchemaController } = require('parse-server/lib/Controllers/SchemaController');
const enforceFieldExists = SchemaController.prototype.enforceFieldExists;
SchemaController.prototype.enforceFieldExists = function (className, fieldName, type, ...rest) {
  const [field, key] = fieldName.split('.');
  if (key !== undefined && /^[0-9]+$/.test(key)) {
    const expected = this.getExpectedType(className, field);
    if (!expected || expected.type !== 'Array') {
      return enforceFieldExists.call(this, className, field, 'Object', ...rest);
    }
  }
  return enforceFieldExists.call(this, className, fieldName, type, ...rest);
};

const port = Number(process.env.PARSE_PORT || 1337);
const host = process.env.PARSE_HOST || '127.0.0.1';
const mountPath = '/parse';
const serverURL = `http://${host}:${port}${mountPath}`;

const config = {
  databaseURI: process.env.PARSE_DATABASE_URI
    || 'postgres://musicpitcher:musicpitcher@127.0.0.1:54329/musicpitcher',
  appId: process.env.PARSE_APP_ID || 'music-pitcher',
  masterKey: process.env.PARSE_MASTER_KEY || 'music-pitcher-master',
  appName: 'Music Pitcher',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL,
  publicServerURL: serverURL,
  mountPath,
  port,
  host,
  // The app saves to classes (Usage, BugReport, ...) that nobody declared: the first save makes them.
  allowClientClassCreation: true,
  enableAnonymousUsers: true,
  logsFolder,
  emailAdapter: new MailDrop({ dir: process.env.PARSE_MAIL_DIR || path.join(__dirname, '.run', 'mail') }),
};

ParseServer.startApp(config).then(() => {
  console.log(`parse-server ${config.appId} on ${serverURL}`);
}).catch((e) => {
  console.error('parse-server did not start:', e);
  process.exit(1);
});
