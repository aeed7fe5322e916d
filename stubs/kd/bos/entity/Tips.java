package kd.bos.entity;

/** Stand-in of the platform's control tips: the kind of tip and its text. */
public class Tips {
    private String type;
    private String content;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
