// Keeps pages from scrolling sideways; the top offset leaves room for the native bar.
var style = document.createElement('style');
style.textContent = 'html, body { overflow-x: hidden !important; max-width: 100% !important; }'
    + ' body { margin-top: 54px !important; }';
document.head.appendChild(style);
