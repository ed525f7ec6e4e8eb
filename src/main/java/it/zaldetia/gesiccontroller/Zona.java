package it.zaldetia.gesiccontroller;

/**
 * One zone as stored by Archivio.listaZone. Coordinates are the stored strings (degrees scaled
 * by 10^12), the radius is in metres, tipoForma 1 is a circle and any other value a polygon whose
 * vertices are in verticiForma. tempo and preavviso are minutes, set with setTempo/setPreavviso
 * and read with getMinutiTempo/getMinutiPreavviso.
 */
public class Zona {

	private String id;
	private String nome;
	private String latitudine;
	private String longitudine;
	private String raggio;
	private String tempo;
	private String tipo;
	private String preavviso;
	private int tipoForma;
	private String verticiForma;
	/**
	 * Kept when the server sends no tempo_prolungamento; it is parsed as a number.
	 */
	private String tempoProlungamento = "0";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getLatitudine() {
		return latitudine;
	}

	public void setLatitudine(String latitudine) {
		this.latitudine = latitudine;
	}

	public String getLongitudine() {
		return longitudine;
	}

	public void setLongitudine(String longitudine) {
		this.longitudine = longitudine;
	}

	public String getRaggio() {
		return raggio;
	}

	public void setRaggio(String raggio) {
		this.raggio = raggio;
	}

	public String getMinutiTempo() {
		return tempo;
	}

	public void setTempo(String tempo) {
		this.tempo = tempo;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getMinutiPreavviso() {
		return preavviso;
	}

	public void setPreavviso(String preavviso) {
		this.preavviso = preavviso;
	}

	public int getTipoForma() {
		return tipoForma;
	}

	public void setTipoForma(int tipoForma) {
		this.tipoForma = tipoForma;
	}

	public String getVerticiForma() {
		return verticiForma;
	}

	public void setVerticiForma(String verticiForma) {
		this.verticiForma = verticiForma;
	}

	public String getTempoProlungamento() {
		return tempoProlungamento;
	}

	public void setTempoProlungamento(String tempoProlungamento) {
		this.tempoProlungamento = tempoProlungamento;
	}
}
