/*
 * Runs the user management accessors against the in-process server: password changes, global
 * permissions, external attribute values, group membership and user attribute definitions.
 * Refusals are told apart by the error code of XMLAPIServerAnswerException. The tests change
 * shared server state: passwordAndPermissions leaves the password of editor at secret, while the
 * reviewers group and the level attribute are created and deleted within their own tests.
 */
package com.belbelio.libs.jif.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.libs.jif.PropertyValue;
import com.belbelio.libs.jif.StandInAccessorTestBase;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;


/**
 * The user management accessors against the CM stand-in, started in-process.
 */
public class UMAccessorsTest extends StandInAccessorTestBase {

	/**
	 * Always changes the password of editor to secret, so only the old password and the repeat
	 * vary between the refusal cases.
	 */
	private static void assertPasswordRefused(UMUserAccessor users, String old, String verify, int code)
			throws XMLAPIException {
		try {
			users.setPassword("editor", old, "secret", verify);
			fail("no error " + code);
		} catch (XMLAPIServerAnswerException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	/** Changing the own password, permissions held directly and through groups, external values. */
	@Test
	public void passwordAndPermissions() throws Exception {
		UMUserAccessor users = new UMUserAccessor(CONFIG, client("editor", "editor"));
		// A wrong old password gives 20010; a repeat that differs from the new one gives 109025.
		assertPasswordRefused(users, "wrong", "secret", 20010);
		assertPasswordRefused(users, "editor", "other", 109025);
		users.setPassword("editor", "editor", "secret", "secret");
		// A fresh accessor with the new password can read; the first accessor still sends the old
		// one and now fails authentication.
		assertEquals("Erika Editor", new UMUserAccessor(CONFIG, client("editor", "secret")).get("editor", "displayTitle"));
		try {
			users.get("editor", "displayTitle");
			fail("old password accepted");
		} catch (XMLAPIAuthenticationException e) {
			// the old password no longer works
		}

		UMUserAccessor admin = new UMUserAccessor(CONFIG, client("root", "root"));
		// editor holds export and RTC edit but not user edit, which root holds.
		assertTrue(admin.hasGlobalPermission("editor", "permissionGlobalExport"));
		assertTrue(admin.hasGlobalPermission("editor", "permissionGlobalRTCEdit"));
		assertFalse(admin.hasGlobalPermission("editor", "permissionGlobalUserEdit"));
		assertTrue(admin.hasGlobalPermission("root", "permissionGlobalUserEdit"));

		Map values = new HashMap();
		// Each value goes as a PropertyValue tagged with its type, a single string for enum and a
		// list for multienum; the read gives plain values back.
		values.put("department", new PropertyValue("enum", "sales"));
		values.put("skills", new PropertyValue("multienum", Arrays.asList(new String[] {"xml", "java"})));
		admin.set("editor", values);
		Map external = admin.getExternalUserAttributes("editor", Arrays.asList(new String[] {"department", "skills"}));
		assertEquals("sales", external.get("department"));
		assertEquals(Arrays.asList(new String[] {"xml", "java"}), external.get("skills"));
	}

	/** A group's members are the users that list it, and its permissions reach them. */
	@Test
	public void groupMembers() throws Exception {
		XMLAPIClient root = client("root", "root");
		UMGroupAccessor groups = new UMGroupAccessor(CONFIG, root);
		UMUserAccessor users = new UMUserAccessor(CONFIG, root);
		Map values = new HashMap();
		values.put("name", "reviewers");
		values.put("users", Collections.singletonList("jdoe"));
		values.put("globalPermissions", Collections.singletonList("permissionGlobalUserEdit"));
		// Creating the group with users adds it to their groups list, and its global permissions
		// then count for jdoe.
		assertEquals("reviewers", groups.create(values).get("name"));
		assertTrue(((List) users.get("jdoe", "groups")).contains("reviewers"));
		assertTrue(users.hasGlobalPermission("jdoe", "permissionGlobalUserEdit"));
		assertTrue(users.isOwnerOf("root", "admins"));

		// set replaces the member list instead of adding to it, so jdoe leaves the group.
		groups.set("reviewers", Collections.singletonMap("users", Collections.singletonList("editor")));
		assertEquals(Collections.singletonList("editor"), groups.get("reviewers", "users"));
		assertFalse(((List) users.get("jdoe", "groups")).contains("reviewers"));
		groups.delete("reviewers");
		// Deleting the group removes it from the lists of its members, and a later get fails with
		// 60001.
		assertFalse(((List) users.get("editor", "groups")).contains("reviewers"));
		try {
			groups.get("reviewers", "users");
			fail("deleted group found");
		} catch (XMLAPIServerAnswerException e) {
			assertEquals(60001, e.getErrorCode());
		}
	}

	/** An enum user attribute is created with its values in any key order; deleting it drops the users' values. */
	@Test
	public void userAttributes() throws Exception {
		XMLAPIClient root = client("root", "root");
		UMUserAttributeAccessor attributes = new UMUserAttributeAccessor(CONFIG, root);
		assertTrue(attributes.types().contains("multienum"));
		Map values = new HashMap();
		// A HashMap fixes no key order, and create is expected to work in whatever order the keys
		// arrive.
		values.put("values", Arrays.asList(new String[] {"junior", "senior"}));
		values.put("type", "enum");
		values.put("name", "level");
		assertEquals("level", attributes.create(values).get("name"));
		try {
			// Creating the same name twice is refused with 60010.
			attributes.create(values);
			fail("duplicate created");
		} catch (XMLAPIServerAnswerException e) {
			assertEquals(60010, e.getErrorCode());
		}
		attributes.set("level", Collections.singletonMap("values", Collections.singletonList("lead")));
		assertEquals(Collections.singletonList("lead"), attributes.get("level", "values"));
		UMUserAccessor users = new UMUserAccessor(CONFIG, root);
		users.set("editor", Collections.singletonMap("level", new PropertyValue("enum", "lead")));
		List level = Collections.singletonList("level");
		assertEquals("lead", users.getExternalUserAttributes("editor", level).get("level"));
		attributes.delete("level");
		// Once the definition is deleted, the user's value reads as an empty string instead of
		// lead.
		assertEquals("", users.getExternalUserAttributes("editor", level).get("level"));
	}
}
