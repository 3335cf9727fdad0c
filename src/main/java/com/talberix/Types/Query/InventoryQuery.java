package com.talberix.Types.Query;

import com.talberix.GodlikePlugin;
import com.talberix.item.CustomItem;

import java.util.List;

public class InventoryQuery extends ItemQuery<CustomItem, InventoryQuery>
{
    @Override
    protected List<CustomItem> getObjects()
    {
        // Fetched fresh on each result() call, so results reflect the inventory at that moment.
        return GodlikePlugin.instance.getCustomItemFactory().getInventoryItems();
    }
}
