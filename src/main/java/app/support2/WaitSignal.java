/*
 * Resettable signal: signal sets a flag under a private lock and wakes one waiter, and await waits
 * up to timeout milliseconds, returning the flag. A signal given before await is kept.
 */
package app.support2;

public class WaitSignal {
   private final Object lock;
   private volatile boolean signaled;

   public WaitSignal(boolean signaled) {
      this.lock = new Object();
      this.signaled = false;
      this.signaled = signaled;
   }

   public void signal() {
      synchronized(this.lock) {
         this.signaled = true;
         this.lock.notify();
      }
   }

   public boolean await(long timeout) throws InterruptedException {
      synchronized(this.lock) {
         try {
            long start = System.currentTimeMillis();

            while(!this.signaled) {
               this.lock.wait(timeout);
               if (System.currentTimeMillis() - start >= timeout) {
                  break;
               }
            }

            return this.signaled;
         } finally {
            // Runs on every exit, so each signal is consumed by one await.
            this.signaled = false;
         }
      }
   }
}
