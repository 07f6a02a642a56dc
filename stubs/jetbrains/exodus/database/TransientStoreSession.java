// Stand-in of the host (issue tracker): a session of the in-memory store.
package jetbrains.exodus.database;

public class TransientStoreSession {
  private final TransientEntityStore store;
  private boolean opened = true;

  TransientStoreSession(TransientEntityStore store) {
    this.store = store;
  }

  public boolean isOpened() {
    return opened;
  }

  public void flush() {
    store.flush();
  }

  public void revert() {
    store.revert();
  }

  public void commit() {
    try {
      store.flush();
    } finally {
      opened = false;
    }
  }

  public void abort() {
    opened = false;
    store.revert();
  }
}
