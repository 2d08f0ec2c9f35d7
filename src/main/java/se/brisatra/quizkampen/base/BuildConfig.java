package se.brisatra.quizkampen.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.brisatra.quizkampen.de.premium";
  public static final String BUILD_TYPE = "qkrelease";
  public static final String FLAVOR = "de_qPremium";
  public static final int VERSION_CODE = 1454;
  public static final String VERSION_NAME = "4.5.4";
  // Fields from product flavor: de_qPremium
  public static final String FLAVOR_language = "de_q";
  public static final String FLAVOR_type = "premium";
}
