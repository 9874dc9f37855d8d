/*
 * Stand-in for the Kontagent SDK's session interface (com.kontagent.session.ISession): a plain
 * replacement written from its caller, bfgKontagent.
 */
package com.kontagent.session;

import java.util.Map;

public interface ISession {
    boolean start();

    void stop();

    boolean isStarted();

    void setCustomId(String customId);

    void customEvent(String name, Map<String, String> params);

    void revenueTracking(int amount, Map<String, String> params);

    void sendDeviceInformation(Map<String, Object> info);
}
