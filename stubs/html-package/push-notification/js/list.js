/* 알림함 목록: 푸시 서버의 받은 알림을 보여 주고, 읽은 알림은 앱 DB(PUSH_READ)에 남긴다. */
var PUSH_MESSAGE_URL = 'https://push.example/v1/api/wf/push/message';
var box = { userId: '', appId: '', deviceId: '', items: [], keyword: '' };

function showError(msg) {
  document.getElementById('empty').textContent = '알림을 불러오지 못했습니다. ' + (msg ? JSON.stringify(msg) : '');
  document.getElementById('empty').style.display = 'block';
}

/* 앱이 PUSH_RECEIVED를 받으면 부른다 (MessageBoxActivity) */
function refreshListWithParam(userId, appId, deviceId) {
  box.userId = userId; box.appId = appId; box.deviceId = deviceId;
  executionManager.execute('conn', PUSH_MESSAGE_URL, { userId: userId, appId: appId, deviceId: deviceId },
    function (res) { box.items = (res && res.items) || []; loadReadList(); }, showError, { httpMethod: 'GET' });
}

function loadReadList() {
  executionManager.execute('db', 'selectPushReadList', { appId: box.appId, userId: box.userId }, function (res) {
    var read = {};
    ((res && res.items) || []).forEach(function (r) { read[r.messageUuid] = true; });
    box.items.forEach(function (m) { m.read = !!read[m.messageUuid]; });
    loadImage(0);
  }, function () { loadImage(0); });
}

/* 알림 이미지는 앱의 이미지 캐시(./img/...)로 받아 둔다 */
function loadImage(i) {
  while (i < box.items.length && !box.items[i].imageURL) i++;
  if (i >= box.items.length) { render(); return; }
  executionManager.execute('imagecache', box.items[i].imageURL, null,
    function (path) { box.items[i].localImage = path; loadImage(i + 1); },
    function () { loadImage(i + 1); });
}

function render() {
  var list = document.getElementById('list');
  list.innerHTML = '';
  var shown = box.items.filter(function (m) {
    return !box.keyword || (m.title + ' ' + m.body).indexOf(box.keyword) >= 0;
  });
  shown.forEach(function (m) {
    var li = document.createElement('li');
    li.className = m.read ? 'read' : '';
    var title = document.createElement('strong');
    title.textContent = m.title;
    var body = document.createElement('div');
    body.textContent = m.body;
    li.appendChild(title);
    li.appendChild(body);
    if (m.localImage) {
      var img = document.createElement('img');
      img.src = '../' + m.localImage.replace(/^\.\//, '');
      li.appendChild(img);
    }
    li.onclick = function () { openMessage(m); };
    list.appendChild(li);
  });
  document.getElementById('empty').style.display = shown.length ? 'none' : 'block';
}

function unreadCount() {
  return box.items.filter(function (m) { return !m.read; }).length;
}

function openMessage(m) {
  if (!m.read) {
    executionManager.execute('db', 'insertPushRead',
      { messageUuid: m.messageUuid, appId: box.appId, userId: box.userId, readDate: new Date().toISOString() },
      function () {
        m.read = true;
        render();
        executionManager.execute('badgeCnt', '', null, null, null, { badgeCnt: unreadCount(), messageUuid: m.messageUuid });
        setTimeout(function () {
          executionManager.execute('sendLog', '', null, null, null,
            { logLevel: 'INFO', logMessage: m.title, eventName: 'push_read', additionalLog: { messageUuid: m.messageUuid } });
        }, 100);
      }, showError);
  }
  if (m.linkUrl) {
    setTimeout(function () { executionManager.execute('openbrowser', '', null, null, null, { url: m.linkUrl }); }, 200);
  }
}

/* 음성으로 알림 찾기 */
function searchByVoice() {
  executionManager.execute('speech', 'speechRecognizeCustomUI', null, function (res) {
    box.keyword = (res && res.sttMsg) || '';
    render();
  }, showError);
}

/* 뒤로 가기 (MessageBoxActivity.onBackPressed): 검색 중이면 검색을 풀고, 아니면 닫는다 */
function canGoBack() {
  if (box.keyword) { box.keyword = ''; render(); return; }
  executionManager.execute('close');
}

window.onload = function () {
  document.getElementById('btnClose').onclick = function () { executionManager.execute('close'); };
  document.getElementById('btnSpeech').onclick = searchByVoice;
  executionManager.execute('util', 'getDeviceInfo', null, function (info) {
    refreshListWithParam(info.userID, info.appID, info.deviceID);
  }, showError);
};
