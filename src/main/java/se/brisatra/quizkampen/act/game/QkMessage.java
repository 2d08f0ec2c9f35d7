/*
 * Holds one message: its text, the sender and recipient user ids, the sent date as a string, a
 * read flag, and an optional string id and ruby id. Through QkDatabaseCompatible it gives a long
 * id made from the string id's hash code, alongside the string id itself. getSentDate can return
 * the date parsed with a given pattern and written out in GMT.
 */
package se.brisatra.quizkampen.act.game;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.brisatra.quizkampen.database.QkDatabaseCompatible;

public class QkMessage implements QkDatabaseCompatible
{

    private String id;
    private String message;
    private Long   rubyId;
    private boolean isRead;

    public long getToId() {
        return toId;
    }

    private long toId;

    public long getFromId() {
        return fromId;
    }

    private long fromId;


    private String sentDate;

    public QkMessage(String message, long toId, long fromId, String sentDate) {
        this.message = message;
        this.toId = toId;
        this.fromId = fromId;
        this.sentDate = sentDate;

    }

    /**
     * Same as the four-argument constructor, plus the string id used by getId and getStringId.
     */
    public QkMessage(String id, String message, long toId, long fromId, String sentDate) {
        this(message, toId, fromId, sentDate);
        this.id = id;
    }

    /**
     * Parses with the given pattern in the default time zone and writes yyyy-MM-dd HH:mm:ss in
     * GMT. The input is returned unchanged when it is null or does not parse.
     */
    private String formatDateTime(String timeToFormat, String stringFormat) {
        SimpleDateFormat sdfInput = new SimpleDateFormat(stringFormat);
        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfOutput.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date d = null;
        if (timeToFormat != null) {
            try {

                d = sdfInput.parse(timeToFormat);

            } catch (ParseException e) {
                new Exception(timeToFormat);
            }
        } else {
            new Exception("timeToFormat was null");
        }

        if (d != null) {
            return sdfOutput.format(d);
        } else {
            return timeToFormat;
        }
    }

    @Override
    public long getId() {
        // The long id is the string id's hash code, so two different string ids can give the same
        // long.
        return this.id.hashCode();
    }

    public String getMessage() {
        return message;
    }

    public Long getRubyId() {
        return rubyId;
    }

    public void setRubyId(Long rubyId) {
        this.rubyId = rubyId;
    }

    public String getSentDate() {
        return sentDate;
    }

    /**
     * Returns null when no sent date is stored; otherwise the date reformatted by formatDateTime.
     */
    public String getSentDate(String stringFormat) {
        if (sentDate != null) {
            return formatDateTime(sentDate, stringFormat);
        }

        return null;
    }

    @Override
    public String getStringId() {
        return this.id;
    }


    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }
}
