package oracle.mds.internal.update;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A caller edits a DOM page, reports each edit to a ChangeList and reads the merged list.
 */
public class ChangeListTest
{
    @Test
    public void recordsAndMergesTheEditsOfAPage() throws Exception
    {
        Page p = new Page();
        Element a = p.make("a", "A");
        p.insert(a, p.el("pg"), p.el("q"));                 // new A after P
        p.setAttr(a, "v", null, "1");                       // folded into A's snapshot
        p.setAttr(p.el("c1"), "v", null, "1");
        p.setAttr(p.el("c1"), "v", null, "2");              // one event per attribute
        p.move(p.el("c1"), p.el("pg"), p.el("Z"));          // delete + insert elsewhere: a move
        p.setText(p.el("label").getFirstChild(), "Bye");    // simple-typed text
        p.delete(p.el("q"));                                // an element without id

        assertEquals(Arrays.asList("INSERT A after:P NON_TIP",
                                   "MODIFY_ATTRIBUTE c1 v=2 old=0",
                                   "MOVE c1 before:Z NON_TIP",
                                   "SIMPLE_BASED_TEXTNODE 'Bye' CHARACTER_DATA_MODIFIED='Bye'",
                                   "DELETE q"),
                     p.events());
        assertEquals(5, p.mList.size());
        assertEquals("1", p.snapshot(0).getAttribute("v"));
    }
}
