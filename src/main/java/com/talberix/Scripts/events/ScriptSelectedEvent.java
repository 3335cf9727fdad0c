package com.talberix.Scripts.events;

import lombok.Value;

@Value //does all of the good things like making it effectively final, and adding getters.
public class ScriptSelectedEvent {
    String scriptName;
}
