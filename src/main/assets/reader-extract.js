/*
 * Run after Readability.js in the story's page (WebDetailView): the value of the last expression is
 * handed back to the app as the reader document, { payload: { document: article } }, or with no
 * document when the page can't be read in reader view.
 */
(function () {
  var article = null;
  try {
    article = new Readability(document.cloneNode(true)).parse();
  } catch (e) {
    article = null;
  }
  return { payload: { document: article } };
})();
