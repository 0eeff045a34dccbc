/*
 * A fixed test group built with a null first argument and constant names.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.libs.oif.cm.CMSimpleGroup;

public class MockCMGroup extends CMSimpleGroup {

  public MockCMGroup() {
    super(null, "mockgroup", "mg", "mg");
  }

}
