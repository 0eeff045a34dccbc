// The AJAX helper of the browse page (BrowseLayout includes this file before its own scripts):
// npsAjaxUpdate fetches a fragment of HTML and puts it into an element of the page.

// Sends a GET request for url?query and replaces the content of the element with the given id
// by the answer; then calls onComplete (if given). A failed request leaves the element as it is.
function npsAjaxUpdate(elementId, url, query, onComplete) {
  var request = new XMLHttpRequest();
  request.open('GET', query ? url + (url.indexOf('?') < 0 ? '?' : '&') + query : url, true);
  request.onreadystatechange = function() {
    if (request.readyState == 4 && request.status == 200) {
      var element = document.getElementById(elementId);
      if (element != null) {
        element.innerHTML = request.responseText;
      }
      if (onComplete) {
        onComplete();
      }
    }
  };
  request.send(null);
}
