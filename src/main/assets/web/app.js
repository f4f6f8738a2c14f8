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

// ---------- UP主（检索）----------
views.space = r => { $('#scan-mid').value = r.id; show('scan'); startScan(); };
let scanJob = null;
let lastScan = null;  // 最近一次检索结果，追更基线可从中选择
const scanMsg = $('#scan-msg');

async function startScan() {
  const kinds = [];
  if ($('#scan-video').checked) kinds.push('video');
  if ($('#scan-opus').checked) kinds.push('opus');
  try {
    showScan(await api('scan', {mid: $('#scan-mid').value, kinds}));
  } catch (err) {
    say(scanMsg, err.message, true);
  }
}
$('#scan-form').addEventListener('submit', e => { e.preventDefault(); startScan(); });

function showScan(job) {
  scanJob = job;
  lastScan = job;
  say(scanMsg, (job.name ? job.name + '：' : '') + job.message, job.status === 'error');
  $('#scan-actions').hidden = false;
  $('#scan-cancel').hidden = job.status !== 'running';
  const items = job.videos.concat(job.opus);
  $('#scan-list').innerHTML = items.map(it => '<li><label class="check"><input type="checkbox" data-kind="' +
    it.kind + '" data-ident="' + esc(it.ident) + '" data-title="' + esc(it.title) + '">' +
    (it.kind === 'video' ? '视频 ' : '图文 ') + esc(it.title) + ' <span class="meta">' + esc(it.date) + ' ' +
    dur(it.duration) + '</span></label></li>').join('');
  if (job.status === 'running') setTimeout(async () => showScan(await api('scan?id=' + job.id)), 1000);
}
$('#scan-cancel').onclick = async () => showScan(await api('scan/cancel', {id: scanJob.id}));
$('#scan-all').onchange = e => document.querySelectorAll('#scan-list input').forEach(c => { c.checked = e.target.checked; });
$('#scan-queue').onclick = () => {
  const chosen = [...document.querySelectorAll('#scan-list input:checked')].map(c => c.dataset);
  queue({
    videos: chosen.filter(d => d.kind === 'video').map(d => ({ident: d.ident, title: d.title, all_pages: true})),
    opus: chosen.filter(d => d.kind === 'opus').map(d => ({ident: d.ident, title: d.title, sub_kind: 'opus'})),
  }, scanMsg);
};

// ---------- 追更 ----------
const subsMsg = $('#subs-msg');
const subForm = $('#sub-form');
let subsState = null;
const kindNames = {up: 'UP主', fav: '收藏夹', toview: '稍后再看', bangumi: '番剧'};
const when = t => t > 0 ? new Date(t * 1000).toLocaleString() : '从未';

function showSubs(state) {
  subsState = state;
  const cfg = $('#subs-config');
  cfg.enabled.checked = state.enabled;
  for (const k of ['interval', 'max_new', 'min_gap']) cfg[k].value = state[k];
  $('#sub-list').innerHTML = state.subs.length ? state.subs.map(s =>
    '<li><div class="row"><b style="flex:1">' + esc(s.name || s.mid || s.target) + '</b>' +
    '<span class="meta">' + kindNames[s.kind] + (s.enabled ? '' : ' · 已停用') + '</span></div>' +
    ['video', 'opus'].filter(c => s[c] && s[c].enabled).map(c => '<div class="meta">' +
      (c === 'video' ? '视频' : '图文') + (s[c].since_title ? ' · 基线：' + esc(s[c].since_title) : '') +
      ' · ' + esc(s[c].last_message) + (s[c].last_error ? ' <span class="s-error">' + esc(s[c].last_error) + '</span>' : '') +
      '</div>').join('') +
    '<div class="meta">上次检查：' + when(s.last_check) + ' · 间隔 ' + s.interval_effective + ' 秒</div>' +
    '<div class="row"><button class="small" data-edit="' + s.id + '">编辑</button>' +
    '<button class="small" data-check="' + s.id + '">立即检查</button>' +
    '<button class="small danger" data-delete="' + s.id + '">删除</button></div></li>').join('')
    : '<li class="meta">还没有订阅</li>';
}
loaders.subs = async () => showSubs(await api('subs'));

$('#subs-config').addEventListener('submit', async e => {
  e.preventDefault();
  const f = e.target;
  try {
    showSubs(await api('subs/config', {enabled: f.enabled.checked, interval: Number(f.interval.value),
      max_new: Number(f.max_new.value), min_gap: Number(f.min_gap.value)}));
    say(subsMsg, '已保存');
  } catch (err) {
    say(subsMsg, err.message, true);
  }
});

$('#sub-list').addEventListener('click', async e => {
  const d = e.target.dataset;
  try {
    if (d.edit) editSub(subsState.subs.find(s => s.id === d.edit));
    if (d.delete && confirm('删除这个订阅？')) showSubs((await api('subs/delete', {id: d.delete})).state);
    if (d.check) {
      say(subsMsg, '正在检查…');
      const r = await api('subs/check', {id: d.check});
      showSubs(r.state);
      say(subsMsg, '检查完成：视频新增 ' + (r.result.video || 0) + ' 个，图文新增 ' + (r.result.opus || 0) + ' 个');
    }
  } catch (err) {
    say(subsMsg, err.message, true);
  }
});

function channelForm(name, label, ch) {
  const f = ch.filters || {};
  const picks = lastScan ? lastScan[name === 'video' ? 'videos' : 'opus'] : [];
  return '<fieldset data-channel="' + name + '"><legend>' + label + '</legend>' +
    '<label class="check"><input type="checkbox" name="enabled"' + (ch.enabled ? ' checked' : '') + '>下载' + label + '</label>' +
    '<label>保存目录（留空用设置里的目录）<input name="dir" value="' + esc(ch.dir) + '"></label>' +
    '<label>标题须包含（空格分隔）<input name="include" value="' + esc(f.include) + '"></label>' +
    '<label>标题排除（空格分隔）<input name="exclude" value="' + esc(f.exclude) + '"></label>' +
    '<div class="row"><label>最短（秒）<input name="min_dur" type="number" value="' + (f.min_dur || 0) + '"></label>' +
    '<label>最长（秒）<input name="max_dur" type="number" value="' + (f.max_dur || 0) + '"></label></div>' +
    '<label>基线（只下载它之后的作品；留空则首次检查时以最新作品为基线）<select name="pick"><option value="">' +
    esc(ch.since_title || ch.since || '（无）') + '</option>' +
    picks.map(it => '<option value="' + esc(it.ident) + '" data-title="' + esc(it.title) + '" data-date="' +
      esc(it.date) + '">' + esc(it.title) + ' ' + esc(it.date) + '</option>').join('') + '</select></label>' +
    (name === 'video' ? '<div class="row"><input name="link" placeholder="或粘贴视频链接作基线"><button type="button" data-row>取</button></div>' : '') +
    '<input type="hidden" name="since" value="' + esc(ch.since) + '">' +
    '<input type="hidden" name="since_title" value="' + esc(ch.since_title) + '">' +
    '<input type="hidden" name="since_time" value="' + (ch.since_time || 0) + '"></fieldset>';
}

// yyyyMMdd（北京时间）→ 秒
const dateSecs = d => /^\d{8}$/.test(d) ? Date.parse(d.slice(0, 4) + '-' + d.slice(4, 6) + '-' + d.slice(6) + 'T00:00:00+08:00') / 1000 : 0;

function setBaseline(fs, ident, title, date) {
  fs.querySelector('[name=since]').value = ident;
  fs.querySelector('[name=since_title]').value = title;
  fs.querySelector('[name=since_time]').value = dateSecs(date);
}

function editSub(s) {
  s = s || {kind: 'up', enabled: true, interval: 0, video: {enabled: true}, opus: {enabled: false}};
  subForm.hidden = false;
  subForm.id.value = s.id || '';
  subForm.kind.value = s.kind;
  subForm.mid.value = s.mid || '';
  subForm.target.value = s.target || '';
  subForm.enabled.checked = s.enabled;
  subForm.interval.value = s.interval || 0;
  $('#channels').innerHTML = channelForm('video', '视频', s.video || {}) + channelForm('opus', '图文', s.opus || {});
  kindChanged();
  subForm.scrollIntoView();
}
function kindChanged() {
  const kind = subForm.kind.value;
  subForm.querySelectorAll('[data-for]').forEach(l => { l.hidden = !l.dataset.for.split(' ').includes(kind); });
  subForm.querySelector('[data-channel=opus]').hidden = kind !== 'up';
}
subForm.kind.onchange = kindChanged;
$('#sub-new').onclick = () => editSub(null);
$('#sub-close').onclick = () => { subForm.hidden = true; };
$('#channels').addEventListener('change', e => {
  if (e.target.name !== 'pick' || !e.target.value) return;
  const o = e.target.selectedOptions[0];
  setBaseline(e.target.closest('fieldset'), o.value, o.dataset.title, o.dataset.date);
});
$('#channels').addEventListener('click', async e => {
  if (!('row' in e.target.dataset)) return;
  const fs = e.target.closest('fieldset');
  try {
    const it = await api('row?id=' + encodeURIComponent(fs.querySelector('[name=link]').value));
    setBaseline(fs, it.ident, it.title, it.date);
    fs.querySelector('[name=pick] option').textContent = it.title + ' ' + it.date;
    fs.querySelector('[name=pick]').value = '';
  } catch (err) {
    say(subsMsg, err.message, true);
  }
});

subForm.addEventListener('submit', async e => {
  e.preventDefault();
  const f = subForm;
  const body = {kind: f.kind.value, enabled: f.enabled.checked, interval: Number(f.interval.value)};
  if (f.id.value) body.id = f.id.value;
  try {
    if (body.kind === 'up') body.mid = f.mid.value.trim();
    else if (body.kind !== 'toview') body.target = f.target.value.trim();
    for (const fs of document.querySelectorAll('#channels fieldset')) {
      const v = n => fs.querySelector('[name=' + n + ']');
      body[fs.dataset.channel] = {
        enabled: v('enabled').checked, dir: v('dir').value.trim(),
        filters: {include: v('include').value, exclude: v('exclude').value,
          min_dur: Number(v('min_dur').value), max_dur: Number(v('max_dur').value)},
        since: v('since').value, since_title: v('since_title').value, since_time: Number(v('since_time').value),
      };
    }
    showSubs((await api('subs/upsert', body)).state);
    subForm.hidden = true;
    say(subsMsg, '订阅已保存');
  } catch (err) {
    say(subsMsg, err.message, true);
  }
});

// ---------- 账号 ----------
const accountMsg = $('#account-msg');
async function loadAccount() {
  const nav = await api('nav');
  $('#account-info').innerHTML = nav.is_login ?
    '<h3>' + esc(nav.uname) + '</h3><div class="meta">UID ' + esc(nav.mid) + (nav.vip ? ' · 大会员' : '') + '</div>' :
    '<div class="meta">未登录。收藏夹和稍后再看需要登录。</div>';
  $('#login').hidden = nav.is_login;
}
loaders.account = loadAccount;
let polling = null;
$('#login').onclick = async () => {
  try {
    const qr = await api('login/qr', {});
    $('#qr').innerHTML = qr.svg;
    $('#qr-link').href = qr.url;
    $('#qr-link').textContent = qr.url;
    $('#qr-box').hidden = false;
    clearInterval(polling);
    polling = setInterval(async () => {
      const r = await api('login/poll?key=' + encodeURIComponent(qr.key));
      say(accountMsg, r.message, r.code !== 0 && r.code !== 86101 && r.code !== 86090);
      if (r.code === 86101 || r.code === 86090) return;
      clearInterval(polling);
      $('#qr-box').hidden = true;
      if (r.code === 0) loadAccount();
    }, 2000);
  } catch (err) {
    say(accountMsg, err.message, true);
  }
};

// ---------- 收藏夹 / 稍后再看 / 番剧 ----------
views.fav = r => showList('收藏夹 ' + r.id, page => 'fav?id=' + r.id + '&page=' + page);
views.toview = () => showList('稍后再看', () => 'toview');
views.bangumi = r => showList('番剧 ' + r.id, () => 'bangumi?id=' + encodeURIComponent(r.id));

async function showList(title, route) {
  let page = 1;
  result.innerHTML = '<div class="card"><div class="row"><h3 style="flex:1">' + esc(title) + '</h3>' +
    '<label class="check" style="flex:none"><input type="checkbox" id="list-all">全选</label></div>' +
    '<ul class="list" id="list-items"></ul><div class="row"><button id="list-more" hidden>加载更多</button>' +
    '<button id="list-queue">下载选中</button></div></div>';
  async function more() {
    try {
      const r = await api(route(page));
      $('#list-items').insertAdjacentHTML('beforeend', r.items.map(it =>
        '<li><label class="check"><input type="checkbox" data-ident="' + esc(it.ident) + '" data-title="' +
        esc(it.title) + '">' + esc(it.title) + ' <span class="meta">' + esc(it.ident) + ' ' + dur(it.duration) +
        '</span></label></li>').join('') || '<li class="meta">列表为空</li>');
      $('#list-more').hidden = !r.has_more;
      page++;
    } catch (err) {
      result.innerHTML = '';
      say(resolveMsg, err.message, true);
    }
  }
  $('#list-more').onclick = more;
  $('#list-all').onchange = e => document.querySelectorAll('#list-items input').forEach(c => { c.checked = e.target.checked; });
  $('#list-queue').onclick = () => queue({videos: [...document.querySelectorAll('#list-items input:checked')]
    .map(c => ({ident: c.dataset.ident, title: c.dataset.title}))});
  await more();
}
