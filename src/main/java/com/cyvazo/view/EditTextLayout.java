/*
 * A vertical compound field that inflates row_inputlayout into itself, holding a title, a
 * TextInputLayout with its EditText, a mandatory marker and an error label. XML attributes read
 * once in init pick the input type, length cap, border and password toggle. isValid checks the
 * text for the chosen mode, writes any message into the error label and recolors the border. A
 * text watcher clears that label on each edit. Both paths treat an empty error label as the valid
 * state.
 */
package com.cyvazo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvazo.R;
import com.cyvazo.utils.UtilsKt;

public class EditTextLayout extends LinearLayout {

    public EditText edittext;
    private TextInputLayout textInputLayout;
    private TextView labelview;
    private TextView errortext;

    private boolean isPhone;
    private boolean isPassword;
    private boolean isEmail;
    private boolean isEnabled;
    private boolean isempty;
    private  boolean iszipcode;
    private  boolean isMandatory;
    private  boolean isBorderVisible;

    /**
     * isValid's default mode passes only texts longer than this, so the default of 2 needs at
     * least three characters. setMaxLength sets it to one below the cap.
     */
    public int MINLENGTH = 2;

    /**
     * Only init reads this, and it runs during construction, so it always sees the empty string;
     * getText reads the EditText instead.
     */
    private String text = "";
    /**
     * Holds the message shown for an empty mandatory field, an empty zipcode and a too-short
     * default-mode text. It is null when the hintError attribute is absent.
     */
    private String error = "";

    public OnStateChangedListener onStateChangedListener;
    public interface OnStateChangedListener {
        void onStateChange(boolean enable);
    }

    public EditTextLayout(Context context) {
        super(context);
        init(context, null);
    }

    public EditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public String getText() {
        return edittext.getText().toString();
    }

    public void setText(String text) {
        this.text = text;
        edittext.setText(text);
    }

    private void init(Context context, AttributeSet attrs) {

        // attribute indices within R.styleable.EditTextLayout
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextLayout, 0, 0);
        String hintText = a.getString(R.styleable.EditTextLayout_hint);
        String titleText = a.getString(R.styleable.EditTextLayout_titleText);
        error = a.getString(R.styleable.EditTextLayout_hintError);

        isPhone = a.getBoolean(R.styleable.EditTextLayout_isPhone, false);
        isPassword = a.getBoolean(R.styleable.EditTextLayout_isPassword, false);
        isEmail = a.getBoolean(R.styleable.EditTextLayout_isEmail, false);
        isEnabled = a.getBoolean(R.styleable.EditTextLayout_isEnabled, true);
        isempty = a.getBoolean(R.styleable.EditTextLayout_isEmpty, false);
        iszipcode = a.getBoolean(R.styleable.EditTextLayout_isZipcode, false);
        isMandatory = a.getBoolean(R.styleable.EditTextLayout_isMandatory, false);
        isBorderVisible = a.getBoolean(R.styleable.EditTextLayout_isBorderVisible, false);
        a.recycle();

        setOrientation(VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated layout a child of this LinearLayout, and the
        // returned view is this layout itself, which the lookups below search.
        View view = layoutInflater.inflate(R.layout.row_inputlayout, this, true);

        labelview = view.findViewById(R.id.row_inputlayout_title);
        labelview.setText(titleText);

        textInputLayout = view.findViewById(R.id.row_inputlayout_text_input_layout);

        edittext = view.findViewById(R.id.row_inputlayout_text_input_edittext);
        edittext.setHint(hintText);
        // Flags are checked in the order email, password, phone, zipcode, and the first that is
        // set wins. For example, isEmail together with isPhone gives an email keyboard.
        edittext.setInputType(isEmail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : isPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : isPhone ? InputType.TYPE_CLASS_PHONE : iszipcode ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        edittext.setEnabled(isEnabled);
        edittext.setText(text);

        TextView mandatoryTv = view.findViewById(R.id.tv_mandatory);
        if(isMandatory)
            mandatoryTv.setVisibility(View.VISIBLE);

        if(iszipcode)
            setMaxLength(6);

        if (isBorderVisible)
            textInputLayout.setBackgroundResource(R.drawable.edittext_state_grey_light_dark);

        textInputLayout.setPasswordVisibilityToggleEnabled(isPassword);
        // Password fields drop the top and bottom padding while keeping the 14dp sides.
        textInputLayout.setPadding((int) context.getResources().getDimension(R.dimen._14dp),
                isPassword ? 0 : (int) context.getResources().getDimension(R.dimen._14dp),
                (int) context.getResources().getDimension(R.dimen._14dp),
                isPassword ? 0 : (int) context.getResources().getDimension(R.dimen._14dp));

        errortext = view.findViewById(R.id.row_inputlayout_error);
        errortext.setText("");

        // The watcher is attached only here, so a message set later through setErrorText never
        // adds it.
        if( (error != null && error.length() > 0) || isBorderVisible)
            edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    errortext.setText("");
                    if (!isBorderVisible) {
                        textInputLayout.setBackgroundResource(R.drawable.edittext_state);
                        // Because the label was just emptied, the listener is always told true
                        // here. Only fields without a visible border notify it, and a new error
                        // appears only when isValid runs again.
                        if (onStateChangedListener != null)
                            onStateChangedListener.onStateChange(errortext.length() == 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
    }

    public void setStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        edittext.setOnEditorActionListener(listener);
    }

    /**
     * Changes only the message that isValid uses later. setError, by contrast, shows text at once
     * without touching the border.
     */
    public void setErrorText(String error) {
        this.error = error;
    }

    public void setError(String error) {
        errortext.setText(error);
    }

    public void setHintText(String hintText) {
        edittext.setHint(hintText);
    }

    /**
     * Only email, password and phone are recognised; any other string, including zipcode, gives
     * plain text. A null argument makes the string switch throw NullPointerException.
     */
    public void setInputType(String Inputtype) {
        int inputType;
        switch (Inputtype) {
            case "email":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case "password":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case "phone":
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
        }

        edittext.setInputType(inputType);
    }

    public void setTitleText(String titleText) {
        labelview.setText(titleText);
    }

    public void setMaxLength(int inputlength) {
        // For example, a cap of 6 sets MINLENGTH to 5, so default-mode validation then needs
        // exactly six characters. The new filter array replaces any filters already on the
        // EditText.
        MINLENGTH = inputlength-1;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(inputlength);
        edittext.setFilters(FilterArray);
    }

    public boolean isEmpty() {
        return edittext.length() == 0;
    }

    public boolean isNotEmpty() {
        return edittext.length() > 0;
    }

    public boolean isValid() {
        // Checks run unless the isempty flag is set and the field is empty. In that case the label
        // keeps its previous text, and that text decides the result.
        if (!isempty || edittext.getText().length() > 0) {

            // Only the first matching mode is checked, in the order mandatory, password, email,
            // phone, zipcode, default. The password, email, phone and default modes accept an
            // empty field, and passwords pass at six or more characters.
            if (isMandatory && edittext.getText().length() == 0) {
                errortext.setText(error);
            } else if (isPassword) {
                errortext.setText(edittext.getText().length() == 0 ? "" : edittext.getText().length() > 5 ? "" : getResources().getString(R.string.invalid_password));
            } else if (isEmail) {
                errortext.setText(edittext.getText().length() == 0 ? "" : UtilsKt.isEmailValid(edittext.getText().toString()) ? "" : getResources().getString(R.string.invalid_email));
            } else if (isPhone) {
                errortext.setText(edittext.getText().length() == 0 ? "" : UtilsKt.isMobileValid(edittext.getText().toString())  ? "" : getResources().getString(R.string.invalid_mobile));
            } else if (iszipcode) {
                // Trims spaces first. An empty zipcode shows the hintError message, exactly six
                // characters passes, and any other length shows invalid_zipcode.
                errortext.setText(edittext.getText().toString().trim().length() == 0 ? error : edittext.getText().toString().trim().length() == 6 ? "" : getResources().getString(R.string.invalid_zipcode));
            } else {
                // With MINLENGTH at 2, "ab" shows the error and "abc" passes.
                errortext.setText(edittext.getText().length() == 0 ? "" : edittext.getText().length() > MINLENGTH ? "" : error);
            }
            // Bordered fields keep their grey border; others switch between the normal and the
            // error drawable.
            if (!isBorderVisible)
                textInputLayout.setBackgroundResource(errortext.length() == 0 ? R.drawable.edittext_state : R.drawable.edittext_state_error);
        }
        if(errortext.length() > 0){
            edittext.requestFocus();
        }
        // Validity is read from the label rather than from the checks above, so an error set
        // earlier through setError also fails the field and pulls focus to it.
        return errortext.length() == 0;

    }

    public void requestFocusText() {
        edittext.requestFocus();
    }
}
