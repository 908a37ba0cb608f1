package com.jalvera.portal;

/**
 * An action trigger of an InteractiveScene; the scene only holds them.
 */
public class ActionTrigger {
}
