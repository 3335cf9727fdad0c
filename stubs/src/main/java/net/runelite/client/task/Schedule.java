// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.temporal.ChronoUnit;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Schedule
{
	long period();

	ChronoUnit unit();

	boolean asynchronous() default false;
}
