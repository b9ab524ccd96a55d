/*
 * Checks JSONConverter's mapping between a JSONObject and the fields marked with @JSONObjectKey:
 * fromJson fills annotated fields by their key, toJson writes them back, and unannotated fields
 * are ignored in both directions.
 */
package org.alralix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.alralix.annomation.JSONObjectKey;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONConverterTest {

	static class User {
		@JSONObjectKey(key = "user_name")
		String name;
		@JSONObjectKey(key = "city")
		String city;
		/**
		 * Having no annotation, this field should keep "kept" after fromJson and never appear in
		 * toJson output.
		 */
		String note = "kept";
	}

	@Test
	public void annotatedFieldsCopyFromAndToJson() throws Exception {
		User user = new User();
		JSONConverter.fromJson(new JSONObject("{\"user_name\":\"Li\",\"city\":null,\"note\":\"x\"}"), user);
		assertEquals("Li", user.name);
		// A JSON null is read into the field as an empty string.
		assertEquals("", user.city);
		assertEquals("kept", user.note);

		user.city = null;
		JSONObject json = JSONConverter.toJson(user);
		assertEquals("Li", json.getString("user_name"));
		// A null field produces no key at all.
		assertFalse(json.has("city"));
		assertFalse(json.has("note"));
	}

	@Test
	public void absentKeyThrowsAndNullJsonChangesNothing() throws Exception {
		User user = new User();
		JSONConverter.fromJson(null, user);
		assertNull(user.name);
		try {
			// The city key is absent, so fromJson must throw JSONException.
			JSONConverter.fromJson(new JSONObject("{\"user_name\":\"Li\"}"), user);
			fail();
		} catch (JSONException expected) {
		}
	}
}
