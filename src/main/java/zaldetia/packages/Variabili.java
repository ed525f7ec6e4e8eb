/*
 * Singleton over a SharedPreferences file named "Variabili" that stores and reads string, boolean
 * and int values by key, committing each write synchronously.
 */
package zaldetia.packages;

import android.content.Context;
import android.content.SharedPreferences;

public class Variabili
{
    private static Variabili instance;
    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    private static Context contesto;

    /**
     * The context is used only on the first call; later calls ignore act and return the same
     * instance, so getInstance must run before any setter or getter.
     */
    public static Variabili getInstance(Context act)
	{
        if(instance==null)
		{
            instance=new Variabili();
            contesto= act;
            settings= contesto.getSharedPreferences("Variabili", 0);
            editor=settings.edit();
        }
        return instance;
    }

    public void SetValore(String var, String valore)
	{
        editor.putString(var, valore);
        editor.commit();
    }

    public void SetValore(String var, boolean valore)
	{
        editor.putBoolean(var, valore);
        editor.commit();
    }

    public void SetValore(String var, int valore)
	{
        editor.putInt(var, valore);
        editor.commit();
    }

    public String GetValore(String var, String valore_default)
	{
        // Returns valore_default when the key is absent; a key stored with another type makes
        // SharedPreferences throw ClassCastException.
        return settings.getString(var, valore_default);
    }

    public boolean GetValore(String var, boolean valore_default)
	{
        return settings.getBoolean(var, valore_default);
    }

    public int GetValore(String var, int valore_default)
	{
        return settings.getInt(var, valore_default);
    }
}
