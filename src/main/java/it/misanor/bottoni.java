/*
 * Button that wraps any background passed to setBackgroundDrawable in EvidenziaTocco, so that
 * background dims when the button is pressed or disabled. When the button is inflated from XML, it
 * also loads a typeface from the assets fonts folder. All three constructors go through init, and
 * the code-only constructor passes null, which skips attribute reading.
 */
package it.misanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import zaldetia.packages.R;

import it.zaldetia.gesiccontroller.log.DebugLog;

public class bottoni extends AppCompatButton {

    final String LOG="BOTTONI";

    public bottoni(Context context) {
        super(context);

        init(null);
    }

    public bottoni(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public bottoni(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Every non-null background set through this path is wrapped, so pressed and disabled dimming
        // applies to any drawable given to the button.
        super.setBackgroundDrawable(d == null ? null : new EvidenziaTocco(d));
    }

    /**
     * With no attributes nothing happens, and a missing font attribute leaves the default typeface
     * in place.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = getContext().obtainStyledAttributes(attrs, R.styleable.bottoni);
                // The font name is read by raw index 1 of the bottoni styleable. A value of
                // "x.ttf" becomes the asset path "fonts/x.ttf".
                String fontName = a.getString(1);
                DebugLog.GetInstance().PrintLogD(LOG,"font "+fontName);
                if (fontName != null) {
                    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                    setTypeface(myTypeface);
                }
            } catch (RuntimeException e) {
                // A RuntimeException, such as one for a font name with no matching asset, is only
                // printed, and the button keeps its current typeface.
                e.printStackTrace();
            } finally {
                // Recycling in finally returns the TypedArray even when loading the font throws.
                if (a != null){
                    a.recycle();
                }
            }
        }
    }
}
