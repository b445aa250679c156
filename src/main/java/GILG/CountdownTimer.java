package GILG;

class CountdownTimer implements Runnable {
   private long interval = 0;
   private long total;
   private long remaining;

   private boolean finished = false;
   private boolean ticking = false;
   private boolean stopRequested = false;
   private Thread worker;

   private long startTime;
   private Object lock = new Object();
   private boolean started = false;

   public CountdownTimer() {
      // With 1000 ms waits and 90000 ms total, the countdown takes about 90 wakeups.
      interval = 1000; // 1 segundo
      total = 90000; // 90000ms or 90segundo
      reset();
   }

   /** Reinstala o contador de tempo e também cria uma nova instancia de thread. */
   public void reset() {
      remaining = total;

      // Sets the stop flag under the lock and notifies to end a pending wait, then joins so two
      // workers never decrement remaining together.
      if (worker != null) {
         synchronized (lock) {
            stopRequested = true;
            lock.notify();
         }
         try {
            worker.join();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      ticking = false;
      stopRequested = false;

      // The new thread is only created here; start() runs it.
      worker = new Thread(this);
   }

   /** Implementação do thread-work. */
   public void run() {
      long lastCheckTime = System.currentTimeMillis();
      long elapsed = 0;
      long currentTime = lastCheckTime;

      // remaining can drop below zero on the last wait; the loop ends at any value up to 0.
      while (remaining > 0 && !stopRequested) {
         // Acorda o thread (normal) depois de 'n' milisegundos e checa a flag de parada
         synchronized (lock) {
            if (ticking) {
               lastCheckTime = currentTime;
               try {
                  lock.wait(interval);
               } catch (Exception e) {
                  e.printStackTrace();
               }
               currentTime = System.currentTimeMillis();
               // Subtracts the real time spent waiting, so a wait cut short by notify counts only
               // that time, e.g. 400 ms instead of 1000.
               remaining -= currentTime - lastCheckTime;
            } else {
               // Em pausa: espera até ser notificado
               try {
                  lock.wait();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               // Refreshing currentTime here keeps the paused time out of the next subtraction.
               currentTime = System.currentTimeMillis();
            }
         }
      }

      synchronized (this) {
         ticking = false;
         finished = true;
      }
   }

   /**
    * Inicia o timer, executa-o por total milisegundos sem notificação (pause).
    */
   public void start() {
      // A Thread starts only once: a running worker resumes, a used one is replaced first.
      if (worker.isAlive()) {
         resume();
         return;
      }
      if (started)
         reset();
      started = true;
      ticking = true;
      startTime = System.currentTimeMillis();

      if (worker != null)
         worker.start();
   }

   /** Resume o temporizador. */
   public void resume() {
      synchronized (lock) {
         if (!ticking) {
            ticking = true;
            lock.notify();
         }
      }
   }

   /** Para o temporizador. */
   public void pause() {
      synchronized (lock) {
         ticking = false;
         lock.notify();
      }
   }

   /** Retorna o número de milisegundos restantes. */
   public long getRemaining() {
      long ret;
      synchronized (lock) {
         ret = remaining;
      }
      return ret;
   }
}
