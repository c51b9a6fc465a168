/*
 * Holds one library book's details. LibraryList builds each row from book_name, isbn, issu_date,
 * req_date, due_date and b_status.
 */
package cyvodor.webschool.Pojo;

public class Details_POJO {
    private String book_name;
    private String isbn;
    /**
     * LibraryList leaves out a date that is null or empty.
     */
    private String issu_date;
    private String req_date;
    private String due_date;
    private String b_status;
    /**
     * LibraryList does not read status; it shows b_status.
     */
    private String status;

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getIssu_date() {
        return issu_date;
    }

    public void setIssu_date(String issu_date) {
        this.issu_date = issu_date;
    }

    public String getReq_date() {
        return req_date;
    }

    public void setReq_date(String req_date) {
        this.req_date = req_date;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public String getB_status() {
        return b_status;
    }

    public void setB_status(String b_status) {
        this.b_status = b_status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
