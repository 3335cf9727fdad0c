package com.talberix.Types.Query;

import com.talberix.Types.Pathfinder;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public abstract class LocatableQuery<T, Q extends LocatableQuery<T, Q>>
        extends BaseQuery<T, Q>
{
    @Inject
    private Pathfinder pathfinder;

    @Inject
    protected List<Tile> getTiles()
    {
        // Scans every scene slot: 4 planes × 104 × 104 = 43,264 entries. Empty slots are left out.
        List<Tile> tiles = new ArrayList<>();
        for (int z = 0; z < 4; z++)
        {
            for (int x = 0; x < 104; x++)
            {
                for (int y = 0; y < 104; y++)
                {
                    Tile tile = client.getScene().getTiles()[z][x][y];
                    if (tile != null)
                    {
                        tiles.add(tile);
                    }
                }
            }
        }

        return tiles;
    }

    protected abstract LocalPoint getLocalLocation(T object);

    private boolean usePathfinding = false;

    /**
     * Has to be called before inRange to affect it, since inRange picks its mode when it is
     * called; it also carries over into the results.
     */
    public Q withPathfinding()
    {
        this.usePathfinding = true;
        return (Q) this;
    }

    @Override
    public LocatableQueryResults<T> result()
    {
        QueryResults<T> queryResults = super.result();
        return withQueryServices(new LocatableQueryResults<>(queryResults.list, usePathfinding));
    }

    /**
     * Results are built with new, so nothing injects them: they get the query's client and
     * pathfinder here.
     */
    protected LocatableQueryResults<T> withQueryServices(LocatableQueryResults<T> results)
    {
        results.client = client;
        results.pathfinder = pathfinder;
        return results;
    }

    public Q validPath(LocalPoint source, int distance)
    {
        filter = filter.and(object -> {
            List<WorldPoint> worldPoints = pathfinder.calculateAStarPath(source,
                    getLocalLocation(object), 100, true);
            // A path of n points counts as n - 1 steps, e.g. 5 points give 4 steps. No path, null
            // or empty, fails the filter.
            return worldPoints != null && !worldPoints.isEmpty()
                    && worldPoints.size() - 1 <= distance;
        });

        return (Q) this;
    }

    public Q inRange(LocalPoint origin, int distance)
    {
        // The distance unit differs by mode: path steps here, local coordinate units below, where
        // one tile is 128 units.
        if (usePathfinding)
        {
            filter = filter.and(object ->
            {
                List<WorldPoint> worldPoints = pathfinder.calculateAStarPath(origin,
                        getLocalLocation(object), 100, true);
                return worldPoints != null && !worldPoints.isEmpty()
                        && worldPoints.size() - 1 <= distance;
            });
        }
        else
        {
            filter = filter.and(
                    object -> getLocalLocation(object).distanceTo(origin) <= distance);
        }

        return (Q) this;
    }

    public static class LocatableQueryResults<T> extends QueryResults<T>
    {
        @Inject
        private Pathfinder pathfinder;

        @Inject
        private Client client;

        private boolean usePathfinding = false;

        public LocatableQueryResults(List<T> list, boolean usePathfinding)
        {
            super(list);
            this.usePathfinding = usePathfinding;
        }

        /**
         * Only elements of the given type are compared; any others in the list are ignored.
         */
        private <E> T findNearest(LocalPoint location, Class<E> clazz)
        {
            return (T) list.stream().filter(clazz::isInstance).map(clazz::cast)
                    .min((o1, o2) ->
                    {
                        double dist1 = calculateDistance(location, getObjectLocation(o1));
                        double dist2 = calculateDistance(location, getObjectLocation(o2));
                        return Double.compare(dist1, dist2);
                    }).orElse(null);
        }

        private LocalPoint getObjectLocation(Object object)
        {
            if (object instanceof Actor)
            {
                return ((Actor) object).getLocalLocation();
            }
            else if (object instanceof TileObject)
            {
                return ((TileObject) object).getLocalLocation();
            }
            return null;
        }

        private double calculateDistance(LocalPoint from, LocalPoint to)
        {
            if (usePathfinding)
            {
                List<WorldPoint> path = pathfinder.calculateAStarPath(from, to, 100, true);

                // An unreachable target gets Double.MAX_VALUE, so it comes last but is still
                // returned when nothing is reachable.
                return (path != null && !path.isEmpty()) ? path.size() - 1 : Double.MAX_VALUE;
            }
            else
            {
                return from.distanceTo(to);
            }
        }

        /**
         * The first element's type decides how all elements are compared. Lists of anything other
         * than actors or tile objects, such as items or widgets, always give null.
         */
        public T nearestTo(LocalPoint location)
        {
            if (list.isEmpty())
            {
                return null;
            }

            Object first = list.get(0);
            if (first instanceof Actor)
            {
                return findNearest(location, Actor.class);
            }
            else if (first instanceof TileObject)
            {
                return findNearest(location, TileObject.class);
            }
            else
            {
                return null;
            }
        }

        public T nearestTo(WorldPoint location)
        {
            LocalPoint localLocation = LocalPoint.fromWorld(client, location);
            return nearestTo(localLocation);
        }

        public T nearestTo(Actor actor)
        {
            if (list.isEmpty() || actor == null)
            {
                return null;
            }

            return nearestTo(actor.getLocalLocation());
        }

        public T nearestTo(TileObject object)
        {
            if (list.isEmpty() || object == null)
            {
                return null;
            }

            return nearestTo(object.getLocalLocation());
        }
    }
}
