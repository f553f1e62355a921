/*
 * What the site stand-in (see SiteStandIn) serves: albums per site and category, songs and
 * charts, read from /site-catalogue.json. Every served URL is made here, so tests can ask for
 * names and links instead of writing them out.
 */
package site;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Catalogue {

    public static final String MAHAMP3 = "mahamp3";
    public static final String MAZA = "9xmaza";
    public static final String SONGSLOVER = "songslover";
    public static final String FREEALLMUSIC = "freeallmusic";
    public static final String WEBMUSIC = "webmusic";

    /** Site to the scheme and host its pages are served under. */
    static final Map<String, String> SITE_BASE = new LinkedHashMap<>();

    static {
        SITE_BASE.put(MAHAMP3, "https://www.mahamp3.me");
        SITE_BASE.put(MAZA, "https://9xmaza.com");
        SITE_BASE.put(SONGSLOVER, "https://songslover.club");
        SITE_BASE.put(FREEALLMUSIC, "http://m.freeallmusic.ltd");
        SITE_BASE.put(WEBMUSIC, "http://webmusic.example");
    }

    public static final class Album {
        public final String id, name, artist, site, category;
        /** url: the album page; cover: its image. */
        public final String url, cover;
        public final List<Track> tracks = new ArrayList<>();
        /** Two archives, "<name> 128 Kbps Zip" and "<name> 320 Kbps Zip", unless "archives" is false. */
        public final List<Zip> zips = new ArrayList<>();

        Album(JSONObject a, String site, String category) throws JSONException {
            id = a.getString("id");
            name = a.getString("name");
            artist = a.getString("artist");
            this.site = site;
            this.category = category;
            String base = SITE_BASE.get(site);
            String suffix = site.equals(MAHAMP3) ? "/" : site.equals(SONGSLOVER) ? ".html" : "";
            url = base + "/album/" + id + suffix;
            cover = base + "/covers/" + id + ".jpg";
            JSONArray titles = a.getJSONArray("tracks");
            for (int i = 0; i < titles.length(); i++) {
                tracks.add(new Track(this, i + 1, titles.getString(i)));
            }
            for (String kbps : a.optBoolean("archives", true) ? new String[] {"128", "320"} : new String[0]) {
                String zipUrl = base + "/files/" + id + "/" + kbps + ".zip";
                zips.add(new Zip(name + " " + kbps + " Kbps Zip", zipUrl));
            }
        }
    }

    /** A track, numbered from 1; its artist is the album's. */
    public static final class Track {
        public final Album album;
        public final int number;
        public final String title;
        /**
         * link: what the album page links (mahamp3, 9xmaza: a track page; songslover: the file;
         * freeallmusic, webmusic: a redirect to the file). mp3: the file it leads to.
         */
        public final String link, mp3;

        Track(Album album, int number, String title) {
            this.album = album;
            this.number = number;
            this.title = title;
            String base = SITE_BASE.get(album.site);
            String key = album.id + "/" + number;
            mp3 = base + "/files/" + key + ".mp3";
            if (album.site.equals(MAHAMP3)) {
                link = base + "/track/" + key + "/";
            } else if (album.site.equals(MAZA)) {
                link = base + "/track/" + key;
            } else if (album.site.equals(SONGSLOVER)) {
                link = mp3;
            } else {
                link = base + "/get/" + key;
            }
        }
    }

    public static final class Zip {
        public final String name, url;

        Zip(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * A song of the search API, databrainz and mp3int. form is the kind of link the search API
     * gives: cc ("mp@cc" + id), in ("mp@in" + id), qhs (download.php page with a.two), qhs-dll
     * (that page with a.dll links), redirect (a 302 to the file), relay (a 302 to the redirect)
     * or direct (the .mp3 itself).
     */
    public static final class Song {
        public final String id, title, artist, form;
        /** "title - artist": the search API's Title and mp3int's name. */
        public final String name;
        public final String link, mp3, cover;

        Song(JSONObject s) throws JSONException {
            id = s.getString("id");
            title = s.getString("title");
            artist = s.getString("artist");
            form = s.getString("form");
            name = title + " - " + artist;
            cover = "http://databrainz.com/covers/" + id + ".jpg";
            String web = SITE_BASE.get(WEBMUSIC);
            if (form.equals("cc")) {
                link = "mp@cc" + id;
                mp3 = "http://databrainz.com/files/" + id + ".mp3";
            } else if (form.equals("in")) {
                link = "mp@in" + id;
                mp3 = "http://www.mp3int.com/downloadmp3.php?rdvidid=" + id + "&rdvidnm="
                        + URLEncoder.encode(name, StandardCharsets.UTF_8);
            } else {
                mp3 = web + "/files/" + id + ".mp3";
                link = form.startsWith("qhs") ? web + "/download.php?qHs=" + id
                        : form.equals("redirect") ? web + "/get/" + id
                        : form.equals("relay") ? web + "/relay/" + id : mp3;
            }
        }
    }

    private final int pageSize;
    final int dataVersionCode;
    final String updateText;
    private final Map<String, List<Album>> categories = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final Map<String, List<Song>> charts = new LinkedHashMap<>();

    Catalogue(String resource) {
        try (InputStream in = Catalogue.class.getResourceAsStream(resource)) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            pageSize = data.getInt("pageSize");
            dataVersionCode = data.getInt("versionCode");
            updateText = data.getString("updateText");
            for (String site : SITE_BASE.keySet()) {
                JSONObject cats = data.getJSONObject("sites").getJSONObject(site);
                for (Iterator<String> it = cats.keys(); it.hasNext(); ) {
                    String category = it.next();
                    List<Album> list = new ArrayList<>();
                    for (int i = 0; i < cats.getJSONArray(category).length(); i++) {
                        Album album = new Album(cats.getJSONArray(category).getJSONObject(i), site, category);
                        list.add(album);
                        albums.put(album.id, album);
                    }
                    categories.put(site + "/" + category, list);
                }
            }
            JSONArray list = data.getJSONArray("songs");
            for (int i = 0; i < list.length(); i++) {
                Song song = new Song(list.getJSONObject(i));
                songs.put(song.id, song);
            }
            JSONObject billboard = data.getJSONObject("billboard");
            for (Iterator<String> it = billboard.keys(); it.hasNext(); ) {
                String chart = it.next();
                List<Song> rows = new ArrayList<>();
                for (int i = 0; i < billboard.getJSONArray(chart).length(); i++) {
                    rows.add(songs.get(billboard.getJSONArray(chart).getString(i)));
                }
                charts.put(chart, rows);
            }
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** Albums per category page. */
    public int pageSize() {
        return pageSize;
    }

    /**
     * A category's albums in page order, empty when unknown. Categories: mahamp3's ten (e.g.
     * "Bollywood-Music"), 9xmaza "indipop-singles", songslover "best-of-the-month", freeallmusic
     * charts as "cc yyyy-m" (e.g. "us 2016-9"), webmusic "albums".
     */
    public List<Album> albums(String site, String category) {
        return List.copyOf(categories.getOrDefault(site + "/" + category, List.of()));
    }

    /** What a category page answers: a page past the last answers the last page again. */
    public List<Album> page(String site, String category, int page) {
        List<Album> all = albums(site, category);
        if (all.isEmpty() || page < 1) {
            return List.of();
        }
        int from = Math.min(page - 1, (all.size() - 1) / pageSize) * pageSize;
        return all.subList(from, Math.min(from + pageSize, all.size()));
    }

    /** The album with this id, or null. */
    public Album album(String id) {
        return albums.get(id);
    }

    public List<Song> songs() {
        return List.copyOf(songs.values());
    }

    /** The song with this id, or null. */
    public Song song(String id) {
        return songs.get(id);
    }

    /** A billboard chart's rows ("hot-100", "dance-electronic-songs", "rock-songs"), or null. */
    public List<Song> chart(String name) {
        return charts.get(name);
    }

    /**
     * Albums of every site whose name, artist or "name artist" holds the query, ignoring case and
     * runs of spaces. An empty query finds nothing.
     */
    public List<Album> searchAlbums(String query) {
        List<Album> found = new ArrayList<>();
        for (Album a : albums.values()) {
            if (matches(query, a.name, a.artist, a.name + " " + a.artist)) {
                found.add(a);
            }
        }
        return found;
    }

    /** Songs whose title, artist, "title artist" or "title - artist" holds the query. */
    public List<Song> searchSongs(String query) {
        List<Song> found = new ArrayList<>();
        for (Song s : songs.values()) {
            if (matches(query, s.title, s.artist, s.title + " " + s.artist, s.name)) {
                found.add(s);
            }
        }
        return found;
    }

    private static boolean matches(String query, String... fields) {
        String q = normalize(query);
        for (String field : fields) {
            if (!q.isEmpty() && normalize(field).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
