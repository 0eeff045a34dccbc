// The tooltips of the pages (Html.renderWZTooltipSpan, Html.renderWithWZToolTip): an element whose
// onmouseover handler returns a string (the escaped HTML of the tooltip) shows that HTML in a box
// beside the mouse while the mouse is over it; its property T_WIDTH sets the width of the box in
// pixels.

var npsTooltip = null;

function npsTooltipShow(event) {
  event = event || window.event;
  var target = event.target || event.srcElement;
  for (var e = target; e != null && e.nodeType == 1; e = e.parentNode) {
    var handler = e.getAttribute('onmouseover');
    if (handler != null && handler.indexOf('return escape(') >= 0) {
      var html = e.onmouseover();
      if (typeof html == 'string' && html.length > 0) {
        if (npsTooltip == null) {
          npsTooltip = document.createElement('div');
          npsTooltip.className = 'tooltip';
          npsTooltip.style.position = 'fixed';
          npsTooltip.style.zIndex = 200;
          npsTooltip.style.border = '1px solid';
          npsTooltip.style.padding = '0.2em';
          npsTooltip.style.backgroundColor = 'InfoBackground';
          npsTooltip.style.color = 'InfoText';
          document.body.appendChild(npsTooltip);
        }
        npsTooltip.innerHTML = unescape(html);
        npsTooltip.style.width = e.T_WIDTH ? e.T_WIDTH + 'px' : 'auto';
        npsTooltip.style.left = (event.clientX + 12) + 'px';
        npsTooltip.style.top = (event.clientY + 12) + 'px';
        npsTooltip.style.display = 'block';
        return;
      }
    }
  }
  if (npsTooltip != null) {
    npsTooltip.style.display = 'none';
  }
}

if (document.addEventListener) {
  document.addEventListener('mouseover', npsTooltipShow, false);
}
