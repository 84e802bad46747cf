/*
 * The app's small article extractor (an original, simplified reader script): finds the element that
 * holds most of a page's paragraph text and returns the title, byline, excerpt and that content.
 */
function Readability(doc) {
  this.doc = doc;
}

Readability.prototype.textLength = function (node) {
  return (node.textContent || "").replace(/\s+/g, " ").trim().length;
};

Readability.prototype.findContent = function () {
  var candidates = new Map();
  var paragraphs = this.doc.querySelectorAll("p, pre, blockquote");
  for (var i = 0; i < paragraphs.length; i++) {
    var p = paragraphs[i];
    var length = this.textLength(p);
    if (length < 40) continue;
    var parent = p.parentElement;
    if (!parent) continue;
    candidates.set(parent, (candidates.get(parent) || 0) + length);
    if (parent.parentElement) {
      var grand = parent.parentElement;
      candidates.set(grand, (candidates.get(grand) || 0) + length / 2);
    }
  }
  var best = null;
  var bestScore = 0;
  candidates.forEach(function (score, node) {
    if (score > bestScore) {
      best = node;
      bestScore = score;
    }
  });
  return best;
};

Readability.prototype.clean = function (node) {
  var unwanted = node.querySelectorAll("script, style, noscript, iframe, form, nav, aside, footer, button, input, svg");
  for (var i = unwanted.length - 1; i >= 0; i--) {
    unwanted[i].parentNode.removeChild(unwanted[i]);
  }
  return node;
};

Readability.prototype.meta = function (names) {
  for (var i = 0; i < names.length; i++) {
    var element = this.doc.querySelector('meta[name="' + names[i] + '"], meta[property="' + names[i] + '"]');
    if (element && element.getAttribute("content")) return element.getAttribute("content").trim();
  }
  return null;
};

/** The readable article, or null when the page has no block of text worth reading. */
Readability.prototype.parse = function () {
  var content = this.findContent();
  if (!content || this.textLength(content) < 250) return null;
  var heading = this.doc.querySelector("h1");
  return {
    title: this.meta(["og:title", "twitter:title"]) || (heading ? heading.textContent.trim() : this.doc.title),
    byline: this.meta(["author", "article:author"]),
    excerpt: this.meta(["description", "og:description"]),
    siteName: this.meta(["og:site_name"]),
    content: this.clean(content.cloneNode(true)).innerHTML,
    length: this.textLength(content)
  };
};
