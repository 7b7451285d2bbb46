package com.seltarix.icm.csdlxy.bean;

/**
 * One item of the home grid: its label, its icon and the screen it opens.
 */
public class GridItemBean {

	private String title;
	private int icon;
	private Class<?> clazz;

	public GridItemBean(String title, int icon, Class<?> clazz) {
		this.title = title;
		this.icon = icon;
		this.clazz = clazz;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public Class<?> getClazz() {
		return clazz;
	}
}
