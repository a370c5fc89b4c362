package com.brabeza;

import java.util.Date;

/** One data row of a sheet. The two readers name some setters differently; each pair sets one field. */
public class ExcelRow {
	/** Read by WorkbookReader at the end of a load; nothing sets it. */
	public static boolean resetOnFinish = false;

	public final int index;
	/** The row's code. */
	public final String fileName;
	/** WorkbookReader's name for {@link #fileName}: the same value. */
	public final String path;
	public final String text;
	public final Date start;
	public final Date end;
	public final double amount;
	public final String comment;
	public final int completed;
	public int count;
	public int order;
	public boolean special;
	public boolean enabled;
	public boolean marked;
	/** Free-column values by free-column index, as captioned in {@link SheetData#headers}. */
	public final String[] attributes = new String[30];
	public ExcelRow parent;
	public String note;
	public CodeList codes;

	public ExcelRow(int index, String code, String text, Date start, Date end, double amount, String comment, int completed) {
		this.index = index;
		this.fileName = code;
		this.path = code;
		this.text = text;
		this.start = start;
		this.end = end;
		this.amount = amount;
		this.comment = comment;
		this.completed = completed;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** ExcelReader's name for {@link #setCount}. */
	public void setRank(int count) {
		setCount(count);
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	/** WorkbookReader's name for {@link #setSpecial}. */
	public void setOptional(boolean special) {
		setSpecial(special);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAvailable() {
		return enabled;
	}

	/** WorkbookReader's name for {@link #setEnabled}. */
	public void setFlag(boolean enabled) {
		setEnabled(enabled);
	}

	/** WorkbookReader's name for {@link #isAvailable}. */
	public boolean getFlag() {
		return isAvailable();
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/** WorkbookReader's name for {@link #setMarked}. */
	public void setFlagB(boolean marked) {
		setMarked(marked);
	}

	public void setAttribute(int column, String value) {
		attributes[column] = value;
	}

	/** WorkbookReader's name for {@link #setAttribute}. */
	public void setCell(int column, String value) {
		setAttribute(column, value);
	}

	public void setParent(ExcelRow parent) {
		this.parent = parent;
	}

	/** WorkbookReader's name for {@link #setParent}. */
	public void setLinked(ExcelRow parent) {
		setParent(parent);
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCodes(CodeList codes) {
		this.codes = codes;
	}
}
