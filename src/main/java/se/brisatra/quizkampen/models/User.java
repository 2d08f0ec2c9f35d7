/*
 * Holds one player's profile, account links, tokens, flags and coin balance, and carries it
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel must read
 * and write the fields in the same order, and mutual opponents travel as a nested list of Users
 * built through the same CREATOR. The coin methods build on each other: getCurrentCoins starts
 * from getCoinsAfterTutorialRattle (server coins plus unsynced coins) and, outside Pixduel before
 * the lifelines tutorial is seen, switches to getCoinsBeforeTutorialRattle. compareTo sorts by
 * name, ignoring case and putting nulls first, and falls back to realName.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.TutorialLifelines4;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class User extends QkModel implements Parcelable, Comparable<User>
{
	/**
	 * Final, so every constructor must assign it; the raw value may be null or the literal text
	 * "null", which getTagLine filters out.
	 */
	private final String mTagLine;
	private String email;
	private String name;
	private String gender;
	private String avatarCode;
	/**
	 * Not written to the parcel, so a copy rebuilt from a Parcel has no photo avatar and its
	 * hasPhotoAvatar returns false.
	 */
	private String photoAvatar;
	private String facebookId;
	private String vkId;
	private boolean questionContributor;
	private boolean boardGamePlayer;
	private String apnToken;
	private boolean apnTokenUploaded;
	private long id;
	private boolean guest;
	private QkCoins qkCoins;
	private boolean fulmium;
	private String tvToken;
	private long unsyncedCoins;
	private boolean showGift;
	private boolean oef;
	public boolean fromServer = false;
	private String realName;

	/**
	 * Parcelled as a typed list, while nMutualOpponents is written as a separate int, so the count
	 * is not derived from the list and the two are set independently.
	 */
	private ArrayList<User> mutualOpponents;
	private int nMutualOpponents;

	private String special;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one method at
	 * a different position shifts every later read and corrupts the object.
	 */
	public User(@NonNull Parcel in)
	{
		id = in.readLong();
		name = in.readString();
		gender = in.readString();
		facebookId = in.readString();
		email = in.readString();
		avatarCode = in.readString();
		oef = in.readByte() != 0;
		questionContributor = in.readByte() != 0;
		boardGamePlayer = in.readByte() != 0;
		apnToken = in.readString();
		apnTokenUploaded = in.readByte() != 0;
		fulmium = in.readByte() != 0;
		showGift = in.readByte() != 0;
		guest = in.readByte() != 0;
		tvToken = in.readString();
		qkCoins = in.readParcelable(getClass().getClassLoader());
		unsyncedCoins = in.readLong();
		fromServer = (in.readByte() != 0);
		realName = in.readString();
		mTagLine = in.readString();
		vkId = in.readString();

		nMutualOpponents = in.readInt();
		// The Parcel path always yields a non-null list, while the other constructors may leave
		// the field null.
		mutualOpponents = new ArrayList<>();
		// Each opponent is rebuilt recursively through CREATOR, so nested users carry their own
		// opponent lists.
		in.readTypedList(mutualOpponents, CREATOR);

		special = in.readString();
	}

    public static int nullSafeStringComparator(
            final String one, final String two)
    {
        // The XOR is true when exactly one side is null, and the null side sorts first: (null,
        // "a") gives -1 and ("a", null) gives 1; ("b", "B") reaches compareToIgnoreCase and gives
        // 0.
        if (one == null ^ two == null) {
            return (one == null) ? -1 : 1;
        } else if (one == null && two == null) {
            return 0;
        } else
        {
            return one.compareToIgnoreCase(two);
        }
    }


    public static final Creator<User> CREATOR = new Creator<User>()
	{
		@Override
		public User createFromParcel(Parcel in)
		{
			return new User(in);
		}

		@Override
		public User[] newArray(int size)
		{
			return new User[size];
		}
	};

	public User(long id, String name, String avatarCode, int nMutualOpponents, ArrayList<User> mutualOpponents, @Nullable String tagLine)
	{
		this.name = name;
		this.id = id;
		this.avatarCode = avatarCode;
		this.nMutualOpponents = nMutualOpponents;
		mTagLine = tagLine;
		this.mutualOpponents = mutualOpponents;
	}

	public User(long id, String name, String email, String avatarCode, @Nullable String tagLine)
	{
		this.id = id;
		this.name = name;
		this.email = email;
		this.avatarCode = avatarCode;
		mTagLine = tagLine;
	}

	public User(String facebookId, String realName, @Nullable String tagLine)
	{
		this.realName = realName;
		this.facebookId = facebookId;
		mTagLine = tagLine;
	}

	public boolean isApnTokenUploaded()
	{
		return apnTokenUploaded;
	}

	public void setApnTokenUploaded(boolean uploaded)
	{
		apnTokenUploaded = uploaded;
	}

	public long getUnsyncedCoins()
	{
		return unsyncedCoins;
	}

	public void setUnsyncedCoins(long unsyncedCoins)
	{
		this.unsyncedCoins = unsyncedCoins;
	}

	public void setApnTokenDeprecated(String apnToken)
	{
		this.apnToken = apnToken;
	}

	public String getApnTokenDeprecated()
	{
		return apnToken;
	}

	public Boolean isFeo()
	{
		return oef;
	}

	public void setOef(Boolean oef)
	{
		this.oef = oef;
	}

	public String getEmail()
	{
		return email;
	}

	public String getAvatarCode()
	{
		return avatarCode;
	}

	public void setAvatarCode(String avatarCode)
	{
		this.avatarCode = avatarCode;
	}

	public boolean hasAvatar()
	{
		// A photo avatar takes precedence, so an avatar code counts only when no photo URL is set.
		return !TextUtils.isEmpty(this.avatarCode) && !hasPhotoAvatar();
	}

	public boolean hasPhotoAvatar()
	{
		return !TextUtils.isEmpty(photoAvatar);
	}

	public void setPhotoAvatar(String photoAvatar)
	{
		this.photoAvatar = photoAvatar;
	}

	public User(long id, String name, String avatarCode, @Nullable String tagLine)
	{
		this.name = name;
		this.id = id;
		this.avatarCode = avatarCode;
		mTagLine = tagLine;
	}

	public void setPhotoAvatarForView(@NonNull final ImageView view)
	{
		// The download runs off the main thread, and onPostExecute updates the view on the main
		// thread. The bitmap from the helper is applied as is, null included, and the view is made
		// visible either way.
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				return FeoGraphicsHelper.getBitmapFromURL(photoAvatar);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				view.setVisibility(View.VISIBLE);
				view.setImageBitmap(bitmap);
			}
		}.execute();

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(gender);
		dest.writeString(facebookId);
		dest.writeString(email);
		dest.writeString(avatarCode);
		dest.writeByte((byte) (oef ? 1 : 0));
		dest.writeByte((byte) (questionContributor ? 1 : 0));
		dest.writeByte((byte) (boardGamePlayer ? 1 : 0));
		dest.writeString(apnToken);
		dest.writeByte((byte) (apnTokenUploaded ? 1 : 0));
		dest.writeByte((byte) (fulmium ? 1 : 0));
		dest.writeByte((byte) (showGift ? 1 : 0));
		dest.writeByte((byte) (guest ? 1 : 0));
		dest.writeString(tvToken);
		// Written with flags 0 and read back in the constructor with this class's class loader.
		dest.writeParcelable(qkCoins, 0);
		dest.writeLong(unsyncedCoins);
		dest.writeByte((byte) (fromServer ? 1 : 0));
		dest.writeString(realName);
		dest.writeString(mTagLine);
		dest.writeString(vkId);

		dest.writeInt(nMutualOpponents);
		dest.writeTypedList(mutualOpponents);

		dest.writeString(special);
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public void setQuestionContributor(boolean questionContributor)
	{
		this.questionContributor = questionContributor;
	}

	public boolean isQuestionContributor()
	{
		return questionContributor;
	}

	public void setBoardGamePlayer(boolean boardGamePlayer)
	{
		this.boardGamePlayer = boardGamePlayer;
	}

	public boolean isBoardGamePlayer()
	{
		return boardGamePlayer;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean isConnectedToFacebook()
	{
		// An id of two characters or fewer counts as not connected, so "12" gives false and "123"
		// gives true; isConnectedToVk applies the same rule.
		return facebookId != null && facebookId.length() > 2;
	}

	public boolean isConnectedToVk()
	{
		return vkId != null && vkId.length() > 2;
	}

	public void setFacebookId(String facebookId)
	{
		this.facebookId = facebookId;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public String getVkId()
	{
		return vkId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public long getId()
	{
		return id;
	}

	public void setCoins(QkCoins qkCoins)
	{
		this.qkCoins = qkCoins;
	}

	public void setCoins(long nCoins, long nCoinsToGenerate, long nextCoinGenerationTime)
	{

		// A fresh QkCoins replaces the previous reference instead of updating it, so code still
		// holding the old object no longer sees this user's coins.
		QkCoins coins = new QkCoins();

		coins.nCoins = nCoins;
		coins.nCoinsToGenerate = nCoinsToGenerate;
		coins.nextCoinGenerationTime = nextCoinGenerationTime;

		this.qkCoins = coins;
	}

	public void updateUnsyncedCoins(long amount)
	{
		// A negative amount lowers the local tally that getCoinsAfterTutorialRattle adds on top of
		// the server count.
		unsyncedCoins += amount;
	}

	public long getCoinsAfterTutorialRattle()
	{
		long coins;
		long unsyncedCoins = getUnsyncedCoins();
		// qkCoins must be set before this is called. Example: 100 server coins plus 20 unsynced
		// gives 120.
		coins = qkCoins.nCoins + unsyncedCoins;
		return coins;
	}

	public long getCoinsBeforeTutorialRattle(QkSettingsHelper settingsHelper)
	{
		long currentCoins = getCoinsAfterTutorialRattle();
		long startingCoins = settingsHelper.getStartingCoins();
		// Clamped at zero: with 120 current and 200 starting coins, -80 becomes 0; with 250
		// current coins the result is 50.
		long coinsBeforeTutorialRattle = (currentCoins - startingCoins);
		if (coinsBeforeTutorialRattle < 0)
		{
			coinsBeforeTutorialRattle = 0;
		}
		return coinsBeforeTutorialRattle;
	}

	public long getCurrentCoins(Context context, QkSettingsHelper settingsHelper)
	{
		long coins;
		long coinsAfterTutorialRattle = getCoinsAfterTutorialRattle();
		boolean isPixduel = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL;
		// The reduced balance applies only outside Pixduel and only while the lifelines tutorial
		// has not been seen, so the starting coins appear once that tutorial is shown.
		if (!isPixduel && !TutorialView.isSeen(context, TutorialView.TUTORIAL_ID_LIFELINES_4, TutorialLifelines4.SEEN_TIME))
		{
			coins = getCoinsBeforeTutorialRattle(settingsHelper);
		}
		else
		{
			coins = coinsAfterTutorialRattle;
		}
		return coins;
	}

	public QkCoins getCoins()
	{
		return qkCoins;
	}

	public void setTvToken(String tvToken)
	{
		this.tvToken = tvToken;
	}

	public String getTvToken()
	{
		return tvToken;
	}

	public boolean isFulmium()
	{
		return fulmium;
	}

	public void setFulmium(boolean fulmium)
	{
		this.fulmium = fulmium;
	}

	public void setShowGift(boolean showGift)
	{
		this.showGift = showGift;
	}

	public boolean showGift()
	{
		return showGift;
	}

	public boolean isNotHuman()
	{
		return false;
	}

	public void setRealName(String realName)
	{
		this.realName = realName;
	}

	public String getRealName()
	{
		return realName;
	}

	public String getTagLine()
	{
		// Null, empty and the literal string "null" all count as no tag line, so callers get ""
		// and never null.
		if (!TextUtils.isEmpty(mTagLine) && !mTagLine.contentEquals("null"))
		{
			return mTagLine;
		}
		else
		{
			return "";
		}
	}

	public void setSpecial(String special)
	{
		this.special = special;
	}

	public String getSpecial()
	{
		return special;
	}

	public void setVkId(String vkId)
	{
		this.vkId = vkId;
	}

	public ArrayList<User> getMutualOpponents()
	{
		return mutualOpponents;
	}

	public int getnMutualOpponents()
	{
		return nMutualOpponents;
	}

	@Override
	public int compareTo(User another)
	{
        int cmp = nullSafeStringComparator(name, another.name);
        // realName decides only when both names are null; if only one name is null, that user
        // sorts first without checking realName.
        if (name == null && another.name == null) {
            cmp = nullSafeStringComparator(realName, another.realName);
        }

        return cmp;
	}
}
