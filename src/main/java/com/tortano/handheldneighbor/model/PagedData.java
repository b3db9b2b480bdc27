package com.tortano.handheldneighbor.model;

import java.io.Serializable;
import java.util.List;

public class PagedData implements Serializable {

	public int total;
	public String title;
	public String summary;
	public int pageCount;
	public int pageSize;
	public String cover;
	public String link;
	public int kind;
	public List<Item> entries;

	public static class Item implements Serializable {
		public String value;
		public String label;
	}
}
