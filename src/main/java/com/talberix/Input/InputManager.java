package com.talberix.Input;

import com.github.joonasvali.naturalmouse.api.MouseMotionFactory;
import com.github.joonasvali.naturalmouse.support.DefaultMouseMotionNature;
import com.github.joonasvali.naturalmouse.support.DefaultNoiseProvider;
import com.github.joonasvali.naturalmouse.support.DefaultOvershootManager;
import com.github.joonasvali.naturalmouse.support.DefaultSpeedManager;
import com.github.joonasvali.naturalmouse.support.SinusoidalDeviationProvider;
import com.github.joonasvali.naturalmouse.util.FactoryTemplates;
import com.talberix.GodlikeConfig;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clicks the game canvas with the system pointer: moved along a naturalmouse path when
 * defaultHumanlike is on, straight there when it is off.
 */
@Singleton
public class InputManager
{
    private static final Logger log = LoggerFactory.getLogger(InputManager.class);

    public enum MouseButton
    {
        LEFT,
        RIGHT
    }

    public enum MouseMovementType
    {
        AVERAGE_COMPUTER_USER,
        CUSTOM
    }

    @Inject
    private Client client;

    @Inject
    private GodlikeConfig config;

    private MouseMotionFactory motionFactory;
    private Robot robot;

    // Moves and clicks run here, one at a time, off the client thread.
    private final ExecutorService inputExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Input-Thread");
        t.setDaemon(true);
        return t;
    });

    public void init()
    {
        if (config.mouseMovementType() == MouseMovementType.CUSTOM)
        {
            DefaultMouseMotionNature nature = new DefaultMouseMotionNature();

            DefaultSpeedManager speedManager = new DefaultSpeedManager();
            speedManager.setMouseMovementBaseTimeMs(config.customMouseSpeed());
            nature.setSpeedManager(speedManager);

            nature.setReactionTimeVariationMs((int) config.reactionTimeVariationMs());
            nature.setTimeToStepsDivider(config.timeToStepsDivider());

            DefaultOvershootManager overshootManager = new DefaultOvershootManager(new Random());
            overshootManager.setOvershoots(config.overshoots());
            nature.setOvershootManager(overshootManager);

            nature.setDeviationProvider(new SinusoidalDeviationProvider(config.sinDivider()));
            nature.setNoiseProvider(new DefaultNoiseProvider(config.noiseDivider()));

            motionFactory = new MouseMotionFactory(nature);
        }
        else
        {
            motionFactory = FactoryTemplates.createAverageComputerUserMotionFactory();
        }

        try
        {
            robot = new Robot();
        }
        catch (AWTException | RuntimeException e)
        {
            log.error("Mouse input is not available: " + e.getMessage());
        }
    }

    /**
     * Clicks at canvas coordinates; the future completes once the button is released.
     */
    public CompletableFuture<Void> click(MouseButton button, int x, int y)
    {
        return CompletableFuture.runAsync(() -> {
            Point canvasOnScreen = client.getCanvas().getLocationOnScreen();
            int screenX = canvasOnScreen.x + x;
            int screenY = canvasOnScreen.y + y;

            try
            {
                if (config.defaultHumanlike())
                {
                    motionFactory.move(screenX, screenY);
                }
                else
                {
                    robot.mouseMove(screenX, screenY);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            }

            int mask = button == MouseButton.LEFT ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
            robot.mousePress(mask);
            robot.mouseRelease(mask);
        }, inputExecutor);
    }
}
