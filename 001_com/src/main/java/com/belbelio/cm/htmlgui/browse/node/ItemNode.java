/*
 * Root list node for a registry item, keyed by the item's id and taking its label and icon from
 * the item.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.menu.registry.Item;
import com.belbelio.libs.i18n.LocalizedString;

public class ItemNode extends SimpleListNode {
    private final Item _item;
    
    public ItemNode(Item item) {
        super(null, item.getId());
        _item = item;
    }
    
    @Override
    public String getIconName(boolean extended) {
        // The icon is looked up with a null argument, so the extended flag has no effect here.
        return _item.getIcon(null);
    }

    public Item getItem() {
        return _item;
    }

    @Override
    public LocalizedString getLabel(boolean needsLongLabel,
            ViewConfig viewConfig) {
        return _item.getTitle();
    }

    @Override
    public boolean isValid() {
        return _item != null;
    }
}
