'use strict';
// The page's script: every section talks to the local server's JSON API under /api/.
const $ = (sel, el = document) => el.querySelector(sel);
const esc = s => String(s == null ? '' : s).replace(/[&<>"']/g,
  c => ({'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'})[c]);
const dur = s => s > 0 ? Math.floor(s / 60) + ':' + String(s % 60).padStart(2, '0') : '';

async function api(path, body) {
  const init = body === undefined ? {} :
    {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)};
  const reply = await (await fetch('/api/' + path, init)).json();
  if (reply.error) throw new Error(reply.error);
  return reply;
}

function say(el, text, err) {
  el.textContent = text;
  el.classList.toggle('err', !!err);
}

// ---------- tabs ----------
const loaders = {};
function show(tab) {
  document.querySelectorAll('#tabs button').forEach(b => b.classList.toggle('on', b.dataset.tab === tab));
  document.querySelectorAll('main > section').forEach(s => { s.hidden = s.id !== tab; });
  if (loaders[tab]) loaders[tab]();
}
$('#tabs').addEventListener('click', e => { if (e.target.dataset.tab) show(e.target.dataset.tab); });

// ---------- 下载 ----------
const resolveMsg = $('#resolve-msg');
const result = $('#result');
// What to show for each kind of input that /api/resolve recognises.
const views = {
  video: showVideo,
  opus: showImages, dynamic: showImages, article: showImages,
};

$('#resolve-form').addEventListener('submit', async e => {
  e.preventDefault();
  result.innerHTML = '';
  say(resolveMsg, '正在解析…');
  try {
    const r = await api('resolve', {input: $('#input').value});
    say(resolveMsg, '');
    if (views[r.kind]) views[r.kind](r);
    else say(resolveMsg, '暂不支持此类链接', true);
  } catch (err) {
    say(resolveMsg, err.message, true);
  }
});

async function queue(body, msg) {
  try {
    const r = await api('queue', body);
    say(msg || resolveMsg, '已加入 ' + r.queued + ' 个下载任务，可在「任务」查看');
  } catch (err) {
    say(msg || resolveMsg, err.message, true);
  }
}

function rows(items) {
  return items.map(it => '<li>' + esc(it.title) + ' <span class="meta">' + esc(it.ident || '') + ' ' +
    dur(it.duration) + '</span></li>').join('');
}

function showVideo(v) {
  const parts = v.pages.map(p => ({title: 'P' + p.index + ' ' + p.part, duration: p.duration}));
  result.innerHTML = '<div class="card"><h3>' + esc(v.title) + '</h3>' +
    '<div class="meta">' + esc(v.author) + ' · ' + esc(v.date) + ' · ' + esc(v.bvid) + '</div>' +
    '<ul class="list">' + rows(parts) + '</ul>' +
    '<label class="check"><input type="checkbox" id="all-pages"' + (v.all_pages ? ' checked' : '') +
    '>下载全部 ' + v.pages.length + ' 个分P（否则只下载 P1）</label>' +
    (v.season.length ? '<h3>合集：' + esc(v.season_title) + '</h3><ul class="list">' + rows(v.season) + '</ul>' +
      '<label class="check"><input type="checkbox" id="season-all"' + (v.season_all ? ' checked' : '') +
      '>下载整个合集（' + v.season.length + ' 个视频）</label>' : '') +
    '<button id="queue-video">下载</button></div>';
  $('#queue-video').onclick = () => {
    const all = $('#all-pages').checked;
    const season = $('#season-all') && $('#season-all').checked;
    const list = season ? v.season : [{ident: v.bvid, title: v.title}];
    queue({videos: list.map(it => ({ident: it.ident, title: it.title, all_pages: all}))});
  };
}

function showImages(o) {
  const names = {opus: '图文', dynamic: '动态', article: '专栏'};
  result.innerHTML = '<div class="card"><h3>' + esc(o.title) + '</h3>' +
    '<div class="meta">' + names[o.kind] + ' ' + esc(o.ident) + ' · ' + esc(o.author) + ' · ' + esc(o.date) +
    ' · 共 ' + o.count + ' 张图片</div><button id="queue-images">下载图片</button></div>';
  $('#queue-images').onclick = () => queue({opus: [{ident: o.ident, sub_kind: o.kind, title: o.title}]});
}

// ---------- 任务 ----------
const statusNames = {queued: '等待中', running: '下载中', done: '完成', error: '失败', canceled: '已取消'};
let tasksBusy = false;
async function loadTasks() {
  const {tasks} = await api('tasks');
  tasksBusy = tasks.some(t => t.status === 'queued' || t.status === 'running');
  $('#task-list').innerHTML = tasks.length ? tasks.slice().reverse().map(t =>
    '<li><div class="row"><b style="flex:1">' + esc(t.title || t.ident) + '</b>' +
    '<span class="s-' + t.status + '">' + statusNames[t.status] + '</span>' +
    (t.status === 'queued' || t.status === 'running' ?
      '<button class="small danger" data-cancel="' + t.id + '">取消</button>' : '') + '</div>' +
    '<div class="bar"><i style="width:' + Math.round(t.progress * 100) + '%"></i></div>' +
    '<div class="meta">' + esc(t.kind) + ' ' + esc(t.ident) + ' · ' + esc(t.message) + '</div></li>').join('')
    : '<li class="meta">还没有任务</li>';
}
loaders.tasks = loadTasks;
$('#tasks-refresh').onclick = loadTasks;
$('#task-list').addEventListener('click', async e => {
  if (!e.target.dataset.cancel) return;
  await api('tasks/cancel', {id: e.target.dataset.cancel});
  loadTasks();
});
setInterval(() => { if (!$('#tasks').hidden && tasksBusy) loadTasks(); }, 1500);

// ---------- 设置 ----------
const form = $('#settings-form');
function fillSettings(r) {
  form.quality.innerHTML = r.qualities.map(q => '<option>' + esc(q) + '</option>').join('');
  for (const [k, v] of Object.entries(r.settings)) {
    const el = form.elements[k];
    if (!el) continue;
    if (el.type === 'checkbox') el.checked = v; else el.value = v;
  }
  $('#hints').innerHTML = r.hints.map(h => '<li>' + esc(h.split('=').slice(1).join('=')) + '</li>').join('');
}
loaders.settings = async () => fillSettings(await api('settings'));
form.addEventListener('submit', async e => {
  e.preventDefault();
  const body = {};
  for (const el of form.elements) {
    if (!el.name) continue;
    body[el.name] = el.type === 'checkbox' ? el.checked : el.type === 'number' ? Number(el.value) : el.value;
  }
  try {
    fillSettings(await api('settings', body));
    say($('#settings-msg'), '已保存（数值已按范围校正）');
  } catch (err) {
    say($('#settings-msg'), err.message, true);
  }
});

// ---------- 日志 ----------
async function loadLog() {
  const {lines} = await api('log');
  $('#log-lines').textContent = lines.slice().reverse().join('\n');
}
loaders.log = loadLog;
$('#log-refresh').onclick = loadLog;
