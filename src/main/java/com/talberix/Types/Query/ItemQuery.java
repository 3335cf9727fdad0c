package com.talberix.Types.Query;

import com.talberix.item.CustomItem;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.EquipmentInventorySlot;
import net.runelite.api.Point;

public abstract class ItemQuery<T extends CustomItem, Q extends ItemQuery<T, Q>>
        extends BaseQuery<T, Q>
{
    @Override
    protected int getObjectId(T object)
    {
        return object.getId();
    }

    @Override
    protected String getObjectName(T object)
    {
        // The name comes from the item's composition looked up by id, not from the item object.
        return itemManager.getItemComposition(object.getId()).getName();
    }

    @Override
    protected Point getCanvasLocation(T object)
    {
        return object.getWidget().getCanvasLocation();
    }

    protected int getItemQuantity(T object)
    {
        return object.getQuantity();
    }

    public Q quantityEquals(int quantity)
    {
        filter = filter.and(object -> getItemQuantity(object) == quantity);
        return (Q) this;
    }

    public Q quantityAtLeast(int minQuantity)
    {
        // Inclusive bound: a quantity equal to minQuantity matches.
        filter = filter.and(object -> getItemQuantity(object) >= minQuantity);
        return (Q) this;
    }

    /**
     * With no slots given, nothing matches.
     */
    public Q slotEquals(int... slots)
    {
        List<Integer> slotList = new ArrayList<>();
        for (int slot : slots)
        {
            slotList.add(slot);
        }
        filter = filter.and(object -> slotList.contains(object.getSlot()));
        return (Q) this;
    }

    public Q slotEquals(EquipmentInventorySlot... slots)
    {
        List<Integer> slotList = new ArrayList<>();
        for (EquipmentInventorySlot slot : slots)
        {
            // Uses the slot's numeric index, so both overloads compare against the same getSlot()
            // value.
            slotList.add(slot.getSlotIdx());
        }
        filter = filter.and(object -> slotList.contains(object.getSlot()));
        return (Q) this;
    }

}
