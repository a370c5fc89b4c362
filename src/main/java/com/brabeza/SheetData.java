package com.brabeza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The first sheet of a workbook as the readers load it. */
public class SheetData {
	/** Thirty empty cell values, copied into each row before its free columns are read. */
	public static final String[] defaults = new String[30];
	static {
		Arrays.fill(defaults, "");
	}
	/** WorkbookReader's name for {@link #defaults}. */
	public static final String[] defaultNames = defaults;

	/** Column index to column type; the free columns are types 13 to 42. */
	public final Map<Integer, Integer> columnTypes = new HashMap<Integer, Integer>();
	/** The captions of the free columns, in the order they were found. */
	public final String[] headers = new String[30];
	public final List<ExcelRow> rows = new ArrayList<ExcelRow>();
	public final List<Category> categories = new ArrayList<Category>();
	public final Map<String, Category> categoryMap = new HashMap<String, Category>();
	/** WorkbookReader's name for {@link #categoryMap}. */
	public final Map<String, Category> categoriesByName = categoryMap;
	public final List<ColumnLink> columnLinks = new ArrayList<ColumnLink>();
	/** WorkbookReader's name for {@link #columnLinks}. */
	public final List<ColumnLink> links = columnLinks;
}
