// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.config;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Answers each @ConfigItem of a config interface from a properties file
 * ("group.keyName=value"), else with the method's default.
 */
public class ConfigManager
{
	private final Properties properties = new Properties();

	public ConfigManager(Path settingsFile) throws IOException
	{
		if (settingsFile != null && Files.exists(settingsFile))
		{
			try (Reader reader = Files.newBufferedReader(settingsFile))
			{
				properties.load(reader);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Config> T getConfig(Class<T> clazz)
	{
		String group = clazz.getAnnotation(ConfigGroup.class).value();
		InvocationHandler handler = (proxy, method, args) ->
		{
			if (method.getDeclaringClass() == Object.class)
			{
				return objectMethod(proxy, method, args, clazz);
			}
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			String value = item == null ? null : properties.getProperty(group + "." + item.keyName());
			if (value == null)
			{
				return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
			}
			return convert(value.trim(), method.getReturnType());
		};
		return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, handler);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(String value, Class<?> type)
	{
		if (type == boolean.class)
		{
			return Boolean.parseBoolean(value);
		}
		if (type == int.class)
		{
			return Integer.parseInt(value);
		}
		if (type == long.class)
		{
			return Long.parseLong(value);
		}
		if (type == double.class)
		{
			return Double.parseDouble(value);
		}
		if (type.isEnum())
		{
			return Enum.valueOf((Class<? extends Enum>) type, value);
		}
		// Any other return type, such as Color or Keybind, gets the raw trimmed string here,
		// whereas the RuneLite ConfigManager converts those types as well.
		return value;
	}

	private static Object objectMethod(Object proxy, Method method, Object[] args, Class<?> clazz)
	{
		switch (method.getName())
		{
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return clazz.getSimpleName() + " proxy";
		}
	}
}
