/*
 * Wraps the event logger delegate with one static method per recommended-opponent event. Each
 * method passes a fixed event name and a null label. The start-game and add-friend events carry
 * the opponent's numeric id as the value string; the other events send a null value.
 */
package se.brisatra.quizkampen.helpers;

import se.brisatra.quizkampen.helpers.bigquery.AbstractBigQueryLoggerDelegate;
import se.brisatra.quizkampen.models.User;

public class BigQueryEventsHelper {

   public static void logEvent(AbstractBigQueryLoggerDelegate bq, String event, String label, String value) {
      bq.logEvent(event, label, value);
   }

   public static void recommendedAddedFriend(AbstractBigQueryLoggerDelegate bq, User opponent) {
      logEvent(bq, "EVENT_RECOMMENDED_ADD_FRIEND", null, String.valueOf(opponent.getId()));
   }

   public static void recommendedHideOpponents(AbstractBigQueryLoggerDelegate bq) {
      logEvent(bq, "EVENT_RECOMMENDED_HIDE_OPPONENTS", null, null);
   }

   public static void recommendedOpponentsVisible(AbstractBigQueryLoggerDelegate bq) {
      logEvent(bq, "EVENT_RECOMMENDED_VISIBLE", null, null);
   }

   public static void recommendedSkipOpponent(AbstractBigQueryLoggerDelegate bq) {
      logEvent(bq, "EVENT_RECOMMENDED_SKIP_OPPONENT", null, null);
   }

   public static void recommendedStartedGame(AbstractBigQueryLoggerDelegate bq, User opponent) {
      logEvent(bq, "EVENT_RECOMMENDED_START_GAME", null, String.valueOf(opponent.getId()));
   }
}
