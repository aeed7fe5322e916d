package kd.bos.inte.api;

/** Stand-in of the platform's enabled language of the account: its number (locale id, e.g. "en_US") and name. */
public class EnabledLang {
    private String number;
    private String name;

    public EnabledLang() {
    }

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
