// Forgets the saved login, then follows the page's logout link or the site's logout address.
(function () {
  window.webkit.messageHandlers.atomAuth.postMessage({action: 'clear'});
  var link = document.querySelector('a[href*="logout"]');
  location.href = link ? link.href : 'https://academy.example/wp-login.php?action=logout';
})();
