/*
 * Provides an abstract base.SupportBase subclass that declares no fields or methods and is never
 * instantiated itself.
 */
package app.support;

public abstract class SupportTypeSeven extends base.SupportBase {}
