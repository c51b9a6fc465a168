/*
 * Holds one assignment's title, descrp, date, subj_code, link and filename, each a String set and
 * read through plain accessors. There is no logic or checking, and each field is null until its
 * setter runs.
 */
package cyvodor.webschool.Pojo;

/**
 * Any value, null included, is stored as given.
 */
public class Assignmnt_Pojo {
    private String title;
    private String descrp;
    private String date;
    private String subj_code;
    private String link;
    private String filename;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescrp() {
        return descrp;
    }

    public void setDescrp(String descrp) {
        this.descrp = descrp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSubj_code() {
        return subj_code;
    }

    public void setSubj_code(String subj_code) {
        this.subj_code = subj_code;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
