/*
 * Holds one attendance or calendar entry: a date with its absent flag, month, reason and descrp,
 * plus event fields eve_date, event_id, end_date and type. All fields are set and read through
 * plain accessors with no logic.
 */
package cyvodor.webschool.Pojo;

public class Attendance_pojo {
    private String date;
    /**
     * False until setAbsent runs; the getter is named getAbsent, not isAbsent.
     */
    private boolean absent;
    private String month;
    /**
     * The String fields are null until set, and none of them is derived from another.
     */
    private String reason;
    private String descrp;
    private String eve_date;
    private String event_id;
    private String end_date;
    private String type;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean getAbsent() {
        return absent;
    }

    public void setAbsent(boolean absent) {
        this.absent = absent;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDescrp() {
        return descrp;
    }

    public void setDescrp(String descrp) {
        this.descrp = descrp;
    }

    public String getEve_date() {
        return eve_date;
    }

    public void setEve_date(String eve_date) {
        this.eve_date = eve_date;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
