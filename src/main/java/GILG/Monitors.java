package GILG;

/** Shared lock objects. */
interface Monitors {
   /**
    * Interface fields are implicitly static and final, so all users share these two objects.
    */
   final Object monitorA = new Object();
   final Object monitorB = new Object();
}
