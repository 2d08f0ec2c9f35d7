/*
 * Gives the rest of the app one facade for reading and writing games, users, questions, messages,
 * friends, blocked users, purchases, settings and custom categories, delegating each call to a
 * per-table helper together with this object's open helper. The inner open helper's create and
 * upgrade callbacks call back into those same table helpers to build or migrate the schema. Static
 * getDatabase and closeDatabase share one process-wide stack of open databases and two counters,
 * and the counters only return to zero when each getDatabase is followed by a closeDatabase of the
 * same scope. Game reads also set an unread-message flag when settings enable that check.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.settings.BlockedRelation;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

public class DatabaseHandler
{

    /**
     * Each of these key constants holds its own name as its string value.
     */
    public static String KEY_GAME_ID = "KEY_GAME_ID";

    public static String KEY_USER_ID = "KEY_USER_ID";

    public static String KEY_QUESTION_ID = "KEY_QUESTION_ID";

    public static String KEY_QUESTION_TYPE = "KEY_QUESTION_TYPE";

    /**
     * Scope tags stored as the first element of each stacked pair; both switches match only these
     * exact strings, so any other string skips both branches, which in getDatabase leaves the
     * result null and throws at the null check.
     */
    static final String SCOPE_READ = "READ";

    public static final String SCOPE_WRITE = "WRITE";

    /**
     * Read once from settings in the constructor; when false, games are returned without their
     * unread-message flag being touched.
     */
    private boolean calculateUnreadMessages = false;

    private final QkCustomCategoryTableHelper mCustomCategoryTableHelper;

    private QkIapTableHelper iapTableHelper;

    private QkBlockedTableHelper blockedUserTable;

    private QkFriendsTableHelper friendsTable;

    /**
     * Captured in the constructor and consulted only by the version-18 upgrade step, which
     * rebuilds the game, question and friends tables when it is true.
     */
    private boolean isSwedenOrNorway;

    private QkMessageTableHelper messageTable;

    private QkSettingsTableHelper settingsTable;

    private QkUserTableHelper userTable;

    private QkQuestionTableHelper questionTable;

    private QkGameTableHelper gameTable;

    /**
     * Passed to every table helper call; its schema callbacks rely on the table helper fields
     * above already being assigned, which the constructor does before creating it.
     */
    private QkSqLiteOpenHelper sqliteHelper;

    // Stack of open databases paired with their scope; reference counts per scope are kept in the queues below
    private static final Stack<Pair<String, SQLiteDatabase>> DB_STACK = new Stack<>();

    /**
     * Number of outstanding getDatabase calls that were handed a read-tagged pair; a read-scope
     * closeDatabase decrements it and only pops and closes the database once it is already zero.
     */
    private static final AtomicInteger READ_QUEUE = new AtomicInteger(0);

    /**
     * Same counting for pairs tagged with the write scope.
     */
    private static final AtomicInteger WRITE_QUEUE = new AtomicInteger(0);

    /**
     * A null game also returns here because instanceof is false for null; otherwise the flag comes
     * from the message table for the current user and the game's opponent.
     */
    private void addUnreadMessageStatusToGame(Game game, long currentUserId)
    {
        if (!calculateUnreadMessages || !(game instanceof QkGame))
        {
            return;
        }

        game.setHaveUnreadMessages(messageTable.haveUnReadMessages(currentUserId, game.getOpponent().getId(), sqliteHelper));
    }

    public DatabaseHandler(Context context)
    {
        // The question helper receives this handler and the game helper receives the question
        // helper, so the question helper must be built first.
        questionTable = new QkQuestionTableHelper(this, context);
        gameTable = new QkGameTableHelper(questionTable);
        userTable = new QkUserTableHelper();
        settingsTable = new QkSettingsTableHelper();
        messageTable = new QkMessageTableHelper();
        friendsTable = new QkFriendsTableHelper();
        blockedUserTable = new QkBlockedTableHelper();
        iapTableHelper = new QkIapTableHelper();
        mCustomCategoryTableHelper = new QkCustomCategoryTableHelper();

        // Read before the open helper exists; isSwedenOrNorway is set after the open helper is
        // created, which still precedes any onUpgrade because upgrades run only when a database is
        // first opened.
        calculateUnreadMessages = QkSettingsHelper.shouldCalculateUnreadMessageCheck(context);
        sqliteHelper = new QkSqLiteOpenHelper(context);
        isSwedenOrNorway = QkHelper.isSwedenOrNorway(context);
    }
    
    /**
     * Releases one use of a scope. While the scope's counter is above zero it only decrements;
     * once it is zero the call pops the top of the stack and closes it. Example: two read gets
     * raise the counter to 2, two read closes bring it back to 0 with the database still open, and
     * a third read close pops and closes it. An empty stack makes pop throw EmptyStackException.
     */
    public static synchronized void closeDatabase(@NonNull @Scope String scope)
    {
        switch (scope)
        {
            case SCOPE_READ:
                if (READ_QUEUE.get() == 0)
                {
                    final Pair<String, SQLiteDatabase> pair = DB_STACK.pop();
                    // For the read scope a popped pair carrying another tag throws; the write
                    // branch below instead discards such a pair without closing it.
                    if (!pair.first.contentEquals(scope)) { throw new IllegalStateException("Attempted to clean databases in the wrong order"); }
                    pair.second.close();
                }
                else
                {
                    READ_QUEUE.decrementAndGet();
                }

                break;
            case SCOPE_WRITE:
                if (WRITE_QUEUE.get() == 0)
                {
                    final Pair<String, SQLiteDatabase> pair = DB_STACK.pop();
                    if (pair.first.contentEquals(scope))
                    {
                        pair.second.close();
                    }
                }
                else
                {
                    WRITE_QUEUE.decrementAndGet();
                }

                break;
        }
    }

    /**
     * Returns the pair to use for a scope and counts one use of it under the returned pair's own
     * tag, not under the requested scope.
     */
    @NonNull
    public static synchronized Pair<String, SQLiteDatabase> getDatabase(@NonNull @Scope String scope, @Nullable SQLiteOpenHelper helper)
    {
        Pair<String, SQLiteDatabase> returnDbAndScopePair = null;

        switch (scope)
        {
            case SCOPE_READ:
                // A read request opens a readable database only when nothing is stacked; otherwise
                // it reuses whatever pair is on top, including a writable one.
                if (DB_STACK.isEmpty())
                {
                    // helper may be null only when a database is already stacked; here one must be
                    // opened.
                    if (helper == null) { throw new IllegalStateException("Asking for a non-existing database with a null helper."); }
                    returnDbAndScopePair = new Pair<>(SCOPE_READ, helper.getReadableDatabase());
                    DB_STACK.push(returnDbAndScopePair);
                }
                else
                {
                    returnDbAndScopePair = DB_STACK.peek();
                }

                break;
            case SCOPE_WRITE:
                if (DB_STACK.isEmpty())
                {
                    if (helper == null) { throw new IllegalStateException("Asking for a non-existing database with a null helper."); }
                    returnDbAndScopePair = new Pair<>(SCOPE_WRITE, helper.getWritableDatabase());
                    DB_STACK.push(returnDbAndScopePair);
                }
                else
                {
                    // A write request reuses the top only if it is write-tagged. If the top is
                    // read-tagged and more than one pair is stacked, it takes the element at index
                    // 1 counting from the bottom of the stack; with a single read pair it opens a
                    // writable database and pushes it above the read one.
                    returnDbAndScopePair = DB_STACK.peek();
                    if (!returnDbAndScopePair.first.contentEquals(SCOPE_WRITE))
                    {
                        if (DB_STACK.size() > 1)
                        {
                            returnDbAndScopePair = DB_STACK.get(1);
                        }
                        else
                        {
                            if (helper == null) { throw new IllegalStateException("Asking for a non-existing database with a null helper."); }
                            returnDbAndScopePair = new Pair<>(SCOPE_WRITE, helper.getWritableDatabase());
                            DB_STACK.push(returnDbAndScopePair);
                        }
                    }
                }

                break;
        }

        if (returnDbAndScopePair == null) { throw new IllegalStateException("Database retrieval went through a successful path, yet the instance is null. This should never happen."); }
        // A pair whose database was closed elsewhere is dropped: its scope counter is reset to
        // zero, it is removed from the stack, and the lookup is repeated, which can open a fresh
        // database through helper or reuse another stacked pair. With a null helper and nothing
        // left stacked the retry throws.
        if (!returnDbAndScopePair.second.isOpen())
        {
            if (returnDbAndScopePair.first.contentEquals(SCOPE_READ))
            {
                READ_QUEUE.set(0);
            }
            else
            {
                WRITE_QUEUE.set(0);
            }
            DB_STACK.remove(returnDbAndScopePair);
            returnDbAndScopePair = getDatabase(scope, helper);
        }
        else
        {
            // closeDatabase later decrements this same counter only when it is called with the
            // returned pair's tag.
            if (returnDbAndScopePair.first.contentEquals(SCOPE_READ))
            {
                READ_QUEUE.incrementAndGet();
            }
            else
            {
                WRITE_QUEUE.incrementAndGet();
            }
        }

        return returnDbAndScopePair;
    }

    /**
     * addQuestions is forwarded to the game table; the public getGame passes false.
     */
    private QkGame getGame(long id, long currentUserId, boolean addQuestions)
    {
        QkGame game = gameTable.getGame(id, addQuestions, sqliteHelper);
        addUnreadMessageStatusToGame(game, currentUserId);

        return game;
    }

    /**
     * Saves the second user's row as well as the relation, which holds the first user's id and the
     * second user's id in that order.
     */
    public void addBlockedUser(User user, User user2)
    {
        userTable.saveRow(user2, sqliteHelper);
        blockedUserTable.saveRow(new BlockedRelation(user.getId(), user2.getId()), sqliteHelper);
    }

    /**
     * Same pattern as addBlockedUser, storing a FriendRelation instead.
     */
    public void addFriend(User user, User user2)
    {
        userTable.saveRow(user2, sqliteHelper);
        friendsTable.saveRow(new FriendRelation(user.getId(), user2.getId()), sqliteHelper);
    }

    public void clearGiftPremiumUser(long uid)
    {
        iapTableHelper.clearGift(uid, sqliteHelper);
    }

    public void clearPurchase(Purchase purchase)
    {
        iapTableHelper.clearPurchase(purchase, sqliteHelper);
    }

    public void clearSettings()
    {
        settingsTable.removeAllRows(sqliteHelper);
    }

    /**
     * Closes the open helper's database directly, apart from the shared stack; a stacked pair left
     * closed by this is removed and replaced on the next getDatabase call.
     */
    public void close()
    {
        sqliteHelper.close();
    }

    /**
     * The question helper is passed along so questions are handled together with games whose ids
     * are not in the list.
     */
    public void deleteGamesNotIn(ArrayList<Long> ids)
    {
        gameTable.deleteGamesAndQuestionsNotInArray(sqliteHelper, ids, questionTable);
    }

    /**
     * Scans all stored games for the user; among active or pending games whose opponent has the
     * given id, the last one in list order wins, and null is returned when none match or the game
     * table returns null.
     */
    public Game getActiveGameBetween(User mUser, long id)
    {
        Game activeGame = null;

        //get games
        ArrayList<Game> games = getGames(mUser);
        if (games != null)
        {
            for (Game game : games)
            {
                if (game.isActiveOrPendingGame())
                {
                    if (game.getOpponent().getId() == id)
                    {
                        activeGame = game;
                    }
                }
            }
        }

        return activeGame;
    }

    public ArrayList<Purchase> getAllCoinsPurchases()
    {
        return iapTableHelper.getAllCoinPurchases(sqliteHelper);
    }

    public ArrayList<User> getBlockedUsers(long id)
    {
        return blockedUserTable.getBlockedUsers(id, sqliteHelper);
    }

    @Contract(pure = true)
    public QkCategory getCategory(@NonNull Context context, long categoryId)
    {
        return mCustomCategoryTableHelper.getCategoryWithId(context, sqliteHelper, categoryId);
    }

    public ArrayList<User> getFriends(long id)
    {
        return friendsTable.getFriends(id, sqliteHelper);
    }

    public QkGame getGame(long id, long currentUserId)
    {
        return getGame(id, currentUserId, false);
    }

    public QkGame getGameWithQuestions(long id, long currentUserId)
    {
        QkGame game = gameTable.getGameWithQuestions(id, sqliteHelper);
        addUnreadMessageStatusToGame(game, currentUserId);

        return game;
    }

    /**
     * Each game in the returned list gets its unread flag set against the user's own id.
     */
    public ArrayList<Game> getGames(User user)
    {
        ArrayList<Game> list = gameTable.getGamesForUser(user, sqliteHelper);
        if (list != null)
        {
            for (Game game : list)
            {
                addUnreadMessageStatusToGame(game, user.getId());
            }
        }
        return list;
    }

    public Purchase getGiftPremium(long uid)
    {
        return iapTableHelper.getGift(uid, sqliteHelper);
    }

    public QkSqLiteOpenHelper getHelper()
    {
        return sqliteHelper;
    }

    /**
     * Picks the later of two date strings: the newest stored message's sent date and the date kept
     * on the user row. Comparison uses String.compareTo, so it follows character order; equal
     * strings return the message date, one null returns the other, and both null return null.
     */
    public String getLatestMessage(long userId)
    {
        QkMessage latestMessage = messageTable.getLatestMessage(userId, sqliteHelper);
        String messageDate = null;
        if (latestMessage != null)
        {
            messageDate = latestMessage.getSentDate();
        }

        String latestDate = userTable.getLatestDate(userId, sqliteHelper);

        String mostRecent = null;
        if ((messageDate != null && latestDate != null))
        {
            int comparison = (messageDate.compareTo(latestDate));
            mostRecent = (comparison >= 0) ? messageDate : latestDate;
        }
        else if (latestDate == null)
        {
            mostRecent = messageDate;
        }
        else if (messageDate == null)
        {
            mostRecent = latestDate;
        }

        return mostRecent;
    }

    public String getLegacyCategoryName(long id)
    {
        return questionTable.getLegacyCategoryNameForId(sqliteHelper, id);
    }

    public ArrayList<QkMessage> getMessages(long userId, long opponentId)
    {
        return messageTable.getMessages(userId, opponentId, sqliteHelper);
    }

    /**
     * Counts only games whose isActiveGame is true, unlike getActiveGameBetween, which also
     * accepts pending games.
     */
    public int getNofActiveGames(User user)
    {
        int nofActiveGames = 0;

        //get games
        ArrayList<Game> games = getGames(user);
        if (games != null)
        {
            for (Game game : games)
            {
                if (game.isActiveGame())
                {
                    nofActiveGames++;
                }
            }
        }

        return nofActiveGames;
    }

    public ArrayList<Purchase> getPurchases(String type)
    {
        return iapTableHelper.getPurchases(sqliteHelper, type);
    }

    public QkQuestion getQuestion(long id, int index)
    {
        return questionTable.getQuestion(sqliteHelper, id, index);
    }

    public ArrayList<QkQuestion> getQuestions(long id)
    {
        return questionTable.getQuestions(sqliteHelper, id);
    }

    /**
     * Settings are kept in a single row with key 1.
     */
    public QkSettingsHelper getSettings()
    {
        return settingsTable.getRow(1L, sqliteHelper);
    }

    public User getUser(long pk)
    {
        return userTable.getRow(pk, sqliteHelper);
    }

    public QkCoins getUserCoins(long uid)
    {
        return userTable.getUserCoins(uid, sqliteHelper);
    }

    public long getUserCoinsUnsynced(long uid)
    {
        return gameTable.getGameCoinsUnsynced(uid, sqliteHelper);
    }

    public boolean hasAnyPurchase()
    {
        return iapTableHelper.hasAnyPurchase(sqliteHelper);
    }

    public boolean hasGiftPremiumToUser(long uid)
    {
        return iapTableHelper.hasGift(uid, sqliteHelper);
    }

    public void insertGiftPremium(long uid, Purchase purchase)
    {
        iapTableHelper.insertGift(uid, purchase, sqliteHelper);
    }

    public void insertPurchase(Purchase purchase)
    {
        iapTableHelper.insertPurchase(purchase, sqliteHelper);
    }

    /**
     * Linear search over the stored friends list; returns true if any entry matches opponentId,
     * false for a null or empty list.
     */
    public boolean isFriend(long id, long opponentId)
    {
        boolean isFriend = false;
        ArrayList<User> friends = getFriends(id);
        if (friends != null)
        {
            for (User user : friends)
            {
                if (user.getId() == opponentId)
                {
                    isFriend = true;
                }
            }
        }

        return isFriend;
    }

    public boolean isGameExisting(long id)
    {
        return gameTable.rowExists(id, sqliteHelper);
    }

    public void removeAllBlockedUsers(long id)
    {
        blockedUserTable.removeAllRows(sqliteHelper);
    }

    public void removeAllFriends(long id)
    {
        friendsTable.removeAllRows(sqliteHelper);
    }

    public void removeAllMessages(long userId, long opponentId)
    {
        messageTable.removeMessages(userId, opponentId, sqliteHelper);
    }

    public void removeBlockedUser(long id, long opponentId)
    {
        blockedUserTable.removeRow(new BlockedRelation(id, opponentId), sqliteHelper);
    }

    public void removeFriend(long id, long opponentId)
    {
        friendsTable.removeRow(new FriendRelation(id, opponentId), sqliteHelper);
    }

    public void removeGame(QkGame game)
    {
        gameTable.removeRow(game, sqliteHelper);
    }

    /**
     * Empties the shared stack without closing the databases it held, then asks the helper for a
     * writable database, which opens it and runs onCreate or onUpgrade if needed. The read and
     * write counters keep their values.
     */
    public void resetStack()
    {
        if (DB_STACK != null)
        {
            DB_STACK.clear();
        }

        if (sqliteHelper != null)
        {
            sqliteHelper.getWritableDatabase();
        }
    }

    /**
     * This overload lets callers save categories through an open helper other than this handler's
     * own.
     */
    public void saveCategories(@NonNull SQLiteOpenHelper helper, List<QkCategory> categories)
    {
        mCustomCategoryTableHelper.saveCategories(helper, categories);
    }

    public void saveCategories(@NonNull List<QkCategory> categories)
    {
        saveCategories(sqliteHelper, categories);
    }

    /**
     * Writes the current user id and serialized language through a ContentResolver at a URI taken
     * from settings rather than through the open helper; IllegalArgumentException or SQLException
     * from the insert is only logged.
     */
    public void saveCurrentUser(long id, QkLanguage lang, Context context)
    {
        Uri uriPath = QkSettingsHelper.getCurrentUserUri(context);
        ContentResolver cr = context.getContentResolver();

        try
        {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("locale", QkLanguage.serialize(lang));

            cr.insert(uriPath, values);
        }
        catch (IllegalArgumentException | SQLException e)
        {
            Log.e(DatabaseHandler.class.getName(), e.toString());
        }
    }

    /**
     * After saving, the unsynced coin cache for attributes.userId is refreshed even when the game
     * table returned null.
     */
    public QkGame saveGame(QkGameAttributes attributes)
    {
        QkGame game = gameTable.saveGame(attributes, sqliteHelper);
        if (game != null)
        {
            addUnreadMessageStatusToGame(game, attributes.userId);
        }

        updateUnsyncedCoinsCache(attributes.userId);

        return game;
    }

    public void saveGame(QkGame game)
    {
        gameTable.saveRow(game, sqliteHelper);
    }

    /**
     * Copies the saved models into a list of the Game interface type; unlike the single-game save,
     * no unread flag is computed and the coin cache is not refreshed.
     */
    public ArrayList<Game> saveGames(ArrayList<QkGameAttributes> array)
    {
        ArrayList<QkGame> modelArray = gameTable.saveGames(array, sqliteHelper);
        ArrayList<Game> games = new ArrayList<>();

        for (QkGame qkGame : modelArray)
        {
            games.add(qkGame);
        }

        return games;
    }

    public boolean saveMessage(QkMessage message)
    {
        return messageTable.saveMessage(message, sqliteHelper);
    }

    public void saveQuestions(ArrayList<QkQuestion> questions, long gameId)
    {
        questionTable.saveQuestions(sqliteHelper, questions, gameId);
    }

    public void saveSettings(QkSettingsHelper settings)
    {
        settingsTable.saveRow(settings, sqliteHelper);
    }

    public void saveUser(User user)
    {
        userTable.saveRow(user, sqliteHelper);
    }

    public void setGameAsCleared(QkGame game)
    {
        gameTable.setGameAsCleared(game, sqliteHelper);
    }

    public void setGameCoinsUnsynced(long gameId, long newCoinValue)
    {
        gameTable.setGameCoinsUnsynced(gameId, newCoinValue, sqliteHelper);
    }

    public void setUserCoins(long uid, QkCoins newCoins)
    {
        userTable.setUserCoins(uid, newCoins, sqliteHelper);
    }

    public void setUserCoinsUnsynced(long uid, long newCoinValue)
    {
        userTable.setUserCoinsUnsynced(uid, newCoinValue, sqliteHelper);
    }

    /**
     * The show-gift flag is set through both the user table and the game table for this uid.
     */
    public void setUserShowGift(long uid)
    {
        userTable.setShowGift(uid, sqliteHelper);
        gameTable.setShowGift(uid, sqliteHelper);
    }

    /**
     * Stores on the user row the later date chosen by getLatestMessage; nothing is written when
     * both dates are null.
     */
    public void updateLatestMessage(long uid)
    {
        String latest = getLatestMessage(uid);
        if (latest != null)
        {
            userTable.setLatestDate(uid, latest, sqliteHelper);
        }
    }

    /**
     * Marks messages as read in both the message table and the game table for this pair of ids.
     */
    public void updateUnreadMessages(long userId, long opponentId)
    {
        messageTable.sethaveReadMessages(userId, opponentId, sqliteHelper);
        gameTable.sethaveReadMessages(userId, opponentId, sqliteHelper);
    }

    /**
     * Reads the unsynced coin value the game table reports for the user, writes it to the user row
     * and returns it, so both tables agree after each call.
     */
    public long updateUnsyncedCoinsCache(long userId)
    {
        long coins = getUserCoinsUnsynced(userId);
        setUserCoinsUnsynced(userId, coins);
        return coins;
    }

    /**
     * Marker for String parameters taking SCOPE_READ or SCOPE_WRITE; it performs no checking
     * itself, so only the switch statements in getDatabase and closeDatabase act on the value.
     */
    @Retention(RetentionPolicy.CLASS)
    @interface Scope {}
    
    /**
     * Non-static inner class, so its schema callbacks use the enclosing handler's table helpers
     * and isSwedenOrNorway.
     */
    public class QkSqLiteOpenHelper extends SQLiteOpenHelper
    {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; each
         * new schema change needs a matching oldVersion block below.
         */
        private static final int DATABASE_VERSION = 33;

        public static final String DATABASE_NAME = "quizkampen";

        private Context mContext;

        public QkSqLiteOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Builds every table for a fresh install at the current version, so a new table must be
         * created here as well as in an upgrade step.
         */
        @Override
        public void onCreate(SQLiteDatabase database)
        {
            gameTable.createTable(database);
            userTable.createTable(database);
            questionTable.createTable(database);
            settingsTable.createTable(database);
            messageTable.createTable(database);
            friendsTable.createTable(database);
            blockedUserTable.createTable(database);
            iapTableHelper.createTable(database);
            mCustomCategoryTableHelper.createTable(database);
        }

        /**
         * Steps are cumulative: each block runs when oldVersion is below its threshold, so a
         * database at version 30 runs the 31, 32 and 33 blocks in that order, while one at version
         * 1 runs every block.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            if (oldVersion < 2)
            {
                gameTable.addIsClearedColumn(database);
            }

            if (oldVersion < 3)
            {
                userTable.addFacebookColumns(database);
                userTable.addMessageColumn(database);
            }

            // Rebuilds the game, user, question and friends tables and creates the blocked table;
            // messages are copied from the old table between the drops and the creates, and
            // settings are left in place.
            if (oldVersion < 4)
            {
                gameTable.dropTable(database);
                userTable.dropTable(database);
                questionTable.dropTable(database);
                messageTable.copyMessagesFromOldTable(database);
                friendsTable.dropTable(database);

                gameTable.createTable(database);
                userTable.createTable(database);
                questionTable.createTable(database);
                friendsTable.createTable(database);
                blockedUserTable.createTable(database);
            }

            // Runs only when oldVersion is exactly 4, not for older versions.
            if (oldVersion == 4)
            {
                userTable.addFulmiumColumn(database);
            }

            if (oldVersion < 6)
            {
                settingsTable.addFreqColumn(database);
            }

            if (oldVersion < 7)
            {
                questionTable.copyQuestionsFromOldTable(database);
            }

            if (oldVersion < 8)
            {
                settingsTable.addUrlColumns(database);
                userTable.addTvTokenColumn(database);
            }

            if (oldVersion < 9)
            {
                userTable.addBoardGamePlayerColumn(database);
            }

            if (oldVersion < 10)
            {
                questionTable.addImageQuestionColumns(database);
                gameTable.addQuestionTypesColumn(database);
            }

            // The purchase table first appears at version 11 and is dropped and recreated at 13,
            // so an older database passes through both steps.
            if (oldVersion < 11)
            {
                iapTableHelper.createTable(database);
                userTable.addShowGiftColumn(database);
            }

            if (oldVersion < 12)
            {
                gameTable.addShowGiftColumn(database);
            }

            if (oldVersion < 13)
            {
                iapTableHelper.dropTable(database);
                iapTableHelper.createTable(database);
            }

            if (oldVersion < 14)
            {
                userTable.addNewTvTokenColumn(database);
            }

            if (oldVersion < 15)
            {
                settingsTable.addOverrideColumn(database);
            }

            if (oldVersion < 16)
            {
                gameTable.addLifelineColumns(database);
                userTable.addCoinsColumn(database);
                iapTableHelper.updateTableFromGiftPremium(database);
                settingsTable.addLifelineCoins(database);
                questionTable.addStatsColumn(database);
            }

            if (oldVersion < 17)
            {
                settingsTable.addStartingCoins(database);
                questionTable.addAnswerTimeColumn(database);
            }

            // Depends on isSwedenOrNorway; when it is false the three tables keep their rows.
            if (oldVersion < 18)
            {
                if (isSwedenOrNorway)
                {
                    gameTable.dropTable(database);
                    questionTable.dropTable(database);
                    friendsTable.dropTable(database);

                    gameTable.createTable(database);
                    questionTable.createTable(database);
                    friendsTable.createTable(database);
                }
            }

            if (oldVersion < 19)
            {
                settingsTable.addImageQuestionRetries(database);
                gameTable.addOpponentQuestionTypesColumn(database);
            }

            if(oldVersion < 20) {
                gameTable.addIsImageQuestionDisabledColumn(database);
            }

            if(oldVersion < 21) {
                settingsTable.addIsFbAnalyticsEnabled(database);
            }

            if(oldVersion < 22) {
                settingsTable.addIsCqmEnabled(database);
            }

            if(oldVersion < 23) {
                mCustomCategoryTableHelper.createTable(database);
                settingsTable.addIsReviewPopupEnabled(database);
            }

            if(oldVersion < 24) {
                settingsTable.addIsWiqEnabled(database);
            }

            if(oldVersion < 25) {
                settingsTable.addIsPromoCodeEnabled(database);
                // A failure while adding the explanation column is swallowed so the remaining
                // steps still run; the vote column step below does the same.
                try {
                    questionTable.addExplanationColumn(database);
                } catch (Exception e) {}
                userTable.addTagLineColumn(database);
            }

            if(oldVersion < 26) {
                userTable.addVkColumn(database);
            }

            if (oldVersion < 28) {
                try {
                    questionTable.addVoteColumn(database);
                } catch (Exception e) {}
            }

            if (oldVersion < 29) {
                settingsTable.addIsRecommendedOpponentsEnabled(database);
            }

            if (oldVersion < 30) {
                gameTable.addMutualOpponentColumns(database);
            }

            if(oldVersion<31) {
                settingsTable.addAdFrequency(database);
            }

            if (oldVersion < 32) {
                settingsTable.addPromoID(database);
            }

            if (oldVersion < 33) {
                gameTable.addCustomGameImagesColumns(database);
            }
        }
    }
}
