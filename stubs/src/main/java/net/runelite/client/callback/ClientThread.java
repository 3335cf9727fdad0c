// Stand-in for the host client (not its source): only what the plugin calls.
package net.runelite.client.callback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one thread that may touch the game state. Tasks queue until the host starts the thread,
 * which it does once the plugins have started, as a game loop begins after start-up.
 */
public class ClientThread
{
	private static final Logger log = LoggerFactory.getLogger(ClientThread.class);

	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	private final Thread thread = new Thread(this::loop, "Client thread");

	public ClientThread()
	{
		thread.setDaemon(true);
	}

	public void start()
	{
		thread.start();
	}

	public boolean isClientThread()
	{
		return Thread.currentThread() == thread;
	}

	/**
	 * Runs the task at once on the client thread, else queues it there.
	 */
	public void invoke(Runnable task)
	{
		if (isClientThread())
		{
			run(task);
		}
		else
		{
			invokeLater(task);
		}
	}

	public void invokeLater(Runnable task)
	{
		queue.add(task);
	}

	private void loop()
	{
		while (true)
		{
			try
			{
				run(queue.take());
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private static void run(Runnable task)
	{
		try
		{
			task.run();
		}
		catch (RuntimeException e)
		{
			log.warn("Exception in client thread task", e);
		}
	}
}
