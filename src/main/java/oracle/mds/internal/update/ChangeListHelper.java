package oracle.mds.internal.update;

import java.util.Objects;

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
            Objects.equals(insEvent.getPreviousSiblingNode(), delEvent.getPreviousSiblingNode()) &&
            Objects.equals(insEvent.getNextSiblingNode(), delEvent.getNextSiblingNode());
    }

    /**
     * @param insEvent the insert
     * @param delEvent the delete
     * @return true if the node is inserted under the parent it was deleted from
     */
    static boolean sameParent(InsertEvent insEvent, DeleteEvent delEvent)
    {
        return Objects.equals(insEvent.getParentNode(), delEvent.getParentNode());
    }
}
