package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Decodes records that special actions answer as maps (<code>dictitem</code>s) or lists of maps,
 * each value into the class a class map gives for its key.
 */
final class RecordDecoder {

	private RecordDecoder() {
	}

	/**
	 * Decodes a list of records.
	 *
	 * @param list the element holding one <code>listitem</code> per record
	 * @param classes key to the class of its values; other keys are decoded by their form
	 * @return one map per record
	 */
	static List decodeList(Element list, Map classes) throws XMLAPISyntaxException {
		List records = new ArrayList();
		for (Iterator i = XMLAPIUtils.getChildren(list, "listitem").iterator(); i.hasNext();) {
			records.add(decodeMap((Element) i.next(), classes));
		}
		return records;
	}

	/**
	 * Decodes one record.
	 *
	 * @param map the element holding one <code>dictitem</code> per key
	 * @param classes key to the class of its values; other keys are decoded by their form
	 * @return key to value (empty for an empty element)
	 */
	static Map decodeMap(Element map, Map classes) throws XMLAPISyntaxException {
		Map record = new HashMap();
		for (Iterator i = XMLAPIUtils.getChildren(map, "dictitem").iterator(); i.hasNext();) {
			Element item = (Element) i.next();
			String key = XMLAPIUtils.processElementAsString(item, "key");
			record.put(key, XMLAPIUtils.decodeElement(XMLAPIUtils.getExistingChild(item, "value"),
					(Class) classes.get(key)));
		}
		return record;
	}
}
