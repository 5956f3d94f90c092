package oracle.mds.internal.persistence.db.shredded;

/**
 * Names the extended metadata (MDX) document of a document of a sandbox. The MDX document of a
 * sandbox document is kept in the same sandbox, so its name is made from the stored (prefixed)
 * name as in the mainline: "/mdssys/sandbox/s/a/b.xml" has "/mdssys/sandbox/s/a/mdssys/mdx/b.xml.xml".
 */
public class MdxSandboxAdder extends MdxMainlineAdder {
}
