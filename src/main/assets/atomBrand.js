// Shows the app's logo, served by MainActivity, in place of the site's own.
(function () {
  var logo = 'https://academy.example/__atom_app_assets__/brand-logo.png';
  function swap() {
    document.querySelectorAll('.custom-logo, .site-logo img').forEach(function (image) {
      image.removeAttribute('srcset');
      if (image.src !== logo) image.src = logo;
    });
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', swap);
  else swap();
})();
