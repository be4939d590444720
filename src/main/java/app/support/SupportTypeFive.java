/*
 * Declares an abstract subclass of base.SupportBase with no members of its own, so only concrete
 * subclasses can be instantiated.
 */
package app.support;

public abstract class SupportTypeFive extends base.SupportBase {}
