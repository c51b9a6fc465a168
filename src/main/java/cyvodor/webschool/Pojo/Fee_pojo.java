/*
 * Holds one fee row for FeesAll. title, amount, date and pay are shown as text; amt, fine and
 * discount are the numbers summed for payment; checked follows the row's checkbox; paid and
 * expired choose colours. paymentmandatory and status are stored but FeesAll does not read them.
 */
package cyvodor.webschool.Pojo;

public class Fee_pojo {
    private String title;
    /**
     * Display text only. The total is taken from amt, fine and discount, and nothing here keeps
     * amount in step with them.
     */
    private String amount;
    private String date;
    /**
     * FeesAll adds amt + fine - discount for a ticked, unpaid row; all three start at 0.
     */
    private float amt;
    private float fine;
    private float discount;
    private String paymentmandatory;
    /**
     * Changed by FeesAll's checkbox listener, so the same object carries the tick from one view
     * build to the next.
     */
    private boolean checked;
    private String status;
    private String pay;
    /**
     * A paid row hides its checkbox and is left out of the total even if checked is true.
     */
    private boolean paid;
    private boolean expired;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getAmt() {
        return amt;
    }

    public void setAmt(float amt) {
        this.amt = amt;
    }

    public float getFine() {
        return fine;
    }

    public void setFine(float fine) {
        this.fine = fine;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public String getPaymentmandatory() {
        return paymentmandatory;
    }

    public void setPaymentmandatory(String paymentmandatory) {
        this.paymentmandatory = paymentmandatory;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPay() {
        return pay;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public boolean getPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean getExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
