// The page side of the native bridge. AppNative.call(method, payload) posts {id, method, payload}
// through appNativeBridge (web messages) or __AppNativeJava (JavaScript interface, with the secret
// the app gives the main frame as __AppNativeSecret) and resolves with the reply {ok, data} or
// {ok:false, error}; AppNative.on(name, fn) listens to native events.
(function (g) {
  if (g.AppNative) return;
  var pending = {}, listeners = {}, counter = 0;
  g.__AppNativeComplete = function (id, result) {
    var resolve = pending[id];
    if (!resolve) return;
    delete pending[id];
    resolve(result);
  };
  g.__AppNativeEvent = function (name, data) {
    (listeners[name] || []).slice().forEach(function (fn) {
      try { fn(data); } catch (e) {}
    });
  };
  g.__AppNativeHasEventListener = function (name) {
    return !!(listeners[name] && listeners[name].length);
  };
  function post(message) {
    if (g.appNativeBridge && typeof g.appNativeBridge.postMessage === 'function') {
      g.appNativeBridge.postMessage(message);
    } else if (g.__AppNativeJava && typeof g.__AppNativeJava.invoke === 'function') {
      g.__AppNativeJava.invoke(message, g.__AppNativeSecret);
    } else {
      return false;
    }
    return true;
  }
  if (g.appNativeBridge) {
    g.appNativeBridge.onmessage = function (event) {
      try {
        var envelope = JSON.parse(event.data);
        g.__AppNativeComplete(envelope.requestId || envelope.id, envelope.result);
      } catch (e) {}
    };
  }
  g.AppNative = {
    call: function (method, payload) {
      return new Promise(function (resolve) {
        var id = 'n' + Date.now().toString(36) + (++counter).toString(36);
        pending[id] = resolve;
        if (!post(JSON.stringify({id: id, method: method, payload: payload || {}}))) {
          delete pending[id];
          resolve({ok: false, error: {code: 'CAPABILITY_UNAVAILABLE', message: 'The native bridge is not available.', retryable: false}});
        }
      });
    },
    on: function (name, fn) {
      (listeners[name] = listeners[name] || []).push(fn);
    },
    off: function (name, fn) {
      var list = listeners[name] || [];
      var index = list.indexOf(fn);
      if (index >= 0) list.splice(index, 1);
    }
  };
})(window);
