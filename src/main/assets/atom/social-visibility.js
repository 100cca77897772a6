// Hides the sign-in buttons of providers the app has no client id for; a tap on another asks
// the app to sign in with it.
[['google', __ATOM_GOOGLE_ENABLED__], ['apple', __ATOM_APPLE_ENABLED__]].forEach(function (entry) {
  document.querySelectorAll('[data-atom-social="' + entry[0] + '"]').forEach(function (button) {
    if (!entry[1]) {
      button.style.display = 'none';
      return;
    }
    button.addEventListener('click', function (event) {
      event.preventDefault();
      window.webkit.messageHandlers.atomAuth.postMessage({action: 'social', provider: entry[0]});
    });
  });
});
