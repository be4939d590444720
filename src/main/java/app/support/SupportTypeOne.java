/*
 * Adds an abstract, memberless layer over base.SupportBase, which concrete subclasses must extend
 * before any instance exists.
 */
package app.support;

public abstract class SupportTypeOne extends base.SupportBase {}
