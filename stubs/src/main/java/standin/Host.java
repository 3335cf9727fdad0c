// Stand-in for the host client (not its source): it loads one plugin and plays the client's part.
package standin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.NPCManager;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.task.Schedule;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.overlay.OverlayManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: Host --plugin CLASS --world FILE [--settings FILE] [--title TITLE]
 * <p>
 * Opens a window titled "RuneLite" (or TITLE) with the game canvas and a side bar, creates the
 * plugin in a child injector that installs it as a module, starts it on the Swing thread, then
 * starts the client thread and runs the plugin's own @Schedule methods. Closing the window shuts
 * the plugin down.
 */
public class Host
{
	private static final Logger log = LoggerFactory.getLogger(Host.class);

	private final ClientThread clientThread = new ClientThread();
	private final OverlayManager overlayManager = new OverlayManager();
	private final ClientToolbar clientToolbar = new ClientToolbar();
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r ->
	{
		Thread t = new Thread(r, "Scheduler");
		t.setDaemon(true);
		return t;
	});
	private World world;
	private SceneCanvas canvas;
	private JFrame frame;
	private Injector injector;
	private Plugin plugin;

	public static void main(String[] args) throws Exception
	{
		String pluginClass = null;
		Path worldFile = null;
		Path settings = Paths.get(System.getProperty("user.home"), ".runelite", "settings.properties");
		String title = "RuneLite";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
				case "--plugin":
					pluginClass = args[i + 1];
					break;
				case "--world":
					worldFile = Paths.get(args[i + 1]);
					break;
				case "--settings":
					settings = Paths.get(args[i + 1]);
					break;
				case "--title":
					title = args[i + 1];
					break;
				default:
					throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (pluginClass == null || worldFile == null)
		{
			System.err.println("Usage: Host --plugin CLASS --world FILE [--settings FILE] [--title TITLE]");
			System.exit(2);
		}
		Host host = start(Class.forName(pluginClass), worldFile, settings, title);
		host.frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}

	public static Host start(Class<?> pluginClass, Path worldFile, Path settings, String title) throws Exception
	{
		Host host = new Host();
		host.world = World.load(worldFile, host.clientThread);
		ConfigManager configManager = new ConfigManager(settings);
		SwingUtilities.invokeAndWait(() -> host.openWindow(title));

		Injector parent = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(host.world);
			binder.bind(ClientThread.class).toInstance(host.clientThread);
			binder.bind(ConfigManager.class).toInstance(configManager);
			binder.bind(ClientToolbar.class).toInstance(host.clientToolbar);
			binder.bind(OverlayManager.class).toInstance(host.overlayManager);
			binder.bind(ItemManager.class).toInstance(new ItemManager());
			binder.bind(NPCManager.class).toInstance(new NPCManager());
			binder.bind(SpriteManager.class).toInstance(new SpriteManager());
		});
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				host.plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
				host.injector = parent.createChildInjector(binder -> bindInstance(binder, pluginClass, host.plugin), host.plugin);
				// startUp runs on the Swing thread as in RuneLite, but the plugin is not
				// registered with any event bus here, where RuneLite subscribes it afterwards so
				// its event handlers receive game events.
				lifecycle("startUp").invoke(host.plugin);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Plugin failed to start", e);
			}
		});
		host.clientThread.start();
		host.schedule();
		return host;
	}

	@SuppressWarnings("unchecked")
	private static <T> void bindInstance(com.google.inject.Binder binder, Class<T> type, Object instance)
	{
		binder.bind(type).toInstance((T) instance);
	}

	private static Method lifecycle(String name) throws NoSuchMethodException
	{
		Method m = Plugin.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m;
	}

	private void openWindow(String title)
	{
		canvas = new SceneCanvas(world, overlayManager);
		frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel side = new JPanel(new BorderLayout());
		side.add(clientToolbar.getPanelArea(), BorderLayout.CENTER);
		side.add(clientToolbar.getButtonColumn(), BorderLayout.EAST);
		frame.add(canvas, BorderLayout.CENTER);
		frame.add(side, BorderLayout.EAST);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				shutdown();
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Runs each @Schedule method declared by the plugin class at its period, off the client
	 * thread when asynchronous, else on it.
	 */
	private void schedule()
	{
		for (Method method : plugin.getClass().getDeclaredMethods())
		{
			Schedule schedule = method.getAnnotation(Schedule.class);
			if (schedule == null)
			{
				continue;
			}
			method.setAccessible(true);
			long period = Duration.of(schedule.period(), schedule.unit()).toMillis();
			Runnable call = () ->
			{
				try
				{
					method.invoke(plugin);
				}
				catch (ReflectiveOperationException e)
				{
					log.warn("Scheduled method {} failed", method.getName(), e);
				}
			};
			scheduler.scheduleAtFixedRate(schedule.asynchronous() ? call : () -> clientThread.invoke(call), period, period, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stops the schedules, shuts the plugin down and closes the window.
	 */
	public void shutdown()
	{
		Runnable stop = () ->
		{
			if (!frame.isDisplayable())
			{
				return;
			}
			scheduler.shutdownNow();
			canvas.stop();
			try
			{
				// RuneLite also unregisters the plugin from its event bus when shutting it down;
				// here only shutDown is called.
				lifecycle("shutDown").invoke(plugin);
			}
			catch (ReflectiveOperationException e)
			{
				log.warn("Plugin failed to shut down", e);
			}
			frame.dispose();
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			stop.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(stop);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public Injector getInjector()
	{
		return injector;
	}

	public JFrame getFrame()
	{
		return frame;
	}

	public Client getClient()
	{
		return world;
	}

	public OverlayManager getOverlayManager()
	{
		return overlayManager;
	}
}
