package com.talberix.Types.Query;

import com.talberix.GodlikePlugin;
import com.talberix.item.CustomItem;

import java.util.List;

public class EquipmentQuery extends ItemQuery<CustomItem, EquipmentQuery>
{
    @Override
    protected List<CustomItem> getObjects()
    {
        // Fetched fresh on each result() call, so results reflect the equipment at that moment.
        return GodlikePlugin.instance.getCustomItemFactory().getEquipmentItems();
    }
}
