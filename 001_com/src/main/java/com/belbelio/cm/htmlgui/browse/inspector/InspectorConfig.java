/*
 * Declares a package-private interface that adds no members to Bean.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.bean.Bean;

interface InspectorConfig extends Bean {
}
