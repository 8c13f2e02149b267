/*
 * Parses the JSON string with DateSerializer.FORMAT, using a new SimpleDateFormat per call because
 * that class is not thread-safe. A mismatch becomes a JsonParseException for Gson to report.
 */
package com.galvelin.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			return new SimpleDateFormat(DateSerializer.FORMAT).parse(json.getAsString());
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}
	}
}
