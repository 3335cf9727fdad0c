package com.talberix.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.Player;

public abstract class BaseQuery<T, Q extends BaseQuery<T, Q>>
{
	protected List<T> list = new ArrayList<>();
	protected Predicate<T> filter;

	public BaseQuery()
	{
		filter = object -> true;
	}

	@SuppressWarnings("unchecked")
	public Q idEquals(int... ids)
	{
		List<Integer> idList = Arrays.stream(ids).boxed().collect(Collectors.toList());
		filter = filter.and(object -> idList.contains(getObjectId(object)));
		return (Q) this;
	}

	@SuppressWarnings("unchecked")
	public Q nameEquals(String... names)
	{
		List<String> nameList = Arrays.asList(names);
		filter = filter.and(object -> nameList.contains(getObjectName(object)));
		return (Q) this;
	}

	protected abstract List<T> getObjects(final Client client);

	protected abstract int getObjectId(T object);

	protected abstract String getObjectName(T object);

	public QueryResults<T> result(final Client client)
	{
		list = getObjects(client).stream()
			.filter(filter)
			.collect(Collectors.toList());

		return new QueryResults<>(list);
	}

	public static class QueryResults<T>
	{
		public final List<T> list;

		public QueryResults(List<T> list)
		{
			this.list = list;
		}

		/**
		 * Retrieves the nearest object of type T to the given player.
		 *
		 * @param player the player from which the distance is calculated
		 * @return the nearest object to the player, or null if the list is empty or T is not an Actor
		 */

		@SuppressWarnings("unchecked")
		public T nearestTo(Player player)
		{
			if (!list.isEmpty() && list.get(0) instanceof Actor)
			{
				return (T) list.stream()
					.map(item -> (Actor) item)
					.min((o1, o2) -> {
						double dist1 = o1.getLocalLocation().distanceTo(player.getLocalLocation());
						double dist2 = o2.getLocalLocation().distanceTo(player.getLocalLocation());
						return Double.compare(dist1, dist2);
					})
					.orElse(null);
			}
			return null;
		}
	}
}
