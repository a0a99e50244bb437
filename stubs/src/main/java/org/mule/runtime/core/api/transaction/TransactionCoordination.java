// Stand-in for the host runtime: no transactions run here.
package org.mule.runtime.core.api.transaction;

public class TransactionCoordination {

  public static boolean isTransactionActive() {
    return false;
  }
}
