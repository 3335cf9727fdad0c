/*
 * Wraps reflective field reads and method calls so that any thrown exception is logged and
 * returned as null instead of being thrown.
 */
package com.talberix.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionHelpers
{
	private static final Logger log = LoggerFactory.getLogger(ReflectionHelpers.class);

	public static <T> T invokeField(Field field, @Nullable Object owner)
	{
		try
		{
			// The cast to T is unchecked, so a wrong type argument fails only later, where the
			// caller uses the value.
			return (T) field.get(owner);
		}
		catch (Exception e)
		{
			log.error("Error invoking field", e);
			return null;
		}
	}

	public static <T> T invokeMethod(Method method, @Nullable Object owner, Object... args)
	{
		try
		{
			// A null owner suits static methods; a null result can mean either failure or a
			// genuine null return.
			return (T) method.invoke(owner, args);
		}
		catch (Exception e)
		{
			log.error("Error invoking method", e);
			return null;
		}
	}
}
