/*
 * Pairs a date string with an absent flag, which is false until setAbsent runs.
 */
package cyvodor.webschool.Pojo;

public class Date_pojo {
    private String date;
    private boolean absent;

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
}
