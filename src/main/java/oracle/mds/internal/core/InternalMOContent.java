package oracle.mds.internal.core;

/**
 * The content of an MO as the library's internals see it.
 */
public interface InternalMOContent {
}
