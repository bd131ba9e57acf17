/*
 * Immutable holder for one news item: id, title, body, time text, image URL, detail URL and post
 * type, all fixed at construction and read back through getters.
 */
package id.ralterel.eb.adapters;

public class List_berita {

    private final String id;
    private final String title;
    private final String content;
    private final String waktu;
    private final String urlImage;
    private final String urlDetail;
    private final String jenis_post;

    /**
     * Arguments are stored in the order given, with no checks, so null values pass straight
     * through to the getters.
     */
    public List_berita(String id, String title, String content, String waktu, String urlImage, String urlDetail, String jenis_post) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.waktu = waktu;
        this.urlImage = urlImage;
        this.urlDetail = urlDetail;
        this.jenis_post = jenis_post;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getWaktu() {
        return waktu;
    }

    public String getUrlImage() {
        return urlImage;
    }
    public String getUrlDetail() { return urlDetail; }

    public String getJenis_post() { return jenis_post; }

}
