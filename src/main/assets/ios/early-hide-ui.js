// Inside the app the native bars stand in for the site's own header (phones) and footer.
var userAgent = navigator.userAgent;
function hidesHeader() {
  if (/iPhone|iPod/.test(userAgent)) return true;
  return false;
}
function hidesFooter() {
  if (/iPhone|iPod|iPad/.test(userAgent)) return true;
  return false;
}
var hidden = [];
if (hidesHeader()) hidden.push('header', '.site-header');
if (hidesFooter()) hidden.push('footer', '.site-footer');
if (hidden.length) {
  var style = document.createElement('style');
  style.textContent = hidden.join(', ') + ' { display: none !important; }';
  document.head.appendChild(style);
}
