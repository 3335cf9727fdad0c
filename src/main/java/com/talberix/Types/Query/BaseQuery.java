package com.talberix.Types.Query;

import com.talberix.GodlikePlugin;
import com.talberix.item.CustomItemFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.runelite.api.Client;
import net.runelite.api.Point;
import net.runelite.client.game.ItemManager;

/**
 * A base query object that implements the builder pattern for filtering and sorting objects.
 *
 * @param <T> the type of object to query
 * @param <Q> the type of query
 */
public abstract class BaseQuery<T, Q extends BaseQuery<T, Q>>
{
	/**
	 * Taken from the plugin instance when the query is built, so GodlikePlugin.instance has to be
	 * set before any query is made.
	 */
	protected Client client = GodlikePlugin.instance.getClient();

	protected ItemManager itemManager = GodlikePlugin.instance.getItemManager();

	protected CustomItemFactory customItemFactory = GodlikePlugin.instance.getCustomItemFactory();

	/**
	 * Replaced by each result() call.
	 */
	protected List<T> list = new ArrayList<>();

	/**
	 * Filters are combined with AND, so an object must pass every filter added.
	 */
	protected Predicate<T> filter = t -> true;

	/**
	 * null means matches keep the order getObjects() returns.
	 */
	protected Comparator<T> sorter = null;

	protected Integer limit = null;

	/**
	 * Filter objects with the given ids.
	 *
	 * @param ids the ids to filter by
	 * @return this
	 */
	public Q idEquals(int... ids)
	{
		// With no ids, nothing matches.
		List<Integer> idList = Arrays.stream(ids).boxed().collect(Collectors.toList());
		filter = filter.and(object -> idList.contains(getObjectId(object)));
		return (Q) this;
	}

	/**
	 * Filter objects with names that are contained in the given names.
	 *
	 * @param names the names to filter by
	 * @return this
	 */
	public Q nameEquals(String... names)
	{
		List<String> nameList = Arrays.asList(names);
		// An exact match that is case-sensitive; with no names, nothing matches.
		filter = filter.and(object -> nameList.contains(getObjectName(object)));
		return (Q) this;
	}

	/**
	 * Filter objects with names that contain any of the given texts.
	 *
	 * @param texts the texts to filter by
	 * @return this
	 */
	public Q nameContains(String... texts)
	{
		List<String> textList = Arrays.asList(texts);
		filter = filter.and(object -> {
			String name = getObjectName(object);
			// Objects with a null name never match.
			return name != null && textList.stream().anyMatch(name::contains);
		});
		return (Q) this;
	}

	/**
	 * Add a custom filter predicate.
	 *
	 * @param predicate the predicate to filter by
	 * @return this
	 */
	public Q filter(Predicate<T> predicate)
	{
		filter = filter.and(predicate);
		return (Q) this;
	}

	/**
	 * Add a custom filter predicate conditionally.
	 *
	 * @param condition whether to apply the filter
	 * @param predicate the predicate to filter by
	 * @return this
	 */
	public Q filterIf(boolean condition, Predicate<T> predicate)
	{
		if (condition)
		{
			filter = filter.and(predicate);
		}
		return (Q) this;
	}

	/**
	 * Set the sorting comparator.
	 *
	 * @param comparator the comparator to sort by
	 * @return this
	 */
	public Q sort(Comparator<T> comparator)
	{
		// Replaces any earlier comparator; comparators are not chained.
		this.sorter = comparator;
		return (Q) this;
	}

	/**
	 * Limit the number of results.
	 *
	 * @param limit the maximum number of results
	 * @return this
	 */
	public Q limit(int limit)
	{
		// Stays on the query for every later result() call. 0 gives no results; a negative value
		// makes Stream.limit throw IllegalArgumentException.
		this.limit = limit;
		return (Q) this;
	}

	/**
	 * Get the query results wrapped in a QueryResults object.
	 *
	 * @return the query results
	 */
	public QueryResults<T> result()
	{
		// Filter, then sort, then limit: the limit keeps the first N after sorting, not any N.
		Stream<T> stream = getObjects().stream().filter(filter);
		if (sorter != null)
		{
			stream = stream.sorted(sorter);
		}

		if (limit != null)
		{
			stream = stream.limit(limit);
		}

		list = stream.collect(Collectors.toList());

		return new QueryResults<>(list);
	}

	/**
	 * Get the first result or null if empty.
	 *
	 * @return the first object or null
	 */
	public T first()
	{
		// The limit of 1 stays set, so later result() or count() calls on this query also return
		// at most one.
		limit(1);
		QueryResults<T> results = result();
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * Check if any results exist.
	 *
	 * @return true if any match the query
	 */
	public boolean any()
	{
		limit(1);
		return !result().isEmpty();
	}

	/**
	 * Get the count of matching results.
	 *
	 * @return the count
	 */
	public int count()
	{
		return result().size();
	}

	/**
	 * Get the objects to query.
	 *
	 * @return the objects
	 */
	protected abstract List<T> getObjects();

	/**
	 * Get the id of an object.
	 *
	 * @param object the object
	 * @return the id
	 */
	protected abstract int getObjectId(T object);

	/**
	 * Get the name of an object.
	 *
	 * @param object the object
	 * @return the name
	 */
	protected abstract String getObjectName(T object);

	/**
	 * Get the canvas location of an object.
	 *
	 * @param object the object
	 * @return the canvas location
	 */
	protected abstract Point getCanvasLocation(T object);

	/**
	 * A class to wrap the query results and provide helper methods.
	 *
	 * @param <T> the type of the results
	 */
	public static class QueryResults<T>
	{
		public final List<T> list;

		public QueryResults(List<T> list)
		{
			this.list = list;
		}

		public T first()
		{
			return list.isEmpty() ? null : list.get(0);
		}

		public T get(int index)
		{
			// Out-of-range indexes return null instead of throwing.
			return index >= 0 && index < list.size() ? list.get(index) : null;
		}

		public boolean isEmpty()
		{
			return list.isEmpty();
		}

		public int size()
		{
			return list.size();
		}

		public Stream<T> stream()
		{
			return list.stream();
		}
	}
}
