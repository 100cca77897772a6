// Evaluates to {url, title} for a PDF embedded in the page, else null.
(function () {
  var nodes = document.querySelectorAll('iframe[src], embed[src], object[data]');
  for (var index = 0; index < nodes.length; index++) {
    var url = nodes[index].src || nodes[index].data;
    if (/\.pdf($|[?#])/i.test(url) || /[?&]vsp_(viewer|pdf)=/.test(url))
      return {url: url, title: document.title};
  }
  return null;
})();
