/*
 * Immutable record for a phone or WhatsApp contact entry with number, type, agency and
 * description, read back through getters.
 */
package id.ralterel.eb.adapters;

public class List_teleponwa {

    private final String nomor;
    private final String jenis;
    private final String keterangan;
    private final String instansi;

    /**
     * The constructor takes instansi before keterangan, which is not the field order, so callers
     * must pass the agency third and the description last.
     */
    public List_teleponwa(String nomor, String jenis, String instansi, String keterangan) {
        this.nomor = nomor;
        this.jenis = jenis;
        this.keterangan = keterangan;
        this.instansi = instansi;
    }

    public String getNomor() {
        return nomor;
    }

    public String getJenis() {
        return jenis;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public String getInstansi() { return instansi; }

}
