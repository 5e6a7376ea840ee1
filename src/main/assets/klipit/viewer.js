/* Page reader: shows <issuePath>/single_pdf/NNN.<type>, one page in portrait, two in landscape
   (the cover alone on the right), and talks to the Java side through window.Android. */
var viewer = (function () {
  var path = "", ext = "jpg", count = 0, cur = 0, ready = false, queued = null;
  var aspect = 0.7, nat = 0, pw = 0, ph = 0, z = 1, ox = 0, oy = 0;
  var exists = {}, embeds = [], lastLabel = null, hidden = true;
  var stage = document.getElementById("stage");

  function ask(ev, args) {
    try {
      var r = window.Android ? window.Android.triggerEvent(ev, args || []) : "";
      return r == null ? "" : String(r);
    } catch (e) { return ""; }
  }
  function pad(n) { var s = String(n); while (s.length < 3) s = "0" + s; return s; }
  function num(v) { return String(Math.round(v * 1000) / 1000); }
  function land() { return window.innerWidth > window.innerHeight; }
  function pageFile(i) { return pad(i + 1) + "." + ext; }
  function pageExists(i) {
    var f = pageFile(i);
    if (!(f in exists)) exists[f] = ask("page-exists", [f]) == "true";
    return exists[f];
  }
  // 0-based pages shown for page i; -1 is an empty slot.
  function spread(i) {
    if (!land()) return [i];
    if (i == 0) return [-1, 0];
    var l = i % 2 ? i : i - 1;
    return [l, l + 1 < count ? l + 1 : -1];
  }

  // Page count: the highest smaller/NNN.jpg thumbnail that loads (the count the Java side uses),
  // else the pages that page-exists confirms in a row.
  function thumb(n, cb) {
    var im = new Image();
    im.onload = function () { if (n == 1) aspect = im.naturalWidth / im.naturalHeight; cb(true); };
    im.onerror = function () { cb(false); };
    im.src = path + "/smaller/" + pad(n) + ".jpg";
  }
  function countPages(done) {
    var lo = 0, hi = 1;
    function up() { thumb(hi, function (ok) { if (ok) { lo = hi; hi *= 2; up(); } else bisect(); }); }
    function bisect() {
      if (hi - lo <= 1) return done(lo);
      var m = (lo + hi) >> 1;
      thumb(m, function (ok) { if (ok) lo = m; else hi = m; bisect(); });
    }
    up();
  }

  function hide() { if (!hidden) { hidden = true; ask("hideHighlighter"); } }
  function show() {
    hidden = false;
    var scale = (window.devicePixelRatio || 1) * pw * z / (nat || pw);
    ask("showHighlighter", [num(scale), num(ox), num(oy), num(pw * z), num(ph * z)]);
  }
  function fit() {
    var cols = land() ? 2 : 1;
    pw = Math.min(window.innerWidth / cols, window.innerHeight * aspect);
    ph = pw / aspect;
    z = 1;
    ox = (window.innerWidth - cols * pw) / 2;
    oy = (window.innerHeight - ph) / 2;
  }
  function clamp(o, size, view) { return size <= view ? (view - size) / 2 : Math.min(0, Math.max(view - size, o)); }
  function layout() {
    var w = pw * z, h = ph * z, slots = stage.children;
    ox = clamp(ox, w * slots.length, window.innerWidth);
    oy = clamp(oy, h, window.innerHeight);
    for (var k = 0; k < slots.length; k++) {
      var st = slots[k].style;
      st.left = (ox + k * w) + "px"; st.top = oy + "px"; st.width = w + "px"; st.height = h + "px";
    }
  }
  function zoomAt(x, y, nz) {
    nz = Math.max(1, Math.min(4, nz));
    ox = x - (x - ox) * nz / z;
    oy = y - (y - oy) * nz / z;
    z = nz;
    if (z == 1) fit();
    layout();
  }

  function addEmbed(slot, e) {
    if (ask("accessControlEnabled") == "true" && ask("verifyAccessLevel", [String(e.id)]) != "true") return;
    var b = document.createElement("div");
    b.className = "embed";
    b.style.left = e.x * 100 + "%"; b.style.top = e.y * 100 + "%";
    b.style.width = e.w * 100 + "%"; b.style.height = e.h * 100 + "%";
    b.onclick = function () { if (!moved) ask("idembed-tapped", [String(e.id)]); };
    slot.appendChild(b);
  }
  function render() {
    var s = spread(cur);
    stage.innerHTML = "";
    s.forEach(function (p) {
      var d = document.createElement("div");
      d.className = "slot";
      stage.appendChild(d);
      if (p < 0) return;
      var label = ask("getPageLabel", [String(p + 1)]) || String(p + 1);
      d.className = "slot page";
      if (pageExists(p)) {
        var im = document.createElement("img");
        im.alt = label;
        im.onload = function () {
          if (im.naturalWidth == nat) return;
          nat = im.naturalWidth;
          if (z == 1) { aspect = nat / im.naturalHeight; fit(); layout(); }
          show();
        };
        im.src = path + "/single_pdf/" + pageFile(p);
        d.appendChild(im);
      } else {
        d.className = "slot page missing";
        d.textContent = label + ": pagina non scaricata";
      }
      embeds.forEach(function (e) { if (e.page == p + 1) addEmbed(d, e); });
    });
    layout();
    var label = String(s[0] < 0 ? 1 : s[0] + 1);
    if (label !== lastLabel) { lastLabel = label; ask("current-page", [label]); }
    show();
  }
  function go(i) {
    if (i < 0 || i >= count) return;
    hide();
    cur = i;
    fit();
    render();
  }
  function next() { var s = spread(cur); go(Math.max.apply(null, s) + 1); }
  function prev() { var s = spread(cur); go((s[0] < 0 ? 0 : s[0]) - 1); }

  // Touch: swipe turns the page, pinch or double tap zooms, drag pans a zoomed page,
  // a long press is sent as longtouch.
  var pts = {}, start = null, pinch = null, pinched = false, moved = false, pressTimer = null, lastTap = 0;
  function ids() { return Object.keys(pts); }
  function dist(a, b) { return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2)) || 1; }
  function startPan() { var p = pts[ids()[0]]; start = { x: p.x, y: p.y, ox: ox, oy: oy }; }
  function startPinch() {
    var k = ids(), a = pts[k[0]], b = pts[k[1]];
    pinch = { d: dist(a, b), z: z };
  }
  document.addEventListener("pointerdown", function (ev) {
    pts[ev.pointerId] = { x: ev.clientX, y: ev.clientY };
    clearTimeout(pressTimer);
    if (ids().length == 1) {
      moved = pinched = false;
      startPan();
      pressTimer = setTimeout(function () { moved = true; ask("longtouch"); }, 700);
    } else if (ids().length == 2) {
      moved = pinched = true;
      startPinch();
    }
  });
  document.addEventListener("pointermove", function (ev) {
    if (!pts[ev.pointerId]) return;
    pts[ev.pointerId] = { x: ev.clientX, y: ev.clientY };
    var k = ids();
    if (k.length >= 2 && pinch) {
      var a = pts[k[0]], b = pts[k[1]];
      hide();
      zoomAt((a.x + b.x) / 2, (a.y + b.y) / 2, pinch.z * dist(a, b) / pinch.d);
    } else if (k.length == 1 && start) {
      var dx = ev.clientX - start.x, dy = ev.clientY - start.y;
      if (Math.abs(dx) + Math.abs(dy) > 10) { moved = true; clearTimeout(pressTimer); }
      if (moved && z > 1) { hide(); ox = start.ox + dx; oy = start.oy + dy; layout(); }
    }
  });
  function up(ev) {
    if (!pts[ev.pointerId]) return;
    delete pts[ev.pointerId];
    clearTimeout(pressTimer);
    if (ids().length == 1) { pinch = null; startPan(); return; }
    if (ids().length) return;
    var dx = ev.clientX - start.x, dy = ev.clientY - start.y;
    if (!moved) {
      var now = Date.now();
      if (now - lastTap < 300) { lastTap = 0; hide(); zoomAt(ev.clientX, ev.clientY, z > 1 ? 1 : 2); show(); }
      else lastTap = now;
    } else if (z == 1 && !pinched && Math.abs(dx) > 60 && Math.abs(dx) > Math.abs(dy)) {
      if (dx < 0) next(); else prev();
    } else if (hidden) show();
  }
  document.addEventListener("pointerup", up);
  document.addEventListener("pointercancel", up);
  window.addEventListener("resize", function () { if (ready) { hide(); fit(); render(); } });

  var handlers = {
    "fn-viewer-gotoprevpage": prev,
    "fn-viewer-gotonextpage": next,
    "fn-viewer-gotopage": function (a) { go(Math.max(0, Math.min(count - 1, parseInt(a && a[0], 10) || 0))); },
    "fn-viewer-gotofirstpage": function () { go(0); },
    "fn-viewer-gotolastpage": function () { go(count - 1); },
    "fn-viewer-forceredraw": function () { fit(); render(); },
    "fn-clear-page-exists": function () { exists = {}; render(); }
  };
  function triggerEvent(name, args) {
    if (!handlers[name]) return;
    if (!ready) { queued = [name, args]; return; }
    handlers[name](args);
  }

  path = ask("getIssuePath");
  ext = ask("getImageType") || "jpg";
  // The hash is the 1-based page to open (0 = the first page).
  cur = Math.max(0, (parseInt(location.hash.slice(1), 10) || 1) - 1);
  var sc = document.createElement("script");
  sc.onload = sc.onerror = function () {
    embeds = window.ISSUE_EMBEDS || [];
    countPages(function (n) {
      if (!n) while (pageExists(n)) n++;
      count = n;
      ready = true;
      if (count) { cur = Math.min(cur, count - 1); fit(); render(); }
      if (queued) triggerEvent(queued[0], queued[1]);
    });
  };
  sc.src = path + "/embeds.js";
  document.head.appendChild(sc);

  return { triggerEvent: triggerEvent };
})();
