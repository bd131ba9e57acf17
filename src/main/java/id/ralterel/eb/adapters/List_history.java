/*
 * Immutable record for one history entry: an id, a ccn value, a response, an address and a time
 * string, all set once and exposed through getters.
 */
package id.ralterel.eb.adapters;

public class List_history {

    private final String id;
    private final String ccn;
    private final String response;
    private final String alamat;
    private final String waktu;

    public List_history(String id, String ccn, String response, String alamat, String waktu) {
        this.id = id;
        this.ccn = ccn;
        this.response = response;
        this.alamat = alamat;
        this.waktu = waktu;
    }

    public String getId() {
        return id;
    }

    public String getCcn() {
        return ccn;
    }

    public String getResponse() { return response; }

    public String getAlamat() {
        return alamat;
    }

    public String getWaktu() {
        return waktu;
    }
}
