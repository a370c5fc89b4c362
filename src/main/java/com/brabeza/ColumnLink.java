package com.brabeza;

/** Links a row to one of its categories. */
public class ColumnLink {
	public final ExcelRow row;
	public final Category category;

	public ColumnLink(ExcelRow row, Category category) {
		this.row = row;
		this.category = category;
	}
}
