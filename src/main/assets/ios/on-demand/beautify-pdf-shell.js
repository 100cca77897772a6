// Lets the site's PDF viewer shell fill the screen on the dark theme.
(function () {
  if (!/[?&]vsp_viewer=/.test(location.search)) return;
  var style = document.createElement('style');
  style.textContent = 'body { margin: 0 !important; background: #1B1A17 !important; }'
      + ' iframe, embed, object { width: 100% !important; height: 100vh !important; border: 0 !important; }';
  document.head.appendChild(style);
})();
