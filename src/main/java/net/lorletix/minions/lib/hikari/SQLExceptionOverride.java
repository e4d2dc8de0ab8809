package net.lorletix.minions.lib.hikari;

import java.sql.SQLException;

public interface SQLExceptionOverride {

   /**
    * By default every exception leaves the pool's usual eviction decision unchanged.
    */
   default SQLExceptionOverride.Override adjudicate(SQLException sqlException) {
      return SQLExceptionOverride.Override.CONTINUE_EVICT;
   }

   public static enum Override {
      CONTINUE_EVICT,
      DO_NOT_EVICT,
      MUST_EVICT;

      private Override() {
      }
   }
}
