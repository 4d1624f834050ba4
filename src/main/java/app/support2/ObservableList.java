/*
 * Keeps a list of items and tells registered listeners after each add or clear. One ReentrantLock
 * guards both the items and the listeners. Mutators copy the listeners while holding the lock and
 * call them after releasing it, so a listener can call back into the list, and a listener removed
 * during a notification still receives that notification. lockList and unlockList expose the same
 * lock so that callers can hold it around iteration, because iterator takes no lock itself.
 */
package app.support2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ObservableList implements Iterable {
   private Lock lock = new ReentrantLock();
   private List items = new ArrayList();
   private List listeners = new ArrayList();

   // event types: 1 = item added, 3 = list cleared
   private void notifyListeners(ChangeListener[] listeners, int eventType, Object item) {
      for(ChangeListener listener : listeners) {
         listener.onChanged(this, eventType, item);
      }

   }

   public void add(Object item) {
      this.lock.lock();

      ChangeListener[] snapshot;
      try {
         this.items.add(item);
         snapshot = (ChangeListener[])this.listeners.toArray(new ChangeListener[0]);
      } finally {
         this.lock.unlock();
      }

      this.notifyListeners(snapshot, 1, item);
   }

   public void addListener(ChangeListener listener) {
      this.lock.lock();

      try {
         this.listeners.add(listener);
      } finally {
         this.lock.unlock();
      }

   }

   public void clear() {
      this.lock.lock();

      ChangeListener[] snapshot;
      try {
         this.items.clear();
         snapshot = (ChangeListener[])this.listeners.toArray(new ChangeListener[0]);
      } finally {
         this.lock.unlock();
      }

      this.notifyListeners(snapshot, 3, null);
   }

   public void lockList() {
      this.lock.lock();
   }

   public void removeListener(ChangeListener listener) {
      this.lock.lock();

      try {
         this.listeners.remove(listener);
      } finally {
         this.lock.unlock();
      }

   }

   public void unlockList() {
      this.lock.unlock();
   }

   public Iterator iterator() {
      // The iterator reads the live ArrayList, so an add or clear during iteration makes it throw
      // ConcurrentModificationException.
      return this.items.iterator();
   }

   public Object[] toArray(Object[] array) {
      this.lock.lock();

      Object[] result;
      try {
         result = this.items.toArray(array);
      } finally {
         this.lock.unlock();
      }

      return result;
   }
}
