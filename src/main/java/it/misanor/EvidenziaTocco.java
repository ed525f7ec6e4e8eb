/*
 * Wraps one drawable in a single-layer LayerDrawable and dims it by alpha to match the view state:
 * 50 while enabled and pressed, the disabled alpha when not enabled, and fully opaque otherwise.
 * Because isStateful returns true, the framework passes state changes to onStateChange.
 */
package it.misanor;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import it.zaldetia.gesiccontroller.log.DebugLog;

// drawable per evidenziare i pulsanti toccati
public class EvidenziaTocco extends LayerDrawable {

    final String LOG="EVIDENZIA_TOCCO";

    // color filter for pressed state
    protected ColorFilter _pressedFilter = new LightingColorFilter(0xFFCCCCCC, 0x00000001);

    // alpha value for disabled state
    protected int _disabledAlpha = 100;

    public EvidenziaTocco(Drawable d) {
        super(new Drawable[] { d });
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;

        for (int state : states)
        {
            if (state == android.R.attr.state_enabled)
                enabled = true;
            else if (state == android.R.attr.state_pressed)
                pressed = true;
        }

        // Mutating first keeps these alpha changes from spreading to other drawables that share
        // the same constant state.
        mutate();
        // Example: {enabled, pressed} gives alpha 50. {pressed} alone fails the enabled test, so
        // the disabled alpha of 100 wins over the press.
        if (enabled && pressed)
        {
            DebugLog.GetInstance().PrintLogD(LOG,"bottonetoccato");
            setColorFilter(null);
            setAlpha(50);
        }
        else if (!enabled)
        {
            setColorFilter(null);
            setAlpha(_disabledAlpha);
        }
        else
        {
            setColorFilter(null);
            setAlpha(255);
        }

        invalidateSelf();
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
