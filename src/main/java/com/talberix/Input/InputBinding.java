/*
 * Declares InputBinding as a public class that has no members of its own.
 */
package com.talberix.Input;

public class InputBinding {
}
