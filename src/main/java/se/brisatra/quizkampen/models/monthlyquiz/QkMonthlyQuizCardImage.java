/*
 * Holds one card image URL per screen density, from ldpi to xhdpi, filled by Gson from the url_*
 * keys. It has no setters and returns the stored strings unchanged.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizCardImage implements Serializable
{
	public static final long serialVersionUID = 7L;

	@SerializedName("url_ldpi")
	private String urlLdpi;

	@SerializedName("url_mdpi")
	private String urlMdpi;

	@SerializedName("url_hdpi")
	private String urlHdpi;

	@SerializedName("url_xhdpi")
	private String urlXhdpi;

	public String getUrlHdpi()
	{
		return urlHdpi;
	}

	public String getUrlLdpi()
	{
		return urlLdpi;
	}

	public String getUrlMdpi()
	{
		return urlMdpi;
	}

	public String getUrlXhdpi()
	{
		return urlXhdpi;
	}
}
