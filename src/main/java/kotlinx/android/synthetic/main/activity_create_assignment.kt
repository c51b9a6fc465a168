// Stands in for the Kotlin Android Extensions' generated accessors of this layout.
package kotlinx.android.synthetic.main.activity_create_assignment

/**
 * Every read repeats findViewById on this activity and caches nothing, so read it only after
 * setContentView has inflated a layout with this id.
 */
val android.app.Activity.date_picker: android.widget.TextView get() = findViewById(cyvodor.webschool.R.id.date_picker)
/**
 * The activity_fees package declares the same name, so a file importing both must choose one by
 * explicit import.
 */
val android.app.Activity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(cyvodor.webschool.R.id.toolbar)
val android.app.Activity.titleET: android.widget.EditText get() = findViewById(cyvodor.webschool.R.id.titleET)
val android.app.Activity.descrptn: android.widget.EditText get() = findViewById(cyvodor.webschool.R.id.descrptn)
val android.app.Activity.create: android.widget.Button get() = findViewById(cyvodor.webschool.R.id.create)
/**
 * course, batch and sub_list are read as Spinner; a view of another class under these ids throws
 * ClassCastException when read.
 */
val android.app.Activity.course: android.widget.Spinner get() = findViewById(cyvodor.webschool.R.id.course)
val android.app.Activity.batch: android.widget.Spinner get() = findViewById(cyvodor.webschool.R.id.batch)
val android.app.Activity.sub_list: android.widget.Spinner get() = findViewById(cyvodor.webschool.R.id.sub_list)
val android.app.Activity.attachmentCard: androidx.cardview.widget.CardView get() = findViewById(cyvodor.webschool.R.id.attachmentCard)
val android.app.Activity.fileNameTV: android.widget.TextView get() = findViewById(cyvodor.webschool.R.id.fileNameTV)
