/*
 * Introduces an abstract type extending base.SupportBase, with an empty body and no direct
 * instances.
 */
package app.support;

public abstract class SupportTypeSix extends base.SupportBase {}
