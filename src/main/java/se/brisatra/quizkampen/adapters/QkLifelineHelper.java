/*
 * Decides whether the current user may use a lifeline on a question, then records the cost as
 * coins or as a free-lifeline use. The game's free-lifeline lists are read with index 0 as a
 * generic count that any type may use and higher indices as per-type counts. canUseLifeline
 * answers first, and the caller then applies debitCoins or debitFree according to the returned
 * code.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;

public class QkLifelineHelper
{
    private User user;
    private Game game;

    public QkLifelineHelper(User user, Game game)
    {
        this.user = user;
        this.game = game;
    }

    /**
     * Returns ERROR if the question is already answered or this lifeline type is already on it.
     * Otherwise it returns FREE_LIFELINE when a free one exists, or compares coins: with 30 coins,
     * a price of 50 gives -20 (INSUFFICIENT_COINS), while exactly 50 gives 0 (SUFFICIENT_COINS).
     */
    public LifelineUseCode canUseLifeline(QkLifelineViewData lifeline, Question question,
            Context context, QkSettingsHelper settings)
    {
        if (!question.getMyAnswer().isAnswered())
        {
            for (QkLifeline l : question.getMyLifelines())
            {
                if (lifeline.type == l.type)
                    return LifelineUseCode.ERROR;
            }

            if (hasFreeLifeline(lifeline.type))
                return LifelineUseCode.FREE_LIFELINE;
            else
            {
                long price = lifeline.coins;

                return user
                        .getCurrentCoins(context, settings) - price < 0L ? LifelineUseCode.INSUFFICIENT_COINS : LifelineUseCode.SUFFICIENT_COINS;
            }
        }

        return LifelineUseCode.ERROR;
    }

    /**
     * Subtracts the price from the unsynced coin totals of both the game and the user.
     */
    public void debitCoins(QkLifelineViewData lifeline)
    {
        long price = lifeline.coins;
        game.updateUnsyncedCoins(-price);
        user.updateUnsyncedCoins(-price);
    }

    public void debitFree(QkLifelineViewData lifeline)
    {
        ArrayList<Integer> myFreeLifelines = game.getMyFreeLifelines();
        // Fall back to the generic free lifeline at index 0
        int index = myFreeLifelines.get(lifeline.type) > 0 ? lifeline.type : 0;
        myFreeLifelines.set(index,
                            myFreeLifelines.get(index)
                                    - 1);
    }

    /**
     * True when the generic count alone covers every supported type, for example 3 supported types
     * and a generic count of 3. Otherwise each supported type needs its own positive, in-range
     * count.
     */
    public boolean hasAllFreeLifelines()
    {
        ArrayList<Integer> myFreeLifelines = game.getMyFreeLifelines();
        if (myFreeLifelines == null)
            return false;

        if (myFreeLifelines.get(0) >= QkLifeline.LIFELINES_SUPPORT.length)
            return true;
        else
        {
            for (int lifeline : QkLifeline.LIFELINES_SUPPORT)
            {
                if (lifeline >= myFreeLifelines.size())
                    return false;
                else if (myFreeLifelines.get(lifeline) <= 0)
                    return false;
            }

            return true;
        }
    }

    /**
     * Reads the opponent's list when opponent is true. The result is true if the generic count or
     * any in-range supported type count is positive, and false for a null list.
     */
    public boolean hasAnyFreeLifelines(boolean opponent)
    {
        ArrayList<Integer> myFreeLifelines = null;

        if (!opponent)
            myFreeLifelines = game.getMyFreeLifelines();
        else
            myFreeLifelines = game.getOpponentFreeLifelines();

        boolean ok = false;
        if (myFreeLifelines != null)
        {
            ok = myFreeLifelines.get(0) > 0;

            for (int lifeline : QkLifeline.LIFELINES_SUPPORT)
            {
                if (!ok)
                    ok = lifeline < myFreeLifelines.size() && myFreeLifelines.get(lifeline) > 0;
                else
                    ok = true;
            }
        }

        return ok;
    }

    /**
     * A type index beyond the list gives false even when the generic count is positive.
     */
    public boolean hasFreeLifeline(int lifelineType)
    {
        ArrayList<Integer> myFreeLifelines = game.getMyFreeLifelines();
        if (myFreeLifelines == null)
            return false;

        if (lifelineType < myFreeLifelines.size())
            return myFreeLifelines.get(0) > 0 || myFreeLifelines.get(lifelineType) > 0;
        else
            return false;
    }

    public enum LifelineUseCode
    {
        ERROR, FREE_LIFELINE, SUFFICIENT_COINS, INSUFFICIENT_COINS;
    }
}
