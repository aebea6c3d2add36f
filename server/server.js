'use strict';
// Starts Parse Server on PostgreSQL. Everything comes from environment variables that
// parse-server.sh sets. The working directory must be the run directory: the file system
// files adapter stores uploads under ./files/<PARSE_FILES_SUBDIR>.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const LogEmailAdapter = require('./log-email-adapter');

const env = process.env;
const need = name => {
  if (!env[name]) { console.error(`missing environment variable ${name}`); process.exit(2); }
  return env[name];
};
const host = env.PARSE_HOST || '127.0.0.1';
const port = Number(env.PARSE_PORT || 1337);
const mountPath = env.PARSE_MOUNT || '/parse';
const serverURL = `http://${host}:${port}${mountPath}`;

const config = {
  appId: need('PARSE_APP_ID'),
  masterKey: need('PARSE_MASTER_KEY'),
  clientKey: env.PARSE_CLIENT_KEY || undefined,   // when set, clients must send it (X-Parse-Client-Key)
  databaseURI: need('PARSE_DATABASE_URI'),        // postgres://user:pass@127.0.0.1:port/db
  appName: env.PARSE_APP_NAME || 'Tiled Map Maker',
  host, port, mountPath, serverURL,
  publicServerURL: serverURL,                     // needed for password-reset links
  allowClientClassCreation: true,                 // default false since 6.x; the app creates classes from the client
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: env.PARSE_FILES_SUBDIR || 'local' }),
  emailAdapter: LogEmailAdapter({ file: env.PARSE_MAIL_LOG }),
  verifyUserEmails: env.PARSE_VERIFY_USER_EMAILS === '1', // '1': sign-up sends a verify mail (logged), emailVerified starts false
  logLevel: env.PARSE_LOG_LEVEL || 'info',
};

ParseServer.startApp(config).then(
  () => console.log(`parse-server ready on ${serverURL} (pid ${process.pid})`),
  err => { console.error('parse-server failed to start:', err); process.exit(1); }
);
// SIGTERM/SIGINT: parse-server's own handler closes the HTTP server and the database pool.
