package base;

/**
 * Common base of the app.support.SupportType* classes; it declares no members of its own.
 */
public abstract class SupportBase {}
