// Stand-in for the Galvelin web service, the Google geocoder and the image host, which can't be
// had here: one HTTP server on 127.0.0.1:80 (stubs/hosts points their host names at it). Answers
// are computed from the data in stubs/data, in the shapes ParserJson and FavSyncer read; comments,
// votes and favourite folders are kept in memory. An unknown id or a missing parameter answers 500.
package com.galvelin.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {

	static final Path DATA = Paths.get("stubs/data");
	/** Keys of GetFicheDetails that a fiche of the data may leave out: they answer null. */
	private static final String[] OPTIONAL = { "tel", "adresse", "ouverture", "capacite", "icone", "urlBook", "FBLikeUrl",
			"video", "bonPlan", "email", "import", "parentID" };

	private static HttpServer server;
	private static JsonArray langues, categories, fiches, users, comments;
	private static JsonObject references, places;
	private static Set<String> votes;

	/** Starts the server once per JVM, with the data as stubs/data holds it. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/WSMobile.asmx", StandInServer::service);
		server.createContext("/maps/api/geocode/json", StandInServer::geocode);
		server.createContext("/images/", StandInServer::image);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Stops answering, as when the service can't be reached; start brings it back. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	/** Forgets the comments, votes and favourites written since the data was read. */
	public static synchronized void reset() throws IOException {
		langues = read("langues.json").getAsJsonArray();
		JsonObject cat = read("categories.json").getAsJsonObject();
		references = cat.getAsJsonObject("references");
		categories = cat.getAsJsonArray("categories");
		fiches = read("fiches.json").getAsJsonArray();
		users = read("users.json").getAsJsonArray();
		comments = read("comments.json").getAsJsonArray();
		places = read("places.json").getAsJsonObject();
		votes = new HashSet<String>();
	}

	private static JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
	}

	private static void service(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 200, "text/plain", "WSMobile".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = ex.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		try {
			// The app writes its requests with single quotes, which the lenient parser takes.
			JsonObject p = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			JsonObject envelope = new JsonObject();
			synchronized (StandInServer.class) {
				envelope.add("d", answer(method, p));
			}
			send(ex, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static JsonElement answer(String method, JsonObject p) {
		switch (method) {
		case "GetLangues":
			return langues;
		case "GetCategories":
			return categories(str(p, "langueCode"));
		case "GetFiches":
			return fichesAround(List.of(str(p, "categorieID")), dbl(p, "latitude"), dbl(p, "longitude"), null);
		case "GetFichesForRegionWithSpecificContent": {
			List<String> wanted = new ArrayList<String>();
			for (JsonElement critere : p.getAsJsonArray("criteres"))
				for (JsonElement c : critere.getAsJsonObject().getAsJsonArray("categories"))
					wanted.add(c.getAsString());
			double[] box = { dbl(p, "latitudeSW"), dbl(p, "longitudeSW"), dbl(p, "latitudeNE"), dbl(p, "longitudeNE") };
			JsonArray found = fichesAround(wanted, (box[0] + box[2]) / 2, (box[1] + box[3]) / 2, box);
			if (bool(p, "onlyVideo") || bool(p, "onlyBonPlan"))
				for (int i = found.size() - 1; i >= 0; i--) {
					JsonObject f = found.get(i).getAsJsonObject();
					if ((bool(p, "onlyVideo") && !bool(f, "video")) || (bool(p, "onlyBonPlan") && !bool(f, "bonplan")))
						found.remove(i);
				}
			return found;
		}
		case "GetFicheDetails":
			return details(fiche(str(p, "ficheID")), str(p, "langueCode"));
		case "GetFicheCommentaires":
			return commentaires(fiche(str(p, "ficheID")));
		case "AddCommentaire": {
			JsonObject c = new JsonObject();
			c.addProperty("commentaireID", UUID.randomUUID().toString());
			c.addProperty("ficheID", fiche(str(p, "ficheID")).get("ficheID").getAsString());
			c.addProperty("userID", user("userID", str(p, "userID")).get("userID").getAsString());
			c.addProperty("commentaireDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			c.addProperty("titre", str(p, "titre"));
			c.addProperty("texte", str(p, "texte"));
			c.addProperty("note", Integer.parseInt(str(p, "note")));
			comments.add(c);
			return c.get("commentaireID");
		}
		case "AddCommentaireVote": {
			String commentaire = str(p, "commentaireID");
			find(comments, "commentaireID", commentaire);
			// One vote per user and comment.
			return new JsonPrimitive(votes.add(user("userID", str(p, "userID")).get("userID").getAsString() + "/" + commentaire));
		}
		case "GetUser": {
			JsonObject u = user("accessToken", str(p, "accessToken")).deepCopy();
			u.remove("accessToken");
			u.remove("favoris");
			return u;
		}
		case "MergeFavori":
			return merge(user("userID", str(p, "userID")).getAsJsonArray("favoris"), p.getAsJsonArray("favoris"));
		case "DelFavori": {
			JsonArray lignes = folder(str(p, "favoriID")).getAsJsonArray("favoriLigne");
			String ficheID = str(p, "ficheID");
			for (int i = lignes.size() - 1; i >= 0; i--)
				if (ficheID.equalsIgnoreCase(lignes.get(i).getAsJsonObject().get("ficheID").getAsString()))
					lignes.remove(i);
			return JsonNull.INSTANCE;
		}
		case "DelFavoriFolder": {
			JsonObject folder = folder(str(p, "favoriID"));
			for (JsonElement u : users)
				u.getAsJsonObject().getAsJsonArray("favoris").remove(folder);
			return JsonNull.INSTANCE;
		}
		default:
			throw new IllegalArgumentException("no method " + method);
		}
	}

	private static JsonArray categories(String langue) {
		JsonObject reference = references.getAsJsonObject(langue);
		if (reference == null)
			throw new IllegalArgumentException("no language " + langue);
		JsonArray out = new JsonArray();
		for (JsonElement e : categories) {
			JsonObject c = e.getAsJsonObject();
			String id = c.get("categorieID").getAsString();
			JsonObject o = new JsonObject();
			o.addProperty("categorieID", id);
			o.addProperty("langueCode", langue);
			o.add("libelle", c.getAsJsonObject("libelle").get(langue));
			o.add("icone", c.get("icone"));
			o.add("description", c.getAsJsonObject("libelle").get(langue));
			o.addProperty("categorieDefault", String.valueOf(id.equals("01")));
			o.add("categorieUrl", JsonNull.INSTANCE);
			JsonArray options = new JsonArray();
			if (c.has("options"))
				for (JsonElement oe : c.getAsJsonArray("options")) {
					JsonObject opt = oe.getAsJsonObject();
					JsonObject option = new JsonObject();
					option.addProperty("categorieID", id);
					option.add("optionID", opt.get("optionID"));
					option.addProperty("langueCode", langue);
					option.add("libelle", opt.getAsJsonObject("libelle").get(langue));
					option.add("icone", opt.get("icone"));
					options.add(option);
				}
			o.add("Options", options);
			JsonObject ref = reference.deepCopy();
			ref.addProperty("categorieID", id);
			ref.addProperty("langueCode", langue);
			JsonArray refs = new JsonArray();
			refs.add(ref);
			o.add("ReferenceLibelle", refs);
			out.add(o);
		}
		return out;
	}

	/**
	 * The fiches whose category starts with one of the given ones (none given: all), inside the
	 * box {south, west, north, east} when there is one, nearest to the point first.
	 */
	private static JsonArray fichesAround(List<String> wanted, double lat, double lng, double[] box) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : fiches) {
			JsonObject f = e.getAsJsonObject();
			String cat = f.get("categorieID").getAsString();
			double fLat = f.get("latitude").getAsDouble(), fLng = f.get("longitude").getAsDouble();
			if (!wanted.isEmpty() && wanted.stream().noneMatch(cat::startsWith))
				continue;
			if (box != null && (fLat < box[0] || fLat > box[2] || fLng < box[1] || fLng > box[3]))
				continue;
			JsonObject o = new JsonObject();
			for (String key : new String[] { "ficheID", "nom", "categorieID", "tarif", "devise", "note", "latitude",
					"longitude", "num" })
				o.add(key, f.get(key));
			o.addProperty("distance", distanceKm(lat, lng, fLat, fLng));
			o.addProperty("bonplan", has(f, "bonPlan"));
			o.addProperty("video", has(f, "video"));
			JsonArray images = f.getAsJsonArray("images");
			o.add("imageUrl", images.size() > 0 ? images.get(0).getAsJsonObject().get("url") : JsonNull.INSTANCE);
			o.add("icone", icone(cat));
			found.add(o);
		}
		found.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
		JsonArray out = new JsonArray();
		found.forEach(out::add);
		return out;
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JsonObject details(JsonObject f, String langue) {
		JsonObject o = f.deepCopy();
		for (String key : OPTIONAL)
			if (!o.has(key))
				o.add(key, JsonNull.INSTANCE);
		JsonArray descriptions = new JsonArray();
		JsonElement texte = f.getAsJsonObject("descriptions").get(langue);
		if (texte != null) {
			JsonObject d = new JsonObject();
			d.addProperty("langueCode", langue);
			d.add("texte", texte);
			descriptions.add(d);
		}
		o.add("descriptions", descriptions);
		JsonArray options = new JsonArray();
		if (f.has("options"))
			for (JsonElement id : f.getAsJsonArray("options")) {
				JsonObject option = new JsonObject();
				option.add("optionID", id);
				options.add(option);
			}
		o.add("options", options);
		JsonArray filles = new JsonArray();
		for (JsonElement e : fiches) {
			JsonObject child = e.getAsJsonObject();
			if (child.has("parentID") && child.get("parentID").getAsString().equals(f.get("ficheID").getAsString())) {
				JsonObject fille = new JsonObject();
				fille.add("ficheID", child.get("ficheID"));
				fille.add("nom", child.get("nom"));
				fille.add("categorieLibelle", libelle(child.get("categorieID").getAsString(), langue));
				fille.addProperty("num", String.valueOf(child.get("num").getAsInt()));
				filles.add(fille);
			}
		}
		o.add("ficheFilles", filles);
		if (o.get("icone").isJsonNull())
			o.add("icone", icone(f.get("categorieID").getAsString()));
		return o;
	}

	private static JsonArray commentaires(JsonObject f) {
		JsonArray out = new JsonArray();
		for (JsonElement e : comments) {
			JsonObject c = e.getAsJsonObject();
			if (!c.get("ficheID").getAsString().equals(f.get("ficheID").getAsString()))
				continue;
			JsonObject o = c.deepCopy();
			o.remove("ficheID");
			String id = c.get("commentaireID").getAsString();
			o.addProperty("vote", votes.stream().filter(v -> v.endsWith("/" + id)).count());
			JsonObject author = user("userID", c.get("userID").getAsString());
			o.addProperty("username", author.get("prenom").getAsString() + " " + author.get("nom").getAsString());
			for (String key : new String[] { "picture", "ville", "pays" })
				o.add(key, author.get(key));
			out.add(o);
		}
		return out;
	}

	/** Folders the user sent replace the stored ones that are older (by favoriID); answers all of them. */
	private static JsonArray merge(JsonArray stored, JsonArray sent) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (JsonElement e : sent) {
			JsonObject f = e.getAsJsonObject();
			Date date = date(in, f.get("updateDate").getAsString());
			JsonObject old = null;
			for (JsonElement s : stored)
				if (s.getAsJsonObject().get("favoriID").getAsString().equalsIgnoreCase(f.get("favoriID").getAsString()))
					old = s.getAsJsonObject();
			if (old != null && !date.after(date(OUT, old.get("updateDate").getAsString())))
				continue;
			JsonObject folder = new JsonObject();
			folder.addProperty("updateDate", OUT.format(date));
			folder.add("favoriID", f.get("favoriID"));
			folder.add("libelle", f.get("libelle"));
			JsonArray lignes = new JsonArray();
			for (JsonElement l : f.getAsJsonArray("favoriLigne")) {
				JsonObject ligne = new JsonObject();
				ligne.addProperty("updateDate", OUT.format(date(in, l.getAsJsonObject().get("updateDate").getAsString())));
				ligne.add("ficheID", l.getAsJsonObject().get("ficheID"));
				lignes.add(ligne);
			}
			folder.add("favoriLigne", lignes);
			if (old != null)
				stored.remove(old);
			stored.add(folder);
		}
		JsonArray answer = new JsonArray();
		answer.add(stored.deepCopy());
		answer.add(new JsonArray());
		return answer;
	}

	private static final SimpleDateFormat OUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");

	private static Date date(SimpleDateFormat format, String text) {
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JsonObject folder(String favoriID) {
		for (JsonElement u : users)
			for (JsonElement f : u.getAsJsonObject().getAsJsonArray("favoris"))
				if (f.getAsJsonObject().get("favoriID").getAsString().equalsIgnoreCase(favoriID))
					return f.getAsJsonObject();
		throw new IllegalArgumentException("no folder " + favoriID);
	}

	private static JsonObject fiche(String ficheID) {
		return find(fiches, "ficheID", ficheID);
	}

	private static JsonObject user(String key, String value) {
		return find(users, key, value);
	}

	private static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement e : list)
			if (e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value))
				return e.getAsJsonObject();
		throw new IllegalArgumentException("no " + key + " " + value);
	}

	private static JsonObject category(String id) {
		return find(categories, "categorieID", id);
	}

	private static JsonElement icone(String categorieID) {
		return category(categorieID).get("icone");
	}

	private static JsonElement libelle(String categorieID, String langue) {
		return category(categorieID).getAsJsonObject("libelle").get(langue);
	}

	private static boolean has(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull();
	}

	/** A required parameter: a missing one answers 500. */
	private static String str(JsonObject p, String key) {
		if (!has(p, key))
			throw new IllegalArgumentException("missing " + key);
		return p.get(key).getAsString();
	}

	private static double dbl(JsonObject p, String key) {
		return Double.parseDouble(str(p, key));
	}

	private static boolean bool(JsonObject p, String key) {
		return has(p, key) && Boolean.parseBoolean(p.get(key).getAsString());
	}

	private static void geocode(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String address = "";
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("address="))
				address = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8).trim().toLowerCase();
		JsonObject answer = new JsonObject();
		JsonArray results = new JsonArray();
		// Only an exact key of places matches, after trimming and lowercasing; the Geocoding API
		// matches free text and partial addresses.
		JsonObject place = places.getAsJsonObject(address);
		if (place != null) {
			JsonObject geometry = new JsonObject();
			geometry.add("location", place);
			JsonObject result = new JsonObject();
			// Each result holds only geometry.location; the Geocoding API also sends
			// formatted_address, address_components, place_id, types and a viewport in the
			// geometry.
			result.add("geometry", geometry);
			results.add(result);
		}
		answer.addProperty("status", place != null ? "OK" : "ZERO_RESULTS");
		answer.add("results", results);
		send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Files under stubs/data/images, with 304 when If-Modified-Since is not older than the file. */
	private static void image(HttpExchange ex) throws IOException {
		Path file = DATA.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(DATA.resolve("images")) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		long modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), java.time.ZoneOffset.UTC)));
		send(ex, 200, "image/png", Files.readAllBytes(file));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
