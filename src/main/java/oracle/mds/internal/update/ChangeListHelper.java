package oracle.mds.internal.update;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.DeleteEvent;
import oracle.mds.internal.model.event.InsertEvent;

/**
 * Compares where an inserted node is with where a deleted node was.
 */
class ChangeListHelper
{
    private ChangeListHelper()
    {
    }

    /**
     * The insert puts the node back where the delete took it from: the same parent and the same
     * previous and next siblings.
     * @param insEvent the insert
     * @param delEvent the delete
     * @return true if the places are the same
     */
    static boolean sameLocation(InsertEvent insEvent, DeleteEvent delEvent)
    {
        return sameParent(insEvent, delEvent) &&
            same(insEvent.getPreviousSiblingNode(), delEvent.getPreviousSiblingNode()) &&
            same(insEvent.getNextSiblingNode(), delEvent.getNextSiblingNode());
    }

    /**
     * @param insEvent the insert
     * @param delEvent the delete
     * @return true if the node is inserted under the parent it was deleted from
     */
    static boolean sameParent(InsertEvent insEvent, DeleteEvent delEvent)
    {
        return same(insEvent.getParentNode(), delEvent.getParentNode());
    }

    private static boolean same(ImmutableModelNode node1, ImmutableModelNode node2)
    {
        return (node1 == null) ? (node2 == null) : node1.equals(node2);
    }
}
