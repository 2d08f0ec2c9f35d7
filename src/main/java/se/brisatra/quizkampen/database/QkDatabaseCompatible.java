package se.brisatra.quizkampen.database;

/**
 * A model that the database stores under an id.
 */
public interface QkDatabaseCompatible {
	long getId();

	String getStringId();
}
