package obrevia.ie.firmwareupdater.Data;

import java.io.Serializable;

/**
 * One firmware of the server's list: its title and its text, the data rows and then the
 * version on the last line.
 */
public class FirmwareData implements Serializable {

    private String title;
    private String data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
