/*
 * Holds one paid invoice: number, date, int amount, payment mode and a url that FeesInvoices opens
 * on tap.
 */
package cyvodor.webschool.Pojo;

public class Invoice_Pojo {
    private String invoice;
    private String date;
    /**
     * An int, 0 until set; FeesInvoices writes it after the currency symbol and a space.
     */
    private int amount;
    private String modeofpay;
    private String url;

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getModeofpay() {
        return modeofpay;
    }

    public void setModeofpay(String modeofpay) {
        this.modeofpay = modeofpay;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
