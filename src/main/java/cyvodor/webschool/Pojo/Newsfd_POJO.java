/*
 * Holds one news item's id, title, descrp, img_url and date as Strings, each null until set.
 * Accessors store and return values as given, with no logic.
 */
package cyvodor.webschool.Pojo;

public class Newsfd_POJO {
    private String id;
    private String title;
    private String descrp;
    private String img_url;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
