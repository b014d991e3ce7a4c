/*
 * Declares how settings and session values are read, either by key with a def argument or through
 * getters for ids, token, base URL, display name, locale and region. It also declares clear and
 * several methods that add or remove BinderEntity.AssigneeListener instances, and holds no logic
 * of its own.
 */
package app.meet3;

import app.model.BinderEntity;

public interface SettingsStore {
    void addCallback(BinderEntity.AssigneeListener assigneeListener);

    int getInt(String key, int def);

    void addObserver(BinderEntity.AssigneeListener assigneeListener);

    String getAccessToken();

    String getBaseUrl();

    String getDeviceId();

    String getDisplayName();

    boolean isFreeOrg();

    void addWatcher(BinderEntity.AssigneeListener assigneeListener);

    String getLocale();

    String getRegion();

    String getString(String key, String def);

    void registerListener(BinderEntity.AssigneeListener assigneeListener);

    void removeCallback(BinderEntity.AssigneeListener assigneeListener);

    String getSessionId();

    String getUserId();

    void clear();

    void removeWatcher(BinderEntity.AssigneeListener assigneeListener);

    void unregisterListener(BinderEntity.AssigneeListener assigneeListener);
}
