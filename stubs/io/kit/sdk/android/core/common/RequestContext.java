/*
 * Stand-in for the kit-common type that SettingsParser.parseSettings takes (Fabric's settings
 * plumbing, not served by any registry). No code calls a member of it.
 */
package io.kit.sdk.android.core.common;

public interface RequestContext {
}
