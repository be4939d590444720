/*
 * Defines an abstract, member-free extension of base.SupportBase that is usable only through
 * concrete subclasses.
 */
package app.support;

public abstract class SupportTypeTwo extends base.SupportBase {}
