package SellaNia;

/** Shared lock object. */
interface Sentinel {
   /**
    * Interface fields are implicitly static and final, so users share this one lock.
    */
   final Object lock = new Object();
}
