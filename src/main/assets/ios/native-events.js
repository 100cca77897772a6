// Messages only injected code can send; this runs in the embed players' frames too.
function fullscreenChanged() {
  window.webkit.messageHandlers.vibVideoFullscreen.postMessage(
      !!(document.fullscreenElement || document.webkitFullscreenElement));
}
document.addEventListener('fullscreenchange', fullscreenChanged);
document.addEventListener('webkitfullscreenchange', fullscreenChanged);
document.addEventListener('click', function (event) {
  if (event.target.closest && event.target.closest('a, button, [role="button"]'))
    window.webkit.messageHandlers.tapFeedback.postMessage(true);
}, true);
