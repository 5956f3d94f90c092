package oracle.mds.persistence;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.mds.change.DocumentChange;

/**
 * Tells listeners of the documents that changed in metadata stores. One
 * communicator is shared by all stores of one kind with the same key; the
 * subclasses find or create it through the registry ({@link #getInstance},
 * {@link #putInstance}), which holds communicators weakly, so a communicator
 * lives as long as a store holds it.
 */
public abstract class MetadataStoreCommunicator
{
  /**
   * Receives the changes that a communicator signals.
   */
  public interface DocumentChangeListener
  {
    /**
     * Called with the documents that changed.
     * @param changes the changes, in the order they happened
     */
    void documentsChanged(List<DocumentChange> changes);
  }

  /**
   * Construct a communicator for the stores with a key.
   * @param key the key of the stores served
   */
  protected MetadataStoreCommunicator(List<String> key)
  {
    mStoreKey = key;
  }

  /**
   * Find the changes made to the stores since the last call and pass them to
   * the listeners.
   */
  public abstract void signalChanges();

  /**
   * Pass changes made through a connection to the listeners, with any other
   * changes the store knows of.
   * @param documentChanges the changes made through the connection
   * @param connection the connection that made them
   */
  public abstract void signalChanges(List<DocumentChange> documentChanges,
                                     MetadataStoreConnection connection);

  /**
   * @return the number of seconds between looks for changes, 0 if the
   *         communicator does not look
   */
  public abstract int getPollingInterval();

  /**
   * @return the key of the stores this communicator serves
   */
  public List<String> getStoreKey()
  {
    return mStoreKey;
  }

  /**
   * Add a listener; the first listener starts the detection of external
   * changes where the communicator has one.
   * @param listener the listener to add
   */
  public void addListener(DocumentChangeListener listener)
  {
    mListeners.add(listener);
    initializeExternalChangeNotification();
  }

  /**
   * Remove a listener.
   * @param listener the listener to remove
   */
  public void removeListener(DocumentChangeListener listener)
  {
    mListeners.remove(listener);
  }

  /**
   * Start the detection of external changes. This communicator has none;
   * subclasses that look for changes start looking here.
   */
  protected void initializeExternalChangeNotification()
  {
  }

  /**
   * @return true if a listener is registered
   */
  protected boolean communicatorHasSubscribers()
  {
    return !mListeners.isEmpty();
  }

  /**
   * Pass changes to every listener.
   * @param documentChanges the changes
   */
  protected void fireChanges(List<DocumentChange> documentChanges)
  {
    List<DocumentChange> changes =
      Collections.unmodifiableList(documentChanges);
    for (DocumentChangeListener listener : mListeners)
    {
      listener.documentsChanged(changes);
    }
  }

  /**
   * Find the communicator of a class registered for a key.
   * @param key the key of the stores
   * @param className the class name of the communicator
   * @return the communicator, or null if none is registered or it was
   *         garbage collected
   */
  protected static MetadataStoreCommunicator getInstance(List<String> key,
                                                         String className)
  {
    synchronized (sRegistry)
    {
      WeakReference<MetadataStoreCommunicator> ref =
        sRegistry.get(Arrays.<Object>asList(className, key));
      return (ref == null) ? null : ref.get();
    }
  }

  /**
   * Register a communicator for a key, under its class name.
   * @param key the key of the stores
   * @param communicator the communicator
   */
  protected static void putInstance(List<String> key,
                                    MetadataStoreCommunicator communicator)
  {
    synchronized (sRegistry)
    {
      sRegistry.values().removeIf(ref -> ref.get() == null);
      sRegistry.put(Arrays.<Object>asList(communicator.getClass().getName(),
                                          key),
                    new WeakReference<MetadataStoreCommunicator>(communicator));
    }
  }

  private final List<String> mStoreKey;
  private final List<DocumentChangeListener> mListeners =
    new CopyOnWriteArrayList<DocumentChangeListener>();

  /** The communicators by [class name, key]. */
  private static final Map<List<Object>, WeakReference<MetadataStoreCommunicator>> sRegistry =
    new HashMap<List<Object>, WeakReference<MetadataStoreCommunicator>>();
}
