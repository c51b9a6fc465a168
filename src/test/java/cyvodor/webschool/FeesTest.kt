/*
 * Drives the guardian's fees screen under Robolectric: choosing a term in the opening dialog, the
 * fee rows with their totals and check boxes, the invoices tab, and online payment through the
 * payment screen. openFees returns the activity controller, so a test can pause the fees screen
 * while the payment screen is in front and resume it to reload. Fee rows are told from header rows
 * by their check box and found by the month name they start with. The gateway's answer is unpaid
 * unless a test switches it with SchoolServer.setGatewayPaid before paying.
 */
package cyvodor.webschool

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Activity.FeesActivity
import cyvodor.webschool.utils.PaymentRequestActivity
import cyvodor.webschool.utils.PreferenceUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import school.SchoolServer

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Fees, invoices and online payment, through the app's screens. */
class FeesTest : AppTestBase() {
    /**
     * Joins the text of every TextView below v with spaces; leaves that are not TextViews add
     * empty pieces.
     */
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""

    /**
     * Full English month name of today shifted by days; rows are found by the month they start
     * with, so -60 gives the month of the paid row.
     */
    private fun month(days: Long) = LocalDate.now().plusDays(days).month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)

    /** The guardian opens Fees from the home screen; the controller lets the test leave and come back. */
    private fun openFees(): ActivityController<FeesActivity> {
        val home = login("parent1", "parent123")
        home.findViewById<View>(R.id.feesCV).performClick()
        return Robolectric.buildActivity(FeesActivity::class.java, started(home)).setup()
    }

    private fun termDialog(): Dialog {
        // The latest dialog counts only once it is showing and holds the term spinner.
        idleUntil("the term dialog") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.term_list) != null } == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun pickTerm(fees: Activity, position: Int) {
        val dialog = termDialog()
        dialog.findViewById<Spinner>(R.id.term_list).setSelection(position)
        // An always-true condition that only gives the looper one pass, so the spinner's selection
        // is handled before change is pressed.
        idleUntil("the term choice") { true }
        dialog.findViewById<Button>(R.id.change).performClick()
        // Done once rows exist and the dialog has closed.
        idleUntil("the fee rows") { fees.findViewById<LinearLayout>(R.id.fee_list)?.let { it.childCount > 0 && !dialog.isShowing } == true }
    }

    /** The fee rows (not the headers) of the shown list, as views. */
    private fun rows(fees: Activity): List<View> = fees.findViewById<LinearLayout>(R.id.fee_list)
        .let { l -> (0 until l.childCount).map { l.getChildAt(it) }.filter { it.findViewById<View>(R.id.fee_check) != null } }

    /**
     * The first fee row whose text starts with title; throws when none does.
     */
    private fun row(fees: Activity, title: String) = rows(fees).first { texts(it).startsWith(title) }

    /**
     * Selects the second tab, waits for the invoice list to exist and returns its joined text.
     */
    private fun invoices(fees: Activity): String {
        fees.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idleUntil("the invoices") { fees.findViewById<View>(R.id.invoice_list) != null }
        return texts(fees.findViewById(R.id.invoice_list))
    }

    /** Pay now for the selected rows; returns the payment screen after checking what it shows. */
    private fun payNow(fees: Activity): Activity {
        val pay = fees.findViewById<Button>(R.id.payNow)
        idleUntil("the pay button") { pay.visibility == View.VISIBLE }
        pay.performClick()
        val payment = follow(fees)
        assertTrue(payment is PaymentRequestActivity)
        assertTrue(payment.intent.getStringExtra("order_id")!!.startsWith("10A"))
        assertEquals("950.00", payment.intent.getStringExtra("amount"))
        assertEquals("Amount: $ 950.00", texts(payment.findViewById(R.id.pay_amount)))
        assertTrue(texts(payment.findViewById(R.id.order_id)).startsWith("Order id: 10A"))
        payment.findViewById<Button>(R.id.pay).performClick()
        return payment
    }

    @Test
    fun termDialogAsksForATermAndCloseLeaves() {
        val fees = openFees().get()
        val dialog = termDialog()
        // Pressing change with no term chosen gives the select-fee toast and keeps the dialog
        // open; close finishes the whole screen.
        dialog.findViewById<Button>(R.id.change).performClick()
        assertEquals(fees.getString(R.string.select_fee), latestToast())
        dialog.findViewById<View>(R.id.close).performClick()
        assertTrue(fees.isFinishing)
    }

    @Test
    fun rowsTotalsSelectionAndInvoices() {
        val fees = openFees().get()
        pickTerm(fees, 1)
        assertEquals("Term 1", texts(fees.findViewById(R.id.term_name)))
        val list = texts(fees.findViewById(R.id.fee_list))
        assertTrue(list, list.startsWith("Tuition") && list.contains("Sports"))
        assertEquals(3, rows(fees).size)
        // The total is the unpaid sum: the overdue 950 plus sports 300 gives 1250, and the paid
        // row is left out.
        assertEquals("$ 1250.00", texts(fees.findViewById(R.id.amount)))

        val paid = row(fees, month(-60))
        assertTrue(texts(paid), texts(paid).contains("$ 950.0") && texts(paid).contains("Paid on"))
        // A paid row has nothing to select, so its check box is invisible.
        assertEquals(View.INVISIBLE, paid.findViewById<View>(R.id.fee_check).visibility)
        val overdue = row(fees, month(-20))
        val red = ContextCompat.getColor(fees, R.color.absent)
        // A row past its due date shows Unpaid in the absent colour and starts checked.
        assertTrue(texts(overdue), texts(overdue).contains("$ 950.0 Due date") && texts(overdue).contains("Unpaid"))
        assertEquals(red, overdue.findViewById<TextView>(R.id.fee_pay).currentTextColor)
        assertTrue(overdue.findViewById<CheckBox>(R.id.fee_check).isChecked)
        val sports = rows(fees).last()
        assertTrue(texts(sports).contains("$ 300.0"))
        // Sports is unpaid but not overdue, so its text is not red.
        assertFalse(red == sports.findViewById<TextView>(R.id.fee_pay).currentTextColor)

        val selected = fees.findViewById<TextView>(R.id.selectedAmount)
        // The selected amount starts at the overdue row alone (950); adding sports gives 1250, and
        // unchecking both gives 0.00.
        assertEquals("$ 950.00", selected.text.toString())
        val check = sports.findViewById<CheckBox>(R.id.fee_check)
        assertFalse(check.isChecked)
        check.performClick()
        assertEquals("$ 1250.00", selected.text.toString())
        check.performClick()
        assertEquals("$ 950.00", selected.text.toString())
        overdue.findViewById<CheckBox>(R.id.fee_check).performClick()
        assertEquals("$ 0.00", selected.text.toString())
        idleUntil("the pay button") { fees.findViewById<View>(R.id.payNow).visibility == View.VISIBLE }
        // With nothing selected, pay now must open no new dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        fees.findViewById<Button>(R.id.payNow).performClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        val inv = invoices(fees)
        assertTrue(inv, inv.contains("INV-1001") && inv.contains("$ 950") && inv.contains("Cash"))

        fees.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        fees.findViewById<Button>(R.id.term_change).performClick()
        // change reopens the term dialog, and term 2 lists different fees.
        pickTerm(fees, 2)
        idleUntil("term 2") { texts(fees.findViewById(R.id.term_name)) == "Term 2" }
        assertTrue(texts(fees.findViewById(R.id.fee_list)).contains("Transport"))
    }

    @Test
    fun frenchKeepsEveryRowAndADotInTheAmount() {
        // Sets French before the screen opens: all three rows must still show, and the amount must
        // keep a dot as its decimal mark.
        PreferenceUtils.setLanguage(RuntimeEnvironment.getApplication(), "fr")
        val fees = openFees().get()
        pickTerm(fees, 1)
        assertEquals(3, rows(fees).size)
        assertEquals("$ 950.00", fees.findViewById<TextView>(R.id.selectedAmount).text.toString())
    }

    @Test
    fun payIsRefusedAsUnpaid() {
        val fees = openFees().get()
        pickTerm(fees, 1)
        val payment = payNow(fees)
        val status = payment.findViewById<TextView>(R.id.pay_status)
        idleUntil("the gateway's answer") { status.text.isNotEmpty() }
        // The gateway answers unpaid by default, so the screen shows the status and stays open.
        assertEquals("Payment status: unpaid - Payment not completed", status.text.toString())
        assertFalse(payment.isFinishing)
    }

    @Test
    fun payAcceptedMarksRowsPaidAndAddsInvoice() {
        val controller = openFees()
        val fees = controller.get()
        pickTerm(fees, 1)
        // Makes the gateway answer paid for this payment.
        SchoolServer.setGatewayPaid(true)
        // Paused because the payment screen comes to the front; resume then makes the fees screen
        // load again.
        controller.pause()
        val payment = payNow(fees)
        idleUntil("the payment") { payment.isFinishing }
        controller.resume()
        // After paying, the earlier paid row and the overdue row both show Paid on, and only
        // sports (300) stays in the total.
        idleUntil("the reloaded rows") { rows(fees).count { texts(it).contains("Paid on") } == 2 }
        assertEquals("$ 300.00", texts(fees.findViewById(R.id.amount)))
        // Online payment adds a new invoice next to the earlier cash one.
        idleUntil("the new invoice") { invoices(fees).let { it.contains("INV-1003") && it.contains("Online") && it.contains("INV-1001") } }
    }
}
