/*
 * Defines an abstract base.SupportBase subtype that adds nothing and cannot be instantiated
 * directly.
 */
package app.support;

public abstract class SupportTypeFour extends base.SupportBase {}
