/*
 * Bean for one selectable scheme template: a key, a display name, an image and a hover image, a
 * small-image flag, an int value, and extra settings as a fastjson JSONObject.
 */
package kd.bos.mservice.metatemplate.scheme;

import com.alibaba.fastjson.JSONObject;

/**
 * 方案模板项
 */
public class MetaSchemeTemplate {

	private String key;

	private String name;

	private boolean smallImg;

	private String image;

	/**
	 * A primitive int, so it is 0 until set.
	 */
	private int value;

	private String hoverimg;

	/**
	 * Stored by reference; the setter does not copy the JSONObject.
	 */
	private JSONObject json;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSmallImg() {
		return smallImg;
	}

	public void setSmallImg(boolean smallImg) {
		this.smallImg = smallImg;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getHoverimg() {
		return hoverimg;
	}

	public void setHoverimg(String hoverimg) {
		this.hoverimg = hoverimg;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}
}
