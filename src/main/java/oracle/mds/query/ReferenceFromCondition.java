package oracle.mds.query;

/**
 * Matches the objects or elements that a given object or element references.
 */
public interface ReferenceFromCondition extends ReferenceCondition
{
}
