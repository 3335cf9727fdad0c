package com.talberix;

import com.talberix.Input.InputManager.MouseButton;

import java.awt.Canvas;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InputManagerTest
{
    @ParameterizedTest
    @CsvSource({
        "AVERAGE_COMPUTER_USER, true, LEFT",
        "CUSTOM, true, RIGHT",
        "AVERAGE_COMPUTER_USER, false, RIGHT"})
    void clickPressesAndReleasesTheButtonOnTheCanvasPoint(String movement, boolean humanlike, MouseButton button) throws Exception
    {
        try (TestHost t = TestHost.start(Map.of(), "Godlike.mouseMovementType=" + movement,
            "Godlike.defaultHumanlike=" + humanlike, "Godlike.customMouseSpeed=150"))
        {
            Canvas canvas = t.host.getClient().getCanvas();
            List<String> events = new CopyOnWriteArrayList<>();
            canvas.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    events.add("press " + e.getButton() + " at " + e.getX() + "," + e.getY());
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    events.add("release " + e.getButton() + " at " + e.getX() + "," + e.getY());
                }
            });

            t.plugin.getInputManager().click(button, 123, 87).get(30, TimeUnit.SECONDS);

            int awtButton = button == MouseButton.LEFT ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3;
            TestHost.await(() -> events.size() == 2, "press and release");
            assertEquals(List.of("press " + awtButton + " at 123,87", "release " + awtButton + " at 123,87"), events);
        }
    }
}
