package oracle.mds.query;

/**
 * Matches the elements that reference a given object or element.
 */
public interface ReferenceToCondition extends ReferenceCondition
{
}
