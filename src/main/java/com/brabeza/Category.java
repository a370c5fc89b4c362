package com.brabeza;

/** A named group that rows are linked to. */
public class Category {
	public final int id;
	public final String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
