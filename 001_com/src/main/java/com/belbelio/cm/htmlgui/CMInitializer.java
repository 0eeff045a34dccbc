/*
 * Holds one CMDeployer in a static field that is set and read globally.
 */
package com.belbelio.cm.htmlgui;

public class CMInitializer {

  private static CMDeployer deployer = null;

  public static void setDeployer(CMDeployer newDeployer) {
    deployer = newDeployer;
  }

  public static CMDeployer getDeployer() {
    return deployer;
  }
}
