package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

/**
 * View helpers, the form validators, and the formats of amounts, dates and times.
 */
public class UiUtils {

    /** What a validator in quiet mode returns for an invalid field. */
    private static final String INVALID = "-1";

    /**
     * A field failed its validation; its error text is set.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }

    /**
     * A copy of the drawable tinted with the colour.
     */
    public static Drawable getTintedDrawable(Context context, Resources resources, @DrawableRes int drawableId, @ColorRes int colorId) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        return drawable;
    }

    /**
     * A mobile number of 10 to 15 digits, with an optional leading "+" and spaces, e.g.
     * "07700 900123" or "+44 7700 900123"; returned without spaces.
     */
    public static String getValidMobileNumber(View root, @IdRes int id, String errorText, boolean quiet) throws ValidationException {
        String number = getText(root, id).replace(" ", "");
        return validated(root, id, number, number.matches("\\+?\\d{10,15}"), errorText, quiet);
    }

    /**
     * A name with at least two letters, trimmed.
     */
    public static String getValidName(View root, @IdRes int id, String errorText, boolean quiet) throws ValidationException {
        String name = getText(root, id).trim();
        int letters = 0;
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetter(name.charAt(i))) {
                letters++;
            }
        }
        return validated(root, id, name, letters >= 2, errorText, quiet);
    }

    /**
     * An email address, trimmed; "" when empty and not required.
     */
    public static String getValidEmail(View root, @IdRes int id, String errorText, boolean required, boolean quiet) throws ValidationException {
        String email = getText(root, id).trim();
        if (email.isEmpty() && !required) {
            return "";
        }
        return validated(root, id, email, Patterns.EMAIL_ADDRESS.matcher(email).matches(), errorText, quiet);
    }

    /**
     * The value when valid; else "-1" in quiet mode, otherwise the field shows the error and
     * ValidationException is thrown.
     */
    private static String validated(View root, int id, String value, boolean valid, String errorText, boolean quiet) throws ValidationException {
        if (valid) {
            return value;
        }
        if (quiet) {
            return INVALID;
        }
        ((EditText) root.findViewById(id)).setError(errorText);
        throw new ValidationException(errorText);
    }

    public static void setViewEnabled(View root, @IdRes int id, boolean enabled) {
        root.findViewById(id).setEnabled(enabled);
    }

    public static void setText(View root, @IdRes int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static String getText(View root, @IdRes int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A date and time for display, e.g. "Tue 05 Mar 2024, 18:30".
     */
    public static String convertDate(long millis, Context context) {
        return new SimpleDateFormat("EEE dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The server's time format, e.g. "2024-03-05 18:30:00".
     */
    public static String convertTimeToString(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }

    /**
     * The amount with the currency symbol and two decimals, e.g. "£12.50".
     */
    public static String formatAmount(double amount) {
        return AmberApp.getInstance().getString(R.string.currency_symbol) + String.format(Locale.UK, "%.2f", amount);
    }

    public static int dipToPixels(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void showSoftKeyboard(View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Gives the toolbar's up (navigation) button the id R.id.toolbar_back_arrow, so it can be found.
     */
    public static void setBackArrowId(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.setId(R.id.toolbar_back_arrow);
            }
        }
    }
}
