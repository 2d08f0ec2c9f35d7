/*
 * Holds the app's custom permission names as string constants, each prefixed with the application
 * ID.
 */
package se.brisatra.quizkampen.base;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "se.brisatra.quizkampen.de.premium.permission.C2D_MESSAGE";
    public static final String ACTION_LOG_OUT = "se.brisatra.quizkampen.de.premium.permission.ACTION_LOG_OUT";
  }
}
