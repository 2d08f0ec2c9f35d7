package se.brisatra.quizkampen.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

/**
 * A coins store represents an incremental state of how long it has been since a certain number of coins
 * were supposed to be generated
 * <p/>
 * Use the {@link QkCoins#checkCoinGeneration} to tweak the state if it is applicable
 */
public class QkCoins implements Parcelable {
	public long nCoins;
	public long nCoinsToGenerate;
	/**
	 * Future UNIX time unit in millis when the next coin generation is occurring
	 */
	public long nextCoinGenerationTime;

	public QkCoins() {
	}

	/**
	 * The read order must match writeToParcel: coins to generate, coins, then time.
	 */
	public QkCoins(@NonNull Parcel pIn) {
		nCoinsToGenerate = pIn.readLong();
		nCoins = pIn.readLong();
		nextCoinGenerationTime = pIn.readLong();
	}

	/**
	 * A static helper for generating UNIX timestamps for the next coin generation
	 *
	 * @param pSecondsInFuture The number of seconds to perform the next coin generation
	 * @return The current UNIX time in millis plus the given seconds, or 0 if pSecondsInFuture is zero or negative
	 */
	public static long generateFutureCoinsGenerationTime(double pSecondsInFuture) {
		// Example: 1.5 seconds gives now plus 1500 ms; fractions of a millisecond are truncated.
		return pSecondsInFuture <= 0 ? 0 : ((long) (pSecondsInFuture * 1000d)) + new Date().getTime();
	}

	/**
	 * A helper method for checking if it is time to generate some coins
	 * and if the user has some coins that could be generated theoretically
	 * It tweaks the fields of the store
	 * <p/>
	 * Use the
	 * {@link QkCoins#getRelativeCoinGenerationTime()}
	 * method to retrieve a human readable time left for the coming generation at {@link QkCoins#nextCoinGenerationTime}
	 */
	public void checkCoinGeneration(long pnCoinsPerGeneration, long pSecondsPerGeneration) {
		long currentUnixTime = new Date().getTime();
		// Catches up every generation missed since the stored time, one step per pass, while coins
		// remain to generate.
		while (nextCoinGenerationTime < currentUnixTime && nCoinsToGenerate > 0) {
			long nGenerated = Math.min(pnCoinsPerGeneration, nCoinsToGenerate);
			nCoins += nGenerated;
			nCoinsToGenerate -= nGenerated;
			nextCoinGenerationTime += pSecondsPerGeneration * 1000L;
		}

		// A zero time means nothing is pending, and getRelativeCoinGenerationTime then returns
		// null.
		if (nCoinsToGenerate == 0) {
			nextCoinGenerationTime = 0;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A method that tells the time left until the coming coin generation
	 *
	 * @return A string with the time, if {@link #nextCoinGenerationTime} equals 0, null is returned
	 */
	public String getRelativeCoinGenerationTime() {
		long currentTime = new Date().getTime();

		String s;

		if (nextCoinGenerationTime == 0) {
			s = null;
		} else {
			// Whole seconds; a time already passed gives a negative count in seconds. Examples:
			// 12600 s gives "3 h"; 45 days gives "1 m", using 30-day months.
			long delta = (nextCoinGenerationTime - currentTime) / 1000;

			if (delta < 60)
				s = String.format("%d s", delta);
			else if (delta < 60 * 60)
				s = String.format("%d m", delta / 60);
			else if (delta < 60 * 60 * 24)
				s = String.format("%d h", delta / 60 / 60);
			else if (delta < 60 * 60 * 24 * 30)
				s = String.format("%d d", delta / 60 / 60 / 24);
			else
				s = String.format("%d m", delta / 60 / 60 / 24 / 30);
		}

		return s;
	}

	@Override
	public String toString() {
		return "Coins=" + nCoins + ", CoinsToGenerate=" + nCoinsToGenerate + ", CoinsTime=" + nextCoinGenerationTime;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		// The write order must match the Parcel constructor.
		dest.writeLong(nCoinsToGenerate);
		dest.writeLong(nCoins);
		dest.writeLong(nextCoinGenerationTime);
	}

	public static final Creator<QkCoins> CREATOR = new Creator<QkCoins>() {
		@Override
		public QkCoins createFromParcel(Parcel source) {
			return new QkCoins(source);
		}

		@Override
		public QkCoins[] newArray(int size) {
			return new QkCoins[size];
		}
	};
}
