/*
 * StubGameServer: a plain stand-in for the quiz game's server, so that the app can run and be
 * tested on this machine. It is not a rebuild of the real server: it keeps everything in memory,
 * ignores the request signature and answers each call of the app's IQkApiService
 * (connection/client) in the reply shapes the app's parsers read. Its players, question bank,
 * bot players and promo codes come from data.txt beside this file. Bot players answer their
 * rounds (at random) as soon as it is their turn, so one person can play a game to its end.
 *
 * Start in-process with StubGameServer.start() (idempotent) or on its own with main().
 * It listens on http://127.0.0.1:8787/ only.
 */
package se.brisatra.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubGameServer implements HttpHandler {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8787;

    private static final String DATA_RESOURCE = "se/brisatra/stubserver/data.txt";
    private static final String DATA_FILE = "stubs/server/" + DATA_RESOURCE;

    private static final int ROUNDS = 6, SETS = 3, PER_SET = 3;
    private static final int N_GAME_QUESTIONS = ROUNDS * SETS * PER_SET;
    private static final int N_ANSWERS = ROUNDS * PER_SET;
    private static final int N_QUIZ_QUESTIONS = 18;

    private static final int STATE_INVITE = 0, STATE_ONGOING = 1, STATE_FINISHED = 2, STATE_GAVE_UP = 5, STATE_DECLINED = -1;
    private static final int RATING_STEP = 10, GIVE_UP_POINT_LOSS = 10, MAX_FREE_GAMES = 10;
    private static final int STARTING_COINS = 50, FREE_COINS = 5, FREE_COIN_SECONDS = 3600;
    private static final int[] BUNDLE_COINS = {50, 120, 300, 700, 1500};
    private static final String[][] LIFELINES = {
            {"1", "50/50", "Removes two wrong answers", "10"},
            {"2", "Statistics", "Shows how other players answered", "10"},
            {"3", "Guard", "Gives you a second try", "15"}};
    private static final String[][] COMPLAINT_TYPES = {
            {"1", "The answer is wrong"}, {"2", "Spelling mistake"}, {"3", "Wrong category"}, {"4", "Offensive"}};
    private static final String DEFAULT_AVATAR = "0000000000";
    private static final int REVIEWS_TO_DECIDE = 3, PAGE_SIZE = 100;

    private static StubGameServer sServer;
    /** For tests: calls to this path are left unanswered (the connection closes), as in a network failure. */
    private static volatile String sFailingPath;

    // ------------------------------------------------------------------ state

    private static final class Player {
        final long id;
        final boolean bot;
        String name, password, email, tagline = "", avatar = DEFAULT_AVATAR, fbId, vkId, regId, tvToken;
        long coins, nextCoinsAt, lastSeen;
        boolean premium;
        int baseRating = 1000, baseRatingLifelines = 1000;
        final Set<Long> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<String> usedPromoCodes = new HashSet<>();

        Player(long id, boolean bot) {
            this.id = id;
            this.bot = bot;
        }
    }

    private static final class Category {
        final long id;
        final String name, color;

        Category(long id, String name, String color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    private static final int Q_BANK = 0, Q_PENDING = 1, Q_CROWD_APPROVED = 2, Q_DECLINED = 3, Q_CANCELLED = 4;

    private static final class Question {
        final long id;
        final long catId, authorId;
        final String text, correct, wrong1, wrong2, wrong3, timestamp;
        String explanation;
        int status;
        boolean submitted, image;
        final int[] answerCounts = new int[4];
        final Map<Long, Integer> reviews = new LinkedHashMap<>();

        Question(long id, long catId, long authorId, String[] texts, String timestamp) {
            this.id = id;
            this.catId = catId;
            this.authorId = authorId;
            this.text = texts[0];
            this.correct = texts[1];
            this.wrong1 = texts[2];
            this.wrong2 = texts[3];
            this.wrong3 = texts[4];
            this.timestamp = timestamp;
        }

        boolean playable() {
            return status == Q_BANK || status == Q_CROWD_APPROVED;
        }
    }

    private static final class Message {
        long id, from, to;
        String text, createdAt;
    }

    private static final class Game {
        final long id;
        final Player a, b; // a chooses the categories of rounds 1, 3, 5 and plays first
        final int mode;
        final long[] questionIds = new long[N_GAME_QUESTIONS];
        final List<Integer> categoryChoices = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final List<Integer>[] answers = new List[]{new ArrayList<Integer>(), new ArrayList<Integer>()};
        final String[] questionTypes = {"[]", "[]"};
        final String[] lifelines = {"[]", "[]"};
        final int[] lifelinesCounted = new int[2];
        final int[][] freeLifelines = {{1, 0, 0, 0}, {1, 0, 0, 0}};
        final List<Message> messages = new ArrayList<>();
        int state;
        long turn, gaveUp, updated;

        Game(long id, Player a, Player b, int mode) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.mode = mode;
        }

        int index(Player p) {
            return p == a ? 0 : 1;
        }

        Player other(Player p) {
            return p == a ? b : a;
        }

        Player picker(int round) {
            return round % 2 == 0 ? a : b;
        }

        boolean has(Player p) {
            return p == a || p == b;
        }

        boolean finished() {
            return state == STATE_FINISHED || state == STATE_GAVE_UP;
        }

        boolean active() {
            return state == STATE_INVITE || state == STATE_ONGOING;
        }

        int score(int index) {
            int score = 0;
            for (int answer : answers[index]) {
                if (answer == 0) {
                    score++;
                }
            }
            return score;
        }
    }

    private static final class QuizEntry {
        final List<JsonObject> answers = new ArrayList<>();
        boolean giveUp;
        Date finishDate;

        int score() {
            int score = 0;
            for (JsonObject answer : answers) {
                if (answer.has("answer") && answer.get("answer").getAsInt() == 0) {
                    score++;
                }
            }
            return score;
        }

        boolean done() {
            return giveUp || answers.size() >= N_QUIZ_QUESTIONS;
        }
    }

    private static final class Quiz {
        long id;
        String name;
        Date lower, upper, showUntil;
        final List<Question> questions = new ArrayList<>();
        final Map<Long, QuizEntry> entries = new LinkedHashMap<>();
        final Set<String> invites = new HashSet<>();
    }

    private final Random mRandom = new Random();
    private final SecureRandom mTokens = new SecureRandom();
    private final Map<Long, Player> mPlayers = new LinkedHashMap<>();
    private final Map<Long, Category> mCategories = new LinkedHashMap<>();
    private final Map<Long, Question> mQuestions = new LinkedHashMap<>();
    private final Map<Long, Game> mGames = new LinkedHashMap<>();
    private final Map<String, Long> mSessions = new HashMap<>();
    private final Map<String, Integer> mPromoCodes = new HashMap<>();
    private final Set<String> mUsedPurchaseTokens = new HashSet<>();
    private final Set<String> mQuestionVotes = new HashSet<>();
    private final List<String> mReports = new ArrayList<>();
    private Quiz mQuiz;
    private String mCornerAction;
    private long mNextPlayerId, mNextGameId, mNextQuestionId, mNextMessageId;

    // ------------------------------------------------------------------ start

    /**
     * Starts the server once per JVM and returns when it listens; later calls do nothing.
     */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        StubGameServer server = new StubGameServer();
        server.load();
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
        http.createContext("/", server);
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stub-game-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits the daemon flag of the thread that starts it, so that
        // it never keeps a test JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sServer = server;
    }

    /**
     * Puts the running server back to its seeded state (players, questions, quiz): for tests.
     */
    public static synchronized void reset() throws IOException {
        sFailingPath = null;
        if (sServer != null) {
            synchronized (sServer) {
                sServer.load();
            }
        }
    }

    /**
     * For tests: until called again with null, requests to this path (e.g. "purchases/add_coins")
     * get no answer, as if the network failed.
     */
    public static void failRequests(String path) {
        sFailingPath = path;
    }

    /**
     * For tests: the named player was last seen the given number of days ago (a dormant player,
     * whom a challenge then reports as inactive).
     */
    public static synchronized void setLastSeenDaysAgo(String name, int days) {
        synchronized (sServer) {
            sServer.findByName(name).lastSeen = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        }
    }

    /**
     * For tests: what the game table's corner button offers: "url" (the news page, as seeded),
     * "fullscreen_promo" (the one promo, sent with the settings) or a TV action ("tv", "tvc",
     * "tvn", "tv_full").
     */
    public static synchronized void setCornerAction(String action) {
        synchronized (sServer) {
            sServer.mCornerAction = action;
        }
    }

    /**
     * For tests: the named player has this many coins (a player who has spent most of them).
     */
    public static synchronized void setCoins(String name, int coins) {
        synchronized (sServer) {
            sServer.findByName(name).coins = coins;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in game server listening on http://" + HOST + ":" + PORT + "/");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ seeded data

    private void load() throws IOException {
        mPlayers.clear();
        mCategories.clear();
        mQuestions.clear();
        mGames.clear();
        mSessions.clear();
        mPromoCodes.clear();
        mUsedPurchaseTokens.clear();
        mQuestionVotes.clear();
        mReports.clear();
        mNextPlayerId = 1;
        mNextGameId = 1;
        mNextQuestionId = 1;
        mNextMessageId = 1;
        String section = "";
        for (String line : readData().split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                section = line.trim();
                continue;
            }
            String[] f = line.split("\t");
            switch (section) {
                case "[categories]":
                    mCategories.put(Long.parseLong(f[0]), new Category(Long.parseLong(f[0]), f[1], f[2]));
                    break;
                case "[players]": {
                    Player p = new Player(mNextPlayerId++, true);
                    p.name = f[0];
                    p.fbId = "-".equals(f[1]) ? null : f[1];
                    p.avatar = f[2];
                    p.tagline = f[3];
                    p.baseRating = Integer.parseInt(f[4]);
                    p.baseRatingLifelines = Integer.parseInt(f[4]);
                    mPlayers.put(p.id, p);
                    break;
                }
                case "[questions]":
                case "[submitted]": {
                    Player author = findByName(f[1]);
                    Question q = new Question(mNextQuestionId++, Long.parseLong(f[0]), author == null ? 0 : author.id,
                            Arrays.copyOfRange(f, 2, 7), "2024-01-01 12:00:00");
                    q.explanation = f.length > 7 ? f[7] : null;
                    q.submitted = "[submitted]".equals(section);
                    q.status = q.submitted ? Q_PENDING : Q_BANK;
                    mQuestions.put(q.id, q);
                    break;
                }
                case "[promo_codes]":
                    mPromoCodes.put(f[0].toUpperCase(Locale.ENGLISH), Integer.parseInt(f[1]));
                    break;
                default:
                    throw new IOException("Unknown section in data.txt: " + section);
            }
        }
        mNextPlayerId = 1001;
        createQuiz();
        mCornerAction = "url";
    }

    private static String readData() throws IOException {
        InputStream in = StubGameServer.class.getClassLoader().getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            File file = new File(DATA_FILE);
            if (!file.isFile()) {
                throw new IOException("data.txt not found on the class path nor at " + file.getAbsolutePath());
            }
            in = new FileInputStream(file);
        }
        try (InputStream input = in) {
            return new String(readAll(input), StandardCharsets.UTF_8);
        }
    }

    /**
     * The current month's quiz: 18 questions of the bank, chosen from the month; the bots have
     * already played it.
     */
    private void createQuiz() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        Quiz quiz = new Quiz();
        quiz.id = cal.get(Calendar.YEAR) * 100L + cal.get(Calendar.MONTH) + 1;
        quiz.name = "Monthly quiz " + new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(cal.getTime());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        quiz.lower = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.SECOND, -1);
        quiz.upper = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 7);
        quiz.showUntil = cal.getTime();
        List<Question> pool = new ArrayList<>(playableQuestions());
        Collections.shuffle(pool, new Random(quiz.id));
        quiz.questions.addAll(pool.subList(0, Math.min(N_QUIZ_QUESTIONS, pool.size())));
        long now = System.currentTimeMillis();
        for (Player bot : mPlayers.values()) {
            if (!bot.bot) {
                continue;
            }
            QuizEntry entry = new QuizEntry();
            for (int i = 0; i < quiz.questions.size(); i++) {
                JsonObject answer = new JsonObject();
                answer.addProperty("answer", botAnswer());
                answer.addProperty("time", 2 + mRandom.nextInt(15));
                entry.answers.add(answer);
            }
            long span = Math.max(1, now - quiz.lower.getTime());
            entry.finishDate = new Date(quiz.lower.getTime() + (long) (mRandom.nextDouble() * span));
            quiz.entries.put(bot.id, entry);
        }
        mQuiz = quiz;
    }

    // ------------------------------------------------------------------ HTTP

    private static final class ApiError extends Exception {
        final String title;

        ApiError(String title, String message) {
            super(message);
            this.title = title;
        }
    }

    private static final class Request {
        String path, host, newToken;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Player me;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request();
            req.path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            req.host = hostHeader != null ? hostHeader : HOST + ":" + PORT;
            if (req.path.startsWith("static/")) {
                serveStatic(exchange, req.path);
                return;
            }
            if (req.path.equals(sFailingPath)) {
                return; // closed unanswered
            }
            parseForm(exchange.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, req);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }
            JsonObject reply;
            int status = 200;
            synchronized (this) {
                req.me = sessionPlayer(exchange.getRequestHeaders().getFirst("Cookie"));
                if (req.me != null) {
                    req.me.lastSeen = System.currentTimeMillis();
                }
                try {
                    reply = dispatch(req);
                    if (reply == null) {
                        status = 404;
                        reply = new JsonObject();
                    }
                } catch (ApiError e) {
                    reply = error(e.title, e.getMessage());
                }
            }
            if (req.newToken != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "auth=" + req.newToken + "; Path=/");
            }
            if (Boolean.getBoolean("stubserver.log")) {
                System.out.println("[stub server] " + exchange.getRequestMethod() + " /" + req.path + " " + req.params + " -> " + reply);
            }
            send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The corner button's picture (a plain orange badge), the page it opens and the quiz's card.
     */
    private void serveStatic(HttpExchange exchange, String path) throws IOException {
        boolean card = path.equals("static/quiz_card.png");
        if (path.equals("static/corner.png") || card) {
            BufferedImage image = new BufferedImage(96, card ? 128 : 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            if (card) { // the monthly quiz's question card back: a plain purple card
                g.setColor(new Color(0x8E44AD));
                g.fillRoundRect(0, 0, 96, 128, 16, 16);
            } else {
                g.setColor(new Color(0xE67E22));
                g.fillOval(4, 4, 88, 88);
                g.setColor(Color.WHITE);
                g.fillOval(36, 36, 24, 24);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            send(exchange, 200, "image/png", out.toByteArray());
        } else if (path.equals("static/news.html")) {
            String html;
            synchronized (this) {
                html = "<html><body><h1>News</h1><p>" + mPlayers.size() + " players, " + mGames.size()
                        + " games started.</p><p>This month: " + mQuiz.name + ".</p></body></html>";
            }
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String contentType, Request req) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so indexes are byte offsets.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                req.files.put(name.group(1), bytes);
            } else {
                req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private Player sessionPlayer(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String cookie : cookieHeader.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("auth")) {
                String token = kv[1].replace("\"", "");
                Long id = mSessions.get(token);
                if (id != null) {
                    return mPlayers.get(id);
                }
            }
        }
        return null;
    }

    private JsonObject dispatch(Request r) throws ApiError {
        switch (r.path) {
            // accounts
            case "users/login":
                return login(r, param(r, "name"), r.params.get("password"));
            case "users/login_email":
                return login(r, param(r, "email"), r.params.get("password"));
            case "users/auto_login":
                return autoLogin(r);
            case "users/login_facebook":
                return loginWithId(r, param(r, "facebook_id"), param(r, "facebook_token"), true);
            case "users/login_vk":
                return loginWithId(r, param(r, "vk_id"), param(r, "vk_token"), false);
            case "users/request_pin":
                return requestPin(r);
            case "users/create":
                return createUser(r, false);
            case "users/create_vk":
                return createUser(r, true);
            case "users/create_tv":
                return createTvUser(r);
            case "users/update_settings":
                return updateSettings(r, false);
            case "users/update_settings_vk":
                return updateSettings(r, true);
            case "users/update_avatar":
                return updateAvatar(r);
            case "users/update_reg_id":
                me(r).regId = param(r, "reg_id");
                return new JsonObject();
            case "users/reset_password":
                return resetPassword(r);
            case "users/remove_facebook":
                me(r).fbId = null;
                return new JsonObject();
            case "users/remove_vk":
                me(r).vkId = null;
                return new JsonObject();
            case "users/promo_code":
                return promoCode(r);
            case "users/enterprise_settings":
                me(r);
                return new JsonObject();
            // players
            case "users/search":
                return search(r);
            case "users/search_facebook":
                return searchFacebook(r);
            case "users/search_vk":
                return searchVk(r);
            case "users/add_friend":
            case "users/remove_friend":
            case "users/add_blocked":
            case "users/remove_blocked":
                return editRelation(r);
            case "users/mutual_opponents":
                return mutualOpponents(r);
            case "users/suggested_opponents":
                return suggestedOpponents(r);
            // games
            case "games/active":
                return saveUser(r, me(r), false);
            case "games/list":
                return listGames(r);
            case "games/load":
                return obj("game", gameJson(game(r, param(r, "game_id")), me(r)));
            case "games/new_random":
                return newRandomGame(r, intParam(r, "mode", 0));
            case "games/new_bot":
                return newRandomGame(r, 0);
            case "games/new":
                return newGame(r);
            case "games/upload_round":
                return uploadRound(r);
            case "games/process_request":
                return processRequest(r);
            case "games/give_up":
                return giveUp(r);
            case "games/post_message":
                return postMessage(r);
            case "games/vote_question":
                mQuestionVotes.add(me(r).id + ":" + param(r, "q_id"));
                return new JsonObject();
            case "games/report_question":
                mReports.add(me(r).id + ":" + param(r, "q_id") + ":" + r.params.get("comment"));
                return obj("popup_title", "Thank you", "popup_mess", "Your report has been sent.");
            // statistics
            case "stats/toplist":
                return topList(mPlayers.values());
            case "stats/toplist_lifelines":
                return topListLifelines();
            case "stats/toplist_writers":
                return writersTopList();
            case "stats/toplist_friends":
                return topList(friendsAndSelf(me(r), r.params.get("ids")));
            case "stats/game_stats":
                return gameStats(me(r));
            case "stats/user_stats":
                return userStats(me(r));
            // question workshop
            case "questions/categories":
                return categories();
            case "questions/post":
                return postQuestion(r);
            case "questions/to_rate":
                return questionsToRate(r);
            case "questions/complaint_types":
                return complaintTypes();
            case "questions/cqm_vote":
                return cqmVote(r);
            case "questions/unrated":
                return myQuestions(r, Q_PENDING);
            case "questions/editor_approved":
                return myQuestions(r, Q_BANK);
            case "questions/crowd_approved":
                return myQuestions(r, Q_CROWD_APPROVED);
            case "questions/declined":
                return myQuestions(r, Q_DECLINED);
            case "questions/cancel":
                return cancelQuestion(r);
            // monthly quiz
            case "quiz/get":
                return obj("quiz", quizJson(quiz(r), me(r)));
            case "quiz/all":
                return obj("quizzes", arr(quizJson(mQuiz, me(r))));
            case "quiz/answers":
                return quizAnswers(r);
            case "quiz/toplist":
                return quizTopList(quiz(r).entries.keySet(), quiz(r));
            case "quiz/toplist_friends":
                return quizTopList(ids(friendsAndSelf(me(r), r.params.get("ids"))), quiz(r));
            case "quiz/toplist_friends_year":
                // The year's only quiz is the current one.
                return quizTopList(String.valueOf(mQuiz.id / 100).equals(r.params.get("year"))
                        ? ids(friendsAndSelf(me(r), r.params.get("ids"))) : new ArrayList<Long>(), mQuiz);
            case "quiz/friends_not_played":
                return friendsNotPlayed(r);
            case "quiz/invite":
                quiz(r).invites.add(me(r).id + ":" + r.params.get("ids"));
                return new JsonObject();
            // purchases and events
            case "purchases/add_coins":
                return addCoins(r);
            case "purchases/can_give_premium":
                return canGivePremium(r);
            case "purchases/give_premium":
                return givePremium(r);
            case "events/log":
                return new JsonObject();
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ request helpers

    private static JsonObject error(String title, String message) {
        return obj("popup_title", title, "popup_mess", message, "skip", true);
    }

    private static String param(Request r, String name) throws ApiError {
        String value = r.params.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError("Missing value", "The request has no " + name + ".");
        }
        return value.trim();
    }

    private static int intParam(Request r, String name, int fallback) {
        try {
            return Integer.parseInt(r.params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Player me(Request r) throws ApiError {
        if (r.me == null) {
            throw new ApiError("Not logged in", "Please log in again.");
        }
        return r.me;
    }

    private Player player(String id) throws ApiError {
        Player p = null;
        try {
            p = mPlayers.get(Long.parseLong(id.trim()));
        } catch (RuntimeException ignored) {
            // falls through to the error
        }
        if (p == null) {
            throw new ApiError("Unknown player", "There is no such player.");
        }
        return p;
    }

    private Game game(Request r, String id) throws ApiError {
        Player me = me(r);
        Game g = null;
        try {
            g = mGames.get(Long.parseLong(id));
        } catch (NumberFormatException ignored) {
            // falls through to the error
        }
        if (g == null || !g.has(me)) {
            throw new ApiError("Game not found", "This game does not exist.");
        }
        return g;
    }

    private Quiz quiz(Request r) throws ApiError {
        String id = r.params.get("quiz_id");
        if (id == null || !id.trim().equals(String.valueOf(mQuiz.id))) {
            throw new ApiError("Quiz not found", "This quiz is not available.");
        }
        return mQuiz;
    }

    private Player findByName(String name) {
        for (Player p : mPlayers.values()) {
            if (p.name.equalsIgnoreCase(name.trim())) {
                return p;
            }
        }
        return null;
    }

    private Player findBy(String value, boolean facebook) {
        for (Player p : mPlayers.values()) {
            String id = facebook ? p.fbId : p.vkId;
            if (id != null && id.equals(value)) {
                return p;
            }
        }
        return null;
    }

    private Player findByEmail(String email) {
        for (Player p : mPlayers.values()) {
            if (p.email != null && p.email.equalsIgnoreCase(email.trim())) {
                return p;
            }
        }
        return null;
    }

    private static List<Long> ids(Collection<Player> players) {
        List<Long> ids = new ArrayList<>();
        for (Player p : players) {
            ids.add(p.id);
        }
        return ids;
    }

    /**
     * The player, their friends and the players matching a JSON list of ids; an id may be a
     * player id or a Facebook id.
     */
    private Collection<Player> friendsAndSelf(Player me, String idsJson) {
        Set<Player> result = new LinkedHashSet<>();
        result.add(me);
        for (long id : me.friends) {
            result.add(mPlayers.get(id));
        }
        for (String id : jsonStrings(idsJson)) {
            for (Player p : mPlayers.values()) {
                if (String.valueOf(p.id).equals(id) || id.equals(p.fbId)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    private static List<String> jsonStrings(String json) {
        List<String> values = new ArrayList<>();
        JsonArray array = parseArray(json);
        for (JsonElement e : array) {
            if (e.isJsonPrimitive()) {
                values.add(e.getAsString());
            }
        }
        return values;
    }

    private static JsonArray parseArray(String json) {
        try {
            JsonElement e = new JsonParser().parse(json == null ? "[]" : json);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mTokens.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private JsonObject signIn(Request r, Player p) {
        r.newToken = newToken();
        mSessions.put(r.newToken, p.id);
        r.me = p;
        p.lastSeen = System.currentTimeMillis();
        return saveUser(r, p, true);
    }

    // ------------------------------------------------------------------ JSON building

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonArray arr(Object... values) {
        return (JsonArray) json(Arrays.asList(values));
    }

    private static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof String) {
            return new JsonPrimitive((String) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) {
                a.add(json(o));
            }
            return a;
        }
        throw new IllegalArgumentException("No JSON for " + v.getClass());
    }

    private static String utc(Date date, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String iso(Date date) {
        return date == null ? null : utc(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private void refreshCoins(Player p) {
        long now = System.currentTimeMillis();
        while (p.nextCoinsAt <= now) {
            if (p.nextCoinsAt > 0) {
                p.coins += FREE_COINS;
            }
            p.nextCoinsAt = (p.nextCoinsAt > 0 ? p.nextCoinsAt : now) + FREE_COIN_SECONDS * 1000L;
        }
    }

    private JsonObject coinsJson(Player p) {
        refreshCoins(p);
        return obj("n_coins", p.coins, "n_coins_to_generate", FREE_COINS,
                "next_coin_generation", (p.nextCoinsAt - System.currentTimeMillis()) / 1000.0);
    }

    private JsonObject userJson(Player p, boolean self) {
        JsonObject u = obj("user_id", p.id, "name", p.name, "avatar_code", p.avatar, "tagline", p.tagline,
                "facebook_id", p.fbId, "vk_id", p.vkId, "qc", approvedQuestions(p) > 0, "feo", p.premium,
                "fulmium", false, "board_game_player", false, "show_gift", !p.premium && !p.bot,
                "gender", null, "real_name", null);
        if (self) {
            u.addProperty("email", p.email);
            u.addProperty("tt2", p.tvToken);
            u.add("coins", coinsJson(p));
        }
        return u;
    }

    private JsonArray usersJson(Collection<Long> ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) {
            a.add(userJson(mPlayers.get(id), false));
        }
        return a;
    }

    /**
     * The reply that the app stores with QkGaeJsonHelper.saveUserRequest: the player with their
     * games, quizzes, friends and blocked players, and the settings.
     */
    private JsonObject saveUser(Request r, Player p, boolean loggedIn) {
        JsonObject user = userJson(p, true);
        JsonArray games = new JsonArray();
        List<Game> finished = new ArrayList<>();
        for (Game g : mGames.values()) {
            if (!g.has(p)) {
                continue;
            }
            if (g.finished()) {
                finished.add(g);
            } else if (g.active() || (g.state == STATE_DECLINED && p == g.b)) {
                games.add(gameJson(g, p));
            }
        }
        // The 20 most recently finished games stay on the table.
        finished.sort((x, y) -> Long.compare(y.updated, x.updated));
        for (Game g : finished.subList(0, Math.min(20, finished.size()))) {
            games.add(gameJson(g, p));
        }
        user.add("games", games);
        user.add("quizzes", arr(quizJson(mQuiz, p)));
        user.add("friends", usersJson(p.friends));
        user.add("blocked", usersJson(p.blocked));
        JsonObject reply = obj("user", user, "settings", settings(r, p), "show_fb_popup", false);
        if (mCornerAction.equals("fullscreen_promo")) {
            String base = "http://" + r.host + "/";
            reply.add("fullscreen_promos", arr(obj("promo_id", 1, "title", "Quiz night", "description", "Play the monthly quiz tonight!",
                    "action_text", "Read more", "action_url", base + "static/news.html", "image_background_url", base + "static/corner.png",
                    "countdown", 0, "is_forceful", false)));
        }
        if (loggedIn) {
            reply.addProperty("logged_in", true);
        }
        return reply;
    }

    private JsonObject settings(Request r, Player p) {
        JsonObject bundles = new JsonObject();
        for (int i = 0; i < BUNDLE_COINS.length; i++) {
            bundles.add("coins_bundle_" + (i + 1), obj("coins", BUNDLE_COINS[i], "coins_str", BUNDLE_COINS[i] + " coins",
                    "color", i == BUNDLE_COINS.length - 1 ? "#C0392B" : "#F39C12", "text", i == BUNDLE_COINS.length - 1 ? "Best value" : null));
        }
        JsonObject lifelines = new JsonObject();
        for (String[] l : LIFELINES) {
            lifelines.add(l[0], obj("name", l[1], "description", l[2], "coins", Integer.parseInt(l[3]), "button", l[1]));
        }
        String base = "http://" + r.host + "/";
        return obj("feo", p.premium, "fulmium", false, "feos", 0, "max_free_games", MAX_FREE_GAMES,
                "give_up_point_loss", GIVE_UP_POINT_LOSS, "ppf", 0, "splash_freq", 0, "ad_provider", "none",
                "ad_frequency", 0, "ad_frequency_for_lifelines", 0, "refresh_frequency", 10000, "refresh_table_freq", 60000,
                "override", obj("QUIZZES_MENU_NAME", "Quiz of the month"), "coin_bundles", bundles, "lifelines", lifelines, "lifelines_enabled", true,
                "corner", obj("image", base + "static/corner.png", "url", base + "static/news.html", "action", mCornerAction,
                        "promo_id", mCornerAction.equals("fullscreen_promo") ? 1 : 0),
                "free_coin_generation_time", FREE_COIN_SECONDS, "n_free_coins_per_generation", FREE_COINS,
                "n_starting_coins", STARTING_COINS, "n_image_question_retries", 1, "fba_enabled", false,
                "cqm_enabled", true, "wiq_enabled", true, "promo_code_enabled", true,
                "recommended_opponents_enabled", true, "review_popup_enabled", false);
    }

    private JsonObject statsJson(Question q) {
        int total = q.answerCounts[0] + q.answerCounts[1] + q.answerCounts[2] + q.answerCounts[3];
        int[] percent = new int[4];
        for (int i = 0; i < 4; i++) {
            percent[i] = total == 0 ? 0 : Math.round(100f * q.answerCounts[i] / total);
        }
        return obj("correct_answer_percent", percent[0], "wrong1_answer_percent", percent[1],
                "wrong2_answer_percent", percent[2], "wrong3_answer_percent", percent[3]);
    }

    private JsonObject categoryJson(long catId) {
        Category c = mCategories.get(catId);
        return obj("cat_id", catId, "name", c == null ? "Mixed" : c.name, "color", c == null ? "#7F8C8D" : c.color);
    }

    private JsonObject questionJson(Question q, Player viewer, boolean offerVote) {
        JsonObject o = obj("q_id", q.id, "question", q.text, "correct", q.correct, "wrong1", q.wrong1, "wrong2", q.wrong2,
                "wrong3", q.wrong3, "cat_id", q.catId, "cat_name", categoryJson(q.catId).get("name"),
                "timestamp", q.timestamp, "stats", statsJson(q), "category", categoryJson(q.catId));
        if (q.explanation != null) {
            o.add("extra_explanation", obj("text", q.explanation));
        }
        if (offerVote && viewer != null && !mQuestionVotes.contains(viewer.id + ":" + q.id)) {
            o.add("vote", obj("vote_type", "quality", "message", "Did you like this question?", "min_backoff", 0,
                    "max_backoff", 0, "neutral_enabled", true));
        }
        return o;
    }

    private JsonObject messageJson(Message m) {
        return obj("id", m.id, "text", m.text, "to", m.to, "from", m.from, "created_at", m.createdAt);
    }

    /**
     * A game as the given player sees it.
     */
    private JsonObject gameJson(Game g, Player viewer) {
        int v = g.index(viewer);
        Player opponent = g.other(viewer);
        boolean yourTurn = g.state == STATE_INVITE ? viewer == g.a : g.state == STATE_ONGOING && g.turn == viewer.id;
        JsonArray questions = new JsonArray();
        for (int i = 0; i < N_GAME_QUESTIONS; i++) {
            questions.add(questionJson(mQuestions.get(g.questionIds[i]), viewer, i % PER_SET == 0));
        }
        JsonArray messages = new JsonArray();
        for (Message m : g.messages) {
            messages.add(messageJson(m));
        }
        JsonObject o = obj("game_id", g.id, "state", g.state, "mode", g.mode, "your_turn", yourTurn,
                "rating_bonus", ratingBonus(g, v), "elapsed_min", (System.currentTimeMillis() - g.updated) / 60000,
                "you_gave_up", g.state == STATE_GAVE_UP && g.gaveUp == viewer.id, "is_image_question_disabled", false,
                "your_answers", g.answers[v], "opponent_answers", g.answers[1 - v], "cat_choices", g.categoryChoices,
                "your_question_types", parseArray(g.questionTypes[v]), "opponent_question_types", parseArray(g.questionTypes[1 - v]),
                "opponent", userJson(opponent, false), "questions", questions, "messages", messages);
        if (g.mode == 1) {
            o.add("your_lifelines", parseArray(g.lifelines[v]));
            o.add("opponent_lifelines", parseArray(g.lifelines[1 - v]));
            o.add("your_lifelines_left", json(toList(g.freeLifelines[v])));
            o.add("opponent_lifelines_left", json(toList(g.freeLifelines[1 - v])));
        }
        return o;
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    // ------------------------------------------------------------------ accounts

    private JsonObject login(Request r, String nameOrEmail, String password) throws ApiError {
        Player p = nameOrEmail.contains("@") ? findByEmail(nameOrEmail) : findByName(nameOrEmail);
        if (p == null) {
            p = findByName(nameOrEmail);
        }
        if (p == null) {
            throw new ApiError("Unknown player", "There is no player called " + nameOrEmail + ".");
        }
        if (p.bot || p.password == null || !p.password.equals(password)) {
            throw new ApiError("Wrong password", "The password is wrong. Please try again.");
        }
        return signIn(r, p);
    }

    private JsonObject autoLogin(Request r) throws ApiError {
        Player p = player(param(r, "user_id"));
        if (p.bot || p.regId == null || !p.regId.equals(param(r, "reg_id"))) {
            throw new ApiError("Log in", "Please log in with your name and password.");
        }
        return signIn(r, p);
    }

    /**
     * Sign-in with a Facebook or VK id; an id that no player has gives logged_in false, and the
     * app then lets the person choose a name.
     */
    private JsonObject loginWithId(Request r, String id, String token, boolean facebook) {
        Player p = findBy(id, facebook);
        if (p == null || p.bot || token.isEmpty()) {
            return obj("logged_in", false);
        }
        return signIn(r, p);
    }

    private JsonObject requestPin(Request r) throws ApiError {
        Player p = findByEmail(param(r, "email"));
        if (p == null || p.bot) {
            throw new ApiError("Unknown email", "No player has that email address.");
        }
        return new JsonObject();
    }

    private void checkName(String name, Player self) throws ApiError {
        if (name.length() < 2 || name.length() > 20) {
            throw new ApiError("Invalid name", "A name has 2 to 20 characters.");
        }
        Player other = findByName(name);
        if (other != null && other != self) {
            throw new ApiError("Name taken", "The name " + name + " is already taken.");
        }
    }

    private void checkEmail(String email, Player self) throws ApiError {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError("Invalid email", "Please enter a valid email address.");
        }
        Player other = findByEmail(email);
        if (other != null && other != self) {
            throw new ApiError("Email taken", "Another player already uses " + email + ".");
        }
    }

    private void checkSocialId(String id, boolean facebook, Player self) throws ApiError {
        Player other = findBy(id, facebook);
        if (other != null && other != self) {
            throw new ApiError("Already connected", "That " + (facebook ? "Facebook" : "VK") + " account belongs to another player.");
        }
    }

    private JsonObject createUser(Request r, boolean vk) throws ApiError {
        String name = r.params.get("name") == null ? "" : r.params.get("name").trim();
        String email = r.params.get("email");
        String socialId = r.params.get(vk ? "vk_id" : "facebook_id");
        checkName(name, null);
        if (email != null && !email.trim().isEmpty()) {
            checkEmail(email.trim(), null);
        }
        if (socialId != null) {
            checkSocialId(socialId, !vk, null);
        }
        Player p = new Player(mNextPlayerId++, false);
        p.name = name;
        p.password = param(r, "password");
        p.email = email == null || email.trim().isEmpty() ? null : email.trim().toLowerCase(Locale.ENGLISH);
        if (vk) {
            p.vkId = socialId;
        } else {
            p.fbId = socialId;
        }
        p.coins = STARTING_COINS;
        mPlayers.put(p.id, p);
        return signIn(r, p);
    }

    private JsonObject createTvUser(Request r) throws ApiError {
        Player me = me(r);
        if (me.tvToken == null) {
            me.tvToken = newToken().substring(0, 8);
        }
        return saveUser(r, me, false);
    }

    private JsonObject updateSettings(Request r, boolean vk) throws ApiError {
        Player me = me(r);
        String name = r.params.get("name"), email = r.params.get("email"), tagline = r.params.get("tagline");
        String socialId = r.params.get(vk ? "vk_id" : "facebook_id"), password = r.params.get("password");
        if (name != null) {
            checkName(name.trim(), me);
        }
        if (email != null && !email.trim().isEmpty()) {
            checkEmail(email.trim(), me);
        }
        if (socialId != null) {
            checkSocialId(socialId, !vk, me);
        }
        if (name != null) {
            me.name = name.trim();
        }
        if (email != null) {
            me.email = email.trim().isEmpty() ? null : email.trim().toLowerCase(Locale.ENGLISH);
        }
        if (tagline != null) {
            me.tagline = tagline.trim();
        }
        if (password != null && !password.isEmpty()) {
            me.password = password;
        }
        if (socialId != null) {
            if (vk) {
                me.vkId = socialId;
            } else {
                me.fbId = socialId;
            }
        }
        return saveUser(r, me, false);
    }

    private JsonObject updateAvatar(Request r) throws ApiError {
        String code = param(r, "avatar_code");
        if (!code.matches("\\d{10}")) {
            throw new ApiError("Invalid avatar", "The avatar could not be saved.");
        }
        me(r).avatar = code;
        return obj("avatar_code", code);
    }

    private JsonObject resetPassword(Request r) throws ApiError {
        String email = param(r, "email");
        Player p = findByEmail(email);
        if (p == null || p.bot) {
            throw new ApiError("Unknown email", "No player has the email address " + email + ".");
        }
        return obj("popup_title", "Check your email", "popup_mess", "We have sent instructions to " + p.email + ".");
    }

    private JsonObject promoCode(Request r) throws ApiError {
        Player me = me(r);
        String code = param(r, "code").toUpperCase(Locale.ENGLISH);
        Integer coins = mPromoCodes.get(code);
        if (coins == null) {
            throw new ApiError("Invalid code", "The code " + code + " is not valid.");
        }
        if (!me.usedPromoCodes.add(code)) {
            throw new ApiError("Code used", "You have already used this code.");
        }
        refreshCoins(me);
        me.coins += coins;
        return obj("user", userJson(me, true), "settings", settings(r, me),
                "popup_title", "Code accepted", "popup_mess", "You got " + coins + " coins.");
    }

    // ------------------------------------------------------------------ players

    private JsonObject search(Request r) throws ApiError {
        Player me = me(r);
        String query = param(r, "query").toLowerCase(Locale.ENGLISH);
        JsonArray users = new JsonArray();
        Player best = null;
        for (Player p : mPlayers.values()) {
            if (p != me && p.name.toLowerCase(Locale.ENGLISH).contains(query)) {
                users.add(userJson(p, false));
                if (best == null || p.name.equalsIgnoreCase(query)) {
                    best = p;
                }
            }
        }
        // "users" lists every match; "u" is the exact match, or else the first one.
        JsonObject reply = obj("users", users);
        if (best != null) {
            reply.add("u", userJson(best, false));
        }
        return reply;
    }

    private JsonObject searchFacebook(Request r) throws ApiError {
        Player me = me(r);
        JsonArray friends = new JsonArray();
        for (String id : jsonStrings(param(r, "facebook_ids"))) {
            Player p = findBy(id, true);
            if (p != null && p != me) {
                friends.add(userJson(p, false));
            }
        }
        return obj("friends", friends);
    }

    private JsonObject searchVk(Request r) throws ApiError {
        Player me = me(r);
        JsonArray friends = new JsonArray();
        for (Player p : mPlayers.values()) {
            if (p != me && p.vkId != null) {
                String[] names = p.name.split(" ", 2);
                friends.add(obj("first_name", names[0], "last_name", names.length > 1 ? names[1] : "", "user_dict", userJson(p, false)));
            }
        }
        return obj("friends", friends);
    }

    private JsonObject editRelation(Request r) throws ApiError {
        Player me = me(r);
        Player other = player(param(r, "user_id"));
        if (other == me) {
            throw new ApiError("Not possible", "You cannot do that with yourself.");
        }
        switch (r.path) {
            case "users/add_friend":
                if (me.blocked.contains(other.id)) {
                    throw new ApiError("Blocked player", other.name + " is blocked.");
                }
                me.friends.add(other.id);
                break;
            case "users/remove_friend":
                me.friends.remove(other.id);
                break;
            case "users/add_blocked":
                me.blocked.add(other.id);
                me.friends.remove(other.id);
                break;
            default:
                me.blocked.remove(other.id);
                break;
        }
        return new JsonObject();
    }

    private boolean blockedEitherWay(Player a, Player b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private Game activeGameBetween(Player a, Player b) {
        for (Game g : mGames.values()) {
            if (g.active() && g.has(a) && g.has(b)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Players to suggest: not the player, not friends, not blocked and not in a running game with
     * them, most shared friends and opponents first.
     */
    private List<Player> recommendations(Player me, Map<Player, List<Player>> mutualsOut) {
        Set<Long> mine = contacts(me);
        List<Player> result = new ArrayList<>();
        for (Player p : mPlayers.values()) {
            if (p == me || me.friends.contains(p.id) || blockedEitherWay(me, p) || activeGameBetween(me, p) != null) {
                continue;
            }
            List<Player> mutuals = new ArrayList<>();
            for (long id : contacts(p)) {
                if (mine.contains(id) && id != me.id) {
                    mutuals.add(mPlayers.get(id));
                }
            }
            mutualsOut.put(p, mutuals);
            result.add(p);
        }
        result.sort(Comparator.<Player>comparingInt(p -> -mutualsOut.get(p).size()).thenComparingInt(p -> -rating(p, 0)));
        return result.subList(0, Math.min(5, result.size()));
    }

    private Set<Long> contacts(Player p) {
        Set<Long> ids = new HashSet<>(p.friends);
        for (Game g : mGames.values()) {
            if (g.has(p)) {
                ids.add(g.other(p).id);
            }
        }
        return ids;
    }

    private JsonObject mutualOpponents(Request r) throws ApiError {
        Map<Player, List<Player>> mutuals = new HashMap<>();
        JsonArray users = new JsonArray();
        for (Player p : recommendations(me(r), mutuals)) {
            JsonArray list = new JsonArray();
            for (Player m : mutuals.get(p)) {
                list.add(obj("user_id", String.valueOf(m.id), "name", m.name, "avatar_code", m.avatar, "tagline", m.tagline));
            }
            users.add(obj("user_id", String.valueOf(p.id), "name", p.name, "avatar_code", p.avatar, "tagline", p.tagline,
                    "n_mutual", String.valueOf(mutuals.get(p).size()), "mutuals", list));
        }
        return obj("users", users);
    }

    private JsonObject suggestedOpponents(Request r) throws ApiError {
        JsonArray opponents = new JsonArray();
        for (Player p : recommendations(me(r), new HashMap<Player, List<Player>>())) {
            opponents.add(userJson(p, false));
        }
        return obj("opponents", opponents);
    }

    // ------------------------------------------------------------------ games

    private List<Question> playableQuestions() {
        List<Question> list = new ArrayList<>();
        for (Question q : mQuestions.values()) {
            if (q.playable()) {
                list.add(q);
            }
        }
        return list;
    }

    /**
     * Fills the 54 questions: each round offers three categories of three questions, no
     * question twice in one game.
     */
    private void chooseQuestions(Game g) throws ApiError {
        Map<Long, List<Question>> byCategory = new LinkedHashMap<>();
        for (Question q : playableQuestions()) {
            byCategory.computeIfAbsent(q.catId, k -> new ArrayList<>()).add(q);
        }
        for (List<Question> list : byCategory.values()) {
            Collections.shuffle(list, mRandom);
        }
        int i = 0;
        for (int round = 0; round < ROUNDS; round++) {
            List<Long> cats = new ArrayList<>(byCategory.keySet());
            Collections.shuffle(cats, mRandom);
            cats.sort((x, y) -> byCategory.get(y).size() - byCategory.get(x).size());
            for (int set = 0; set < SETS; set++) {
                List<Question> list = set < cats.size() ? byCategory.get(cats.get(set)) : null;
                if (list == null || list.size() < PER_SET) {
                    throw new ApiError("No questions", "The server has too few questions for a game.");
                }
                for (int k = 0; k < PER_SET; k++) {
                    g.questionIds[i++] = list.remove(list.size() - 1).id;
                }
            }
        }
    }

    private Game createGame(Player a, Player b, int mode, int state) throws ApiError {
        Game g = new Game(mNextGameId++, a, b, mode == 1 ? 1 : 0);
        chooseQuestions(g);
        g.state = state;
        g.turn = a.id;
        g.updated = System.currentTimeMillis();
        mGames.put(g.id, g);
        if (a.bot && state == STATE_ONGOING) {
            botMove(g, a);
        }
        return g;
    }

    private JsonObject newGameReply(Game g, Player me, Player opponent) {
        boolean inactive = !opponent.bot && System.currentTimeMillis() - opponent.lastSeen > 7L * 24 * 3600 * 1000;
        return obj("game", gameJson(g, me), "coins", coinsJson(me), "connect_inactive_user", inactive);
    }

    private JsonObject newRandomGame(Request r, int mode) throws ApiError {
        Player me = me(r);
        List<Player> candidates = new ArrayList<>();
        for (Player p : mPlayers.values()) {
            if (p.bot && !blockedEitherWay(me, p) && activeGameBetween(me, p) == null) {
                candidates.add(p);
            }
        }
        if (candidates.isEmpty()) {
            throw new ApiError("No opponent found", "Everybody is busy right now. Please try again later.");
        }
        Player opponent = candidates.get(mRandom.nextInt(candidates.size()));
        return newGameReply(createGame(me, opponent, mode, STATE_ONGOING), me, opponent);
    }

    /**
     * A challenge: the invited player plays first. A bot accepts at once and plays its round.
     */
    private JsonObject newGame(Request r) throws ApiError {
        Player me = me(r);
        Player opponent = player(param(r, "opponent_id"));
        if (opponent == me) {
            throw new ApiError("Not possible", "You cannot play against yourself.");
        }
        if (blockedEitherWay(me, opponent)) {
            throw new ApiError("Not possible", "You cannot play against " + opponent.name + ".");
        }
        if (activeGameBetween(me, opponent) != null) {
            throw new ApiError("Already playing", "You already have a game against " + opponent.name + ".");
        }
        Game g = createGame(opponent, me, intParam(r, "mode", 0), opponent.bot ? STATE_ONGOING : STATE_INVITE);
        return newGameReply(g, me, opponent);
    }

    /**
     * A bot's answer: right (0) six times in ten, else one of the wrong ones.
     */
    private int botAnswer() {
        return mRandom.nextInt(100) < 60 ? 0 : 1 + mRandom.nextInt(3);
    }

    private void countAnswer(Game g, int answerIndex, int answer) {
        int round = answerIndex / PER_SET;
        if (answer >= 0 && answer <= 3 && round < g.categoryChoices.size()) {
            long qid = g.questionIds[round * SETS * PER_SET + g.categoryChoices.get(round) * PER_SET + answerIndex % PER_SET];
            mQuestions.get(qid).answerCounts[answer]++;
        }
    }

    /**
     * A bot answers every chosen round it has not answered and, when the next category is its
     * choice, picks one and answers it.
     */
    private void botMove(Game g, Player bot) {
        int i = g.index(bot);
        List<Integer> answers = g.answers[i];
        while (answers.size() < g.categoryChoices.size() * PER_SET) {
            int answer = botAnswer();
            answers.add(answer);
            countAnswer(g, answers.size() - 1, answer);
        }
        int round = g.categoryChoices.size();
        if (round < ROUNDS && g.picker(round) == bot) {
            g.categoryChoices.add(mRandom.nextInt(SETS));
            for (int k = 0; k < PER_SET; k++) {
                int answer = botAnswer();
                answers.add(answer);
                countAnswer(g, answers.size() - 1, answer);
            }
        }
        g.questionTypes[i] = json(Collections.nCopies(answers.size(), 0)).toString();
        afterMove(g, bot);
    }

    /**
     * Ends the game when both have answered every round, else hands the turn to the other player
     * (a bot plays at once).
     */
    private void afterMove(Game g, Player mover) {
        g.updated = System.currentTimeMillis();
        if (g.answers[0].size() >= N_ANSWERS && g.answers[1].size() >= N_ANSWERS) {
            g.state = STATE_FINISHED;
            return;
        }
        Player next = g.other(mover);
        g.turn = next.id;
        if (next.bot && !mover.bot) {
            botMove(g, next);
        }
    }

    private List<Integer> parseAnswers(String json) throws ApiError {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : parseArray(json)) {
            int answer = e.getAsInt();
            if (answer < 0 || answer > 9) {
                throw new ApiError("Invalid answers", "The answers could not be read.");
            }
            list.add(answer);
        }
        return list;
    }

    private JsonObject uploadRound(Request r) throws ApiError {
        Player me = me(r);
        Game g = game(r, param(r, "game_id"));
        int i = g.index(me);
        List<Integer> answers = parseAnswers(param(r, "answers"));
        List<Integer> stored = g.answers[i];
        if (g.state == STATE_INVITE && me == g.a) {
            g.state = STATE_ONGOING;
        }
        if (answers.equals(stored)) {
            return obj("game", gameJson(g, me), "coins", coinsJson(me));
        }
        if (g.state != STATE_ONGOING || g.turn != me.id) {
            throw new ApiError("Not your turn", "Wait for " + g.other(me).name + " to play.");
        }
        if (answers.size() <= stored.size() || answers.size() > N_ANSWERS || !answers.subList(0, stored.size()).equals(stored)) {
            throw new ApiError("Round not saved", "The answers do not fit this game. Please reload it.");
        }
        int roundsAnswered = (answers.size() + PER_SET - 1) / PER_SET;
        if (roundsAnswered > g.categoryChoices.size()) {
            int round = g.categoryChoices.size();
            Integer choice = categoryChoice(r);
            if (roundsAnswered > round + 1 || g.picker(round) != me || choice == null || choice < 0 || choice >= SETS) {
                throw new ApiError("Round not saved", "The chosen category is missing. Please reload the game.");
            }
            g.categoryChoices.add(choice);
        }
        for (int k = stored.size(); k < answers.size(); k++) {
            countAnswer(g, k, answers.get(k));
        }
        g.answers[i] = answers;
        String types = r.params.get("question_types");
        if (types != null) {
            g.questionTypes[i] = parseArray(types).toString();
        }
        if (g.mode == 1 && r.params.get("lifelines") != null) {
            useLifelines(g, me, parseArray(r.params.get("lifelines")));
        }
        boolean roundsDone = answers.size() == g.categoryChoices.size() * PER_SET;
        boolean pickDone = g.categoryChoices.size() == ROUNDS || g.picker(g.categoryChoices.size()) != me;
        if (roundsDone && pickDone) {
            afterMove(g, me);
        } else {
            g.updated = System.currentTimeMillis();
        }
        return obj("game", gameJson(g, me), "coins", coinsJson(me));
    }

    /**
     * The category chosen for the newest round: the upload's own field, or the last choice in the
     * game JSON the app sends instead.
     */
    private static Integer categoryChoice(Request r) {
        String choice = r.params.get("cat_choice");
        if (choice == null && r.params.get("game") != null) {
            try {
                String all = new JsonParser().parse(r.params.get("game")).getAsJsonObject().get("cat_choices").getAsString();
                choice = all.isEmpty() ? null : all.substring(all.length() - 1);
            } catch (RuntimeException ignored) {
                choice = null;
            }
        }
        try {
            return choice == null ? null : Integer.valueOf(choice.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Lifelines used since the last upload are taken from the free ones first (the type's own,
     * then the wildcard at index 0), the rest cost coins.
     */
    private void useLifelines(Game g, Player me, JsonArray perQuestion) {
        int i = g.index(me);
        List<Integer> types = new ArrayList<>();
        for (JsonElement question : perQuestion) {
            if (question.isJsonArray()) {
                for (JsonElement lifeline : question.getAsJsonArray()) {
                    if (lifeline.isJsonObject() && lifeline.getAsJsonObject().has("type")) {
                        types.add(lifeline.getAsJsonObject().get("type").getAsInt());
                    }
                }
            }
        }
        refreshCoins(me);
        int[] free = g.freeLifelines[i];
        for (int type : types.subList(Math.min(g.lifelinesCounted[i], types.size()), types.size())) {
            if (type > 0 && type < free.length && free[type] > 0) {
                free[type]--;
            } else if (free[0] > 0) {
                free[0]--;
            } else {
                for (String[] l : LIFELINES) {
                    if (l[0].equals(String.valueOf(type))) {
                        me.coins = Math.max(0, me.coins - Integer.parseInt(l[3]));
                    }
                }
            }
        }
        g.lifelinesCounted[i] = types.size();
        g.lifelines[i] = perQuestion.toString();
    }

    private JsonObject listGames(Request r) throws ApiError {
        Player me = me(r);
        JsonArray games = new JsonArray();
        for (String id : jsonStrings(param(r, "game_ids"))) {
            try {
                Game g = mGames.get(Long.parseLong(id));
                if (g != null && g.has(me)) {
                    games.add(gameJson(g, me));
                }
            } catch (NumberFormatException ignored) {
                // not a game id
            }
        }
        return obj("games", games, "coins", coinsJson(me));
    }

    private JsonObject processRequest(Request r) throws ApiError {
        Player me = me(r);
        Game g = game(r, param(r, "game_id"));
        if (g.state != STATE_INVITE || me != g.a) {
            throw new ApiError("Not possible", "This game is no longer an invitation.");
        }
        g.state = "1".equals(r.params.get("accept")) ? STATE_ONGOING : STATE_DECLINED;
        g.updated = System.currentTimeMillis();
        return obj("game", gameJson(g, me));
    }

    private JsonObject giveUp(Request r) throws ApiError {
        Player me = me(r);
        Game g = game(r, param(r, "game_id"));
        if (!g.active()) {
            throw new ApiError("Game over", "This game has already ended.");
        }
        g.state = STATE_GAVE_UP;
        g.gaveUp = me.id;
        g.updated = System.currentTimeMillis();
        return obj("game", gameJson(g, me), "popup", obj("popup_title", "You gave up",
                "popup_mess", g.other(me).name + " wins the game. You lose " + GIVE_UP_POINT_LOSS + " points."));
    }

    private JsonObject postMessage(Request r) throws ApiError {
        Player me = me(r);
        Game g = game(r, param(r, "game_id"));
        Message m = new Message();
        m.id = mNextMessageId++;
        m.from = me.id;
        m.to = g.other(me).id;
        m.text = param(r, "text");
        m.createdAt = utc(new Date(), "yyyy-MM-dd HH:mm:ss");
        g.messages.add(m);
        return obj("m", arr(messageJson(m)));
    }

    // ------------------------------------------------------------------ statistics

    /**
     * The rating change of a finished game for player index v.
     */
    private static int ratingBonus(Game g, int v) {
        if (g.state == STATE_GAVE_UP) {
            return g.gaveUp == (v == 0 ? g.a : g.b).id ? -GIVE_UP_POINT_LOSS : RATING_STEP;
        }
        if (g.state != STATE_FINISHED) {
            return 0;
        }
        return Integer.signum(g.score(v) - g.score(1 - v)) * RATING_STEP;
    }

    private int rating(Player p, int mode) {
        int rating = mode == 0 ? p.baseRating : p.baseRatingLifelines;
        for (Game g : mGames.values()) {
            if (g.has(p) && g.finished() && g.mode == mode) {
                rating += ratingBonus(g, g.index(p));
            }
        }
        return rating;
    }

    private int approvedQuestions(Player p) {
        int n = 0;
        for (Question q : mQuestions.values()) {
            if (q.authorId == p.id && q.playable()) {
                n++;
            }
        }
        return n;
    }

    private JsonObject topList(Collection<Player> players) {
        List<Player> sorted = new ArrayList<>(players);
        sorted.sort(Comparator.comparingInt(p -> -rating(p, 0)));
        JsonArray users = new JsonArray();
        for (Player p : sorted.subList(0, Math.min(100, sorted.size()))) {
            users.add(obj("user_id", p.id, "name", p.name, "avatar_code", p.avatar, "tagline", p.tagline,
                    "rating", rating(p, 0), "rating_lifelines", rating(p, 1)));
        }
        return obj("users", users);
    }

    private JsonObject topListLifelines() {
        List<Player> sorted = new ArrayList<>(mPlayers.values());
        sorted.sort(Comparator.comparingInt(p -> -rating(p, 1)));
        JsonArray users = new JsonArray();
        for (Player p : sorted.subList(0, Math.min(100, sorted.size()))) {
            users.add(obj("user_id", p.id, "name", p.name, "avatar_code", p.avatar, "tagline", p.tagline, "rating_lifelines", rating(p, 1)));
        }
        return obj("users", users);
    }

    private JsonObject writersTopList() {
        List<Player> writers = new ArrayList<>();
        for (Player p : mPlayers.values()) {
            if (approvedQuestions(p) > 0) {
                writers.add(p);
            }
        }
        writers.sort(Comparator.comparingInt(p -> -approvedQuestions(p)));
        JsonArray users = new JsonArray();
        for (Player p : writers) {
            users.add(obj("user_id", p.id, "name", p.name, "avatar_code", p.avatar, "tagline", p.tagline,
                    "n_approved_questions", approvedQuestions(p)));
        }
        return obj("users", users);
    }

    private JsonObject gameStats(Player me) {
        Map<Long, int[]> perOpponent = new LinkedHashMap<>();
        for (Game g : mGames.values()) {
            if (g.has(me) && g.finished()) {
                int[] counts = perOpponent.computeIfAbsent(g.other(me).id, k -> new int[3]);
                int bonus = ratingBonus(g, g.index(me));
                counts[bonus > 0 ? 0 : bonus < 0 ? 1 : 2]++;
            }
        }
        JsonArray stats = new JsonArray();
        for (Map.Entry<Long, int[]> e : perOpponent.entrySet()) {
            Player p = mPlayers.get(e.getKey());
            stats.add(obj("name", p.name, "avatar_code", p.avatar, "tagline", p.tagline,
                    "n_games_won", e.getValue()[0], "n_games_lost", e.getValue()[1], "n_games_tied", e.getValue()[2]));
        }
        return obj("game_stats", stats);
    }

    /**
     * Game and question counts of one player, for one mode or (mode -1) all.
     */
    private JsonObject modeStats(Player me, int mode) {
        int won = 0, lost = 0, tied = 0, played = 0, perfect = 0, answered = 0, correct = 0;
        Map<Long, int[]> perCategory = new LinkedHashMap<>();
        for (Game g : mGames.values()) {
            if (!g.has(me) || (mode >= 0 && g.mode != mode)) {
                continue;
            }
            int v = g.index(me);
            if (g.finished()) {
                played++;
                int bonus = ratingBonus(g, v);
                if (bonus > 0) {
                    won++;
                } else if (bonus < 0) {
                    lost++;
                } else {
                    tied++;
                }
                if (g.state == STATE_FINISHED && g.score(v) == N_ANSWERS) {
                    perfect++;
                }
            }
            List<Integer> answers = g.answers[v];
            for (int k = 0; k < answers.size() && k / PER_SET < g.categoryChoices.size(); k++) {
                int round = k / PER_SET;
                Question q = mQuestions.get(g.questionIds[round * SETS * PER_SET + g.categoryChoices.get(round) * PER_SET + k % PER_SET]);
                int[] counts = perCategory.computeIfAbsent(q.catId, c -> new int[2]);
                counts[0]++;
                answered++;
                if (answers.get(k) == 0) {
                    counts[1]++;
                    correct++;
                }
            }
        }
        JsonArray catStats = new JsonArray();
        for (Map.Entry<Long, int[]> e : perCategory.entrySet()) {
            catStats.add(obj("cat_name", categoryJson(e.getKey()).get("name"), "percent", (double) e.getValue()[1] / e.getValue()[0]));
        }
        return obj("n_games_won", won, "n_games_lost", lost, "n_games_tied", tied, "n_games_played", played,
                "n_perfect_games", perfect, "n_questions_answered", answered, "n_questions_correct", correct, "cat_stats", catStats);
    }

    private JsonObject userStats(Player me) {
        JsonObject o = modeStats(me, -1);
        int rating = rating(me, 0), rank = 1, submitted = 0;
        for (Player p : mPlayers.values()) {
            if (rating(p, 0) > rating) {
                rank++;
            }
        }
        for (Question q : mQuestions.values()) {
            if (q.authorId == me.id && q.status != Q_CANCELLED) {
                submitted++;
            }
        }
        o.addProperty("rank", rank);
        o.addProperty("n_users", mPlayers.size());
        o.addProperty("rating", rating);
        o.addProperty("rating_lifelines", rating(me, 1));
        o.addProperty("n_approved_questions", approvedQuestions(me));
        o.addProperty("n_submitted_questions", submitted);
        o.add("modes", obj("0", modeStats(me, 0), "1", modeStats(me, 1)));
        return o;
    }

    // ------------------------------------------------------------------ question workshop

    private JsonObject categories() {
        JsonObject categories = new JsonObject();
        for (Category c : mCategories.values()) {
            categories.add(String.valueOf(c.id), categoryJson(c.id));
        }
        return obj("categories", categories);
    }

    private JsonObject postQuestion(Request r) throws ApiError {
        Player me = me(r);
        long catId;
        try {
            catId = Long.parseLong(param(r, "cat_id"));
        } catch (NumberFormatException e) {
            catId = -1;
        }
        if (!mCategories.containsKey(catId)) {
            throw new ApiError("Unknown category", "Please choose a category.");
        }
        boolean image = "1".equals(r.params.get("is_image"));
        if (image && !r.files.containsKey("image_data")) {
            throw new ApiError("Picture missing", "The picture did not arrive. Please try again.");
        }
        String[] texts = {param(r, "question"), param(r, "correct"), param(r, "wrong1"), param(r, "wrong2"), param(r, "wrong3")};
        Question q = new Question(mNextQuestionId++, catId, me.id, texts, utc(new Date(), "yyyy-MM-dd HH:mm:ss"));
        q.submitted = true;
        q.image = image;
        q.status = Q_PENDING;
        mQuestions.put(q.id, q);
        return saveUser(r, me, false);
    }

    private JsonObject questionsToRate(Request r) throws ApiError {
        Player me = me(r);
        JsonArray list = new JsonArray();
        for (Question q : mQuestions.values()) {
            if (q.status == Q_PENDING && !q.image && q.authorId != me.id && !q.reviews.containsKey(me.id) && list.size() < 10) {
                list.add(questionJson(q, null, false));
            }
        }
        return obj("questions", list);
    }

    private static JsonObject complaintTypes() {
        JsonArray types = new JsonArray();
        for (String[] type : COMPLAINT_TYPES) {
            types.add(json(Arrays.asList(type)));
        }
        return obj("complaint_types", types);
    }

    /**
     * A review (5 thumbs up, 1 thumbs down). After three reviews the question is approved (and
     * joins the game's questions) or declined.
     */
    private JsonObject cqmVote(Request r) throws ApiError {
        Player me = me(r);
        Question q;
        try {
            q = mQuestions.get(Long.parseLong(param(r, "q_id")));
        } catch (NumberFormatException e) {
            q = null;
        }
        if (q == null || q.status != Q_PENDING || q.authorId == me.id) {
            throw new ApiError("Not possible", "This question cannot be reviewed.");
        }
        int reaction = Math.max(1, Math.min(5, intParam(r, "reaction", 3)));
        q.reviews.put(me.id, reaction);
        int answer = intParam(r, "answer", -1);
        if (answer >= 0 && answer <= 3) {
            q.answerCounts[answer]++;
        }
        if (q.reviews.size() >= REVIEWS_TO_DECIDE) {
            q.status = stars(q) >= 3 ? Q_CROWD_APPROVED : Q_DECLINED;
        }
        return new JsonObject();
    }

    private static double stars(Question q) {
        double sum = 0;
        for (int reaction : q.reviews.values()) {
            sum += reaction;
        }
        return q.reviews.isEmpty() ? 0 : sum / q.reviews.size();
    }

    /**
     * The player's own questions in one state, a page of 100 at a time (editor approved are the
     * questions of the game's own bank that the player wrote).
     */
    private JsonObject myQuestions(Request r, int status) throws ApiError {
        Player me = me(r);
        int page = Math.max(1, intParam(r, "page", 1));
        List<Question> mine = new ArrayList<>();
        for (Question q : mQuestions.values()) {
            if (q.authorId == me.id && q.status == status) {
                mine.add(q);
            }
        }
        JsonArray list = new JsonArray();
        for (Question q : mine.subList(Math.min((page - 1) * PAGE_SIZE, mine.size()), Math.min(page * PAGE_SIZE, mine.size()))) {
            JsonObject o = questionJson(q, null, false);
            o.addProperty("n_reviewers", q.reviews.size());
            o.addProperty("crowd_approved", q.status == Q_CROWD_APPROVED);
            o.addProperty("editor_approved", q.status == Q_BANK);
            o.addProperty("progress", Math.min(1.0, q.reviews.size() / (double) REVIEWS_TO_DECIDE));
            o.addProperty("stars", stars(q));
            list.add(o);
        }
        return obj("questions", list);
    }

    private JsonObject cancelQuestion(Request r) throws ApiError {
        Player me = me(r);
        Question q;
        try {
            q = mQuestions.get(Long.parseLong(param(r, "q_id")));
        } catch (NumberFormatException e) {
            q = null;
        }
        if (q == null || q.authorId != me.id || q.status != Q_PENDING) {
            throw new ApiError("Not possible", "Only your questions that wait for reviews can be cancelled.");
        }
        q.status = Q_CANCELLED;
        return new JsonObject();
    }

    // ------------------------------------------------------------------ monthly quiz

    private JsonObject quizJson(Quiz quiz, Player viewer) {
        List<QuizEntry> done = new ArrayList<>();
        for (QuizEntry e : quiz.entries.values()) {
            if (e.done()) {
                done.add(e);
            }
        }
        QuizEntry mine = quiz.entries.get(viewer.id);
        int ranking = 0;
        if (mine != null && mine.done()) {
            ranking = 1;
            for (QuizEntry e : done) {
                if (e.score() > mine.score()) {
                    ranking++;
                }
            }
        }
        JsonArray questions = new JsonArray();
        for (int i = 0; i < quiz.questions.size(); i++) {
            Question q = quiz.questions.get(i);
            int[] counts = new int[4];
            int total = 0;
            for (QuizEntry e : quiz.entries.values()) {
                if (i < e.answers.size() && e.answers.get(i).has("answer")) {
                    int answer = e.answers.get(i).get("answer").getAsInt();
                    if (answer >= 0 && answer <= 3) {
                        counts[answer]++;
                        total++;
                    }
                }
            }
            JsonObject stats = new JsonObject();
            String[] keys = {"correct_answer_percent", "wrong1_answer_percent", "wrong2_answer_percent", "wrong3_answer_percent"};
            for (int k = 0; k < 4; k++) {
                stats.addProperty(keys[k], total == 0 ? 0 : Math.round(100f * counts[k] / total));
            }
            Category c = mCategories.get(q.catId);
            questions.add(obj("id", quiz.id * 100 + i, "category", obj("name", c.name, "color", c.color), "question_type", 0,
                    "question", q.text, "correct", q.correct, "wrong1", q.wrong1, "wrong2", q.wrong2, "wrong3", q.wrong3,
                    "stats", stats));
        }
        JsonArray answers = new JsonArray();
        if (mine != null) {
            for (JsonObject a : mine.answers) {
                answers.add(a);
            }
        }
        return obj("quiz_id", quiz.id, "name", quiz.name, "n_players", done.size(), "your_ranking", ranking,
                "show_until", iso(quiz.showUntil), "save_aggregated_stats", true, "opponent_name", "Everyone",
                "pub_daterange", obj("lower", iso(quiz.lower), "upper", iso(quiz.upper)),
                "card_image", cardImageJson(),
                "your_answers", obj("finish_date", mine == null ? null : iso(mine.finishDate), "give_up", mine != null && mine.giveUp,
                        "answers", answers),
                "questions", questions);
    }

    /** The quiz's question card back, the same plain picture for every density. */
    private static JsonObject cardImageJson() {
        String url = "http://" + HOST + ":" + PORT + "/static/quiz_card.png";
        return obj("url_ldpi", url, "url_mdpi", url, "url_hdpi", url, "url_xhdpi", url);
    }

    private JsonObject quizAnswers(Request r) throws ApiError {
        Player me = me(r);
        Quiz quiz = quiz(r);
        if (new Date().after(quiz.upper)) {
            throw new ApiError("Quiz closed", "This quiz has ended.");
        }
        QuizEntry entry = quiz.entries.computeIfAbsent(me.id, k -> new QuizEntry());
        if (!entry.done()) {
            JsonArray answers = parseArray(r.params.get("answers"));
            if (answers.size() > entry.answers.size() && answers.size() <= N_QUIZ_QUESTIONS) {
                entry.answers.clear();
                for (JsonElement e : answers) {
                    if (!e.isJsonObject()) {
                        throw new ApiError("Invalid answers", "The answers could not be read.");
                    }
                    entry.answers.add(e.getAsJsonObject());
                }
            }
            entry.giveUp = "1".equals(r.params.get("give_up"));
            if (entry.done()) {
                entry.finishDate = new Date();
            }
        }
        return obj("quiz", quizJson(quiz, me));
    }

    private JsonObject quizTopList(Collection<Long> playerIds, Quiz quiz) {
        List<Long> ids = new ArrayList<>();
        for (long id : playerIds) {
            QuizEntry e = quiz.entries.get(id);
            if (e != null && e.done() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.<Long>comparingInt(id -> -quiz.entries.get(id).score())
                .thenComparing(id -> quiz.entries.get(id).finishDate));
        JsonArray list = new JsonArray();
        for (long id : ids) {
            QuizEntry e = quiz.entries.get(id);
            list.add(obj("user", userJson(mPlayers.get(id), false), "finish_date", utc(e.finishDate, "yyyy-MM-dd'T'HH:mm:ss"),
                    "score", e.score()));
        }
        return obj("toplist", list);
    }

    private JsonObject friendsNotPlayed(Request r) throws ApiError {
        Player me = me(r);
        Quiz quiz = quiz(r);
        JsonArray friends = new JsonArray();
        for (Player p : friendsAndSelf(me, r.params.get("ids"))) {
            QuizEntry e = quiz.entries.get(p.id);
            if (p != me && (e == null || !e.done())) {
                friends.add(userJson(p, false));
            }
        }
        return obj("friends", friends);
    }

    // ------------------------------------------------------------------ purchases

    /**
     * The purchase JSON's product and token; null when the purchase is not usable. The stand-in
     * cannot check the store's signature; it requires one and takes each token once.
     */
    private static JsonObject purchase(Request r) {
        String signature = r.params.get("signature");
        try {
            JsonObject purchase = new JsonParser().parse(r.params.get("purchase")).getAsJsonObject();
            if (signature == null || signature.isEmpty() || !purchase.has("productId") || !purchase.has("purchaseToken")) {
                return null;
            }
            return purchase;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject addCoins(Request r) throws ApiError {
        Player me = me(r);
        JsonObject purchase = purchase(r);
        int bundle = -1;
        if (purchase != null) {
            String product = purchase.get("productId").getAsString();
            for (int i = 0; i < BUNDLE_COINS.length; i++) {
                if (product.equals("coins_bundle_" + (i + 1))) {
                    bundle = i;
                }
            }
        }
        if (bundle < 0) {
            return obj("t", false);
        }
        refreshCoins(me);
        if (mUsedPurchaseTokens.add(purchase.get("purchaseToken").getAsString())) {
            me.coins += BUNDLE_COINS[bundle];
        }
        return obj("t", true, "coins", coinsJson(me));
    }

    private JsonObject canGivePremium(Request r) throws ApiError {
        Player me = me(r);
        Player target = player(param(r, "user_id"));
        return obj("t", target != me && !target.bot && !target.premium);
    }

    private JsonObject givePremium(Request r) throws ApiError {
        Player me = me(r);
        Player target = player(param(r, "user_id"));
        JsonObject purchase = purchase(r);
        if (target == me || target.bot || target.premium || purchase == null
                || !mUsedPurchaseTokens.add(purchase.get("purchaseToken").getAsString())) {
            return obj("t", false);
        }
        target.premium = true;
        return obj("t", true);
    }
}
