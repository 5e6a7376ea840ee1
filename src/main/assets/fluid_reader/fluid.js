/* Fluid reader: shows issues/<iss>/fluid/index/index.json and its page fragments, and drives
   the native side through Android.triggerEvent(event, jsonArray) / viewer.triggerEvent(event, payload). */

function $(id) { return document.getElementById(id); }

function query(name) {
  var m = new RegExp('[?&]' + name + '=([^&#]*)').exec(location.search);
  return m ? decodeURIComponent(m[1]) : '';
}

var iss = query('iss'), usr = query('usr'), srnm = query('srnm');
var accessLevels = query('accesslevel').split(',');
var issuePath = '', indexUrl = '', pages = [], current = -1;
var nextId = 1, tasks = {};

/* native calls: params sent as a JSON array string, answer parsed from JSON ("" = nothing) */
function call(event, params) {
  var answer = Android.triggerEvent(event, JSON.stringify(params || []));
  if (!answer) return null;
  try { return JSON.parse(answer); } catch (e) { return null; }
}
function first(event, params) { var a = call(event, params); return a ? a[0] : null; }

function say(text) { $('status').textContent = text; }
function online() {
  if (first('fn-viewer-isonline')) return true;
  say('Nessuna connessione di rete.');
  return false;
}

/* the reader's own data, per issue and user; values are kept as JSON text */
function getStored(key) { return first('fn-viewer-getstorage', [iss, usr, key]); }
function setStored(key, value) { call('fn-viewer-setstorage', [iss, usr, key, JSON.stringify(value)]); }
function deleteStored(key) { call('fn-viewer-deletestorage', [iss, usr, key]); }
function keepList(key, list) { if (list.length) setStored(key, list); else deleteStored(key); }

/* events sent by the native side */
var handlers = {};
var viewer = {
  triggerEvent: function (event, payload) {
    var h = handlers[event];
    if (h) h(payload || []);
  }
};

function readFile(url) {
  var xhr = new XMLHttpRequest();
  try {
    xhr.open('GET', url, false);
    xhr.send(null);
  } catch (e) { return null; }
  return (xhr.status === 200 || (xhr.status === 0 && xhr.responseText)) ? xhr.responseText : null;
}

/* ---- pages ---- */
function showPage(n) {
  if (n < 0 || n >= pages.length) return;
  var html = readFile(indexUrl + pages[n].file);
  var content = $('content');
  content.innerHTML = html === null ? '<p>Pagina non disponibile.</p>' : html;
  var els = content.querySelectorAll('[src],[href],[data-access]');
  for (var i = 0; i < els.length; i++) {
    var el = els[i], level = el.getAttribute('data-access');
    if (level && accessLevels.indexOf(level) < 0) { el.parentNode.removeChild(el); continue; }
    var attr = el.hasAttribute('src') ? 'src' : 'href', v = el.getAttribute(attr);
    if (v && !/^([a-z][a-z0-9+.\-]*:|#|\/)/i.test(v)) el.setAttribute(attr, indexUrl + v);
  }
  current = n;
  $('pageLabel').textContent = (pages[n].title || '') + ' (' + (n + 1) + ' di ' + pages.length + ')';
  $('btnPrev').disabled = n === 0;
  $('btnNext').disabled = n === pages.length - 1;
  window.scrollTo(0, 0);
  setStored('position', n);
  renderAudioNotes();
}

function startPage() {
  var h = parseInt(location.hash.substring(1), 10);
  if (h >= 0) return Math.min(h, pages.length - 1);
  var stored = getStored('position');
  return (typeof stored === 'number' && stored >= 0 && stored < pages.length) ? stored : 0;
}

function closeReader() { call('fn-viewer-closefluidreader'); }
handlers['fn-device-backpressed'] = closeReader;

/* ---- links inside the page ---- */
function fileName(url) { return url.split('#')[0].split('?')[0].split('/').pop(); }

$('content').addEventListener('click', function (ev) {
  var a = ev.target;
  while (a && a.tagName !== 'A') a = a.parentNode;
  if (!a || !a.getAttribute('href')) return;
  var href = a.getAttribute('href'), popup = a.getAttribute('data-content');
  ev.preventDefault();
  if (popup) {
    var src = document.getElementById(popup);
    if (src) call('fn-viewer-open-webview-with-content', [src.innerHTML, indexUrl]);
  } else if (/^https?:/i.test(href)) {
    if (!online()) return;
    if (a.getAttribute('target') === '_blank') call('fn-viewer-openurl-inbrowser', [href]);
    else if (first('fn-extracontents-canopenremotely', [href])) call('fn-viewer-openurl', [href]);
    else openRemoteDocument(href, a.getAttribute('data-open') || 'index.html');
  } else if (/^file:/i.test(href)) {
    call('fn-extracontents-viewdocument', [href, fileName(href)]);
  }
});

handlers['fn-extracontents-viewdocumentfailed'] = function () { say('Impossibile aprire il documento.'); };

/* ---- downloaded documents (issues/<iss>/extra) ---- */
function downloads() { return getStored('downloads') || []; }

function openDocument(d) {
  var path = d.zip ? d.path + '/' + d.open : d.path;
  call('fn-extracontents-viewdocument', ['file://' + path, fileName(path)]);
}

function openRemoteDocument(url, open) {
  var name = fileName(url), extra = first('fn-viewer-getpath', ['extra', iss]);
  var zip = /\.zip$/i.test(name);
  var d = { name: name, path: extra + '/' + (zip ? name.replace(/\.zip$/i, '') : name), zip: zip, open: open };
  if (first('fn-viewer-fileexists', [d.zip ? d.path + '/' : d.path])) { openDocument(d); return; }
  var id = nextId++;
  tasks[id] = d;
  d.file = extra + '/' + name;
  $('btnAbort').style.display = '';
  $('btnAbort').onclick = function () { call('fn-viewer-filedownloadabort', [id]); };
  say('Scaricamento di ' + name + '...');
  call('fn-viewer-filedownload', [id, url, d.file]);
}

function downloadEnded(id, text) {
  $('btnAbort').style.display = 'none';
  say(text);
  var d = tasks[id];
  delete tasks[id];
  return d;
}

function documentReady(d) {
  var list = downloads();
  list.push({ name: d.name, path: d.path, zip: d.zip, open: d.open });
  setStored('downloads', list);
  renderDownloads();
  openDocument(d);
}

handlers['fn-viewer-filedownloadstarted'] = function (p) { say('Scaricamento di ' + p[1] + ' (' + p[2] + ' byte)...'); };
handlers['fn-viewer-filedownloadprogress'] = function (p) { say('Scaricati ' + p[1] + ' byte...'); };
handlers['fn-viewer-filedownloadfailed'] = function (p) { downloadEnded(p[0], 'Scaricamento non riuscito (errore ' + p[1] + ').'); };
handlers['fn-viewer-filedownloadaborted'] = function (p) { downloadEnded(p[0], 'Scaricamento annullato.'); };
handlers['fn-viewer-filedownloadsuccess'] = function (p) {
  var d = downloadEnded(p[0], 'Documento scaricato.');
  if (!d) return;
  if (!d.zip) { documentReady(d); return; }
  var id = nextId++;
  tasks[id] = d;
  call('fn-viewer-fileunzip', [id, d.file, d.path]);
};
handlers['fn-viewer-fileunzipsuccess'] = function (p) {
  var d = tasks[p[0]];
  delete tasks[p[0]];
  if (!d) return;
  deleteFile(d.file, null);
  documentReady(d);
};
handlers['fn-viewer-fileunzipfailed'] = function (p) { delete tasks[p[0]]; say('Archivio non valido.'); };

function deleteFile(path, done) {
  var id = nextId++;
  tasks[id] = { done: done };
  call('fn-viewer-filedelete', [id, path]);
}
handlers['fn-viewer-filedeletesuccess'] = function (p) {
  var t = tasks[p[0]];
  delete tasks[p[0]];
  if (t && t.done) t.done();
};
handlers['fn-viewer-filedeletefailed'] = function (p) {
  var t = tasks[p[0]];
  delete tasks[p[0]];
  if (t && t.done) say('Impossibile eliminare il file.');
};

function listItem(ul, text, buttons) {
  var li = document.createElement('li');
  li.appendChild(document.createTextNode(text + ' '));
  for (var label in buttons) {
    var b = document.createElement('button');
    b.textContent = label;
    b.onclick = buttons[label];
    li.appendChild(b);
  }
  ul.appendChild(li);
}

function renderDownloads() {
  var ul = $('downloads');
  ul.innerHTML = '';
  downloads().forEach(function (d, i) {
    listItem(ul, d.name, {
      'Apri': function () { openDocument(d); },
      'Elimina': function () {
        deleteFile(d.zip ? d.path + '/' : d.path, function () {
          var list = downloads();
          list.splice(i, 1);
          keepList('downloads', list);
          renderDownloads();
          say(d.name + ' eliminato.');
        });
      }
    });
  });
}

/* ---- text to speech ---- */
handlers['fn-tts-initsuccess'] = function () { $('btnSpeak').disabled = false; };
handlers['fn-tts-initfailed'] = function () { $('btnSpeak').disabled = true; say('Sintesi vocale non disponibile.'); };
handlers['fn-tts-finished'] = function () { say('Lettura terminata.'); };

$('btnSpeak').onclick = function () {
  var text = String(window.getSelection()) || $('content').innerText;
  say('Lettura in corso...');
  call('fn-tts-play', [text.replace(/\s+/g, ' '), $('ttsLang').value, $('ttsSpeed').value]);
};
$('btnSpeakStop').onclick = function () { call('fn-tts-stop'); say('Lettura fermata.'); };

/* ---- audio notes ---- */
var recorded = false, recording = false, pendingSave = null;
function audioNotes() { return getStored('audionotes') || []; }

$('btnRec').onclick = function () { call('fn-audio-record'); };
$('btnStop').onclick = function () { call('fn-audio-stop'); };
$('btnPlay').onclick = function () { call('fn-audio-play', ['']); };
$('btnPause').onclick = function () { call('fn-audio-pause', []); };
$('btnSave').onclick = function () {
  if (!recorded) { say('Nessuna registrazione da salvare.'); return; }
  var path = first('fn-viewer-getpath', ['audionotes', iss]) + '/fluid_' + iss + '_' + (current + 1) + '_' + new Date().getTime() + '.m4a';
  pendingSave = path;
  call('fn-audio-save', [path]);
};

handlers['fn-audio-recordsuccess'] = function () { recording = true; say('Registrazione in corso...'); };
handlers['fn-audio-recordfailed'] = function (p) { say('Registrazione non riuscita (errore ' + p[0] + ').'); };
handlers['fn-audio-stopsuccess'] = function () {
  if (recording) recorded = true;
  recording = false;
  say('Fermato.');
};
handlers['fn-audio-stopfailed'] = function (p) { say('Impossibile fermare (errore ' + p[0] + ').'); };
handlers['fn-audio-playsuccess'] = function (p) { say('Ascolto in corso (' + p[0] + ' s).'); };
handlers['fn-audio-playfailed'] = function (p) { say('Ascolto non riuscito (errore ' + p[0] + ').'); };
handlers['fn-audio-pausesuccess'] = function () { say('In pausa.'); };
handlers['fn-audio-pausefailed'] = function () { say('Niente da mettere in pausa.'); };
handlers['fn-audio-finished'] = function () { say('Ascolto terminato.'); };
handlers['fn-audio-savesuccess'] = function () {
  var list = audioNotes();
  list.push({ page: current, path: pendingSave, date: new Date().toLocaleString() });
  setStored('audionotes', list);
  recorded = false;
  pendingSave = null;
  say('Nota audio salvata.');
  renderAudioNotes();
};
handlers['fn-audio-savefailed'] = function () { pendingSave = null; say('Salvataggio non riuscito.'); };

function uploadNote(note) {
  var context = first('fn-viewer-getcontext') || '';
  if (!/^https?:/i.test(context)) { say('Invio non disponibile.'); return; }
  if (!online()) return;
  var name = fileName(note.path);
  say('Invio di ' + name + '...');
  call('fn-viewer-fileaudioupload', [nextId++, context + '/fluid/audioupload?iss=' + encodeURIComponent(iss) + '&usr=' + encodeURIComponent(usr),
    note.path, 'audio', 'data', JSON.stringify({ iss: iss, usr: usr, file: name })]);
}
handlers['fn-viewer-fileaudiouploadsuccess'] = function (p) { say('Nota inviata: ' + p[1]); };
handlers['fn-viewer-fileaudiouploadfailed'] = function (p) { say('Invio non riuscito (errore ' + p[1] + ').'); };

function renderAudioNotes() {
  var ul = $('audioNotes');
  ul.innerHTML = '';
  audioNotes().forEach(function (note, i) {
    if (note.page !== current) return;
    listItem(ul, note.date, {
      'Ascolta': function () { call('fn-audio-play', [note.path]); },
      'Invia': function () { uploadNote(note); },
      'Elimina': function () {
        deleteFile(note.path, function () {
          var list = audioNotes();
          list.splice(i, 1);
          keepList('audionotes', list);
          renderAudioNotes();
          say('Nota audio eliminata.');
        });
      }
    });
  });
}

/* ---- dictionaries: [id, title, url, direction1, direction2, label1, label2] ---- */
var dictionaries = [];
function option(select, value, label) {
  var o = document.createElement('option');
  o.value = value;
  o.textContent = label;
  select.appendChild(o);
}
function fillDirections() {
  var d = dictionaries[$('dictList').selectedIndex], sel = $('dictDir');
  sel.innerHTML = '';
  if (!d) return;
  if (d[3] === null && d[4] === null) option(sel, '', '-');
  if (d[3] !== null) option(sel, d[3], d[5] || d[3]);
  if (d[4] !== null) option(sel, d[4], d[6] || d[4]);
}
$('dictList').onchange = fillDirections;
$('btnDict').onclick = function () {
  var d = dictionaries[$('dictList').selectedIndex];
  var word = $('dictWord').value.replace(/^\s+|\s+$/g, '') || String(window.getSelection()).replace(/^\s+|\s+$/g, '');
  if (!d || !word || /\s/.test(word)) { say('Scrivi una parola sola.'); return; }
  if (!online()) return;
  call('fn-viewer-openurl', [d[2].replace('{word}', encodeURIComponent(word)).replace('{lang}', $('dictDir').value)]);
};

/* ---- toolbar ---- */
$('btnPrev').onclick = function () { showPage(current - 1); };
$('btnNext').onclick = function () { showPage(current + 1); };
$('btnClose').onclick = closeReader;
$('btnClassic').onclick = function () { call('fn-viewer-openclassicreader', [iss, Math.max(current, 0) + 1]); };

/* ---- start ---- */
function start() {
  $('user').textContent = srnm;
  issuePath = first('fn-viewer-getpath', ['issue', iss]);
  indexUrl = 'file://' + issuePath + '/index/';
  var index = first('fn-viewer-fileexists', [issuePath + '/index/']) ? readFile(indexUrl + 'index.json') : null;
  try { pages = JSON.parse(index).pages || []; } catch (e) { pages = []; }
  if (pages.length) showPage(startPage());
  else $('content').innerHTML = '<p>Edizione fluida non presente.</p>';

  (call('fn-tts-getdblanguages') || []).forEach(function (l) { option($('ttsLang'), l.value, l.label); });
  $('btnSpeak').disabled = true;
  call('fn-tts-init');

  dictionaries = call('fn-viewer-getsearchboxurl') || [];
  dictionaries.forEach(function (d) { option($('dictList'), d[0], d[1]); });
  fillDirections();
  renderDownloads();

  $('info').textContent = 'App ' + first('fn-viewer-getappversion') + ' - Android ' + first('fn-viewer-getosversion') + ' - ' +
    first('fn-viewer-getdevice') + ' ' + first('fn-viewer-getdevicebrand') + ' ' + first('fn-viewer-getdevicemodel');
}
start();
