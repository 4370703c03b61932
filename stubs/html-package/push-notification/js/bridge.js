/* 앱 브리지: 호출은 localcall://{"call":{...}}로 나가고, 앱은 ExecutionManager.prototype.onSuccess/onError(이름, {"RESULT_MSG":...})로 답한다. */
function ExecutionManager() {}

ExecutionManager.seq = 0;
ExecutionManager.callbacks = {};

/* extra: param 밖에 두는 값 (badgeCnt, messageUuid, url, logLevel ...), httpMethod, paramType */
ExecutionManager.prototype.execute = function (type, command, param, onSuccess, onError, extra) {
  var name = 'cb' + (++ExecutionManager.seq);
  var call = { type: type, command: command || '', successCallbackName: name + 'S', errorCallbackName: name + 'E' };
  if (param !== undefined && param !== null) call.param = param;
  for (var k in (extra || {})) call[k] = extra[k];
  ExecutionManager.callbacks[call.successCallbackName] = onSuccess;
  ExecutionManager.callbacks[call.errorCallbackName] = onError;
  window.location = 'localcall://' + encodeURIComponent(JSON.stringify({ call: call }));
};

ExecutionManager.answer = function (name, result) {
  var f = ExecutionManager.callbacks[name];
  delete ExecutionManager.callbacks[name];
  if (typeof f === 'function') f(result ? result.RESULT_MSG : undefined);
};

ExecutionManager.prototype.onSuccess = function (name, result) { ExecutionManager.answer(name, result); };
ExecutionManager.prototype.onError = function (name, result) { ExecutionManager.answer(name, result); };

var executionManager = new ExecutionManager();
