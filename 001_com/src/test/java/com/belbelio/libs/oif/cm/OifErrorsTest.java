/*
 * Checks how OifErrors.translate turns a failed XML API call into an OifException subclass, given
 * the kind of item read and its id or name. answer builds the server answers through reflection,
 * with one status and the message "error " plus that status. Statuses for missing objects, users
 * and classes become specific exceptions that carry the id or name, and a refused read of an
 * object becomes NoReadPermissionException. Other answers are wrapped as WrappedXMLAPIException,
 * and an authentication failure becomes AuthenticationFailedException.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.lang.reflect.Constructor;
import java.util.Collections;

import junit.framework.TestCase;

/**
 * Tests which exception a failed read becomes.
 */
public class OifErrorsTest extends TestCase {

	public void testTranslate() throws Exception {
		// Status 60009 for an object becomes ObjectDoesNotExistException with the given id and the
		// server's message, here "error 60009".
		OifException e = OifErrors.translate(answer(60009), OifErrors.OBJECT, "2002");
		assertEquals("2002", ((ObjectDoesNotExistException) e).getObjectId());
		assertEquals("error 60009", e.getMessage());
		e = OifErrors.translate(answer(60001), OifErrors.USER, "bob");
		assertEquals("bob", ((UserDoesNotExistException) e).getUserLogin());
		e = OifErrors.translate(answer(60024), OifErrors.OBJ_CLASS, "news");
		assertEquals("news", ((ObjClassDoesNotExistException) e).getObjClassName());

		// Status 20015 becomes NoReadPermissionException here, where the read was of an object.
		e = OifErrors.translate(answer(20015), OifErrors.OBJECT, "2002");
		assertEquals("2002", ((NoReadPermissionException) e).getObjectId());
		// A refusal to read anything but an object, and any other error, stays the server's answer.
		XMLAPIServerAnswerException refused = answer(20015);
		e = OifErrors.translate(refused, OifErrors.CONTENT, "2003");
		assertSame(refused, ((WrappedXMLAPIException) e).getXMLAPIException());
		// An unmapped status is wrapped, and the server's message is kept as the only entry of the
		// error stack.
		e = OifErrors.translate(answer(55006), OifErrors.OBJECT, "2002");
		assertEquals(Collections.singletonList("error 55006"), ((WrappedXMLAPIException) e).getErrorStack());

		// An authentication failure on an object read becomes AuthenticationFailedException.
		e = OifErrors.translate(new XMLAPIAuthenticationException("bob"), OifErrors.OBJECT, "2002");
		assertTrue(e instanceof AuthenticationFailedException);
	}

	/** Makes an answer of the server with one error of the given status. */
	private static XMLAPIServerAnswerException answer(int status) throws Exception {
		// The constructor takes a status, a message and a flag; the flag is passed as false.
		Constructor c = XMLAPICode.class.getDeclaredConstructor(new Class[] { int.class, String.class, boolean.class });
		c.setAccessible(true);
		return new XMLAPIServerAnswerException((XMLAPICode) c.newInstance(
				new Object[] { Integer.valueOf(status), "error " + status, Boolean.FALSE }));
	}
}
