// Evaluates to the logged-in student's first name as the page shows it, or "".
(function () {
  var node = document.querySelector('[data-atom-first-name], .display-name');
  var name = node ? node.getAttribute('data-atom-first-name') || node.textContent : '';
  return name.trim().split(/\s+/)[0];
})();
