/*
 * Writes a Date as text in FORMAT using the device's default time zone. The Z is a quoted literal,
 * not a zone, so reading the text back gives the same instant only in the same zone.
 */
package com.galvelin.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date> {

	/** The one format DateDeserializer reads back. */
	static final String FORMAT = "yyyy-MM-dd HH:mm:ss'Z'";

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(new SimpleDateFormat(FORMAT).format(src));
	}
}
