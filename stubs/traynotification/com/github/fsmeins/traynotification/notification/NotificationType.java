/*
 * Stand-in for the tray-notification library, which Maven Central does not serve: only what this
 * program calls.
 */
package com.github.fsmeins.traynotification.notification;

/**
 * The kind of a notification, which sets the colour of its popup.
 */
public enum NotificationType {
    INFORMATION("#2c7cc1"),
    NOTICE("#7a7a7a"),
    SUCCESS("#2e9e48"),
    WARNING("#d9a400"),
    ERROR("#c7352d"),
    CUSTOM("#555555");

    private final String color;

    NotificationType(String color) {
        this.color = color;
    }

    String getColor() {
        return color;
    }
}
