/*
 * Stand-in for the tray-notification library, which Maven Central does not serve: only what this
 * program calls.
 */
package com.github.fsmeins.traynotification.animations;

/**
 * How a notification popup appears and disappears.
 */
public enum AnimationType {
    FADE
}
