package zaldetia.packages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that edits the entries of the archived number list whose "referente" is 1; all other
 * entries pass through a save untouched. It closes by itself only after the server accepts the new
 * list, or through the negative button.
 */
public class ModificaReferentiDialog extends DialogFragment {

    final String LOGTAG = "ModificaReferenti";

    private LinearLayout container;
    /**
     * These four lists are parallel: index i in each belongs to the same on-screen row, so every
     * add and remove must touch all four the same way.
     */
    private ArrayList<EditText> nominativoEditTexts = new ArrayList<>();
    private ArrayList<EditText> numeroEditTexts = new ArrayList<>();
    private ArrayList<CheckBox> masterCheckBoxes = new ArrayList<>();
    private ArrayList<LinearLayout> itemLayouts = new ArrayList<>();
    /**
     * Full list as read from the archive, non-referenti included; replaced by the rebuilt list
     * when saving.
     */
    private JSONArray listaNumeri = new JSONArray();
    /**
     * Number of referenti present when the dialog opened; compared with the current row count to
     * decide whether saving is enabled.
     */
    private int initialCount = 0;
    private EditText pendingFocusEditText = null;
    private AlertDialog dialogInstance = null;
    private ScrollView scrollView = null;
    private VariabiliGlobali variabiliGlobali;

    private String intPrefix; // Prefisso internazionale, usato per inviare il numero di telefono del referente al server

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali(); // Ottieni l'istanza della classe VariabiliGlobali

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.modifica_referenti));

        // wrap container in ScrollView
        scrollView = new ScrollView(requireContext());
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // wrap the container in the ScrollView so the content can scroll
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16dp converted to pixels, e.g. density 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(pad, pad, pad, pad);
        scrollView.addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Prendi lista numeri dall'archivio
        listaNumeri = safeGetNumeriArray();

        // remember initial number of referenti
        initialCount = 0;

        // Only entries marked referente become rows, in archive order.
        for (int i = 0; i < listaNumeri.length(); i++) {
            try {
                JSONObject obj = listaNumeri.getJSONObject(i);
                if (obj.optInt("referente", 0) == 1) {
                    initialCount++;
                    // Every referente overwrites the prefix, so with several the last one read is
                    // saved for all rows; "+39" applies only when that entry lacks the key, and
                    // the field stays null if no referente was stored.
                    intPrefix = obj.optString("intPrefix", "+39"); // Prendi il prefisso internazionale tra quelli salvati
                    aggiungiReferente( obj.optString("nominativo", ""), // Se il nominativo non esiste, metti stringa vuota
                                        obj.optString("numero", ""), // Se il numero non esiste, metti stringa vuota
                                        obj.optInt("master", 0) == 1);
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }

        // bottone per aggiungere altro referente
        Button addBtn = new Button(requireContext());
        addBtn.setText(getString(R.string.add_referente));
        addBtn.setOnClickListener(v -> {
            aggiungiReferente("", "", false);
            // updatePositiveButtonState will be called from aggiungiReferente
        });

        // Disabilita o abilita il bottone "ADD" a seconda del valore di VariabiliGlobali.RefAggiungiEnabled
        addBtn.setVisibility(variabiliGlobali.RefAggiungiEnabled == 1 ? View.VISIBLE : View.GONE);

        // The add button must stay the last child, since aggiungiReferente inserts new rows just
        // above it.
        container.addView(addBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The ScrollView, not the container, is the dialog content, so a long list of rows
        // scrolls.
        builder.setView(scrollView);
        builder.setNegativeButton(getString(R.string.annulla), (dialog, which) -> dialog.dismiss());
        // We'll override positive button after creating the dialog to avoid auto-dismiss
        builder.setPositiveButton(getString(R.string.salva), null);

        AlertDialog dialog = builder.create();
        dialogInstance = dialog;
        // don't close on outside touch and prevent cancel (back) actions
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // keep keyboard hidden when dialog opens and resize the window for it
        if (dialog.getWindow() != null) {
            // onStart runs later and replaces this mode with SOFT_INPUT_STATE_HIDDEN.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // show listener to override positive button and update its state
        dialog.setOnShowListener(d -> {
            // getButton returns the button only once the dialog is shown, hence the listener is
            // replaced here. Replacing it also drops AlertDialog's auto-dismiss, so a failed
            // validation keeps the dialog open.
            Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            pos.setOnClickListener(v -> {
                // validate required fields before saving
                validaESalva(dialog);
            });

            // Log the items layouts count on show to verify initial state
            DebugLog.GetInstance().PrintLogD(LOGTAG, "onShow: itemLayouts=" + itemLayouts.size() + " initialCount=" + initialCount);

            // initial state depends on change relative to initial referenti count
            updatePositiveButtonState();
            // if there's a pending focus item, request focus and open keyboard
            if (pendingFocusEditText != null) {
                EditText et = pendingFocusEditText;
                pendingFocusEditText = null;
                // The EditText's parent is its row layout, used as the scroll target.
                openKeyboardFor(et, (View) et.getParent());
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // ensure the list can scroll independently of the keyboard
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Runs after onCreateDialog on every start and supersedes the mode set there. Clearing
            // FLAG_ALT_FOCUSABLE_IM matters when the dialog opened with no text field: AlertDialog
            // then sets that flag, and rows added later could not bring up the keyboard.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // allow the soft keyboard to interact with the dialog's inputs
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Builds one row (name, number, master checkbox, delete button), inserts it above the add
     * button and appends its views to the four parallel lists. Both strings empty marks a row
     * added by the user.
     */
    private void aggiungiReferente(String nominativo, String numero, boolean master) {
        LinearLayout layoutReferente = new LinearLayout(requireContext());
        layoutReferente.setOrientation(LinearLayout.VERTICAL);
        // 8dp vertical margin in pixels, e.g. density 3.0 gives 24 px.
        int dp8 = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp8, 0, dp8);
        layoutReferente.setLayoutParams(lp);

        TextView tvNome = new TextView(requireContext());
        tvNome.setText(getString(R.string.label_nominativo));
        layoutReferente.addView(tvNome);

        EditText etNome = new EditText(requireContext());
        etNome.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        etNome.setText(nominativo);
        etNome.setOnClickListener(v -> {
          // Mostra la tastiera virtuale quando si tocca sull'EditText corrispondente
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        layoutReferente.addView(etNome);

        TextView tvNum = new TextView(requireContext());
        tvNum.setText(getString(R.string.label_numero));
        layoutReferente.addView(tvNum);

        EditText etNum = new EditText(requireContext());
        etNum.setInputType(InputType.TYPE_CLASS_PHONE); //  Crea la tastiera virtuale numerica (compreso di simboli "*" e "#" bulitin)
        etNum.setText(numero);
        etNum.setOnClickListener(v -> {
            // Mostra la tastiera virtuale quando si tocca sull'EditText corrispondente
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        layoutReferente.addView(etNum);

        CheckBox cbMaster = new CheckBox(requireContext());
        cbMaster.setText(getString(R.string.enable_emergency_call));
        cbMaster.setChecked(master);
        // Disabilita o abilita la CheckBox a seconda del valore di VariabiliGlobali.RefMasterEnabled
        cbMaster.setVisibility(variabiliGlobali.RefMasterEnabled == 1 ? View.VISIBLE : View.GONE);
        layoutReferente.addView(cbMaster);

        // Bottone delete: permette la rimozione del referente (item)
        Button btnDelete = new Button(requireContext());
        btnDelete.setText(getString(R.string.delete));
        btnDelete.setOnClickListener(v -> rimuoviReferente(layoutReferente));
        // Disabilita o abilita il bottone "Delete" a seconda del valore di VariabiliGlobali.RefDeleteEnabled
        btnDelete.setVisibility(variabiliGlobali.RefDeleteEnabled == 1 ? View.VISIBLE : View.GONE);
        layoutReferente.addView(btnDelete);

        // Inserisci l'item (referente) dopo l'ultimo, prima del bottone per aggiungere
        int position = itemLayouts.size();
        container.addView(layoutReferente, position);

        nominativoEditTexts.add(etNome);
        numeroEditTexts.add(etNum);
        masterCheckBoxes.add(cbMaster);
        itemLayouts.add(layoutReferente);

        // If this item was added by user interaction (both fields empty) update positive button
        if (nominativo.isEmpty() && numero.isEmpty()) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "aggiungiReferente (user): itemLayouts=" + itemLayouts.size());
            // Before the dialog is shown the positive button does not exist yet; onShow sets its
            // initial state instead.
            if (dialogInstance != null && dialogInstance.isShowing()) {
                updatePositiveButtonState();
            }
        }
    }

    // Rimuove esattamente l'item passato (se presente) e tiene allineati gli array esterni
    private void rimuoviReferente(LinearLayout toRemove) {
        if (toRemove == null) return;
        // The position in itemLayouts is the index of the same row in the other three lists; a row
        // that is not found is ignored.
        int idx = itemLayouts.indexOf(toRemove);
        if (idx >= 0) {
            container.removeView(toRemove);
            itemLayouts.remove(idx);
            if (idx >= 0 && idx < nominativoEditTexts.size()) nominativoEditTexts.remove(idx);
            if (idx >= 0 && idx < numeroEditTexts.size()) numeroEditTexts.remove(idx);
            if (idx >= 0 && idx < masterCheckBoxes.size()) masterCheckBoxes.remove(idx);
            DebugLog.GetInstance().PrintLogD(LOGTAG, "rimuoviReferente: itemLayouts=" + itemLayouts.size());

            // If user removes items, refresh the positive button state
            if (dialogInstance != null && dialogInstance.isShowing()) updatePositiveButtonState();
        }
    }

    private void updatePositiveButtonState() {
        // Enable positive button when there's at least one item or the count changed.
        if (dialogInstance == null) return;
        Button pos = dialogInstance.getButton(AlertDialog.BUTTON_POSITIVE);
        if (pos == null) return;
        // Disabled only when there are no rows and there were none at open. Example: opened with 2
        // referenti, both deleted, size 0 differs from 2, so saving an empty referenti list is
        // allowed.
        boolean enable = itemLayouts.size() > 0 || (itemLayouts.size() != initialCount);
        pos.setEnabled(enable);
    }

    // validate required fields then save to server and archive; prevent dialog dismiss on error
    private boolean validaESalva(AlertDialog dialog) {
        // Every row is checked before anything is built; the first invalid row shows its toast and
        // nothing is sent. Fields are trimmed, so text made only of spaces counts as empty.
        for (int i = 0; i < nominativoEditTexts.size(); i++) {
            String nome = nominativoEditTexts.get(i).getText().toString().trim();
            String numero = numeroEditTexts.get(i).getText().toString().trim();
            if (nome.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.nominativo_empty), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (numero.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.no_empty), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Verifica se il numero è un numero di telefono
            if (!numero.matches("\\d+")) {
                Toast.makeText(requireContext(), getString(R.string.not_phone_number), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // validazione ok -> costruisci nuova listaNumeri mantenendo i non-referenti
        JSONArray nuovaLista = new JSONArray();
        for (int i = 0; i < listaNumeri.length(); i++) {
            try {
                JSONObject obj = listaNumeri.getJSONObject(i);
                // Entries without a "referente" key count as non-referenti and are kept.
                if (obj.optInt("referente", 0) != 1) {
                    nuovaLista.put(obj); // mantieni parametri non referenti
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }

        for (int i = 0; i < nominativoEditTexts.size(); i++) {
            String nome = nominativoEditTexts.get(i).getText().toString().trim();
            String numero = numeroEditTexts.get(i).getText().toString().trim();
            boolean master = masterCheckBoxes.get(i).isChecked();
            try {
                JSONObject obj = new JSONObject();
                obj.put("nominativo", nome);
                obj.put("numero", numero);
                obj.put("referente", 1);
                obj.put("master", master ? 1 : 0);
                obj.put("intPrefix", intPrefix); // Prefisso internazionale, usato per inviare il numero di telefono del referente al server
                nuovaLista.put(obj);
            } catch (JSONException e) { e.printStackTrace(); }
        }

        // sostituisci listaNumeri e invia al server
        listaNumeri = nuovaLista;
        // listaNumeri is replaced before the server answers. On failure the dialog stays open and
        // the archive is unchanged; a retry rebuilds the same list because the referenti are
        // filtered out again.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "validaESalva: saving listaNumeri length=" + listaNumeri.length());

        // The archive is written and the dialog closed only on a successful response.
        Server.getInstance().aggiornaReferenti(listaNumeri, new Server.WaitResponse() {
            @Override
            public void responseSuccess(String response) {
                // Archivia localmente
                Archivio.getInstance().salvaNumeri(listaNumeri);
                // close dialog
                dialog.dismiss();
            }

            @Override
            public void responseFailure(String response) {
              Toast.makeText(requireContext(), getString(R.string.save_error), Toast.LENGTH_SHORT).show();
            }
        });

        // true only means validation passed and the request was sent; the outcome arrives through
        // the callback.
        return true;
    }

    /**
     * Never returns null: a missing list or any exception while reading yields an empty array, and
     * the dialog opens with no rows.
     */
    private JSONArray safeGetNumeriArray() {
        JSONArray res = new JSONArray();
        try {
            JSONArray tmp = Archivio.getInstance().leggiNumeri();
            if (tmp != null) return tmp;
        } catch (Exception e) { e.printStackTrace(); }
        return res;
    }

    // Helper to request focus and show keyboard on given EditText and scroll it into view
    private void openKeyboardFor(EditText et, View itemLayout) {
        if (et == null) return;
        // Posted so focus and keyboard are requested after the current message, once the view is
        // in the window.
        et.post(() -> {
            try {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

                if (scrollView != null && itemLayout != null) {
                    // small delay to allow keyboard to appear before scrolling
                    scrollView.postDelayed(() -> {
                        try {
                            // getTop is measured inside the container, the ScrollView's only
                            // child, so it works as the scroll offset.
                            scrollView.smoothScrollTo(0, itemLayout.getTop());
                        } catch (Exception ignore) {}
                    }, 150);
                }
            } catch (Exception ignore) {}
        });
    }

}
