/*
 * Reordering of a list by drag and drop, or by the arrows that show on the entry under the mouse,
 * for the pages whose layout requires drag and drop. The page defines
 * nps.ll_order = {defs: {parameter, containerId, listId}}; after each move the values of the
 * list's entries, in their new order and separated by commas, are written into the hidden field
 * whose id is the parameter.
 */
(function (order) {
    var defs = order.defs;
    var list = document.getElementById(defs.listId);
    var dragged = null;

    function entries() {
        return list.getElementsByTagName("li");
    }

    function store() {
        var values = [];
        for (var i = 0; i < entries().length; i++) {
            values.push(entries()[i].getAttribute("value"));
        }
        document.getElementById(defs.parameter).value = values.join(",");
    }

    function sibling(entry, up) {
        var node = up ? entry.previousSibling : entry.nextSibling;
        while (node && node.nodeName.toLowerCase() != "li") {
            node = up ? node.previousSibling : node.nextSibling;
        }
        return node;
    }

    function move(entry, up) {
        var other = sibling(entry, up);
        if (other) {
            list.insertBefore(up ? entry : other, up ? other : entry);
            store();
        }
    }

    function arrow(entry, up) {
        var link = document.createElement("a");
        link.href = "#";
        link.className = up ? "linklist-up" : "linklist-down";
        link.appendChild(document.createTextNode(up ? "\u25b2" : "\u25bc"));
        link.onclick = function () {
            move(entry, up);
            return false;
        };
        return link;
    }

    order.showArrows = function (entry) {
        if (!entry.arrows) {
            entry.arrows = document.createElement("span");
            entry.arrows.appendChild(arrow(entry, true));
            entry.arrows.appendChild(arrow(entry, false));
            entry.appendChild(entry.arrows);
        }
        entry.arrows.style.visibility = "visible";
    };

    order.hideArrows = function (entry) {
        if (entry.arrows) {
            entry.arrows.style.visibility = "hidden";
        }
    };

    for (var i = 0; i < entries().length; i++) {
        var entry = entries()[i];
        entry.draggable = true;
        entry.ondragstart = function (event) {
            dragged = this;
            event.dataTransfer.setData("text", this.id);
        };
        entry.ondragover = function (event) {
            event.preventDefault();
        };
        entry.ondrop = function (event) {
            event.preventDefault();
            if (dragged && dragged != this) {
                // Dropped on a later entry, the dragged one goes after it; else before it.
                var following = dragged.compareDocumentPosition(this) & 4;
                list.insertBefore(dragged, following ? this.nextSibling : this);
                store();
            }
            dragged = null;
        };
    }
})(nps.ll_order);
