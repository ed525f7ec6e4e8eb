/*
 * Holds one piece of equipment: a numeric id, a display name, a required flag fixed at
 * construction, and a selected flag that starts false and callers can toggle.
 */
package it.zaldetia.gesiccontroller;

public class Equipaggiamento {
    private String nome;
    private int id_equip;
    private boolean required;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public int getIdEquip() {
        return id_equip;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    private boolean isSelected=false;

    public Equipaggiamento(int id_equip,String nome, int required)
    {
        this.nome=nome;
        this.id_equip=id_equip;
        // The integer code maps to the flag: 1 gives true, while 0 and any other value, such as 2
        // or -1, give false.
        switch (required) {
            case 0:
                this.required = false;
                break;
            case 1:
                this.required = true;
                break;
            default:
                this.required = false;
        }
    }

    public boolean isRequired() {
        return required;
    }

}
