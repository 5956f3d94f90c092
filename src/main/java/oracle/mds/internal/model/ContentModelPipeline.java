package oracle.mds.internal.model;

import java.util.Collections;
import java.util.List;

import oracle.mds.internal.core.MDSContext;

import org.w3c.dom.Document;

/**
 * The ordered builders that make an MO's content: the base document first, then each layer.
 */
public class ContentModelPipeline {

  /**
   * Makes a pipeline over a list of builders; the list is used, not copied.
   * @param builders the builders, base first
   */
  public ContentModelPipeline(List builders) {
    mBuilders = (List<ContentModelBuilder>) builders;
  }

  /**
   * Adds a builder at the end.
   * @param builder the builder
   */
  public void addContentModelBuilder(ContentModelBuilder builder) {
    mBuilders.add(builder);
  }

  /**
   * Returns the first builder.
   * @return the base builder, or null for an empty pipeline
   */
  public ContentModelBuilder getFirstBuilder() {
    return mBuilders.isEmpty() ? null : mBuilders.get(0);
  }

  /**
   * Returns the builders, base first.
   * @return an unmodifiable view of the builders
   */
  public List getBuilderList() {
    return Collections.unmodifiableList(mBuilders);
  }

  /**
   * Runs every builder in order.
   * @param context the context of the read
   * @return the MO's content
   */
  public Document build(MDSContext context) {
    Document content = null;
    for (ContentModelBuilder builder : mBuilders) {
      content = builder.build(context, content);
    }
    return content;
  }

  @Override
  public String toString() {
    return mBuilders.toString();
  }

  private final List<ContentModelBuilder> mBuilders;
}
