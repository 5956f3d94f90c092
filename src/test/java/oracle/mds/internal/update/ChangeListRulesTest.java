/*
 * Tests the merge rules a ChangeList applies as events arrive. Each case edits a Page through its
 * helpers and compares the whole list, one short line per event, with the lines Page.describe
 * builds. The helpers report each DOM edit at once, so the order of calls is the order the list
 * sees: a delete is reported before the node leaves the DOM, and a move is a delete followed by an
 * insert. Several tests build a fresh Page between cases so that no earlier event can merge with
 * the next. Some cases also read an insert's snapshot, the list's toString or the exception a
 * brittle reference raises.
 */
package oracle.mds.internal.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.model.event.MakePreviousInsertEventSemiOpaque;
import oracle.mds.internal.model.event.OpaqueEvent;
import oracle.mds.internal.model.event.RemoveCustomizationsAttributeEvent;
import oracle.mds.internal.model.event.RemoveCustomizationsTextNodeEvent;
import oracle.mds.internal.model.event.TextNodeModifiedEvent;
import oracle.mds.internal.naming.BrittleLocalReferenceException;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The merge rules of ChangeList.addEvent, on the page of {@link Page}.
 */
public class ChangeListRulesTest
{
    /**
     * Compares the whole list, in order, with the expected lines; with no lines it asserts the
     * list is empty, as when an insert and a delete cancel.
     */
    private static void expect(Page p, String... events)
    {
        assertEquals(Arrays.asList(events), p.events());
    }

    /** Box 2 emptied: an element without id whose children are all new. */
    private static Element emptyBox(Page p)
    {
        // The second box in XML is the element sibling after b1 and has no id; the brittle test
        // shows its path as /page/box[2].
        Element box = Page.next(p.el("b1"));
        // Its children are removed straight on the DOM and never reported, so the list stays empty
        // and only later inserts fill the box.
        while (box.getFirstChild() != null)
        {
            box.removeChild(box.getFirstChild());
        }
        return box;
    }

    @Test
    public void insertAfterDeleteCancelsMovesOrReplaces() throws Exception
    {
        Page p = new Page();
        Element c1 = p.el("c1");
        Node parent = c1.getParentNode(), next = c1.getNextSibling();
        // Deleting c1 and inserting the same node back at its old parent and sibling cancels, so
        // the list ends empty.
        p.delete(c1);
        p.insert(c1, parent, next);
        expect(p);

        // After the cancel, moving c1 between P and q gives one MOVE anchored after P, its
        // preceding sibling with an id.
        p.move(c1, p.el("pg"), p.el("q"));
        expect(p, "MOVE c1 after:P NON_TIP");

        p = new Page();
        // q has no id; deleting it and inserting a new q element with no id, last in b1, is
        // recorded as a move of q placed as last child.
        p.delete(p.el("q"));
        p.insert(p.make("q", null), p.el("b1"), null);      // an equal new node: a move
        expect(p, "MOVE q parent:last NON_TIP");

        p = new Page();                                     // a placeholder, then its replacement
        Element box = emptyBox(p);
        // T has id T and C has id C; in the emptied box T is anchored as last child with NOT_SET,
        // and C after T, marked TIP because T is new.
        Element t = p.make("t", "T"), c = p.make("k", "C");
        p.insert(t, box, null);
        p.insert(c, box, null);
        // Deleting T, which C's insert is anchored on, keeps both inserts and adds a DELETE
        // instead of cancelling.
        p.delete(t);
        expect(p, "INSERT T parent:last NOT_SET", "INSERT C after:T TIP", "DELETE T");
        // Putting T back before C turns that DELETE into a REPLACE; both inserts stay as they
        // were.
        p.insert(t, box, c);
        expect(p, "INSERT T parent:last NOT_SET", "INSERT C after:T TIP", "REPLACE T");
    }

    @Test
    public void deleteAfterInsertCancelsAndRepointsDependents() throws Exception
    {
        Page p = new Page();
        Element a = p.make("a", "A");
        p.insert(a, p.el("pg"), p.el("q"));
        // A new node inserted and then deleted leaves nothing.
        p.delete(a);
        expect(p);

        p.insert(a, p.el("pg"), p.el("q"));
        // B is also inserted before q, so it lands after A and is anchored on A.
        p.insert(p.make("b", "B"), p.el("pg"), p.el("q"));
        expect(p, "INSERT A after:P NON_TIP", "INSERT B after:A TIP");
        // Deleting A cancels its insert and repoints B to P, the reference A had used; B is no
        // longer TIP.
        p.delete(a);
        expect(p, "INSERT B after:P NON_TIP");

        p = new Page();                                     // delete of an existing node marks
        p.setAttr(p.el("c1"), "v", null, "1");
        // Deleting b1, which holds c1, marks the earlier attribute change on c1 instead of
        // dropping it; describe shows this as MARKED.
        p.delete(p.el("b1"));
        expect(p, "MODIFY_ATTRIBUTE c1 v=1 old=0 MARKED", "DELETE b1");
    }

    @Test
    public void backToBackMovesMerge() throws Exception
    {
        Page p = new Page();
        p.move(p.el("c1"), p.el("pg"), p.el("q"));
        // Two moves of c1 in a row merge into one MOVE with the last position, before Z.
        p.move(p.el("c1"), p.el("pg"), p.el("Z"));
        expect(p, "MOVE c1 before:Z NON_TIP");
        // Moving P before Z then gives its own MOVE; c1 now sits just before it, so P is anchored
        // after c1.
        p.move(p.el("P"), p.el("pg"), p.el("Z"));
        expect(p, "MOVE c1 before:Z NON_TIP", "MOVE P after:c1 NON_TIP");

        p = new Page();                                     // two equal nodes are two moves
        Element k1 = p.make("k", null), k2 = p.make("k", null);
        // The two id-less k elements are placed straight on the DOM, unreported, so the list
        // treats them as existing nodes.
        p.el("pg").insertBefore(k1, p.el("b1"));
        p.el("pg").insertBefore(k2, p.el("b1"));
        p.move(k1, p.el("pg"), p.el("Z"));
        // Though the nodes are alike in tag and content, each gets its own MOVE.
        p.move(k2, p.el("pg"), p.el("Z"));
        expect(p, "MOVE k before:Z NON_TIP", "MOVE k before:Z NON_TIP");
    }

    @Test
    public void attributeChangesMergeToOneEvent() throws Exception
    {
        Page p = new Page();
        Element c1 = p.el("c1");
        p.setAttr(c1, "v", null, "1");
        // Two changes to v merge into one event holding the latest value and the value before the
        // first change, 0.
        p.setAttr(c1, "v", null, "2");
        expect(p, "MODIFY_ATTRIBUTE c1 v=2 old=0");
        // Removing v replaces that modify with a single REMOVE_ATTRIBUTE.
        p.removeAttr(c1, "v", null);
        expect(p, "REMOVE_ATTRIBUTE c1 v");
        // Setting v again gives a modify whose old value is null, since Page.setAttr reads null
        // for an absent attribute.
        p.setAttr(c1, "v", null, "3");
        expect(p, "MODIFY_ATTRIBUTE c1 v=3 old=null");

        p = new Page();                                     // changes of a new element: its snapshot
        Element a = p.make("a", "A");
        // w is set before the insert, so it is in A's snapshot from the start.
        a.setAttributeNS("urn:x", "f:w", "1");
        p.insert(a, p.el("pg"), p.el("q"));
        // Changes to a new element's attributes fold into its insert: no new lines, but the
        // snapshot gains v=1 and loses w.
        p.setAttr(a, "v", null, "1");
        p.removeAttr(a, "w", "urn:x");
        expect(p, "INSERT A after:P NON_TIP");
        assertEquals("1", p.snapshot(0).getAttribute("v"));
        assertFalse(p.snapshot(0).hasAttributeNS("urn:x", "w"));
    }

    @Test
    public void editsInsideANewSubtreeRefreshItsSnapshot() throws Exception
    {
        Page p = new Page();
        Element a = p.make("a", "A"), x = p.make("t", null);
        a.appendChild(x);
        p.insert(a, p.el("pg"), p.el("q"));
        // x was A's child when A was inserted, so it is in A's snapshot; deleting it adds no line.
        p.delete(x);
        assertEquals(1, p.snapshot(0).getChildNodes().getLength());
        // Before commit the snapshot still holds x; prepareChangeListForCommit refreshes it from
        // the subtree x has left.
        p.mList.prepareChangeListForCommit();
        assertEquals(0, p.snapshot(0).getChildNodes().getLength());

        p.move(p.el("c1"), a, null);                        // into the new subtree: a move
        expect(p, "INSERT A after:P NON_TIP", "MOVE c1 parent:last NON_TIP");
    }

    @Test
    public void textOfSimpleTypedElementsMergesPerParent() throws Exception
    {
        Page p = new Page();
        // label is simple typed in page.xsd, so changes to its text become one
        // SIMPLE_BASED_TEXTNODE event per parent, merged as they come.
        Node text = p.el("label").getFirstChild();
        p.setText(text, "v1");
        p.setText(text, "v2");
        expect(p, "SIMPLE_BASED_TEXTNODE 'v2' CHARACTER_DATA_MODIFIED='v2'");
        // Deleting the text keeps that one event, now DELETED with an empty value; the source
        // still shows the node's value, v2.
        p.delete(text);
        expect(p, "SIMPLE_BASED_TEXTNODE 'v2' DELETED=''");
        // Inserting new text under label turns the same event back into a modification to new.
        p.insert(p.mDom.createTextNode("new"), p.el("label"), null);
        expect(p, "SIMPLE_BASED_TEXTNODE 'v2' CHARACTER_DATA_MODIFIED='new'");

        p = new Page();
        Text more = p.mDom.createTextNode("more");
        p.insert(more, p.el("label"), null);
        // A new text node under label inserted and then deleted leaves nothing.
        p.delete(more);
        expect(p);

        p = new Page();                                     // not simple typed: kept as they are
        Text t = p.mDom.createTextNode("x");
        p.el("c1").appendChild(t);
        p.setText(t, "v1");
        p.setText(t, "v2");
        // Both events have the one text node as source, so each line shows its current value first
        // and then the value recorded with the event.
        expect(p, "MODIFY_TEXTNODE 'v2' 'v1'", "MODIFY_TEXTNODE 'v2' 'v2'");
    }

    @Test
    public void controlEvents() throws Exception
    {
        Page p = new Page();
        OpaqueEvent opaque = new OpaqueEvent();
        // addEvent returns the OpaqueEvent it was given, and the event stays in the list as its
        // first line.
        assertEquals(opaque, p.mList.addEvent(opaque));
        Element a = p.make("a", "A");
        p.insert(a, p.el("pg"), p.el("q"));
        // The control event adds no line of its own; it flags A's insert at index 1 as
        // semi-opaque, with no parent fallback and P as its opaque reference.
        p.mList.addEvent(new MakePreviousInsertEventSemiOpaque(p.wrap(a), "after", "P"));
        InsertEvent ins = (InsertEvent)p.mList.getChangeEventList().get(1);
        assertTrue(ins.isSemiOpaqueEvent());
        assertFalse(ins.allowParentFallback());
        assertEquals("P", ins.getReferencedOpaqueNodeLocalReference());
        expect(p, "OPAQUE", "INSERT A after:P NON_TIP");

        p = new Page();
        Element c1 = p.el("c1");
        p.setAttr(c1, "v", null, "1");
        // v is put back to 0 on the DOM directly; the RemoveCustomizationsAttributeEvent, wrapping
        // a change from 1 to 0, then drops the earlier change.
        c1.setAttribute("v", "0");
        p.mList.addEvent(new RemoveCustomizationsAttributeEvent(p.modifyEvent(c1, "v", null, "0", "1")));
        Node text = p.el("label").getFirstChild();
        p.setText(text, "v1");
        // In the same way, a change back to Hi wrapped in a RemoveCustomizationsTextNodeEvent
        // drops the label text change, leaving the list empty.
        p.mList.addEvent(new RemoveCustomizationsTextNodeEvent(
            new TextNodeModifiedEvent(p.wrap(text), p.at(p.el("label")), p.mFactory, "Hi")));
        expect(p);
    }

    @Test
    public void anchorsAndAlternateReferenceLists() throws Exception
    {
        Page p = new Page();
        Element box = Page.next(p.el("b1"));
        p.insert(p.make("a", "A"), p.el("pg"), p.el("q"));               // id before
        p.insert(p.make("b", "B"), p.el("pg"), Page.next(p.el("q")));    // id-less before, id after
        p.insert(p.make("k", "C"), box, box.getFirstChild());            // first in an id-less parent
        // D goes right after c1 inside b1, so c1 is its anchor.
        p.insert(p.make("k", "D"), p.el("b1"), p.el("c1").getNextSibling());
        p.insert(p.make("k", "E"), p.el("pg"), p.el("q"));               // after a new node
        // The lines show the anchor rules: the previous sibling's id, else the next sibling's id,
        // else the position in the parent; after a new node, its id with TIP.
        expect(p, "INSERT A after:P NON_TIP", "INSERT B before:Z NON_TIP",
               "INSERT C parent:first NOT_SET", "INSERT D after:c1 NON_TIP", "INSERT E after:A TIP");

        p = new Page();                  // C between P and new A; B after A keeps [C, P] as alternates
        Element a = p.make("a", "A"), c = p.make("c", "C");
        p.insert(a, p.el("pg"), p.el("q"));
        // C is inserted before A, so it sits between P and A and is also anchored after P.
        p.insert(c, p.el("pg"), a);
        // B goes before q, that is right after A.
        p.insert(p.make("b", "B"), p.el("pg"), p.el("q"));
        expect(p, "INSERT A after:P NON_TIP", "INSERT C after:P NON_TIP", "INSERT B after:A TIP");
        p.move(p.el("c1"), c, null);
        // Deleting A cancels its insert; B is repointed to C, and the move of c1 into C stays.
        p.delete(a);
        expect(p, "INSERT C after:P NON_TIP", "INSERT B after:C NON_TIP", "MOVE c1 parent:last NON_TIP");
        // The list's text names C as the reference now chosen for B.
        assertTrue(p.mList.toString().contains("Chosen Reference = C"));
        InsertEvent unanchored = new InsertEvent(p.wrap(c), p.at(p.el("pg")), p.mFactory);
        unanchored.overrideChosenRelationship("before");    // no reference chosen with it
        // An insert built directly, with only its relationship overridden, prints a null
        // reference.
        assertTrue(unanchored.toString().contains("Chosen Reference = null"));
    }

    @Test
    public void brittleReferencesAreRejectedUnlessAllowed() throws Exception
    {
        Page p = new Page();
        // With brittle exceptions on, an insert into the id-less box can only be placed by a
        // positional path, and is refused.
        p.mList.setNoExceptionForBrittleXpath(false);
        Element box = emptyBox(p);
        Element a = p.make("a", "A");
        try
        {
            p.insert(a, box, null);
            fail();
        }
        catch (BrittleLocalReferenceException e)
        {
            // The exception carries that path as its only argument.
            assertEquals(Collections.singletonList("/page/box[2]"), Arrays.asList(e.getArgs()));
        }
        p.delete(a);                                        // the rejected insert left nothing
        expect(p, "DELETE A");
        // With exceptions off, an id-less c in the box and a change to its attribute are recorded.
        p.mList.setNoExceptionForBrittleXpath(true);
        Element c = p.make("c", null);
        box.appendChild(c);
        p.setAttr(c, "v", null, "1");
        p.mList.setNoExceptionForBrittleXpath(false);
        try
        {
            // With exceptions back on, deleting the box is refused too.
            p.delete(box);
            fail();
        }
        catch (BrittleLocalReferenceException e)
        {
            expect(p, "DELETE A", "MODIFY_ATTRIBUTE c v=1 old=null");   // not marked deleted
        }

        // The system property lets the same insert through with exceptions on; clearing it in
        // finally stops it reaching other tests.
        System.setProperty("oracle.mds.allowBrittleXPath", "true");
        try
        {
            p = new Page();
            p.mList.setNoExceptionForBrittleXpath(false);
            p.insert(p.make("a", "A"), emptyBox(p), null);
            expect(p, "INSERT A parent:last NOT_SET");
        }
        finally
        {
            System.clearProperty("oracle.mds.allowBrittleXPath");
        }
    }

    @Test
    public void popAndClear() throws Exception
    {
        Page p = new Page();
        Element a = p.make("a", "A");
        p.insert(a, p.el("pg"), p.el("q"));
        p.setAttr(p.el("c1"), "v", null, "1");
        // pop drops the latest event, the attribute change; the second pop drops A's insert.
        p.mList.pop();
        expect(p, "INSERT A after:P NON_TIP");
        p.mList.pop();
        assertTrue(p.mList.isEmpty());
        // With the list empty, A is in the DOM without any record, so deleting it is a plain
        // DELETE.
        p.delete(a);
        expect(p, "DELETE A");

        p.move(p.el("c1"), p.el("pg"), p.el("Z"));
        // clear drops the recorded move in one call.
        p.mList.clear();
        assertEquals(0, p.mList.size());
        // The first child of pg is whitespace text, so its next sibling is b1.
        p.delete(p.el("pg").getFirstChild().getNextSibling());
        expect(p, "DELETE b1");

        p = new Page();                 // popping B (after new A) unlinks it from A, then A cancels
        a = p.make("a", "A");
        Element b = p.make("b", "B");
        p.insert(a, p.el("pg"), p.el("q"));
        p.insert(b, p.el("pg"), p.el("q"));
        // B's insert is popped and B removed by hand; deleting A then cancels as though B had
        // never been anchored on it.
        p.mList.pop();
        p.el("pg").removeChild(b);
        p.delete(a);
        expect(p);

        Element b1 = p.el("b1");        // popping a delete unmarks the edits it marked
        Node next = b1.getNextSibling();
        p.setAttr(p.el("c1"), "v", null, "1");
        p.delete(b1);
        p.mList.pop();
        // b1 is put back in its old place by hand, leaving only the attribute change, now
        // unmarked.
        p.el("pg").insertBefore(b1, next);
        expect(p, "MODIFY_ATTRIBUTE c1 v=1 old=0");
    }
}
