/*
 * Holds one settings snapshot, with its expiry, version, flags, source and status in final fields.
 */
package io.liftoff.sdk.settings;

public class CachedSettings {
    public final long expiresAt;
    public final int version;
    public final int flags;
    public final SettingsSource source;
    public final SettingsStatus status;

    public final SettingsBody settings;
    public final ClientInfo clientInfo;
    public final SettingsOptions options;
    public final SettingsMetadata metadata;

    public CachedSettings(long expiresAt, SettingsBody settings, ClientInfo clientInfo, SettingsOptions options, SettingsMetadata metadata, SettingsSource source, SettingsStatus status, int version, int flags) {
        this.expiresAt = expiresAt;
        this.settings = settings;
        this.clientInfo = clientInfo;
        this.options = options;
        this.metadata = metadata;
        this.version = version;
        this.flags = flags;
        this.source = source;
        this.status = status;
    }

    /**
     * Expired only when the timestamp is strictly later: with expiresAt 1000, isExpired(1000) is
     * false and isExpired(1001) is true.
     */
    public boolean isExpired(long timestampMillis) {
        return expiresAt < timestampMillis;
    }
}
