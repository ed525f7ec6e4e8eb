/*
 * Builds a dialog with no title bar that the user can cancel, puts the given text in it and shows
 * it as soon as it is constructed. Any RuntimeException during setup is printed instead of thrown.
 */
package zaldetia.packages;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

public class Attesa  extends Dialog {

	public Attesa(Context context, String testo) {
		super(context);
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.attesa);
			setCancelable(true);

			TextView textdialog = (TextView) findViewById(R.id.txtdialogtext);
			textdialog.setText(testo);

			show();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}
}
