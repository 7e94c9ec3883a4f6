/* ROM list for ListPage and SearchPage; hprose is loaded first from js/hprose_io_lite.js. */
function el(id) { return document.getElementById(id); }
function show(id) { el(id).className = 'show'; }
function hide(id) { el(id).className = 'none'; }
function str(v) { return v === null || v === undefined ? '' : String(v); }

function ask() { window.emuroms.getList(); }

function div(cls, text) {
    var d = document.createElement('div');
    d.className = cls;
    d.appendChild(document.createTextNode(text));
    return d;
}

function item(rom) {
    var id = str(rom.id), title = str(rom.title), pic = str(rom.title_pic),
        lang = str(rom.lang), size = str(rom.filesize);
    var li = document.createElement('li');
    var img = document.createElement('img');
    img.className = 'pic';
    img.onerror = function () { this.onerror = null; this.src = 'images/unknown.png'; };
    img.src = pic;
    li.appendChild(img);
    li.appendChild(div('title', title));
    li.appendChild(div('info', lang + ' ' + size));
    li.onclick = function () { window.emuroms.openDetailPage(id, title, pic, lang, size); };
    return li;
}

function listCallback() {
    var roms = hprose.unserialize(window.emuroms.getResult()) || [];
    var list = el('list');
    for (var i = 0; i < roms.length; i++) list.appendChild(item(roms[i]));
    hide('loading');
    if (roms.length > 0) { show('load_more'); hide('no_more_result'); }
    else { hide('load_more'); show('no_more_result'); }
}

function errorCallback() {
    hide('loading');
    hide('load_more');
    show('no_connection');
}

function loadmore() {
    window.emuroms.setPage(window.emuroms.getPage() + 1);
    show('loading');
    hide('load_more');
    ask();
}

function retry() {
    hide('no_connection');
    show('loading');
    ask();
}

window.onload = ask;
