package oracle.mds.internal.core;

/**
 * The context of the work a session does, handed through the model's operations.
 */
public class MDSContext
{
}
