/*
 * Lets Gson turn a JSON string holding a UUID in standard text form into a UUID. A non-primitive
 * element or malformed text throws an exception rather than giving null.
 */
package com.galvelin.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.UUID;

public class UUIDDeserializer  implements JsonDeserializer<UUID> {
	 
	@Override
	public UUID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return UUID.fromString(json.getAsJsonPrimitive().getAsString());
	}
}
