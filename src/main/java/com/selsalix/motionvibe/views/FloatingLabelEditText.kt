/*
 * A vertical layout built in code, with the label TextView first and then the EditText at full
 * width. text and error read and write the inner EditText.
 */
package com.selsalix.motionvibe.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** A text field with its label (android:hint) above it; android:inputType goes to the field. */
class FloatingLabelEditText(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val editText = EditText(context)

    init {
        orientation = VERTICAL
        // Indexes 0 and 1 below follow this array's order: hint for the label, inputType for the
        // field, with plain text when inputType is absent.
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint, android.R.attr.inputType))
        addView(TextView(context).apply { text = attributes.getText(0) })
        editText.inputType = attributes.getInt(1, InputType.TYPE_CLASS_TEXT)
        // The array is recycled only after both values are read; reading from it afterwards is not
        // allowed.
        attributes.recycle()
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var text: String
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    var error: CharSequence?
        get() = editText.error
        set(value) = editText.setError(value)
}
