/*
 * Queries ground items, pairing each TileItem with the Tile it lies on so that filters and sorters
 * can use item data and tile position together. The constructor scans the tiles once and keeps the
 * pairs in a map, and getObjects hands them to the base query. Each builder method either ANDs a
 * predicate onto the inherited filter or replaces the inherited sorter. result() then wraps the
 * kept pairs in TileItemQueryResults, which answers item-, tile- and value-level questions over
 * the filtered set only.
 */
package com.talberix.Types.Query;

import com.talberix.GodlikePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.runelite.api.ItemComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.Tile;
import net.runelite.api.TileItem;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.game.ItemManager;

import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class TileItemQuery<T extends Pair<TileItem, Tile>, Q extends TileItemQuery<T, Q>> extends LocatableQuery<T, Q>
{
    /**
     * Snapshot of the ground items taken at construction, keyed by item, so later changes in the
     * scene are not seen by this query. Its iteration order is not guaranteed.
     */
    private final Map<TileItem, Tile> items;

    public TileItemQuery()
    {
        // Tiles that are null or hold no ground items are dropped, and null items inside a tile
        // are removed. Collectors.toMap throws IllegalStateException if the same Tile appears
        // twice.
        Map<Tile, List<TileItem>> tileToItemsMap = getTiles().stream()
                .filter(Objects::nonNull)
                .filter(tile -> tile.getGroundItems() != null && !tile.getGroundItems().isEmpty())
                .collect(Collectors.toMap(
                        Function.identity(),
                        tile -> tile.getGroundItems().stream()
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())
                ));

        // Inverts tile→items into item→tile. No merge function is given, so a TileItem found under
        // two tiles also makes toMap throw.
        items = tileToItemsMap.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(item -> Pair.of(item, entry.getKey())))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    @Override
    protected List<T> getObjects()
    {
        // Builds fresh pairs from the snapshot on each call. The cast is unchecked and relies on T
        // being the plain Pair type.
        return items.entrySet().stream()
                .map(entry -> (T) Pair.of(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    protected int getObjectId(T object)
    {
        return object.getLeft().getId();
    }

    @Override
    protected String getObjectName(T object) {
        // The name is looked up through the plugin's ItemManager on every call, so name filters do
        // one composition lookup per item each time the filter is evaluated.
        ItemManager itemManager = GodlikePlugin.instance.getItemManager();
        return itemManager.getItemComposition(object.getLeft().getId()).getName();
    }  

    @Override
    protected LocalPoint getLocalLocation(T object)
    {
        return object.getRight().getLocalLocation();
    }

    @Override  
    protected Point getCanvasLocation(T object) {  
        Tile tile = object.getRight();  
        LocalPoint localPoint = tile.getLocalLocation();  
        // Returning null lets callers tell that the tile has no scene position, instead of
        // projecting from a missing point.
        if (localPoint == null) {
            log.error("Local point is null for tile {}", tile);
            return null;
        }
        return Perspective.localToCanvas(  
            client,  
            localPoint,  
            tile.getPlane()  
        );  
    }

    @Override
    public Q idEquals(int... ids) {
        // Each call ANDs onto the existing predicate, so repeated calls narrow the result. With no
        // ids, anyMatch is false and nothing passes, while idNotEquals with no ids lets everything
        // pass.
        filter = filter.and(object -> {
            int objectId = getObjectId(object);
            return Arrays.stream(ids).anyMatch(id -> id == objectId);
        });
        return (Q) this;
    }

    public Q idNotEquals(int... ids) {  
        filter = filter.and(object -> {  
            int objectId = getObjectId(object);  
            return Arrays.stream(ids).noneMatch(id -> id == objectId);  
        });  
        return (Q) this;  
    }  
  
    public Q nameContains(String text, boolean ignoreCase) {  
        filter = filter.and(object -> {  
            String name = getObjectName(object);  
            // Case-insensitive mode lowercases both sides, so the text "BONES" matches the name
            // "Big bones". The one-argument overloads of nameContains and nameEquals default to
            // case-insensitive.
            return ignoreCase ?   
                name.toLowerCase().contains(text.toLowerCase()) :   
                name.contains(text);  
        });  
        return (Q) this;  
    }  
  
    public Q nameContains(String text) {  
        return nameContains(text, true);  
    }  

    public Q nameEquals(String name, boolean ignoreCase) {  
        filter = filter.and(object -> {  
            String objectName = getObjectName(object);  
            return ignoreCase ?   
                objectName.equalsIgnoreCase(name) :   
                objectName.equals(name);  
        });  
        return (Q) this;  
    }  
  
    public Q nameEquals(String name) {  
        return nameEquals(name, true);  
    } 

    public Q valueGreaterThan(int minValue) {
        filter = filter.and(object -> {
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();
            int itemId = getObjectId(object);
            ItemComposition itemComp = itemManager.getItemComposition(itemId);
            // Price times quantity is computed as a long before it is compared with the int bound.
            // For example, price 2 and quantity 1,500,000,000 give 3,000,000,000, which stays
            // above any int minimum instead of wrapping to a negative number.
            long value = (long) itemComp.getPrice() * object.getLeft().getQuantity();
            return value > minValue;
        });
        return (Q) this;
    }

    public Q valueEquals(int value) {
        filter = filter.and(object -> {
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();
            int itemId = getObjectId(object);
            ItemComposition itemComp = itemManager.getItemComposition(itemId);
            // Matches on the exact stack value, so price 5 with quantity 20 equals 100.
            return (long) itemComp.getPrice() * object.getLeft().getQuantity() == value;
        });
        return (Q) this;
    }

    public Q valueLessThan(int maxValue) {
        filter = filter.and(object -> {
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();
            int itemId = getObjectId(object);
            ItemComposition itemComp = itemManager.getItemComposition(itemId);
            long value = (long) itemComp.getPrice() * object.getLeft().getQuantity();
            return value < maxValue;
        });
        return (Q) this;
    }

    public Q quantityGreaterThan(int minQuantity) {
        // The quantity filters read the TileItem's stack size directly and need no item lookup.
        filter = filter.and(object -> object.getLeft().getQuantity() > minQuantity);
        return (Q) this;
    }

    public Q quantityEquals(int quantity) {
        filter = filter.and(object -> object.getLeft().getQuantity() == quantity);
        return (Q) this;
    }

    public Q quantityLessThan(int maxQuantity) {
        filter = filter.and(object -> object.getLeft().getQuantity() < maxQuantity);
        return (Q) this;
    }

    public Q nearestFirst()  
    {  
        // Assigning sorter replaces any earlier ordering rather than adding a tie-breaker, so only
        // the last sort call made takes effect.
        sorter = Comparator.comparing(this::getDistanceToPlayer);  
        return (Q) this;  
    }  

    public Q furthestFirst()  
    {  
        sorter = Comparator.comparing(this::getDistanceToPlayer).reversed();  
        return (Q) this;  
    }  

    public Q valueHighestFirst()
    {
        sorter = Comparator.comparing(this::getItemValue).reversed();
        return (Q) this;
    }

    public Q valueLowestFirst()
    {
        sorter = Comparator.comparing(this::getItemValue);
        return (Q) this;
    }

    public Q quantityHighestFirst()
    {
        // The explicit (T object) type is needed because Java cannot infer the lambda parameter's
        // type when reversed() is chained onto comparing.
        sorter = Comparator.comparing((T object) -> object.getLeft().getQuantity()).reversed();
        return (Q) this;
    }

    public Q quantityLowestFirst()
    {
        sorter = Comparator.comparing(object -> object.getLeft().getQuantity());
        return (Q) this;
    }

    protected double getDistanceToPlayer(T object)
    {
        // The player's location is read again on every comparison, so a sort makes repeated client
        // calls.
        WorldPoint playerLocation = client.getLocalPlayer().getWorldLocation();
        WorldPoint itemLocation = object.getRight().getWorldLocation();
        return itemLocation.distanceTo(playerLocation);
    }

    
    public Q stackable() {  
        filter = filter.and(object -> {  
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();  
            int itemId = getObjectId(object);  
            ItemComposition itemComp = itemManager.getItemComposition(itemId);  
            // stackable and nonStackable are exact complements, as are tradeable and nonTradeable,
            // so applying both methods of a pair leaves an empty result.
            return itemComp.isStackable();  
        });  
        return (Q) this;  
    }  
  
    public Q nonStackable() {  
        filter = filter.and(object -> {  
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();  
            int itemId = getObjectId(object);  
            ItemComposition itemComp = itemManager.getItemComposition(itemId);  
            return !itemComp.isStackable();  
        });  
        return (Q) this;  
    }  

    public Q tradeable() {  
        filter = filter.and(object -> {  
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();  
            int itemId = getObjectId(object);  
            ItemComposition itemComp = itemManager.getItemComposition(itemId);  
            return itemComp.isTradeable();  
        });  
        return (Q) this;  
    }  
  
    public Q nonTradeable() {  
        filter = filter.and(object -> {  
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();  
            int itemId = getObjectId(object);  
            ItemComposition itemComp = itemManager.getItemComposition(itemId);  
            return !itemComp.isTradeable();  
        });  
        return (Q) this;  
    }  
  
    public Q atPlane(int plane) {  
        // The plane is taken from the tile, not from the item.
        filter = filter.and(object -> object.getRight().getPlane() == plane);  
        return (Q) this;  
    }  
  
    /**
     * Stack value is unit price times quantity, in long arithmetic, so price 1,000,000 × quantity
     * 3,000 does not wrap past 2,147,483,647. The value filters above use the same product.
     */
    protected long getItemValue(T object) {  
        ItemManager itemManager = GodlikePlugin.instance.getItemManager();  
        int itemId = getObjectId(object);  
        ItemComposition itemComp = itemManager.getItemComposition(itemId);  
        return (long) itemComp.getPrice() * object.getLeft().getQuantity();  
    }  

    @Override  
    public LocatableQueryResults<T> result() {  
        // The results receive a map of the filtered list alongside it, in the list's order, so
        // the map-based accessors (getItems, getTiles, firstItem, containsId, findItemById,
        // getTotalValue, getUniqueItemIds) see only what the filters kept.
        LocatableQueryResults<T> queryResults = super.result();  
        return withQueryServices(new TileItemQueryResults<T>(  
            queryResults.list,   
            queryResults.list.stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (a, b) -> a, LinkedHashMap::new)),  
            usePathfinding  
        ));  
    }  

    /**
     * Holds both the ordered list from the base query and the item→tile map built from that list,
     * so list-based and map-based accessors agree.
     */
    public static class TileItemQueryResults<T extends Pair<TileItem, Tile>> extends LocatableQueryResults<T> {  
        private final Map<TileItem, Tile> items;

        public TileItemQueryResults(List<T> list, Map<TileItem, Tile> items, boolean usePathfinding)  
        {  
            super(list, usePathfinding);  
            this.items = items;  
        }

        public List<TileItem> getItems()
        {
            // Returns a new copy on each call, in the map's order. When the map is built by
            // result(), that is the filtered and sorted order. firstItem and firstTile throw
            // IndexOutOfBoundsException on an empty result.
            return new ArrayList<>(items.keySet());
        }
  
        public List<Tile> getTiles() {  
            return new ArrayList<>(items.values());  
        }  
  
        public TileItem firstItem()  
        {  
            return getItems().get(0);  
        }  
  
        public Tile firstTile()  
        {  
            return getTiles().get(0);  
        }  
      
        @Override
        protected LocalPoint getObjectLocation(Object object) {  
            // Anything that is not a Pair has no location here and yields null.
            if (object instanceof Pair) {  
                try {  

                    Pair<TileItem, Tile> pair = (Pair<TileItem, Tile>) object;  
                    return pair.getRight().getLocalLocation();  
                } catch (ClassCastException e) {  
                    log.error("Failed to cast object to Pair<TileItem, Tile>", e);
                    return null;  
                }  
            }  
            return null;  
        }


        public boolean containsId(int itemId)  
        {  
            return getItems().stream().anyMatch(item -> item.getId() == itemId);  
        }  
          
        public TileItem findItemById(int itemId)  
        {  
            return getItems().stream()  
                .filter(item -> item.getId() == itemId)  
                .findFirst()  
                .orElse(null);  
        }  
          
        public Tile findTileById(int itemId)  
        {  
            TileItem item = findItemById(itemId);  
            // The tile is looked up through the map, so it is the tile paired with the first
            // matching item.
            return item != null ? items.get(item) : null;  
        }  
          
        public boolean anyWithinDistanceOfPlayer(int distance)  
        {  
            // Returning early skips the player lookup when the result is empty. The distance check
            // is inclusive, so an item exactly distance tiles away counts.
            if (isEmpty())  
                return false;  
                  
            WorldPoint playerLocation = client.getLocalPlayer().getWorldLocation();  
            return list.stream()  
                .anyMatch(pair -> {  
                    Tile tile = pair.getRight();  
                    return tile.getWorldLocation().distanceTo(playerLocation) <= distance;  
                });  
        }  
          
        public long getTotalValue()  
        {  
            if (isEmpty())  
                return 0;  
                  
            ItemManager itemManager = GodlikePlugin.instance.getItemManager();  
            // Sums over the items the filters kept, in long arithmetic like getItemValue.
            return getItems().stream()  
                .mapToLong(item -> {  
                    ItemComposition comp = itemManager.getItemComposition(item.getId());  
                    return (long) comp.getPrice() * item.getQuantity();  
                })  
                .sum();  
        }  
          
        public List<Integer> getUniqueItemIds()  
        {  
            // distinct keeps the first-seen order, so the ids follow the result order, and two
            // stacks of the same item give one id.
            return getItems().stream()  
                .map(TileItem::getId)  
                .distinct()  
                .collect(Collectors.toList());  
        }  
    } 

}
