/*
 * Shows warning dialogs that all use the same title. Each public method with no arguments picks
 * one message string resource and passes it, with the title resource, to avvisoGenericoIstanza.
 * That method builds and shows an AlertDialog with a single OK button. Callers create one instance
 * per screen and call the method that matches the error.
 */
package zaldetia.packages;

import android.app.AlertDialog;
import android.content.Context;

public class Avvisi
 {

	/**
	 * Used both to resolve the string resources and as the parent for every AlertDialog, so it
	 * must be a context that can show windows.
	 */
	Context contesto;

	public Avvisi(Context contesto){
		this.contesto=contesto;
	}

	/**
	 * Each of these methods reads the title resource and its own message resource at call time, so
	 * the text follows the current locale.
	 */
	public void CampiVuoti() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso),contesto.getString(R.string.campivuoti)
		);
	}

	public void CampoTelefonoVuoto(){
		avvisoGenericoIstanza
		(
			contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.telefonovuoto)
		);
	}

	public void NumeroTelefonoErrato() {
		avvisoGenericoIstanza
				(
					contesto.getString(R.string.titoloAvviso),contesto.getString(R.string.telefonoerrato)
				);
	}

	public void NoServer() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.erroreserver)
		);
	}

	public void UtenteNonEsistente(){
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.nonesistente)
		);
	}

	public void TelefonoNonEsistente() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.numerononesistente)
		);
	}

	public void TelefonoMultiplo() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.numeromultiplo)
		);
	}

	public void ErroreInvioSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.erroreinviosms)
		);
	}

	public void ErroreRicezioneSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.errorericezionesms)
		);
	}

	public void ErroreTimeoutSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.erroretimeoutsms)
		);
	}

	public void PinExpiredtSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.pinexpiredsms)
		);
	}

	public void PinNotFoundSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.pinnotfoundsms)
		);
	}

	public void PinNotParsedSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.pinnotparsedsms)
		);
	}

	public void HashCodeInvalidSMS() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso), contesto.getString(R.string.errorehashcodesms)
		);
	}

	/**
	 * Also public, so callers can show any title and message pair. A RuntimeException from
	 * building or showing the dialog is printed and not thrown, so a failed warning never breaks
	 * the caller's flow.
	 */
	public void avvisoGenericoIstanza(String TitoloDialogo,String messaggio)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(contesto);
			builder.setTitle(TitoloDialogo);
			builder.setMessage(messaggio);
			// The OK handler does nothing; the default button behaviour closes the dialog.
			builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                //ok
            });

			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	public void NumeroInseritoNonCorretto() {
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso),contesto.getString(R.string.erroreformatocellulare)
		);
	}

	public void SuperatoLimiteTentativi(){
		avvisoGenericoIstanza
		(
				contesto.getString(R.string.titoloAvviso),contesto.getString(R.string.erroremaxtentativi)
		);
	}
}
