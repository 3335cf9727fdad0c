/*
 * Enum with two constants, UP then DOWN, so UP has ordinal 0.
 */
package com.talberix.Input;

public enum KeyState {
    UP,
    DOWN
}
