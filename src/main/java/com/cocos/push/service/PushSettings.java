/*
 * Read-only access to a setting's enabled flag, time, state and type.
 */
package com.cocos.push.service;

public interface PushSettings {

    boolean isEnabled();

    long getTimeMillis();

    int getState();

    int getType();
}
