// Stands in for the mail service of the Parse backend: every mail parse-server or the cloud code
// sends (password reset links, the password of an account made from an email) is written as one
// JSON file {to, subject, text, sentAt} into a folder, where a test (or a person) reads it.
'use strict';

const fs = require('fs');
const path = require('path');

class MailDrop {
  constructor(options) {
    this.dir = options.dir;
  }

  sendMail(mail) {
    fs.mkdirSync(this.dir, { recursive: true });
    const sentAt = new Date().toISOString();
    const to = String(mail.to || 'nobody').replace(/[^A-Za-z0-9@._-]/g, '_');
    const file = path.join(this.dir, `${sentAt.replace(/[:.]/g, '-')}-${process.hrtime.bigint()}-${to}.json`);
    fs.writeFileSync(file, JSON.stringify({
      to: mail.to,
      subject: mail.subject,
      text: mail.text,
      sentAt,
    }, null, 2));
    return Promise.resolve();
  }
}

module.exports = MailDrop;
