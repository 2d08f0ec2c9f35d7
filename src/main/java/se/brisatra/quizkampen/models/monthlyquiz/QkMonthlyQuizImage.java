package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizImage implements Serializable
{
	public static final long serialVersionUID = 6L;

	private static final String BASE_URL = "";

	@SerializedName("copyright")
	private String copyright;

	@SerializedName("logotype")
	private boolean logotype;

	@SerializedName("url_ldpi")
	private String urlLdpi;

	@SerializedName("url_mdpi")
	private String urlMdpi;

	@SerializedName("url_hdpi")
	private String urlHdpi;

	@SerializedName("url_xhdpi")
	private String urlXhdpi;

	@SerializedName("center")
	private boolean center;

	@SerializedName("profilepic")
	private boolean profilePic;

	@SerializedName("tempdeleted")
	private boolean tempDeleted;

	public String getCopyright()
	{
		return copyright;
	}

	public String getUrl()
	{
		// Returns the same value as getUrlHdpi.
		return BASE_URL + urlHdpi;
	}

	public String getUrlHdpi()
	{
		return BASE_URL + urlHdpi;
	}

	public String getUrlLdpi()
	{
		// String concatenation turns a missing path into the text "null" appended to the prefix,
		// so the result is never null; the other URL getters behave the same way.
		return BASE_URL + urlLdpi;
	}

	public String getUrlMdpi()
	{
		return BASE_URL + urlMdpi;
	}

	public String getUrlXhdpi()
	{
		return BASE_URL + urlXhdpi;
	}

	public boolean isCenter()
	{
		return center;
	}

	public boolean isLogotype()
	{
		return logotype;
	}

	public boolean isProfilePic()
	{
		return profilePic;
	}

	public boolean isTempDeleted()
	{
		return tempDeleted;
	}
}
