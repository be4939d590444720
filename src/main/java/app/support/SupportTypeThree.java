/*
 * Declares an abstract subclass of base.SupportBase that inherits everything and defines nothing
 * new.
 */
package app.support;

public abstract class SupportTypeThree extends base.SupportBase {}
